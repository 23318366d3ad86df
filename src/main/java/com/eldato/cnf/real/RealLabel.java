/*
 * Shows a GUILabel as a plain text view; getGUIComponent returns the label once setGUILabel has
 * been called. setFocusable makes it unfocusable, and taps and touch toggling have no effect.
 */
package com.eldato.cnf.real;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.MotionEvent;

import com.eldato.android.IdProvider;
import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.gui.GUILabel;

public class RealLabel extends AppCompatTextView implements IRealField {
    
    @Override
    public GUIComponent getGUIComponent() {
        return label;
    }

    private GUILabel label;
    public GUILabel getGUILabel() { return label; }
    public void setGUILabel(GUILabel label) { this.label = label; }

    @Override
    public void setFocusable() {        
        this.setFocusable(false);
    }

    /**
     * Each view takes its id from IdProvider.nextId when built.
     */
    public RealLabel(Context context) {
        super(context);
        setId(IdProvider.nextId());
    }
        
    @Override
    public void onTap(MotionEvent event) {
    }

    @Override
    public void setEnableTouch(boolean enable) {
    }
}
