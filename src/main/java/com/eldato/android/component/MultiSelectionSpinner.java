package com.eldato.android.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.eldato.android.PlistSpinnerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Spinner over DisplayValue items. A tap opens a dialog of the items: in single-select mode a
 * choice closes it, in multi-select mode the checked items are taken by its OK button. The chosen
 * items go to the OnButtonSelectedListener; without one, a single choice just selects the item.
 */
public class MultiSelectionSpinner extends Spinner {

	/**
	 * Receives the items chosen in the dialog.
	 */
	public interface OnButtonSelectedListener {
		public void setItems(List<DisplayValue> items);
	}

	private boolean multiSelectMode;
	private boolean sizeByValues = true;
	/**
	 * Null means no selection was set, which the multi-select dialog shows as every item checked.
	 */
	private List<DisplayValue> selectedItems;
	private OnButtonSelectedListener onButtonSelectedListener;

	public MultiSelectionSpinner(Context context, boolean multiSelectMode) {
		super(context);
		this.multiSelectMode = multiSelectMode;
	}

	public boolean getMultiSelectMode() {
		return multiSelectMode;
	}

	public List<DisplayValue> getSelectedItems() {
		return selectedItems;
	}

	/**
	 * Takes DisplayValues or raw values. A raw value becomes the adapter item with that value, or a
	 * new DisplayValue showing the value when the adapter has none.
	 */
	public void setSelectedItems(List<?> items) {
		if (items == null) {
			selectedItems = null;
			return;
		}
		List<DisplayValue> values = new ArrayList<DisplayValue>();
		for (Object item : items) {
			if (item instanceof DisplayValue) {
				values.add((DisplayValue) item);
			} else {
				DisplayValue found = findItem(item);
				values.add(found != null ? found : new DisplayValue(item, String.valueOf(item)));
			}
		}
		selectedItems = values;
	}

	public void setOnButtonSelectedListener(OnButtonSelectedListener listener) {
		this.onButtonSelectedListener = listener;
	}

	/**
	 * False keeps the spinner from widening itself to its longest item.
	 */
	public void setSizeByValues(boolean sizeByValues) {
		this.sizeByValues = sizeByValues;
		requestLayout();
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		if (adapter instanceof PlistSpinnerAdapter) {
			((PlistSpinnerAdapter) adapter).setMultiSelect(multiSelectMode);
		}
		super.setAdapter(adapter);
	}

	/**
	 * Redraws the shown item after the adapter's items or the selection changed.
	 */
	public void refreshDisplay() {
		if (getAdapter() instanceof BaseAdapter) {
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
		}
		requestLayout();
		invalidate();
	}

	@Override
	public boolean performClick() {
		// The click sound and accessibility event of a View, without Spinner's own popup.
		playSoundEffect(android.view.SoundEffectConstants.CLICK);
		if (!isEnabled() || getAdapter() == null) {
			return true;
		}
		final List<DisplayValue> items = getItems();
		CharSequence[] labels = new CharSequence[items.size()];
		for (int i = 0; i < items.size(); i++) {
			labels[i] = items.get(i).toString();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if (multiSelectMode) {
			final boolean[] checked = new boolean[items.size()];
			for (int i = 0; i < items.size(); i++) {
				checked[i] = selectedItems == null || selectedItems.contains(items.get(i));
			}
			builder.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checked[which] = isChecked;
				}
			});
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					List<DisplayValue> chosen = new ArrayList<DisplayValue>();
					for (int i = 0; i < items.size(); i++) {
						if (checked[i]) {
							chosen.add(items.get(i));
						}
					}
					notifySelection(chosen);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
		} else {
			int current = getSelectedItemPosition() < items.size() ? getSelectedItemPosition() : -1;
			builder.setSingleChoiceItems(labels, current, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (onButtonSelectedListener == null) {
						setSelection(which);
					}
					notifySelection(Collections.singletonList(items.get(which)));
				}
			});
		}
		builder.create().show();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!sizeByValues && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
			// Measured from the shown item only, and still kept within the offered width.
			int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
			super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
			setMeasuredDimension(Math.min(getMeasuredWidth(), maxWidth), getMeasuredHeight());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private void notifySelection(List<DisplayValue> chosen) {
		if (onButtonSelectedListener != null) {
			onButtonSelectedListener.setItems(chosen);
		}
		refreshDisplay();
	}

	/**
	 * The items the adapter shows, which leaves out the placeholder items it hides.
	 */
	private List<DisplayValue> getItems() {
		List<DisplayValue> items = new ArrayList<DisplayValue>();
		SpinnerAdapter adapter = getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof DisplayValue) {
				items.add((DisplayValue) item);
			}
		}
		return items;
	}

	private DisplayValue findItem(Object value) {
		if (getAdapter() != null) {
			DisplayValue wanted = new DisplayValue(value, "");
			for (DisplayValue item : getItems()) {
				if (wanted.equals(item)) {
					return item;
				}
			}
		}
		return null;
	}
}
