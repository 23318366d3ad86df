/*
 * Edits the text of a GUITextField. A tap focuses it and asks for the soft keyboard. On focus
 * changes, numeric fields drop a lone zero when entered and get "0" back when left empty. Gaining
 * and losing focus are reported to the view delegate, gaining with the view's x and the cursor
 * point. Each text change goes to the GUI object with the cursor point. Disabling touch clears
 * focus, and focusability follows isMaintainableDef.
 */
package com.eldato.cnf.real;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.eldato.android.IdProvider;
import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.gui.GUITextField;
import com.eldato.model.PropertyDef2;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RealTextField extends AppCompatEditText implements IRealField {

    @Override
    public GUIComponent getGUIComponent() {
        return textField;
    }

    private GUITextField textField;
    public GUITextField getGUITextField() { return textField; }
    public void setGUITextField(GUITextField textField) { this.textField = textField; }

    private boolean inError;
    public void setInError() {
        inError = true;
        setBackgroundColor(Util.ERROR_COLOR_A);
    }

    public RealTextField(Context context) {
        super(context);
        setId(IdProvider.nextId());
    }
        
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        
        // Looked up on every focus change. A null definition skips all zero handling.
        PropertyDef2 propDef = this.textField.getViewDelegate().getPropertyDef(this.getGUIComponent().component);
        
        if (gainFocus) {
            // Take away the 0s when clicking in a numeric field
            if(propDef != null && propDef.isNumeric()){
                // The field value must be a CharSequence here, or the cast throws.
                String curValue = ((CharSequence)this.textField.getValue()).toString();
                // Compares after trimming: " 0 " and "0.0" are blanked, but "00" and "0.00" are
                // kept.
                if (curValue.trim().equals("0") || curValue.trim().equals("0.0"))
                    this.textField.setToBlank();
            }
            
            // Moved to the end before the coordinates are computed, so they describe the end of
            // the text.
            setSelection(getText().length());
            textField.getViewDelegate().textFieldReceivedFocus(textField.textField(), getX(), getCursorCoordinates());
        }
        else {
            // Put the 0 back in an empty numeric field
            if(((CharSequence)this.textField.getValue()).toString().trim().isEmpty() && propDef != null && propDef.isNumeric()){
                this.textField.setValue("0");
            }
            textField.getViewDelegate().textFieldLostFocus(textField.textField());
        }
    }
        
    @Override
    public void onTap(MotionEvent event) {
        if (!inError) {
            this.requestFocus();
            InputMethodManager keyboard = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private boolean touchEnabled = true;
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchEnabled)
            return super.onTouchEvent(event);
        else 
            return false;
    }
    
    @Override
    public void setEnableTouch(boolean enable) {
        // Clearing focus first sends the lost-focus report, including the zero refill, before
        // touch is switched off.
        this.clearFocus();
        touchEnabled = enable;       
    }
    
    @Override
    protected void onTextChanged (CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Changes arriving before setGUITextField are not reported.
        if (textField != null) {
            textField.valueChanged(text, getCursorCoordinates());
        }
    }
    @Override
    public void setFocusable() {
       if (!this.getGUIComponent().isMaintainableDef()) {
           this.setFocusable(false);
       }
       else {
           this.setFocusableInTouchMode(true);
           this.setFocusable(true);
       }
    }
    
    /**
     * The x value is the cursor offset plus the view's x. It moves to the right edge when negative
     * or past that edge. For example, with x 100, width 300 and offset 350, x is 450, so it
     * becomes 400. The y value is the truncated view y plus the full view height: with y 50.7 and
     * height 200 it is 250. It is (0, 0) without a layout.
     */
    private PointF getCursorCoordinates() {
        final int selectionStart = getSelectionStart();
        float scrollX = 0f;
        float scrollY = 0f;
        final Layout layout = getLayout();
        if (layout != null) {
            scrollX = 0 + layout.getPrimaryHorizontal(selectionStart);
            scrollX += getX();
            // A cursor outside the view is placed at its right edge
            if (scrollX < 0 || scrollX > getX() + getWidth())
                scrollX = getX() + getWidth();
            int max = getHeight();
            scrollY = (int)getY() + (max);
        }
        return new PointF(scrollX, scrollY);
    }
    
}
