/*
 * Shows a dial gauge as a field tied to a GUIGaugeChart, which is attached through
 * setGUIChartGauge and returned by getGUIComponent. Taps and touch toggling have no effect.
 * Focusability follows the component's isMaintainableDef.
 */
package com.eldato.cnf.real;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

import com.eldato.android.IdProvider;
import com.eldato.android.component.DialGauge;
import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.gui.GUIGaugeChart;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RealGaugeChart extends DialGauge implements IRealField {

    @Override
    public GUIComponent getGUIComponent() {
        return gauge;
    }

    private GUIGaugeChart gauge;
    public GUIGaugeChart getGUIChartBar() { return gauge; }
    public void setGUIChartGauge(GUIGaugeChart gaugeChart) { this.gauge = gaugeChart; }
    
    /**
     * Tints the background only; no error flag is kept.
     */
    public void setInError() {
        setBackgroundColor(Util.ERROR_COLOR_A);
    }

    public RealGaugeChart(Context context) {
        super(context);
        setId(IdProvider.nextId());
    }
        
    @Override
    public void onTap(MotionEvent event) {
    }

    @Override
    public void setEnableTouch(boolean enable) {
    }

    @Override
    public void setFocusable() {
       // The gauge must be attached first. A maintainable definition makes the view focusable,
       // also in touch mode; otherwise it cannot take focus.
       if (!this.getGUIComponent().isMaintainableDef()) {
           this.setFocusable(false);
       }else {
           this.setFocusableInTouchMode(true);
           this.setFocusable(true);
       }
    }
}
