/*
 * Edits the text of a GUITextArea. A tap focuses the view and asks for the soft keyboard. On
 * gaining focus the cursor moves to the end, and the view delegate is told with the view's x and
 * the cursor point. Losing focus is reported too. Each text change is pushed to the GUI object
 * together with the cursor point. Disabling touch also drops focus, and focusability follows
 * isMaintainableDef.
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
import com.eldato.cnf.gui.GUITextArea;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RealTextArea extends AppCompatEditText implements IRealField {

    @Override
    public GUIComponent getGUIComponent() {
        return textArea;
    }

    private GUITextArea textArea;
    public GUITextArea getGUITextArea() { return textArea; }
    public void setGUITextArea(GUITextArea textArea) { this.textArea = textArea; }
    
    private boolean inError;
    public void setInError() {
        inError = true;
        setBackgroundColor(Util.ERROR_COLOR_A);
    }

    public RealTextArea(Context context) {
        super(context);
        setId(IdProvider.nextId());
    }
        
    @Override
    public void onTap(MotionEvent e) {
        if (!inError) {
            this.requestFocus();
            // SHOW_IMPLICIT is a request, so the keyboard can still stay hidden.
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
        // Clearing focus first fires the lost-focus report before touch is switched off.
        this.clearFocus();
        touchEnabled = enable;       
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
    
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            // The cursor is moved to the end before the coordinates are taken, so the reported
            // point sits after the last character.
            setSelection(getText().length());    
            textArea.getViewDelegate().textAreaReceivedFocus(textArea.textArea(), getX(), getCursorCoordinates());
        }
        else
            textArea.getViewDelegate().textAreaLostFocus(textArea.textArea());
    }
    
    @Override
    protected void onTextChanged (CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Text changes made before setGUITextArea are not reported.
        if (textArea != null) {
            textArea.valueChanged(text, getCursorCoordinates());
        }
    }
    
    /**
     * The x value is the cursor's horizontal offset plus the view's x, clamped to the right edge
     * when it falls outside the view. The y value is the view's y, truncated, plus the smaller of
     * the view and layout heights. For example, with x 100, width 300 and offset 350, x is 450,
     * which is past 400, so it becomes 400. With y 50.7, height 200 and layout height 120, y is 50
     * + 120 = 170. It returns (0, 0) until a layout exists.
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
            if (scrollX < getX() || scrollX > getX() + getWidth())
                scrollX = getX() + getWidth();
            int max = getHeight() < layout.getHeight() ? getHeight() : layout.getHeight();
            scrollY = (int)getY() + (max);
        }
        return new PointF(scrollX, scrollY);
    }
    
}
