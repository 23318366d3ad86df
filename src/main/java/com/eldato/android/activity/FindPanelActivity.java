/*
 * Shows one dialog for filtering and sorting a list. On creation it builds a keyword field, a
 * sort-property spinner and an ascending/descending radio group, each prefilled from the current
 * list model. Search/Sort passes the keyword and at most one sort criterion to the view
 * controller's applySort. Clear passes an empty keyword and no criteria, and Cancel or Back apply
 * nothing. Every button then closes the activity, so it lives only as long as the dialog.
 * SortItemAdapter renders the sort items for the spinner.
 */
package com.eldato.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldato.android.AlertHelper;
import com.eldato.android.controller.ActivityLauncherController;
import com.eldato.android.util.ViewStyles;
import com.eldato.android.activity.FindPanelActivity;
import com.eldato.model.SortItem;
import com.app.core.format.EditableRecord;
import com.client.app.core.control.dialog.LegacyListModel;
import com.client.app.core.control.dialog.ListSortController.SortCriteria;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FindPanelActivity extends CvBaseActivity {

    public static Class<?> getFindPanelClass() {
        return FindPanelActivity.class;
    }

    /**
     * Both accessors cast the same view controller object from getUtil(). The buttons below call
     * applySort through it as an ActivityLauncherController and close through it as a
     * LegacyListModel.
     */
    protected ActivityLauncherController getListModel() {
        return (ActivityLauncherController) getUtil().getViewController();
    }

    private LegacyListModel getLegacyListModel() {
        return (LegacyListModel) getUtil().getViewController();
    }

    /**
     * The record behind this model holds the active filter, and showSearchDialog reads its
     * "keyword" value from it.
     */
    private EditableRecord getFilterCriteria() {
        return getListModel().getListModel();
    }

    @Override
    public void handleSessionNotFound() {
        // A missing session closes the activity through the util instead of opening the dialog.
        getUtil().finishActivity();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is built only when finishIfCrashout returns false; otherwise no dialog is
        // shown.
        if (!finishIfCrashout()) {
            showSearchDialog();
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the keyword field.
     */
    private void hideKeyboard(EditText searchText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    private void showSearchDialog() {

        LinearLayout searchLayout = new LinearLayout(this);
        searchLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = ViewStyles.dpToPx(10);
        searchLayout.setPadding(padding, padding, padding, padding);

        TextView searchPrompt = new TextView(this);
        searchPrompt.setText("Filter criteria (optional)");
        searchLayout.addView(searchPrompt);

        final EditText searchText = new EditText(this);
        searchText.setSingleLine();
        // Reading the current keyword makes a reopened dialog show the filter that is already
        // applied.
        Object existing = getFilterCriteria().getRecord().getValue("keyword");
        // JSONObject.NULL marks an unset keyword. Any other value is treated as a String.
        if (existing == JSONObject.NULL) {
            searchText.setText("");
        } else {
            searchText.setText((String) existing);
        }
        searchLayout.addView(searchText);

        TextView sortOrderPrompt = new TextView(this);
        sortOrderPrompt.setText("Sort criteria (optional)");
        searchLayout.addView(sortOrderPrompt);

        // The cast works because the prompt was already added to a LinearLayout, which gives it
        // LinearLayout.LayoutParams. The 20 dp top margin separates the sort section from the
        // keyword field.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sortOrderPrompt.getLayoutParams();
        layoutParams.topMargin = ViewStyles.dpToPx(20);

        final RadioGroup sortDirectionGroup = new RadioGroup(this);
        final Spinner sortPropertySpinner = new Spinner(this);
        // Spinner positions map one to one onto the model's sort fields in order, and position 0
        // is handled below as the no-sort choice.
        final SortItemAdapter sortPropertyAdapter = new SortItemAdapter(getListModel().getSortFields());
        sortPropertyAdapter.notifyDataSetChanged();
        sortPropertySpinner.setAdapter(sortPropertyAdapter);
        searchLayout.addView(sortPropertySpinner);

        final TextView directionPrompt = new TextView(this);
        directionPrompt.setText("Sort order (optional)");
        // The direction controls start hidden and appear only when the spinner selection moves off
        // position 0.
        directionPrompt.setVisibility(View.GONE);
        searchLayout.addView(directionPrompt);

        sortDirectionGroup.setOrientation(RadioGroup.HORIZONTAL);
        sortDirectionGroup.setVisibility(View.GONE);
        RadioButton asc = new RadioButton(this);
        asc.setText("Ascending");
        sortDirectionGroup.addView(asc);

        RadioButton desc = new RadioButton(this);
        desc.setText("Descending");
        sortDirectionGroup.addView(desc);

        // Ascending, at child index 0, is checked by default, so the group has a checked button
        // when Search/Sort reads it.
        RadioButton ascRadio = (RadioButton) sortDirectionGroup.getChildAt(0);
        ascRadio.setChecked(true);

        searchLayout.addView(sortDirectionGroup);

        // The current sort property is preselected only when sorts are already active. The
        // visibility listener is always attached.
        if (getListModel().getOrderedSortFields().size() > 0) {
            // The payload is taken as the key of the active sort field and converted to its
            // spinner position, so the dialog reopens on the sort already in effect.
            sortPropertySpinner.setSelection(getListModel().indexOfSortField((String) getListModel().getPayload()));
        }
            sortPropertySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    Log.d("eldato", "Item selected: " + Integer.toString(position));
                    if (position != 0) {
                        directionPrompt.setVisibility(View.VISIBLE);
                        sortDirectionGroup.setVisibility(View.VISIBLE);
                    } else {
                        directionPrompt.setVisibility(View.GONE);
                        sortDirectionGroup.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Search/Sort in list");
        alert.setMessage("Enter a term to be searched for and/or sorted on throughout the list data.");
        alert.setView(searchLayout);

        alert.setPositiveButton("Search/Sort", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The checked button's index decides the direction: index 0 (Ascending) gives
                // ascending and index 1 gives descending.
                RadioButton selectedOrder = (RadioButton) sortDirectionGroup.findViewById(sortDirectionGroup.getCheckedRadioButtonId());
                int position = sortDirectionGroup.indexOfChild(selectedOrder);

                SortCriteria.SortDirection sortDirection;
                if (position == 0) {
                    sortDirection = SortCriteria.SortDirection.ASCENDING;
                } else {
                    sortDirection = SortCriteria.SortDirection.DECSENDING;
                }

                try {
                    ArrayList<SortCriteria> sortCriteria = new ArrayList<>();
                    // Only a selected item with a non-null key adds a criterion, so the list holds
                    // zero or one entry. For example, keyword "abc" with a keyed item and
                    // Descending calls applySort("abc", [that key, descending]).
                    if (((SortItem) sortPropertySpinner.getSelectedItem()).getKey() != null) {
                        sortCriteria.add(new SortCriteria(((SortItem) sortPropertySpinner.getSelectedItem()).getKey(), sortDirection));
                    }
                    getListModel().applySort(searchText.getText().toString(), sortCriteria);
                } catch (Throwable t) {
                    t.printStackTrace();
                    AlertHelper.showError(t);
                    return;
                } finally {
                    hideKeyboard(searchText);

                    // With a legacy model, the controller is closed and the util finishes the
                    // activity; otherwise the activity finishes directly.
                    if (getLegacyListModel() != null) {
                        getLegacyListModel().close();
                        getUtil().finishActivity();
                    } else {
                        finish();
                    }
                }
            }
        });
        alert.setNeutralButton("Clear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    ArrayList<SortCriteria> sortCriteria = new ArrayList<>();
                    // An empty keyword and an empty criteria list reset both the filter and the
                    // sort.
                    getListModel().applySort("", sortCriteria);
                } catch (Throwable t) {
                    t.printStackTrace();
                    AlertHelper.showError(t);
                    return;
                } finally {
                    // Closing sits in finally, so Clear also closes the controller and the
                    // activity when applySort throws.
                    getLegacyListModel().close();
                    getUtil().finishActivity();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel applies nothing and only hides the keyboard and closes the controller and
                // the activity.
                hideKeyboard(searchText);
                getLegacyListModel().close();
                getUtil().finishActivity();
            }
        });
        final AlertDialog theDialog = alert.create();
        // Touches outside the dialog are ignored, so it closes only through its buttons or Back,
        // and each of these also ends the activity.
        theDialog.setCanceledOnTouchOutside(false);
        theDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back finishes the activity and dismisses the dialog, returning true to consume
                // the key; other keys pass through with false.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    FindPanelActivity.this.finish();
                    dialog.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
        theDialog.show();
        if (theDialog.getWindow() != null) {
            // This is set after show so the keyboard stays hidden when the dialog opens, even
            // though the keyword field could take focus.
            theDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Shows each SortItem's value text, while the Search/Sort handler reads its key. The closed
     * view and the dropdown view differ only in the platform layout they inflate.
     */
    public class SortItemAdapter extends ArrayAdapter<SortItem> {
        SortItemAdapter(List<SortItem> items) {
            super(FindPanelActivity.this, android.R.layout.simple_list_item_1, items);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Recycled views are reused, and a null item is shown as empty text.
            if(view == null) {
                view = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                        .inflate(android.R.layout.simple_spinner_item, viewGroup, false);
            }
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            SortItem item = getItem(position);
            textView.setText(item == null ? "" : item.getValue());
            return view;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup viewGroup) {
            if(view == null) {
                view = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                        .inflate(android.R.layout.simple_dropdown_item_1line, viewGroup, false);
            }
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            SortItem item = getItem(position);
            textView.setText(item == null ? "" : item.getValue());
            return view;
        }
    }
}
