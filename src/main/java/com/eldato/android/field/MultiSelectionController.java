/*
 * Adapts a MultiSelectionSpinner to the field controller contract, reading and writing selections
 * through SpinnerItems so that single-select and multi-select modes share one path. On the first
 * setEditRecord before actions are built, it installs a PlistSpinnerAdapter holding only a loading
 * placeholder. It also registers itself as the spinner's button listener and notifies the action
 * handler before the base class binds the record. setItems turns incoming display values into the
 * committed value: a list in multi-select mode, otherwise the first value or null.
 */
package com.eldato.android.field;

import android.view.View;
import android.widget.LinearLayout;

import com.app.core.format.EditableRecord;
import com.app.core.format.RecordBase;
import com.app.core.format.Row;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.PlistSpinnerAdapter;
import com.eldato.android.component.DisplayValue;
import com.eldato.android.component.MultiSelectionSpinner;
import com.eldato.android.component.MultiSelectionSpinner.OnButtonSelectedListener;
import com.eldato.android.component.ValueChangeListener;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.gml.PlistGML;
import com.eldato.model.PropertyDef2;
import com.eldato.model.FieldDef;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of FieldController which acts as a light wrapper around a MultiSelectionSpinner
 */
public class MultiSelectionController extends FieldController implements HasView,
		OnButtonSelectedListener {

	/**
	 * The placeholder text shown as the only spinner entry until real items arrive. It is public
	 * and non-final, so any code can change it.
	 */
	public static String LOADING_TEXT="Loading...";

    protected MultiSelectionSpinner spinner;
    private EditableRecord lookupDescriptor;
	private PlistGML plist;

	public MultiSelectionController(RecordBase descriptor, PropertyDef2 propertyDef, boolean readOnly,
			FieldDef options, AsyncImageLoader asyncImageLoader,
			ValueChangeListener changeListener, LinearLayout containerLayout,
			MultiSelectionSpinner spinner) {
        super(descriptor, propertyDef, readOnly, options, asyncImageLoader,
				changeListener, containerLayout);
        this.spinner = spinner;
    }

	public MultiSelectionSpinner getSpinner() {
		return spinner;
	}

	public MultiSelectionSpinner getSpinnerView() {
		return spinner;
	}

	/**
	 * Gives a list of values in multi-select mode, otherwise the single selected value, or null
	 * when nothing is selected.
	 */
	public Object getValue() {
    	return SpinnerItems.getSelectedValue(getSpinnerView());
    }

    public void setValue(Object value) {
    	SpinnerItems.setSelectedValue(getSpinnerView(), value, getFieldDescriptor());
    }

	@Override
	public View getView() {
		return getSpinner();
	}

	public PlistGML getPlist() {
		return plist;
	}

	public void setPlist(PlistGML plist) {
		this.plist = plist;
	}

	@Override
	public void setEditRecord(EditableRecord lookupDescriptor) {
		this.lookupDescriptor = lookupDescriptor;
		// Once actions are built, only the record is passed on, and the adapter set up earlier is
		// kept.
		if (isActionsBuilt()) {
			super.setEditRecord(this.lookupDescriptor);
		} else {
			PlistSpinnerAdapter adapter = new PlistSpinnerAdapter(AndroidApplicationProvider.getInstance().getActivityProvider().getActivity(), android.R.layout.simple_spinner_item);
			adapter.setPlist(getPlist());
			this.dataSource = lookupDescriptor;
			// The placeholder is a sentinel-free DisplayValue with a null value. Later calls to
			// SpinnerItems.populate clear it along with all other items.
			adapter.add(new DisplayValue(null, LOADING_TEXT));

			this.getSpinnerView().setAdapter(adapter);
			this.getSpinnerView().setOnButtonSelectedListener(this);
			this.lookupDescriptor = lookupDescriptor;
			actionHandler.onSelectionChanged(getSpinnerView(), this.getFieldName());
			super.setEditRecord(lookupDescriptor);
		}
	}

	@Override
	protected Object fetchDisplayValue(Row row) {
		return getValue(row);
	}

	@Override
	public void setItems(final List<DisplayValue> items) {
		// A null list commits null and clears the spinner's selection.
		if (items == null) {
            commitValue(null);
    		SpinnerItems.setSelectedValue(getSpinnerView(), (Object)null, getFieldDescriptor());
		} else {
			List<Object> values = new ArrayList<Object>();
			for (DisplayValue displayValue : items) {
				values.add(displayValue.getValue());
			}
			// Multi-select mode commits every value; single mode commits the first value, or null
			// for an empty list.
			if (getSpinnerView().getMultiSelectMode()) {
				commitValue(values);
			} else {
				if (values.size() > 0) {
					commitValue(values.get(0));
				} else {
					commitValue(null);
				}
			}
			// The whole list is handed to the spinner even in single mode; setSelectedValue then
			// selects only its first element there.
			SpinnerItems.setSelectedValue(getSpinnerView(), (Object)values, getFieldDescriptor());
		}
	}

}
