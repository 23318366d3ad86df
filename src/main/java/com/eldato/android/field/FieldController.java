/*
 * Base class for controllers that bind one field of a record to an Android view. A subclass is
 * built with the data source, field descriptor, read-only flag, field actions, image loader,
 * change listener and icon container. setEditRecord or setRowSet then repoints the data source,
 * builds an ImageRequest helper, fetches the display value and pushes it through applyValue into
 * the subclass's setValue; action icons are built on the first bind only. Values are read from a
 * row when one is given, and otherwise from pending edits before the stored record. commitValue
 * writes back to the edit record and notifies the change listener when the value differs.
 */
package com.eldato.android.field;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.core.ValueComparator;
import com.app.core.ValueFormatter;
import com.app.core.format.AttributedRecord;
import com.app.core.format.DataTypes;
import com.app.core.format.EditableRecord;
import com.app.core.format.RecordBase;
import com.app.core.format.Row;
import com.app.core.format.RowSet;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.CellSpanBuilder;
import com.eldato.android.HtmlImageGetter;
import com.eldato.android.v2.R;
import com.eldato.android.component.ValueChangeListener;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.ImageCallback;
import com.eldato.android.util.ImageRequest;
import com.eldato.android.util.ViewStyles;
import com.eldato.gml.SizeProperty;
import com.eldato.model.FieldDef;
import com.eldato.model.MenuDef;
import com.eldato.model.PropertyDef2;
import com.eldato.model.ResourceUrl;

import java.util.HashMap;
import java.util.Map;

public abstract class FieldController implements EditorBase {
	
    /**
     * A 100dp square converted to pixels, computed once when the class loads.
     */
    public static final Integer[] DEFAULT_SIZE = new Integer[]{ViewStyles.dpToPx(100), ViewStyles.dpToPx(100)};

    /**
     * Rebuilt on every setEditRecord or setRowSet while a size is set, and reused by refreshValue.
     */
    protected ImageRequest annotationHelper;
    protected PropertyDef2 fieldDescriptor;
    /**
     * These Boolean caches start as null, meaning not yet computed. The is...() checks fill them
     * from the descriptor's data type, and buildActions forces them to true when it renders a
     * matching action.
     */
    protected Boolean hasEmailAction;
    protected Boolean hasUploadAction;
    protected Boolean hasOpenUrlAction;
    protected Boolean hasDialAction;
	protected boolean readOnly;
    protected String fieldName;
    protected RecordBase dataSource;
    protected LinearLayout container;
    protected AsyncImageLoader formatter;
	protected Integer[] size;
    protected ValueChangeListener actionHandler;
    /**
     * Each rendered icon maps to its action, so a click can find out what to run.
     */
    protected Map<ImageView, MenuDef> actionViews = new HashMap<ImageView, MenuDef>();
    protected FieldDef actions;
    /**
     * Set after the first buildActions, so later binds do not add the icons to the container a
     * second time.
     */
    private boolean actionsBuilt;
	
	public FieldDef getActions() {
		return actions;
	}
	
	protected Context getContext() {
        return AndroidApplicationProvider.getInstance().getCurrentContext();
	}

    protected LinearLayout getContainer() {
        return this.container;
    }

    public EditableRecord getEditDataSource() {
        // This is null while the source is a RowSet. commitValue, refreshValue() and lookupValue
        // with no row use it without a check, so they need the source to be an EditableRecord.
        return dataSource instanceof EditableRecord ? (EditableRecord) dataSource : null;
    }

    public Object getRawValue() {
        return lookupValue(this.getFieldName(), null);
    }

    public Object getValue(Row row) {
        return lookupValue(this.getFieldName(), row);
    }

    protected HtmlImageGetter getFieldContext() {
        return null;
    }

    public AsyncImageLoader getFormatter() {
        return formatter;
    }

    public Integer[] getSize() {
        return size;
    }

    public void setIntValues(Integer[] values) {
        // null falls back to DEFAULT_SIZE, so the size stays non-null and binds keep building an
        // ImageRequest.
        if (values == null) {
            size = DEFAULT_SIZE;
        } else {
            size = values;
        }
    }

    public ValueChangeListener getActionHandler() {
        return actionHandler;
    }

	public boolean isReadOnly() {
		return readOnly;
	}
	
	public PropertyDef2 getFieldDescriptor() {
		return fieldDescriptor;
	}
	
	public String getFieldName() {
		return fieldName;
	}

    protected Resources getResources2() {
        return getContext().getResources();
    }

    public boolean isRequired() {
		// The result is true when the descriptor's data dictionary key is email, or once
		// buildActions has rendered an email action. The click fallback uses it to choose sending
		// an email.
		if (hasEmailAction == null) {
            hasEmailAction = fieldDescriptor != null && fieldDescriptor.matchesDataDictionaryKey(DataTypes.DATA_EMAIL);
        }
		return hasEmailAction;
	}

    public boolean isSecure() {
        // This is true for HTML-typed fields; applyValue passes it on to CellSpanBuilder.
        return fieldDescriptor != null && fieldDescriptor.matchesDataDictionaryKey(DataTypes.DATA_HTML);
    }

    protected boolean isActionsBuilt() {
        return actionsBuilt;
    }

    public FieldController(RecordBase dataSource,
                           PropertyDef2 fieldDescriptor,
                           boolean readOnly,
                           FieldDef actions,
                           AsyncImageLoader formatter,
                           ValueChangeListener actionHandler,
                           LinearLayout container) {
        super();
        this.dataSource = dataSource;
        this.fieldDescriptor = fieldDescriptor;
        if (this.fieldDescriptor != null) {
            fieldName = fieldDescriptor.getName();
        }
        this.readOnly = readOnly;
        this.actions = actions;
        this.formatter = formatter;
        this.actionHandler = actionHandler;
        this.container = container;

        // This sets the default size, so the first bind builds an annotation helper.
        setIntValues(null);
    }

    public boolean isPhoneEnabled() {
        if (hasDialAction == null) {
            hasDialAction = fieldDescriptor != null && fieldDescriptor.matchesDataDictionaryKey(DataTypes.DATA_TELEPHONE);
        }
        return hasDialAction;
    }

    public boolean isUrlEnabled() {
        if (hasOpenUrlAction == null) {
            hasOpenUrlAction = fieldDescriptor != null && fieldDescriptor.matchesDataDictionaryKey(DataTypes.DATA_URL);
        }
        return hasOpenUrlAction;
    }

	public void setEditRecord(EditableRecord editDataSource) {
        // The source must be assigned before the getEditDataSource() calls below, which cast this
        // field.
        this.dataSource = editDataSource;
        if (getSize() != null) {
            this.annotationHelper = new ImageRequest(formatter, getEditDataSource(), fieldDescriptor, createCallback(null, SizeProperty.asPoint(getSize())), getSize());
        }
        bindValue(fetchDisplayValue((Row) null), getEditDataSource().getRecord(), annotationHelper);
	}
	
	public void setRowSet(RowSet rowSet, Row row) {
        dataSource = rowSet;
        if (getSize() != null) {
            annotationHelper = new ImageRequest(formatter, rowSet, row, fieldDescriptor, createCallback(row, SizeProperty.asPoint(getSize())), getSize());
        }
        bindValue(fetchDisplayValue(row), row, annotationHelper);
	}

    /**
     * The value is applied before the actions are built. Icons capture getRawValue at build time,
     * so their click address stays at the first bound value.
     */
    private void bindValue(Object value, AttributedRecord record, ImageRequest helper) {
        applyValue(value, record, helper);
        if (!isActionsBuilt()) {
            buildActions();
            actionsBuilt = true;
        }
    }

	/**
	 * This re-applies the current value using the helper from the last bind, without rebuilding
	 * the helper or the actions.
	 */
	public void refreshValue() {
        applyValue(fetchDisplayValue((Row) null), getEditDataSource().getRecord(), annotationHelper);
	}

    public void refreshValue(Row row) {
        applyValue(fetchDisplayValue(row), row, annotationHelper);
    }

    protected void applyValue(Object value, AttributedRecord record, ImageRequest helper) {
        // A controller whose descriptor was null has no field name and shows nothing.
        if (fieldName != null) {
            // Read-only fields receive the formatted value directly. Editable ones receive a span
            // string that CellSpanBuilder builds from the record, actions and helper.
            if (readOnly) {
                setValue(value);
            } else {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                CellSpanBuilder.appendField(sb, record, fieldName, value, this.getFieldContext(), this.getFieldDescriptor(), this.getActions(), helper, isSecure());
                setValue(sb);
            }
        }
    }

    public void commitValue(Object newValue) {
        // The old value is read before the write, so the comparison sees the value as it was. For
        // example, committing "a" over "a" still writes the property but fires no callback.
        Object oldValue = getRawValue();
        getEditDataSource().setProperty(fieldDescriptor.getName(), newValue);
        if (!ValueComparator.isEqual(oldValue, newValue)) {
            getActionHandler().onValueChanged(fieldDescriptor.getName(), newValue, oldValue);
        }
    }

    /**
     * The lookup order is: a given row wins; otherwise a field marked changed in the edits returns
     * its edited value, even if that is null; otherwise the stored record's value is used.
     */
    protected Object lookupValue(String fieldName, Row row) {
        Object ans;
        if (row != null) {
            ans = row.getValue(fieldName);
        } else if (getEditDataSource().isPropertyChanged(fieldName)) {
            ans = getEditDataSource().getEdits().getValue(fieldName);
        } else {
            ans = getEditDataSource().getRecord().getValue(fieldName);
        }
        return ans;
    }

    protected Object fetchDisplayValue(Row row) {
        Object ans;

        if (row != null) {
            ans = getValue(row);
        } else {
            ans = getRawValue();
        }

        // ResourceUrl values pass through untouched. Everything else is formatted for the
        // descriptor and read-only flag, then turned into a String; a null result stays null.
        if (!(ans instanceof ResourceUrl)) {
            ans = ValueFormatter.format(ans, fieldDescriptor, readOnly);
            if (ans != null) {
                ans = ans.toString();
            }
        }

        return ans;
    }

    protected boolean isEmailAction(MenuDef action) {
        // Action ids are matched by prefix, so any id starting with "sendEmail:" counts as an
        // email action.
        return action.getActionId().startsWith("sendEmail:");
    }

    protected boolean isUploadAction(MenuDef action) {
        return action.getActionId().startsWith("uploadFile:");
    }

    protected boolean isDialAction(MenuDef action) {
        return action.getActionId().startsWith("dialPhone:");
    }

    /**
     * No callback is supplied here; subclasses may override this to give the ImageRequest one.
     */
    protected ImageCallback createCallback(final Row row, Point size) {
        return null;
    }

    protected ImageView createActionView(Drawable drawable, int marginDp, final Object value) {
        // The icon is inflated without being attached; buildActions adds it to the container
        // itself.
        ImageView view = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.field_action, getContainer(), false);

        view.setImageDrawable(drawable);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A null captured value becomes an empty address.
                String address = value == null ? "" : value.toString();
                // An icon that was never put into actionViews has no action and falls through to
                // the data-type checks below.
                MenuDef action = actionViews.get(view);
                if (action != null) {
                    if (isDialAction(action)) {
                        AndroidApplicationProvider.getInstance().dialPhone(address);
                    } else if (isEmailAction(action)) {
                        AndroidApplicationProvider.getInstance().sendEmail(address);
                    } else if (isUploadAction(action)) {
                        String[] items = {"Take Photo", "Import Image"};
                        // The chosen image is committed as the field's new value, then the main
                        // activity is started.
                        new ImageOptionsDialog(items, (ResourceUrl) getValue(), getEditDataSource().getSource(), getEditDataSource().getRecord().getRecordName(), getFieldName()) {
                            @Override
                            public void onImageSet(ResourceUrl resourceUrl) {
                                commitValue(resourceUrl);
                                AndroidApplicationProvider.startMainActivity();
                            }
                        }.show2();
                    } else if (isOpenUrlAction(action)) {
                        // A ResourceUrl is unwrapped to its URL; any other value is cast to
                        // String.
                        Object url = value instanceof ResourceUrl ? ((ResourceUrl) value).getUrl() : value;
                        AndroidApplicationProvider.getInstance().openWorkbench((String) url);
                    } else {
                        actionHandler.onResponse(action);
                    }
                } else {
                    // No action bound to this view: fall back to the field's data type
                    if (isRequired()) {
                        AndroidApplicationProvider.getInstance().sendEmail(address);
                    } else if (isUrlEnabled()) {
                        AndroidApplicationProvider.getInstance().openWorkbench(address);
                    } else if (isPhoneEnabled()) {
                        AndroidApplicationProvider.getInstance().dialPhone(address);
                    }
                }
            }
        });

        // Only a positive margin is applied. buildActions passes 20 for the first icon and 0
        // afterwards, so only the first icon is offset from the field; for example, 20dp at
        // density 2 gives a 40px left margin.
        if (marginDp > 0) {
            float left = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDp,
                    getResources2().getDisplayMetrics());

            view.forceLayout();

            // The inflated params are copied into LinearLayout params so that setMargins is
            // available.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getLayoutParams());
            params.setMargins((int)left, 0, 0, 0);
            view.setLayoutParams(params);
        }

        return view;
    }

    protected boolean isOpenUrlAction(MenuDef action) {
        return action.getActionId().startsWith("openURL:");
    }

    protected void buildActions() {
        // No icons are built when the actions, their list, or the container is null.
        if (actions != null && actions.getFieldActions() != null && getContainer() != null) {

            int marginDp = 20;

            for (MenuDef action : actions.getFieldActions()) {
                // A read-only field shows the actions marked writable, and an editable field shows
                // those marked readable.
                boolean shouldRender = (readOnly && action.isWritable()) || (!readOnly && action.isReadable());
                if (shouldRender) {
                    // selectAll and selectNone actions never get icons.
                    if (!action.getActionId().startsWith("selectAll:")) {
                        if (!action.getActionId().startsWith("selectNone:")) {

                            Drawable drawable = AndroidApplicationProvider.getInstance().getIconFor(action);

                            ImageView actionView = createActionView(drawable, marginDp, getRawValue());
                            marginDp = 0;
                            actionViews.put(actionView, action);
                            getContainer().addView(actionView);

                            // A rendered action sets its type flag, so a rendered dialPhone action
                            // makes isPhoneEnabled true even when the field's data type is not
                            // telephone.
                            if (isDialAction(action)) {
                                hasDialAction = true;
                                marginDp = 0;
                            } else if (isEmailAction(action)) {
                                hasEmailAction = true;
                                marginDp = 0;
                            } else if (isUploadAction(action)) {
                                hasUploadAction = true;
                                marginDp = 0;
                            } else if (isOpenUrlAction(action)) {
                                hasOpenUrlAction = true;
                            }
                        }
                    }
                }
            }
        }
    }
}
