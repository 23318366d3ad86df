/*
 * Wraps a single-line editable text view for a TextField spec. make creates and styles the
 * platform view, links the wrapper and the view, and adds the view to the hosting view. setValue
 * shows text through the delegate's formatter, getValue returns the raw text, and edits and
 * interaction checks go to the delegate. setToBlank clears the field while those paths are muted.
 */
package com.eldato.cnf.gui;

import android.graphics.Color;
import android.graphics.PointF;
import android.widget.EditText;
import android.widget.TextView;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.FieldComponentFactory;
import com.eldato.android.component.ComponentEditText;
import com.eldato.cnf.real.RealTextField;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.Spec;
import com.eldato.cnf.spec.TextField;
import com.eldato.model.PropertyDef2;

public class GUITextField extends GUIAbstractText implements GUIFocusable,
		GUITappable, GUIValueHolder {
	private final RealTextField realTextField;
	/**
	 * True only while setToBlank runs. During that time setValue does nothing and valueChanged
	 * does not reach the delegate.
	 */
	private boolean ignoreChanges;

    @Override
    public void setInError() {
        realTextField.setInError();
    }

    /**
	 * Usually created through
	 * {@link GUITextField#make(Spec, GUIViewDelegate)}.
	 */
	public GUITextField(TextField spec, GUIViewDelegate delegate,
                        RealTextField real) {
        super(spec, delegate);
        realTextField = real;
        real.setGUITextField(this);
    }

	public static GUITextField make(Spec spec, GUIViewDelegate delegate) {
		GUIViewDelegate viewDelegate = topForm((Component) spec, delegate).getViewDelegate();
		final RealTextField rtf = new RealTextField(viewDelegate.getContext());
		setupReal(spec, rtf, viewDelegate);
		GUITextField ret = new GUITextField((TextField) spec, delegate, rtf);
		ret.topForm().getViewDelegate().addView(rtf);
		return ret;
	}

	public static void setupReal(Spec spec, TextView tv, GUIViewDelegate delegate) {
		TextField tf = (TextField) spec;
		// The spec's static text is the initial content, and a later setValue replaces it.
		tv.setText(tf.text);

		GUIUtil.setupFont(tv, tf.bold, tf.italic, tf.underline);

		tv.setPadding(0, 0, 0, 0);
		// Forces single-line display, matching getNumberOfLines, which always reports 1.
		tv.setSingleLine();
		applyAlignment(tv, tf.textAlignment);
		applyTextColor(tv, tf.textColor, Color.BLACK);

		// configure input behavior from the bound property
		if (spec instanceof Component && (tv instanceof EditText)) {
			PropertyDef2 propertyDef = delegate.getPropertyDef((Component) spec);
			if (propertyDef != null) {
				FieldComponentFactory.configureEditText((EditText) tv, propertyDef);
			}
		}
	}

	@Override
	public TextView getRealView() {
		return realTextField;
	}

	@Override
	public void prepareForMode(boolean forEditing) {
		TextField tf = textField();
		// True when the form hides control framing or when the component is not being edited.
		boolean hideMatColor = tf.topForm().hideControlFraming || !forEditing;

		applyBackground(realTextField, textField().backgroundColor,
				hideMatColor);
	}

	/**
	 * Convenience method to enable editing on the text field.
	 */
	@Override
	public void requestFocusWithKeyboard() {
		ComponentEditText.showKeyboard(
				AndroidApplicationProvider.getInstance().getCurrentContext(),
				realTextField);
	}

	public TextField textField() {
		return (TextField) component;
	}

	@Override
	public Object getValue() {
		return this.realTextField.getText();
	}

	/**
	 * Shows the value formatted by the view delegate, unless changes are
	 * currently ignored.
	 */
	@Override
	public void setValue(Object data) {
		if (!this.ignoreChanges) {
			realTextField.setText(getViewDelegate().formatValue(component, data));
		}
	}

	/** Implementation of callback; should not be called by client code. */
	public void valueChanged(Object data, PointF point) {
		if (!ignoreChanges) {
			getViewDelegate().textFieldChanged(textField(), realTextField.getX(), point);
		}
	}

	public void setToBlank() {
		// The flag is raised around setText so that any valueChanged callback that setText
		// triggers on this thread is dropped instead of reported as a user edit.
		ignoreChanges = true;
		realTextField.setText("");
		ignoreChanges = false;
	}

	@Override
	protected int getNumberOfLines() {
		return 1;
	}

	@Override
    protected boolean canInteract() {
        return this.getViewDelegate().textFieldShouldInteract(textField());
    }
}
