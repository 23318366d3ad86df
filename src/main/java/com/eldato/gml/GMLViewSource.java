package com.eldato.gml;

import com.eldato.android.action.Action;
import com.eldato.android.component.ValueChangeListener;
import com.eldato.android.field.FieldController;
import com.eldato.android.util.AsyncImageLoader;

import java.util.List;
import java.util.Map;

/**
 * Callback interface used by the GML view builders for actions, focus, constants, property specs
 * and images; as a ValueChangeListener it also receives field value changes.
 */
public interface GMLViewSource extends ValueChangeListener {

	public List<Action> getActions();

	public void performAction(Action action);

	public void performAction(Action action, int position);

	/**
	 * Activate the associated controller i.e. place the focus on its view.
	 * @param controller
	 */
	public void setFocusView(FieldController controller);

	public void updateConstant(String key, String value);

	public void updateProperty(String key, String value);

	/**
	 * Get raw property specs.
	 * @return
	 */
	public Map<String, GMLViewBuilder.GMLPropertySpec> getPropertySpecs();

	public void appendProperty(String propertyName, String annotation);

	public void appendConstant(String key, String value);

	public AsyncImageLoader getImageLoader();

	/**
	 * @return the constants
	 */
	public String[] getConstants();
}
