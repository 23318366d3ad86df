/*
 * Static helpers that keep a MultiSelectionSpinner's PlistSpinnerAdapter and its selection in
 * step. Item lists are fetched off the UI thread through an EditorController inside
 * AlertHelper.runWithProgress. They are then posted back through a Handler created on the calling
 * thread, so callers need a thread with a Looper, normally the UI thread. populate saves the
 * current selection, refills the adapter and restores the selection. Selection states are shown by
 * placeholder items appended to the adapter, which removeSentinels strips before each resync.
 * ItemCache keeps fetched lists by field name.
 */
package com.eldato.android.field;

import android.os.Handler;

import com.app.core.ClientApplication;
import com.app.core.format.EditableRecord;
import com.b.app.binding.EditorController;
import com.client.app.core.control.dialog.SessionErrors;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AlertHelper;
import com.eldato.android.PlistSpinnerAdapter;
import com.eldato.android.component.DisplayValue;
import com.eldato.android.component.MultiSelectionSpinner;
import com.eldato.model.ObjectListResult;
import com.eldato.model.PropertyDef2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class contains helper methods for supporting a spinner relative
 * to the items it contains.
 */
public class SpinnerItems {

	/**
	 * Placeholder items that isSentinel and selectValue recognise by reference, so only these
	 * exact instances count, never items that merely look alike.
	 */
	private static final DisplayValue
		EMPTY_ITEM = new DisplayValue(null, ""),
		ALL_SELECTED_ITEM = new DisplayValue(null, "(all selected)"),
		MULTIPLE_SELECTED_ITEM = new DisplayValue(null, "(multiple selected)"),
		NONE_SELECTED_ITEM = new DisplayValue(null, "(none selected)");

	public static Object getSelectedValue(MultiSelectionSpinner spinner) {
		// In multi-select mode, a null selected-items list yields null, not an empty list.
		if (spinner.getMultiSelectMode()) {
			if (spinner.getSelectedItems() != null) {
				List<Object> values = new ArrayList<Object>();
				for (DisplayValue displayValue : spinner.getSelectedItems()) {
					values.add(displayValue.getValue());
				}
				return values;
			}
		} else {
			DisplayValue value = (DisplayValue)spinner.getSelectedItem();
			if (value != null) {
				return value.getValue();
			}
		}
		return null;
	}

    public static void populate(final MultiSelectionSpinner spinner, List<Object> items, final PropertyDef2 propertyDef) {
    	// The selection is read before the adapter is cleared so that it survives the refill.
    	// Values missing from the new items are added back by setSelectedValue as extra entries.
    	Object value = getSelectedValue(spinner);
		PlistSpinnerAdapter adapter = (PlistSpinnerAdapter)spinner.getAdapter();
    	fillAdapter(adapter, items, propertyDef);
    	setSelectedValue(spinner, value, propertyDef);
    	spinner.refreshDisplay();
    }

	private static void fillAdapter(PlistSpinnerAdapter adapter, List<Object> items, PropertyDef2 propertyDef) {
		adapter.clear();
		if (items != null) {
			for (Object item : items) {
				adapter.add(new DisplayValue(item, propertyDef));
			}
		}
	}

	public static void loadItemsAsync(final PlistSpinnerAdapter adapter, final EditableRecord editableRecord,
			final String fieldName, final PropertyDef2 propertyDef) {

		// The editor is looked up on the calling thread; only the fetch runs inside
		// runWithProgress.
		final String source = ClientApplication.keyOf(editableRecord.getSource());
       	final EditorController editor = (EditorController) AndroidApplicationProvider.getInstance().getConnection().findDialogByKey(source).getChildController(editableRecord.getSource());
       	final android.os.Handler handler = new Handler();
       	AlertHelper.runWithProgress(new Runnable() {
			@Override
			public void run() {
		        try {
					final ObjectListResult result = editor.fetchBinary(fieldName);
					// An error result or a thrown exception is reported through AlertHelper, and
					// the adapter is left as it was.
					if (result.getException() != null) {
						System.err.print(result.getException().getMessage());
						AlertHelper.showError(result.getException());
					} else {
						Runnable runnable = new Runnable() {
							@Override
	                        public void run() {
								fillAdapter(adapter, result.getObjects(), propertyDef);
							}
						};
						// The adapter is filled on the handler's thread, which is the thread that
						// called this method.
						handler.post(runnable);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					AlertHelper.showError(ex);
				}
			}
		});
	}

    /**
     * Like loadItemsAsync, but it skips the fetch when the dialog is gone, caches the result when
     * a cache is given, and refills through populate so the selection is kept.
     */
    public static void refreshItems(final MultiSelectionSpinner spinner, final EditableRecord editableRecord,
    		final String fieldName, final ItemCache itemCache) {

    	final PropertyDef2 propertyDef = editableRecord.getRecord().getPropertyDefs().getPropertyDef(fieldName);

    	final String source = ClientApplication.keyOf(editableRecord.getSource());
       	final EditorController editor = (EditorController) AndroidApplicationProvider.getInstance().getConnection().findDialogByKey(source).getChildController(editableRecord.getSource());
       	final android.os.Handler handler = new Handler();

       	AlertHelper.runWithProgress(new Runnable() {
			@Override
			public void run() {
		        try {
		       		if (AndroidApplicationProvider.getInstance().getConnection().findDialogByKey(source) != null) {
						final ObjectListResult result = editor.fetchBinary(fieldName);
						if (result.getException() != null) {
		        			// The dialog is looked up again after the fetch, because it may have
		        			// closed while the request ran. Errors are shown only if it still
		        			// exists and the response is not a missing-model reply.
		        			boolean removed = (AndroidApplicationProvider.getInstance().getConnection().findDialogByKey(source) == null);
		        			boolean isGone = SessionErrors.isDialogModelNotFoundResponse(result);
		        			if (!removed && !isGone) {
								System.err.print(result.getException().getMessage());
					            AlertHelper.showError(result.getException());
	        				}
			            } else {
							if (itemCache != null) {
								itemCache.put(fieldName, result.getObjects());
							}
							postUpdate(handler, spinner, result.getObjects(), propertyDef);
			            }
         			}
				} catch (Exception ex) {
					ex.printStackTrace();
					AlertHelper.showError(ex);
				}
			}
		});
	}

    public static void setSelectedValue(MultiSelectionSpinner spinner, Object value, PropertyDef2 propertyDef) {
		// A null value clears the spinner's selected items.
		List<Object> selection = toList(value, propertyDef);
		if (value == null) {
			spinner.setSelectedItems(null);
		} else {
			spinner.setSelectedItems(selection);
		}
		// Multi-select mode picks a placeholder label through syncItems. Single mode selects the
		// first value, or the empty entry when there is none.
		if (spinner.getMultiSelectMode()) {
			syncItems(spinner, selection, propertyDef);
		} else {
			selectValue(spinner, selection != null && !selection.isEmpty() ? selection.get(0) : null, propertyDef);
		}
    }

	public static boolean isSentinel(DisplayValue displayValue) {
		return (displayValue == ALL_SELECTED_ITEM ||
				displayValue == MULTIPLE_SELECTED_ITEM ||
				displayValue == NONE_SELECTED_ITEM ||
				displayValue == EMPTY_ITEM);
	}

	/**
	 * A List is used as given; any other non-null value becomes a one-element list; null stays
	 * null.
	 */
	private static List<Object> toList(Object value, PropertyDef2 propertyDef) {
		List<Object> list = new ArrayList<Object>();
		if (value == null) {
			list = null;
		} else if (value instanceof List) {
			list = (List<Object>)value;
		} else {
			list.add(value);
		}
		return list;
	}

	/**
	 * Removes old placeholders, appends any selected value missing from the adapter, then chooses
	 * what the closed spinner shows. For example, with items a, b, c and selection [a, c], two
	 * differs from three, so "(multiple selected)" is appended at index 3 and selected.
	 */
	private static void syncItems(final MultiSelectionSpinner spinner, List<Object> selection, PropertyDef2 propertyDef) {
		boolean found;
		PlistSpinnerAdapter adapter = (PlistSpinnerAdapter)spinner.getAdapter();
		removeSentinels(spinner);
		if (selection != null) {
			for (Object value : selection) {
				found = false;
				for (int i=0; i<adapter.getRawCount(); ++i) {
					DisplayValue item = (DisplayValue)adapter.getItem(i);
					if (value != null && value.equals(item.getValue())) {
						found = true;
						break;
					}
				}
				if (!found) {
					adapter.add(new DisplayValue(value, propertyDef));
				}
			}
		}

		// A missing selection is shown as "all selected"
		if (selection == null || selection.size() == adapter.getRawCount()) {
			adapter.add(ALL_SELECTED_ITEM);
			spinner.setSelection(adapter.getRawCount()-1);
		} else if (selection.size() == 0) {
			adapter.add(NONE_SELECTED_ITEM);
			spinner.setSelection(adapter.getRawCount()-1);
		} else if (selection.size() == 1) {
	    	Object value = selection.get(0);
			// The loop does not break, so if the value occurs more than once, the last match is
			// selected.
			for (int i=0; i<adapter.getRawCount(); ++i) {
				DisplayValue item = (DisplayValue)adapter.getItem(i);
				if (value != null && value.equals(item.getValue())) {
					spinner.setSelection(i);
				}
			}
		} else {
			adapter.add(MULTIPLE_SELECTED_ITEM);
			spinner.setSelection(adapter.getRawCount()-1);
		}
		// Assigning the adapter again refreshes the spinner but can reset its selection, so the
		// position is read first and restored afterwards.
		int position = spinner.getSelectedItemPosition();
		spinner.setAdapter(adapter);
		spinner.setSelection(position);
	}

	/**
	 * A null selection matches only the empty placeholder, which is appended when missing. A value not in the
	 * adapter is appended as a new item and selected.
	 */
	private static void selectValue(final MultiSelectionSpinner spinner, Object selection, PropertyDef2 propertyDef) {
		boolean found = false;
		PlistSpinnerAdapter adapter = (PlistSpinnerAdapter)spinner.getAdapter();
		for (int i=0; i<adapter.getRawCount(); ++i) {
			DisplayValue item = (DisplayValue)adapter.getItem(i);
			// The reference check means only the shared empty placeholder matches a null
			// selection.
			if (selection == null && item == EMPTY_ITEM) {
				spinner.setSelection(i);
				found = true;
				break;
			}
			if (selection != null && item != null) {
				if (selection != null && selection.equals(item.getValue())) {
					spinner.setSelection(i);
					found = true;
					break;
				}
			}
		}
		if (!found) {
			if (selection == null) {
				adapter.add(EMPTY_ITEM);
				spinner.setSelection(adapter.getRawCount()-1);
			} else {
				adapter.add(new DisplayValue(selection, propertyDef));
				spinner.setSelection(adapter.getCount()-1);
			}
		}
		int position = spinner.getSelectedItemPosition();
		spinner.setAdapter(adapter);
		spinner.setSelection(position);
	}

	/**
	 * Runs populate on the handler's thread, so adapter changes happen where the handler was
	 * created.
	 */
	private static void postUpdate(Handler handler, final MultiSelectionSpinner spinner, final List<Object> items, final PropertyDef2 propertyDef) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				populate(spinner, items, propertyDef);
			}
		};
		handler.post(runnable);
	}

	private static void removeSentinels(final MultiSelectionSpinner spinner) {
		PlistSpinnerAdapter adapter = (PlistSpinnerAdapter)spinner.getAdapter();
		// Walks backwards so that removing an entry never shifts an index still to be checked.
		for (int i=adapter.getRawCount()-1; i>=0; --i) {
			DisplayValue item = (DisplayValue)adapter.getItem(i);
			if (isSentinel(item)) {
				adapter.remove(item);
			}
		}
	}

	/**
	 * Every method is synchronized because refreshItems writes from its background task while
	 * other threads may read or clear the map.
	 */
	public static class ItemCache {
		private HashMap<String, List<Object>> entries = new HashMap<String, List<Object>>();

		public synchronized void clear() {
			entries.clear();
		}

		public synchronized List<Object> get(String fieldName) {
			return entries.get(fieldName);
		}

		public synchronized void put(String fieldName, List<Object> entry) {
			entries.put(fieldName, entry);
		}

	}

}
