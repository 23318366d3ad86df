/*
 * Wraps a TextView as a field. setValue writes strings, with line endings normalized, or
 * spannables; getValue parses the current text back through ValueParser using the field's property
 * definition. Links are added after record binding only while actions are not yet built, and after
 * every row set. The kind of link is chosen by the first matching flag. Images for the field load
 * through an AdapterImageCallback, which receives the adapter set through setAdapter.
 */
package com.eldato.android.field;

import android.graphics.Point;
import android.text.Spannable;
import android.text.util.Linkify;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.core.format.EditableRecord;
import com.app.core.format.RecordBase;
import com.app.core.format.Row;
import com.app.core.format.RowSet;
import com.eldato.android.HtmlImageGetter;
import com.eldato.android.ValueParser;
import com.eldato.android.component.ValueChangeListener;
import com.eldato.android.util.AdapterImageCallback;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.ImageCallback;
import com.eldato.model.PropertyDef2;
import com.eldato.model.FieldDef;
import com.eldato.util.StringUtils;

/**
 * An implementation of FieldController which acts as a light wrapper around a TextView
 */
public class TextController extends FieldController implements ValueSetter, HasView {

	/**
	 * Created on first use by getFieldContext and bound to this controller's text view.
	 */
	private HtmlImageGetter textHelper;
	protected TextView textView;
	/**
	 * Handed to each AdapterImageCallback made by createCallback; it stays null until setAdapter
	 * is called.
	 */
	protected BaseAdapter adapter;

	public TextController(RecordBase descriptor, PropertyDef2 propertyDef, boolean readOnly,
			FieldDef options, AsyncImageLoader asyncImageLoader,
			ValueChangeListener changeListener, LinearLayout containerLayout,
			TextView textView) {
        super(descriptor, propertyDef, readOnly, options, asyncImageLoader,
				changeListener, containerLayout);
        this.textView = textView;
    }

	protected HtmlImageGetter getFieldContext() {
		if (textHelper == null) {
			textHelper =  new HtmlImageGetter(getTextView());
		}
		return textHelper;
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void setFlag(boolean value) {
		//Nothing to do here so far
	}

	@Override
	public void setIntValue(Integer value) {
		//Nothing to do here so far
	}

	@Override
	public void setSelectedIndex(Integer value) {
		//Nothing to do here so far
	}

	@Override
	public void setText2(String value) {
		//Nothing to do here so far
	}

	@Override
	public void setEnabled(boolean flag) {
		//Nothing to do here so far
	}

	public TextView getTextView() {
		return textView;
	}

	public Object getValue() {
		PropertyDef2 propertyDef = this.getFieldDescriptor();
		// With no property definition, null is returned, because the parser needs it to know the
		// value's type.
		if (propertyDef == null) {
			return null;
		} else {
			String textValue = getTextView().getText().toString();
			Object value = ValueParser.parseValue(textValue, propertyDef);
			return value;
		}
    }

	public void setValue(Object value) {
		if (value instanceof String) {
			getTextView().setText(StringUtils.normalizeLineEndings((String)value));
		} else if (value instanceof Spannable) {
			getTextView().setText((Spannable)value);
		} else {
			// Any other non-null type is shown as a message naming its class instead of the value.
			getTextView().setText("Don't know how to set: "+value.getClass().toString());
		}
	}

	@Override
	public View getView() {
		return getTextView();
	}

	@Override
	public void setEditRecord(EditableRecord newDescriptor) {
		// Read before the base call, so links are added only when this binding runs before actions
		// were built.
		boolean builtActions = isActionsBuilt();
		super.setEditRecord(newDescriptor);
		if (!builtActions) {
			// Only the first matching flag applies: email links when isRequired is true, otherwise
			// web URLs, otherwise phone numbers.
			if (isRequired()) {
				Linkify.addLinks(getTextView(), Linkify.EMAIL_ADDRESSES);
			} else if (isUrlEnabled()) {
				Linkify.addLinks(getTextView(), Linkify.WEB_URLS);
			} else if (isPhoneEnabled()) {
				Linkify.addLinks(getTextView(), Linkify.PHONE_NUMBERS);
			}
		}
	}

	@Override
	public void setRowSet(RowSet rowSet, Row entry) {
		// Unlike setEditRecord, this applies links on every row set, with the same order of
		// precedence.
		super.setRowSet(rowSet, entry);
		if (isRequired()) {
			Linkify.addLinks(getTextView(), Linkify.EMAIL_ADDRESSES);
		} else if (isUrlEnabled()) {
			Linkify.addLinks(getTextView(), Linkify.WEB_URLS);
		} else if (isPhoneEnabled()) {
			Linkify.addLinks(getTextView(), Linkify.PHONE_NUMBERS);
		}
	}

	@Override
	protected ImageCallback createCallback(Row entry, Point size) {
		// The size argument is ignored; the callback is tied to this controller, the row, the text
		// view and the adapter.
		return new AdapterImageCallback(this, entry, getTextView(), adapter);
	}

}
