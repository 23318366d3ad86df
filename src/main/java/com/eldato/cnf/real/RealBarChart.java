/*
 * Shows a bar gauge as a field tied to a GUIBarChart, which is attached through setGUIChartBar and
 * returned by getGUIComponent. Taps and touch toggling have no effect here. Focusability follows
 * the attached component's isMaintainableDef.
 */
package com.eldato.cnf.real;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

import com.eldato.android.IdProvider;
import com.eldato.android.component.BarGauge;
import com.eldato.cnf.gui.GUIBarChart;
import com.eldato.cnf.gui.GUIComponent;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RealBarChart extends BarGauge implements IRealField {

    @Override
    public GUIComponent getGUIComponent() {
        return chart;
    }

    private GUIBarChart chart;
    public GUIBarChart getGUIChartBar() { return chart; }
    public void setGUIChartBar(GUIBarChart chartBar) { this.chart = chartBar; }
    
    /**
     * Only tints the background; no error flag is kept, so the gauge behaves the same afterwards.
     */
    public void setInError() {
        setBackgroundColor(Util.ERROR_COLOR_A);
    }

    public RealBarChart(Context context) {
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
       // Needs the chart to be attached first, since getGUIComponent returns it. A component with
       // a maintainable definition can take focus, including in touch mode; any other is made
       // unfocusable.
       if (!this.getGUIComponent().isMaintainableDef()) {
           this.setFocusable(false);
       }else {
           this.setFocusableInTouchMode(true);
           this.setFocusable(true);
       }
    }
}
