/*
 * Wraps a multi-line editable text view for a TextArea spec. make creates the platform view,
 * styles it with setupReal, links the wrapper and the view, and adds the view to the hosting view.
 * When the binding resolves to a property, setupReal also sets up input from that property. Values
 * are shown through the delegate's formatter and read back as the view's raw text. Edits and
 * interaction checks are passed to the view delegate.
 */
package com.eldato.cnf.gui;

import android.graphics.Color;
import android.graphics.PointF;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.app.core.format.DataTypes;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.FieldComponentFactory;
import com.eldato.android.component.ComponentEditText;
import com.eldato.cnf.real.RealTextArea;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.Spec;
import com.eldato.cnf.spec.TextArea;
import com.eldato.model.PropertyDef2;

/**
 * A GUIComponent class for the multi-line text blocks known as TextAreas.
 */
public class GUITextArea extends GUIAbstractText implements GUIFocusable,
		GUITappable, GUIValueHolder {
    private final RealTextArea realTextArea;

    @Override
    public void setInError() {
        realTextArea.setInError();
    }

    public GUITextArea(TextArea spec, GUIViewDelegate delegate, RealTextArea real) {
        super(spec, delegate);
        real.setGUITextArea(this);
        realTextArea = real;
    }

	public static GUITextArea make(Spec spec, GUIViewDelegate delegate) {
		GUIViewDelegate viewDelegate = topForm((Component) spec, delegate).getViewDelegate();
		final RealTextArea rtf = new RealTextArea(viewDelegate.getContext());
		setupReal(spec, rtf, viewDelegate);
		GUITextArea ret = new GUITextArea((TextArea) spec, delegate, rtf);
		ret.topForm().getViewDelegate().addView(rtf);
		return ret;
	}

	public static void setupReal(Spec spec, TextView tv, GUIViewDelegate delegate) {
		TextArea ta = (TextArea) spec;
		tv.setPadding(0, 0, 0, 0);
		tv.setLines(ta.numberOfLines);
		// Text is anchored to the top-left of the box. Unlike labels and text fields, no alignment
		// from the spec is applied here.
		tv.setGravity(Gravity.LEFT | Gravity.TOP);
		applyTextColor(tv, ta.textColor, Color.BLACK);

		// configure input behavior from the bound property
		if (spec instanceof Component && (tv instanceof EditText)) {
			PropertyDef2 propertyDef = delegate.getPropertyDef((Component) spec);
			if (propertyDef != null) {
				String behavior = DataTypes.DATA_TEXT_BLOCK;
				FieldComponentFactory.configureEditText((EditText) tv, propertyDef, null,
						behavior);
			}
		}

		// Here the font is set after input setup, whereas text fields set it before.
		GUIUtil.setupFont(tv, ta.bold, ta.italic, ta.underline);
	}

	@Override
	public int getNumberOfLines() {
		return textArea().numberOfLines;
	}

	@Override
	public TextView getRealView() {
		return realTextArea;
	}

	@Override
	public void prepareForMode(boolean forEditing) {
		TextArea ta = textArea();
		// The third argument is true when the form hides control framing or when the component is
		// not being edited.
		boolean hideMatColor = ta.topForm().hideControlFraming || !forEditing;
		applyBackground(realTextArea, textArea().backgroundColor, hideMatColor);
	}

	/**
	 * Convenience method to enable editing on the text area.
	 * */
	@Override
	public void requestFocusWithKeyboard() {
		ComponentEditText.showKeyboard(
				AndroidApplicationProvider.getInstance().getCurrentContext(),
                realTextArea);
	}

	public TextArea textArea() {
		return (TextArea) component;
	}

	@Override
	public Object getValue() {
		// Returns the view's live text as a CharSequence, not the formatted or parsed bound value.
		return this.realTextArea.getText();
	}

	/**
	 * Shows the value formatted by the view delegate.
	 */
	@Override
	public void setValue(Object value) {
        realTextArea.setText(getViewDelegate().formatValue(component, value));
	}

	/** Implementation of callback; should not be called by client code. */
	public void valueChanged(Object value, PointF point) {
		// Forwards the view's x position and the touch point; the value argument is not passed on.
		getViewDelegate().textAreaChanged(textArea(), realTextArea.getX(), point);
	}

	@Override
	protected boolean canInteract() {
		return this.getViewDelegate().textAreaShouldInteract(textArea());
	}
}
