package com.eldato.cnf.gui;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

import com.app.core.format.EditableRecord;
import org.json.JSONException;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.cnf.spec.BarcodeScanner;
import com.eldato.cnf.spec.Button;
import com.eldato.cnf.spec.CheckBox;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.DatePicker;
import com.eldato.cnf.spec.Image;
import com.eldato.cnf.spec.SignatureCapture;
import com.eldato.cnf.spec.TextArea;
import com.eldato.cnf.spec.TextField;
import com.eldato.cnf.spec.TimePicker;
import com.eldato.cnf.spec.ValuePicker;
import com.eldato.model.PropertyDef2;
import com.eldato.model.ResourceUrl;

import java.io.IOException;

/** Callbacks from GUI components to the hosting view. */
public interface GUIViewDelegate {
	/** Returns the Context used to create views. */
	public Context getContext();

	public AsyncImageLoader getImageLoader();
	
	/**
	 * May return null. Callers then skip binding validation and input configuration.
	 */
	public PropertyDef2 getPropertyDef(Component component);

	/**
	 * Produces the display text that setValue shows in text fields, text areas and pickers.
	 */
	public String formatValue(Component component, Object value);

	/**
	 * GUI components add their real view through this once it is configured and linked.
	 */
	public void addView(View view);

	public void invalidateView(View view);

    /** Determines whether the given {@link Component} can currently be maintained.
     *
     * @param component The component to check for maintenance capabilities
     * @return True if it can currently be maintained.
     */
    public boolean isMaintainableNow(Component component);

    /**
     * Returns a GUIComponentFactory for the current context
     *
     * @return a GUIComponentFactory
     */
    public GUIComponentFactory getGUIComponentFactory();

    public EditableRecord getEditorModel();

    /**
     * x is the real view's x position. The point is passed through unchanged from the real view.
     */
    public void textFieldReceivedFocus(TextField textField,  float x, PointF point);

    public void textAreaReceivedFocus(TextArea onTextArea, float x, PointF point);

    /**
     * Called from valueChanged. GUITextField skips this call while blanking.
     */
    public void textFieldChanged(TextField onTextField, float x, PointF point);

	public void textAreaChanged(TextArea onTextArea, float x, PointF point);

	public void textFieldLostFocus(TextField onTextField);

	public void textAreaLostFocus(TextArea onTextArea);

	/**
	 * The pick methods run when a tap or focus request asks the user to choose a value for that
	 * component.
	 */
	public void imagePickValue(Image onImage);

	public void signatureCapturePickValue(
			SignatureCapture onSignatureCapture);

	public void barcodeScanValue(BarcodeScanner onScanner);

	public void valuePickerPickValue(ValuePicker onValuePicker);

	public void datePickerPickValue(DatePicker onDatePicker);

	public void timePickerPickValue(TimePicker onTimePicker);

	public void checkboxPickValue(CheckBox onCheckbox);

	public void buttonClick(Button onButton);

	/**
	 * The ShouldInteract methods back canInteract of the matching GUI component.
	 */
	public boolean imageShouldInteract(Image onImage);

	public boolean signatureCaptureShouldInteract(
			SignatureCapture onSignatureCapture);

	public boolean barcodeShouldInteract(BarcodeScanner onScanner);

	public boolean valuePickerShouldInteract(ValuePicker onValuePicker);

	public boolean datePickerShouldInteract(DatePicker onDatePicker);

	public boolean timePickerShouldInteract(TimePicker onTimePicker);

	public boolean checkboxShouldInteract(CheckBox onCheckbox);

	public boolean buttonShouldInteract(Button onButton);

	public boolean textFieldShouldInteract(TextField textField);

	public boolean textAreaShouldInteract(TextArea textArea);

	/**
	 * Called when a checkbox value changes.
	 */
	public void checkboxChanged(CheckBox checkBox);

    /**
     * Resolves the large binary referenced by the resource URL for the given component.
     * @param resourceUrl the resourceUrl for the data
     * @param component the component that shows the large binary
     */
    public void resolveLargeBinary(ResourceUrl resourceUrl, Component component)
            throws JSONException, IOException;
}
