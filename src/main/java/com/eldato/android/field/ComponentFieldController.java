/*
 * Shows a numeric field through a gauge view and colours the gauge from the record's cell
 * attributes. Each bind through setEditRecord or setRowSet first lets the base class store the
 * data source and push the value through the overridden fetchDisplayValue and applyValue pair.
 * That pair skips string formatting and span building, so the gauge receives the raw Number. The
 * foreground and background colours for the field are then read from the same record or row and
 * passed to the gauge.
 */
package com.eldato.android.field;

import android.view.View;

import com.app.core.format.AttributedRecord;
import com.app.core.format.CellAttributes;
import com.app.core.format.EditableRecord;
import com.app.core.format.RecordBase;
import com.app.core.format.Row;
import com.app.core.format.RowSet;
import com.eldato.android.component.BarGauge;
import com.eldato.android.component.DialGauge;
import com.eldato.android.component.GaugeValueView;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.ImageRequest;
import com.eldato.model.PropertyDef2;

public class ComponentFieldController extends FieldController implements HasView {

    protected GaugeValueView component;

    public GaugeValueView getComponent() {
        return this.component;
    }

    @Override
    public Object getValue() {
        return getComponent().getValue();
    }

    @Override
    public void setValue(Object value ) {
        if (value instanceof Number) {
            // Non-numeric values, including null, leave the gauge showing its previous value.
            getComponent().setValue(value);
        }
    }

    @Override
    public View getView() {
        return getComponent();
    }

    public ComponentFieldController(RecordBase dataSource, PropertyDef2 fieldDescriptor, AsyncImageLoader formatter, GaugeValueView component) {
		// With null actions and a null container, the base buildActions adds no action icons for a
		// gauge.
		super(dataSource, fieldDescriptor, false, null, formatter, null, null);
        this.component = component;
	}


    @Override
    public void setEditRecord(EditableRecord editDataSource) {
        super.setEditRecord(editDataSource);
        // Colours are applied after super, so the gauge already holds the new value when they
        // arrive.
        applyAnnotations2(CellAttributes.getForegroundColor(editDataSource.getRecord(), this.fieldName), CellAttributes.getBackgroundColor(editDataSource.getRecord(), this.fieldName));
    }

    @Override
    public void setRowSet(RowSet rowSet, Row row) {
        super.setRowSet(rowSet, row);
        applyAnnotations2(CellAttributes.getForegroundColor(row, this.fieldName), CellAttributes.getBackgroundColor(row, this.fieldName));
    }

    /**
     * Only BarGauge and DialGauge take colours; any other GaugeValueView still gets its value but
     * no annotations.
     */
    protected void applyAnnotations2(Integer fg, Integer bg) {
        if (getView() instanceof BarGauge) {
            BarGauge gauge = (BarGauge) getView();
            gauge.applyAnnotations(fg, bg);
        } else if (getView() instanceof DialGauge) {
            DialGauge gauge = (DialGauge) getView();
            gauge.applyAnnotations(fg, bg);
        }
    }

    @Override
    protected Object fetchDisplayValue(Row row) {
        return getValue(row);
    }

    @Override
    protected void applyValue(Object value, AttributedRecord record, ImageRequest helper) {
        setValue(value);
    }
}
