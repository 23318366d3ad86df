/*
 * A text field set up for multi-line input, showing at most 20 lines, whose editor info still
 * offers an Enter action to the keyboard.
 */
package com.eldato.android.component;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class MultiLineEditText extends AppCompatEditText {
    
    public MultiLineEditText(Context context) {
        super(context);
        configureInput();
    }
    
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // Multi-line text views set IME_FLAG_NO_ENTER_ACTION; clearing it after super has filled
        // outAttrs lets the keyboard show its action key instead of a plain newline key.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return inputConnection;
    }
    
    private void configureInput() {
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setSingleLine(false);
        setMaxLines(20);
    }
}
