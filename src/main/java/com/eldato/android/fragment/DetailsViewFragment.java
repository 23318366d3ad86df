/*
 * Shows one record's detail pane, built either from override GML markup or as one field editor per
 * configured row, and lets the user switch it between read mode and maintenance ("WRITE") mode.
 * Creation builds a FrameLayout holding loading, details and error panels, and data reloads
 * (reloadData, onDataChanged, reloadView) rebuild the views and restore focus. Field edits go from
 * onValueChanged into SideEffectQueue, which batches string changes on a 1.5 s timer and passes
 * each to setFieldValue for a server round trip. Saving starts in onSave, which may first wait for
 * a GeoFix to fill GEO_FIX properties, and then saveAndRefresh runs the save and a follow-up
 * refresh or close through AlertHelper.runWithProgress. The ready flag, saveResult, selectedAction
 * and the side-effect lock are shared by these paths.
 */
package com.eldato.android.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.app.core.ClientApplication;
import com.app.core.ClientException;
import com.app.core.format.EditableRecord;
import com.app.core.format.EditorRecord;
import com.app.core.format.PropertySet;
import com.app.core.format.RecordBase;
import com.b.app.binding.EditorController;
import com.app.client.core.session.errors.SessionErrorHandler;
import org.json.JSONException;
import com.eldato.android.AlertHelper;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AppLog;
import com.eldato.android.CellSpanBuilder;
import com.eldato.android.FieldComponentFactory;
import com.eldato.android.FlavorProvider;
import com.eldato.android.LocationFinder;
import com.eldato.android.ValueParser;
import com.eldato.android.action.Action;
import com.eldato.android.action.ServerAction;
import com.eldato.android.activity.ActivityDialogController;
import com.eldato.android.component.ComponentEditText;
import com.eldato.android.component.FieldEditor;
import com.eldato.android.component.MultiSelectionSpinner;
import com.eldato.android.component.PendingChangeAware;
import com.eldato.android.component.SectionTitleBar;
import com.eldato.android.component.ValueChangeListener;
import com.eldato.android.field.DatePickerFieldController;
import com.eldato.android.field.FieldController;
import com.eldato.android.field.ImageController;
import com.eldato.android.field.MultiSelectionController;
import com.eldato.android.field.HasView;
import com.eldato.android.field.SpinnerItems;
import com.eldato.android.field.TextField2;
import com.eldato.android.field.TimeController;
import com.eldato.android.v2.R;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.ViewStyles;
import com.eldato.model.CellValueDef;
import com.eldato.model.CellValueList;
import com.eldato.model.ComponentKey;
import com.eldato.model.ComponentRef;
import com.eldato.sdk.client.core.model.GeoFix;
import com.eldato.model.LabelDef;
import com.eldato.model.MenuDef;
import com.eldato.model.DialogProperties;
import com.eldato.model.PropertyDef2;
import com.eldato.model.SaveResult;
import com.eldato.model.FieldDef;
import com.eldato.gml.CascadingGML;
import com.eldato.gml.DetailGML;
import com.eldato.gml.GMLDetailViewBuilder;
import com.eldato.gml.GMLViewBuilder;
import com.eldato.gml.GMLViewSource;
import com.eldato.gml.GmlXmlHandler;
import com.eldato.gml.QualifierSet;
import com.eldato.gml.TopGML;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DetailsViewFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener,
		ValueChangeListener, LocationFinder.FixListener, GMLViewSource {

	/**
	 * Ids that start with '#' are handled locally by performAction instead of being executed as
	 * server actions; getStandardActions offers them to callers.
	 */
	public static String ACTION_REFRESH = "#refresh";
	public static String ACTION_SAVE = "#save";
	public static String ACTION_CANCEL = "#cancel";
	public static String ACTION_CLOSE = "#close";
	public static String ACTION_EDIT = "#edit";
	public static String ACTION_SHOW_TITLE_MENU = "#showTitleMenu";

	/**
	 * guards the list of pending side effects
	 */
	public final Object sideEffectLock = new Object();
	/**
	 * Spinner item lists keyed by property name; emptied by reloadData and whenever a server
	 * operation reports side effects, so lists are fetched again.
	 */
	private SpinnerItems.ItemCache valueCache = new SpinnerItems.ItemCache();
	/**
	 * Reset at the start of each non-GML build and then asked for one view id per property name.
	 */
	private GMLViewBuilder.CommonID commonIds = new GMLViewBuilder.CommonID();
	private SideEffectQueue sideEffects = new SideEffectQueue();
	private LinearLayout detailsHolder;
	private LinearLayout headerHolder;
	private LinearLayout footerHolder;
	/**
	 * False while reloadData refreshes the form definition; reloadView and onDataChanged do
	 * nothing until it is true, and loadGML only reports parse errors once it is true.
	 */
	private boolean ready;
	private View detailsPanel;
	/**
	 * Set once the initial focus target has been focused, so later rebuilds restore the user's
	 * current focus instead of jumping back to the configured field.
	 */
	private boolean focusRequested;
	private FieldEditor focusComponent;
	private View loadingPanel;
	/**
	 * Once true, showPanel shows only errorPanel whatever panel is asked for; nothing in this
	 * class sets it back to false.
	 */
	private boolean loadFailed;
	/**
	 * Parallel to menuItems: the action at index i belongs to the menu item at index i.
	 */
	private List<ServerAction> menuActions;
	private List<MenuItem> menuItems;
	private MenuItem refreshMenuItem;
	private View errorPanel;
	private Button cancelButton;
	private Button editButton;
	private Button saveButton;
	private FieldController focusedView;
	/**
	 * Registered in onResume and unregistered in onPause, so it only listens while the fragment is
	 * in the foreground.
	 */
	private BroadcastReceiver yellowKeyReceiver;
	private IntentFilter yellowKeyFilter;
	/**
	 * Result of the last save; when its dialog properties ask for the dialog to be destroyed,
	 * hasPendingSaveResult blocks further edits and reloads.
	 */
	private SaveResult saveResult;
	private AsyncImageLoader imageLoader;
	/**
	 * Null means the pane uses the plain row-by-row layout instead of GML.
	 */
	private TopGML topGML;
	private GMLDetailViewBuilder detailViewBuilder;
	private ArrayList<String> propertyNames;
	private String[] constants;
	private Map<String, GMLViewBuilder.GMLPropertySpec> propertySpecs;
	/**
	 * Menu state that arrived through onOptionsMenuChanged; onCreate builds the menu items from
	 * it.
	 */
	private FragmentCallbacks.MenuState pendingProperty;

	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	/**
	 * Property names whose value decides a conditional GML binding; a change to any of them forces
	 * a full view rebuild.
	 */
	private Set<String> conditionalProperties;
	/**
	 * Null until LocationFinder reports, or set to LocationFinder.noFix() when location permission
	 * is refused, so onSave stops waiting.
	 */
	private GeoFix locationResult;

	/**
	 * Writable action picked in maintenance mode; the save task passes it on as a follow-up, runs
	 * it after a successful save and then clears it.
	 */
	private ServerAction selectedAction;
	/**
	 * Set when a follow-up action ran after the save, so postTask does not also show the save's
	 * exception; postTask clears it again.
	 */
	private boolean saveCompleted;
	private LocationFinder locationTracker;
	/**
	 * True while a save waits for a location result; onFix resumes the save.
	 */
	private boolean savePending;

	@Override
	public List<Action> getActions() {

		// One ServerAction per named menu definition of the record's root, each tied to the
		// current dialog handle and pane, followed by the five '#' standard actions.
		List<Action> results = new ArrayList<Action>();
		for (MenuDef menuDef : RecordBase.collectNamedItems(getRecord().getRoot()
				.getMenuDefs())) {
			results.add(new ServerAction(menuDef,
					String.valueOf(getDataStore().getDialogHandle().getHandleValue()), getPaneId()));
		}

		results.addAll(getStandardActions());
		return results;
	}

	@Override
	public String[] getConstants() {
		return constants;
	}

	@Override
	public Map<String, GMLViewBuilder.GMLPropertySpec> getPropertySpecs() {
		return propertySpecs;
	}

	@Override
	public String getTitle() {
		// Null when no pane settings are available.
		return getPaneSettings() == null ? null : getPaneSettings().getTitle();
	}

	@Override
	public void setFocusView(FieldController focus) {
		focusedView = focus;
	}

	@Override
	public AsyncImageLoader getImageLoader() {
		return imageLoader;
	}

	@Override
	public void appendConstant(String property, String constant) {
		// Only in maintenance mode: an unknown property shows a toast, and only a String value is
		// extended, e.g. "AB" with constant "C" becomes "AB"+"C" = "ABC" in the edits before the
		// view is rebuilt.
		if (isSuspended()) {
			PropertyDef2 pd = getRecord().getRecord().getPropertyDefs().getPropertyDef(property);
			if (pd == null) {
				AlertHelper.showToast("Property not found: " + property);
			} else if (pd.isWritable()) {
				Object currentValue = getPropertyValue(property);
				if (currentValue instanceof String) {
					String newValue = (String) currentValue + constant;
					getRecord().getEdits().setValue(property, newValue);
					refreshView();
				}
			}
		}
	}

	@Override
	public void appendProperty(String target, String source) {
		// In maintenance mode with a writable target, both values must be Strings; the new target
		// value is the source text followed by the current target text, e.g. source "x" and target
		// "y" give "xy".
		if (isSuspended()
				&& getRecord().getRecord().getPropertyDefs().getPropertyDef(target).isWritable()) {
			Object currentValue = getPropertyValue(target);
			Object appendValue = getPropertyValue(source);
			if (appendValue instanceof String
					&& currentValue instanceof String) {
				String newValue = (String) appendValue + (String) currentValue;
				getRecord().getEdits().setValue(target, newValue);
				refreshView();
			}
		}
	}

	@Override
	public void onSelectionChanged(MultiSelectionSpinner afv,
			String fieldElementKey) {
		PropertyDef2 pd = getRecord().getRecord().getPropertyDefs().getPropertyDef(fieldElementKey);
		// A cached item list is reused directly; otherwise SpinnerItems.refreshItems loads the
		// items and receives the cache.
		List<Object> items = valueCache.get(pd.getName());

		if (items != null) {
			SpinnerItems.populate(afv, items, pd);
		} else {
			SpinnerItems.refreshItems(afv, getRecord(),
					fieldElementKey, valueCache);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Passing true clears the stored root width, so the next layout pass measures the new
		// orientation and rebuilds.
		reloadView(true);
	}

	// ///////////////////////////////// Fragment /////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before the early return below, so onDestroy can always release it.
		imageLoader = new AsyncImageLoader(getActivity(), CellSpanBuilder.iconSize);

		if (finishIfUnavailable()) {
			return;
		}

		// A menu state delivered before creation is applied now.
		if (pendingProperty != null) {
			populateMenu(pendingProperty.menu, pendingProperty.showMenu);
		}

		// Only on a fresh start, not on restore: createRefreshTask shows the title message while
		// this pane flag is set, and reloadData clears it.
		if (savedInstanceState == null) {
			getAppState().setFlag(getPaneId(), true);
		}

		// saves on the Sonim yellow key while in maintenance mode
		yellowKeyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("sonim receiver",
						"broadcast recieved: " + intent.getAction());
				// The save only runs in maintenance mode; in read mode the key press is ignored.
				if ("com.sonim.intent.action.YELLOW_KEY_DOWN".equals(intent
						.getAction()) && isSuspended()) {
					Log.d("sonim receiver",
							"yellow down, in maintenance mode, performing save");
					DetailsViewFragment.this.onSave();
				}
			}
		};

		yellowKeyFilter = new IntentFilter();
		yellowKeyFilter.addAction("com.sonim.intent.action.YELLOW_KEY_DOWN");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The fragment keeps contentView across view recreation; it has to be detached from its
		// old parent first, because a view with a parent cannot be added to a new container.
		if (contentView != null) {
			if (contentView.getParent() instanceof ViewGroup) {
				((ViewGroup) contentView.getParent()).removeView(contentView);
			}
		} else {
			// The three panels are stacked in one FrameLayout and showPanel switches their
			// visibility so exactly one shows.
			FrameLayout content = new FrameLayout(getActivity());

			content.setPadding(getPaddingLeft(), getPaddingTop(),
					getPaddingRight(), getPaddingBottom());

			loadingPanel = inflater.inflate(
					R.layout.panel_details_loading, content, false);
			content.addView(loadingPanel);

			detailsPanel = inflater.inflate(R.layout.panel_details,
					content, false);
			content.addView(detailsPanel);

			errorPanel = inflater.inflate(
					R.layout.panel_load_error, content, false);
			content.addView(errorPanel);

			// Location is only needed when the record has writable GEO_FIX properties; request
			// code 1 is answered in onRequestPermissionsResult.
			if (hasLocation()) {
				if(android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
				} else {
					startLocation();
				}
			}

			// Runs before contentView is assigned; on failure it marks loadFailed and shows the
			// error panel.
			bindViews();

			contentView = content;
		}

		return contentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		imageLoader.releaseResources();
		// Cancels a waiting flush timer so no side effect is sent after the fragment is gone.
		sideEffects.stop();
	}

	@Override
	public void onFix(GeoFix result) {
		this.locationResult = result;
		// A save that was waiting for this result continues; onSave now sees a non-null
		// locationResult and binds it before saving.
		if ( savePending ) {
			savePending = false;
			onSave();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean result = false;
		// The refresh item only shows the title message; other items are matched by identity
		// against menuItems and run the action at the same index, and unknown items return false.
		if (item == refreshMenuItem) {
			showTitleMessage();
			result = true;
		} else {
			int index = 0;
			for (MenuItem menuItem : menuItems) {
				if (item == menuItem) {
					ServerAction action = menuActions.get(index);
					performAction(action);
					result = true;
					break;
				}
				index++;
			}
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume.
		getActivity().unregisterReceiver(yellowKeyReceiver);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Granted permission starts tracking; refusal stores noFix so onSave does not wait
				// for a location that will never come.
				if(android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					startLocation();
				}
				else
				{
					locationResult = LocationFinder.noFix();
				}
				break;
			}
		}
	}

	@Override
	public void onValueChanged(String fieldName, Object fieldValue,
			Object oldValue) {

		// Edits are ignored while the pane is inactive or a save has asked for the dialog to
		// close.
		if (isInactive() || hasPendingSaveResult()) {
			return;
		} else {
			// The change is queued first; then each direct child of detailsHolder that tracks
			// pending changes is told about it.
			sideEffects.enqueue(fieldName, fieldValue);
			// control that has changed is about to lose focus (resulting in
			// partial edit)
			for (int i = 0; i < detailsHolder.getChildCount(); i++) {
				View v = detailsHolder.getChildAt(i);
				if (v instanceof PendingChangeAware) {
					((PendingChangeAware) v)
							.onPendingChangeActivity();
				}
			}
			// Only changes to properties used by conditional bindings rebuild the view, since they
			// can show or hide other fields.
			if (conditionalProperties != null
					&& conditionalProperties.contains(fieldName)) {
				refreshView();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered before the early returns so that onPause always has a matching registration
		// to remove.
		getActivity().registerReceiver(yellowKeyReceiver, yellowKeyFilter);
		if (isInactive()) {
			return;
		}

		if (hasPendingSaveResult()) {
			return;
		}

		// A cached pane shows the loading panel and returns without calling refreshData.
		if (isCached()) {
			showPanel(loadingPanel);
			runAction(null, null);
			return;
		}

		try {
			refreshData();
		} catch (Exception e) {
			e.printStackTrace();
			AlertHelper.showError(e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Rebuilds whenever the usable width of detailsHolder changes, e.g. width 720 with padding
		// 20 and 20 gives 680; refreshData only runs when 680 differs from the stored width, so a
		// layout pass that keeps the width does not loop.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (detailViewBuilder != null
						&& detailsHolder.getWidth() > 0) {
					int viewWidth = detailsHolder.getWidth()
							- detailsHolder.getPaddingLeft()
							- detailsHolder.getPaddingRight();
					if (detailViewBuilder.getRootViewWidth() == null
							|| detailViewBuilder.getRootViewWidth()
									.intValue() != viewWidth) {
						detailViewBuilder.setRootViewWidth(viewWidth);
						try {
							refreshData();
						} catch (Exception e) {
							e.printStackTrace();
							AlertHelper.showError(e);
						}
					}
				}
			}
		};

		detailsHolder.getViewTreeObserver().addOnGlobalLayoutListener(
				layoutListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removed in onStop to pair with onStart, which adds a fresh listener each time.
		detailsHolder.getViewTreeObserver().removeGlobalOnLayoutListener(
				layoutListener);
		layoutListener = null;
	}

	@Override
	public void onResponse(MenuDef menuDef) {
		// Wraps the menu definition the same way getActions does and runs it.
		performAction(new ServerAction(menuDef, String.valueOf(getDataStore().getDialogHandle().getHandleValue()), getPaneId()));
	}

	@Override
	public void performAction(Action action) {
		// '#' ids are handled locally; in maintenance mode a writable server action is deferred
		// until a save succeeds; any other action runs with the record name as the only selected
		// id and refreshes the title afterwards.
		if (action == null) {
			return;
		} else if (action.getId().equals(ACTION_REFRESH)) {
			showTitleMessage();
		} else if (action.getId().equals(ACTION_SAVE)) {
			onSave();
		} else if (action.getId().equals(ACTION_CANCEL)) {
			onCancel();
		} else if (action.getId().equals(ACTION_CLOSE)) {
			getNavigation().handleClose();
			reloadActivity();
		} else if (action.getId().equals(ACTION_EDIT)) {
			onEdit();
		} else if (action.getId().equals(ACTION_SHOW_TITLE_MENU)) {
			openMenu();
		} else if (isSuspended() && isWriteAction(action)) {
			setSelectedAction((ServerAction) action);
		} else {
			ArrayList<String> selectedIds = new ArrayList<>();
			selectedIds.add(getRecord().getRecord().getRecordName());

			Runnable refresh = createRefreshTask(false);
			action.execute(selectedIds, refresh);
		}
	}

	@Override
	public void performAction(Action action, int closeAction) {

	}

	@Override
	public void reloadData(String paneId)
			throws ClientException, JSONException, IOException {
		// Only for this pane once its view exists; ready is false during the form refresh so
		// concurrent rebuilds skip, and inactivity is checked again because the refresh can end
		// the session.
		if (getPaneId().equals(paneId) && contentView != null) {
			if (isInactive() || hasPendingSaveResult()) {
				return;
			} else {
				valueCache.clear();
				ready = false;
				getFormDefinition().refresh();
				ready = true;
				if (isInactive()) {
					return;
				} else {
					loadGML();
					getAppState().setFlag(getPaneId(), false);
				}
			}
		}
	}

	@Override
	public void onDataChanged(String paneId) {
		// An inactive pane closes instead of rebuilding; otherwise the focused EditText and its
		// selection are recorded before buildViews removes all field views.
		if (getPaneId().equals(paneId) && contentView != null) {
			if (isInactive()) {
				getNavigation().handleClose();
			} else if (ready) {
				if (hasPendingSaveResult()) {
					return;
				} else {
					View currentFocus = getActivity().getCurrentFocus();
					int selectionStart = 0;
					int selectionEnd = 0;
					int multiSelectParent = 0;
					if (currentFocus instanceof EditText) {
						EditText text = (EditText) currentFocus;
						selectionStart = text.getSelectionStart();
						selectionEnd = text.getSelectionEnd();
						// Fields sharing the cDataView id are told apart by remembering the id of
						// their parent view.
						if (currentFocus.getId() == R.id.cDataView) {
							multiSelectParent = ((View) currentFocus
									.getParent()).getId();
						}
					}
					buildViews();
					showPanel(detailsPanel);

					// The first rebuild after a focus target is known gives it focus once:
					// focusComponent comes from a non-GML build, focusedView from setFocusView.
					if (!focusRequested
							&& (focusComponent != null || focusedView != null)) {
						// first we lay out, then give the component focus
						focusRequested = true;
						if (focusComponent != null) {
							focusComponent.requestFocusWithKeyboard();
						} else if (focusedView != null) {
							Runnable focusTask = new Runnable() {
								@Override
								public void run() {
									if (focusedView instanceof TextField2) {
										TextField2 tf = (TextField2) focusedView;

										ComponentEditText
												.showKeyboard(
														getAppState()
																.getCurrentContext(),
														tf.getEditText());
									} else if (focusedView instanceof ImageController) {
										((ImageController) focusedView)
												.triggerDefaultAction();
									} else if (focusedView instanceof MultiSelectionController) {
										((MultiSelectionController) focusedView)
												.getSpinner()
												.performClick();
									} else if (focusedView instanceof DatePickerFieldController) {
										((DatePickerFieldController) focusedView)
												.getView()
												.requestFocus();
									} else if (focusedView instanceof TimeController) {
										((TimeController) focusedView).getView()
												.requestFocus();
									} else if (focusedView instanceof HasView) {
										((HasView) focusedView).getView()
												.requestFocus();
									}
								}
							};
							// Posted with a 500 ms delay so the rebuilt views are laid out before
							// focus, the keyboard or a click is applied.
							getNavigation().getHandler().postDelayed(
									focusTask, 500);
						}
					} else if (currentFocus != null) {
						// restore focus and selection in the rebuilt view
						View focusedView2 = null;
						if (multiSelectParent > 0) {
							View parent = getActivity().findViewById(
									multiSelectParent);
							focusedView2 = parent
									.findViewById(R.id.cDataView);
						} else {
							focusedView2 = getActivity().findViewById(
									currentFocus.getId());
						}

						if (focusedView2 instanceof EditText) {
							EditText text = (EditText) focusedView2;
							ComponentEditText.showKeyboard(
									getAppState().getCurrentContext(), text);
							// The old selection is clamped to the new text length, e.g. 5..5 on
							// new text "abc" becomes 3..3; a field showing "0" with the caret at 0
							// gets the caret after the zero.
							int length = text.getText().length();
							if (text.getText().toString().equals("0")
									&& selectionEnd == 0) {
								selectionStart = 1;
								selectionEnd = 1;
							}
							text.setSelection(Math.min(length, selectionStart),
									Math.min(length, selectionEnd));
						}
					}
				}
			}
		}
	}

	@Override
	public void onOptionsMenuChanged(FragmentCallbacks.MenuState menuState) {
		// Stored only; onCreate turns it into menu items.
		pendingProperty = menuState;
	}

	// ////////////////////////////////////// BaseFragment //////////////////////

	@Override
	public void attachPanel(SectionTitleBar view) {
		super.attachPanel(view);
		// The title panel starts hidden; buildViews shows it again unless the GML draws its own
		// title.
		hidePanel();
	}

	public void hidePanelContent() {
		// Removes the loading, details and error panels; resetDetails calls this before reloading
		// navigation.
		if (contentView != null) {
			((FrameLayout) contentView).removeAllViews();
		}
	}

	@Override
	public void openMenu() {
		// Refresh actions are listed first, so the clicked index maps straight back into actions;
		// each action runs with a single null selected id and then the reload runnable.
		final List<Action> actions = new ArrayList<Action>();

		List<Action> refreshActions = getRefreshActions();
		actions.addAll(refreshActions);
		actions.addAll(getEffectiveActions(false, true));

		ArrayList<String> actionStrings = new ArrayList<String>(actions.size());
		for (int i = 0; i < actions.size(); i++) {
			actionStrings.add(actions.get(i).toString());
		}

		String[] items = new String[actionStrings.size()];
		actionStrings.toArray(items);

		new AlertDialog.Builder(getActivity()).setTitle("Select an option")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						Action action = actions.get(i);
						ArrayList<String> selectedIds = new ArrayList<String>();
						selectedIds.add(null);

						Runnable reloadTask = createReloadRunnable();
						action.execute(selectedIds, reloadTask);
					}
				}).create().show();
	}

	public void setSelectedAction(ServerAction action) {
		// The save task reads selectedAction, so it must be set before saveAndRefresh runs.
		selectedAction = action;
		saveAndRefresh(getDefinition().getObjectId(), false);
	}

	private void populateMenu(Menu menu, boolean showActions) {
		// Each allowed effective action gets a menu item, recorded in the two parallel lists that
		// onMenuItemClick uses.
		if (!isInactive()) {
			menuItems = new ArrayList<MenuItem>();
			menuActions = new ArrayList<ServerAction>();

			for (ServerAction action : getEffectiveActions(false, showActions)) {
				if (FlavorProvider.getInstance().isAllowed(action)) {
					MenuItem item = menu.add(action.toString());
					item.setOnMenuItemClickListener(this);
					menuItems.add(item);
					menuActions.add(action);
				}
			}

			List<Action> refreshActions = getRefreshActions();
			// getRefreshActions returns at most one action, so at most one refresh item with an
			// icon is added.
			for (Action refreshAction : refreshActions) {
				if (FlavorProvider.getInstance().isAllowed(refreshAction)
						&& refreshAction.getId().equals(ACTION_REFRESH)) {
					refreshMenuItem = menu.add(refreshAction.toString());
					refreshMenuItem.setIcon(getResources().getDrawable(
							R.drawable.ic_menu_refresh));
					refreshMenuItem.setOnMenuItemClickListener(this);
				}
			}
		}
	}

	private void showPanel(View view) {
		// loadFailed wins over the requested panel; any view other than loadingPanel shows the
		// details.
		if (loadFailed) {
			loadingPanel.setVisibility(View.GONE);
			detailsPanel.setVisibility(View.GONE);
			errorPanel.setVisibility(View.VISIBLE);
		} else if (view == loadingPanel) {
			loadingPanel.setVisibility(View.VISIBLE);
			detailsPanel.setVisibility(View.GONE);
			errorPanel.setVisibility(View.GONE);
		} else {
			loadingPanel.setVisibility(View.GONE);
			detailsPanel.setVisibility(View.VISIBLE);
			errorPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Each row gives either a property spec (when it has an attribute) or a constant (its label
	 * text, or "" without one), e.g. rows [label "Name", attribute name], [label "Notes"], [] give
	 * a spec for name labelled "Name" and constants ["Notes", ""].
	 */
	private void buildPropertySpecs() {
		propertySpecs = new HashMap<String, GMLViewBuilder.GMLPropertySpec>();
		propertyNames = new ArrayList<String>();
		ArrayList<String> constantArray = new ArrayList<String>();
		List<List<CellValueList>> values = getPaneSettings().getRows();
		PropertySet ps = getRecord().getRecord().getPropertyDefs();
		for (int i = 0; i < values.size(); i++) {
			LabelValue view = toLabelValue(values.get(i));
			if (view.attribute != null) {
				PropertyDef2 pd = ps.getPropertyDef(view.attribute
						.getPropertyName());
				GMLViewBuilder.GMLPropertySpec spec = new GMLViewBuilder.GMLPropertySpec(pd, view.attribute,
						view.label == null ? "" : view.label.getValue());
				propertySpecs.put(pd.getName(), spec);
				propertyNames.add(pd.getName());
			} else if (view.label != null) {
				constantArray.add(view.label.getValue());
			} else {
				constantArray.add("");
			}
		}

		constants = new String[constantArray.size()];
		constantArray.toArray(constants);
	}

	private Collection<ServerAction> getStandardActions() {
		List<ServerAction> result = new ArrayList<ServerAction>();

		// Five actions in the order save, cancel, close, edit, show title menu.
		result.add(createErrorItem(ACTION_SAVE));
		result.add(createErrorItem(ACTION_CANCEL));
		result.add(createErrorItem(ACTION_CLOSE));
		result.add(createErrorItem(ACTION_EDIT));
		result.add(createErrorItem(ACTION_SHOW_TITLE_MENU));

		return result;
	}

	/**
	 * Reopens the record details with the given mode command and then reloads GML and data; errors
	 * in either step are shown, not thrown.
	 */
	private void runCommand(final String command) {
		Runnable execTask = new Runnable() {
			@Override
			public void run() {
				try {
					getFormDefinition().openRecordDetails(command);
				} catch (Exception e) {
					e.printStackTrace();
					AlertHelper.showError(e);
				}
			}
		};

		Runnable refreshTask = new Runnable() {
			@Override
			public void run() {
				try {
					loadGML();
					refreshData();
				} catch (Exception e) {
					e.printStackTrace();
					AlertHelper.showError(e);
				}
			}
		};

		AlertHelper.runWithProgress(execTask, refreshTask, "Edit",
				AlertHelper.transferMessage);
	}

	private void resetDetails() {
		if (!isInactive()) {
			// The caller is the save task, so the view work is posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hidePanelContent();
					getNavigation().getViewController().reloadAll();
					getNavigation().handleClose();
				}
			});
		}
	}

	private List<Action> getRefreshActions() {
		List<Action> result = new ArrayList<Action>();
		boolean foundRefresh = false;
		// Includes symbolic entries and keeps only the first action whose model id is '#refresh'.
		for (ServerAction action : getEffectiveActions(true, true)) {
			if (action.getModel().getActionId().equals(ACTION_REFRESH)
					&& !foundRefresh) {
				foundRefresh = true;
				result.add(action);
			}
		}

		return result;
	}

	private ArrayList<String> getPropertyNames() {
		// Rebuilds the specs and constants as a side effect, so loadGML refreshes them before
		// finalizing the GML.
		buildPropertySpecs();

		return propertyNames;
	}

	private List<ServerAction> getEffectiveActions(
			boolean includeSymbolicEntries, boolean includeNonWriteActions) {
		// Actions come from the current dialog's root menu, keyed by the object id of its source.
		MenuDef menuDef = getDataStore().getDialog().getRoot();
		String objectId = ClientApplication.keyOf(getDataStore()
				.getDialog().getSource());
		return getNavigation().buildContextMenuItems(
				menuDef, objectId, includeSymbolicEntries);
	}

	private void showConfirmDialog(final ComponentKey key) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle("Confirmation")
				.setIcon(
						getResources().getDrawable(
								R.drawable.ic_dialog_info))
				.setPositiveButton("Continue",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Continue saves the other tab's editor with doCommand true, which
								// reopens this record in WRITE mode after that save succeeds.
								saveAndRefresh(key, true);
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

		builder.setMessage("Another tab has maintenance activity.  Would you like to commit those changes?");
		builder.create().show();
	}

	private ComponentKey findWriteActionKey() {
		ComponentKey result = null;
		// Returns the key of the first child dialog whose editable record is in WRITE mode, or
		// null when no child is being edited.
		for (ComponentRef ref : getDataStore().getDialogDef()
				.getChildren()) {
			ComponentKey key = ref.getRedirection().getDialogHandle();
			RecordBase rec = getDataStore().findDialogByKey(key);
			if (rec instanceof EditableRecord) {
				EditableRecord editor = (EditableRecord) rec;
				if (editor.getMode() != null
						&& editor.getMode().equals("WRITE")) {
					return key;
				}
			}
		}

		return result;
	}

	private void saveOrConfirm() {
		final ComponentKey key = findWriteActionKey();
		// With no other editor writing, the record switches to WRITE directly; otherwise the user
		// must either save the other tab there first or confirm committing it here.
		if (key == null) {
			runCommand("WRITE");
		} else {
			if (((EditorController) getDataStore().getChildController(key))
					.getContext().isSuspended()) {
				showOtherTabDialog();
			} else {
				showConfirmDialog(key);
			}
		}
	}

	private boolean hasLocation() {
		// Logs when the record model is not loaded yet; the method then returns false.
		if (getRecord() == null || getRecord().getRecord() == null) {
			AppLog
					.logTaggedDebug("DetailsViewFragment.hasLocation",
							"Model not ready");
		}

		return (getRecord() != null && getRecord().getRecord() != null && getGeoFixProperties()
				.size() > 0);
	}

	// returns the writable property definitions of type GEO_FIX
	private List<PropertyDef2> getGeoFixProperties() {
		List<PropertyDef2> result = new ArrayList<PropertyDef2>();
		PropertySet ps = getRecord().getRecord().getPropertyDefs();

		List<String> lst = ps.getNames();
		// Walks every property name and keeps the writable ones whose type is GEO_FIX.
		for (int i = 0; i < lst.size(); i++) {
			PropertyDef2 p = ps.getPropertyDef(lst.get(i));
			if (p.isWritable() && p.getType().equals("GEO_FIX")) {
				result.add(p);
			}
		}
		return result;
	}

	private Object getPropertyValue(String propName) {
		// A pending edit wins over the stored record value.
		return getRecord().isPropertyChanged(propName) ? getRecord().getEdits().getValue(propName)
				: getRecord().getRecord().getValue(propName);
	}

	private void bindViews() {
		// Nothing is bound while navigation is closing.
		if (getNavigation().isClosing()) {
			return;
		}

		try {
			headerHolder = (LinearLayout) detailsPanel
					.findViewById(R.id.cHeader);
			footerHolder = (LinearLayout) detailsPanel
					.findViewById(R.id.cFooter);
			detailsHolder = (LinearLayout) detailsPanel
					.findViewById(R.id.cDetailsHolder);
			saveButton = (Button) detailsPanel.findViewById(R.id.cSaveButton);
			// The configured texts replace the layout's button labels only when present.
			if (getPaneSettings().getCommitButtonText() != null)
				saveButton.setText(getPaneSettings().getCommitButtonText());
			cancelButton = (Button) detailsPanel
					.findViewById(R.id.cCancelButton);
			if (getPaneSettings().getCancelButtonText() != null)
				cancelButton.setText(getPaneSettings().getCancelButtonText());
			editButton = (Button) detailsPanel.findViewById(R.id.cEditButton);

			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					onSave();
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onCancel();
				}
			});

			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onEdit();
				}
			});
		} catch (Exception e) {
			// Any failure here, such as a missing view, switches the pane to the error panel for
			// good.
			loadFailed = true;
			showPanel(errorPanel);
			AlertHelper.showError(e);
		}
	}

	private void buildViews() {
		// Button rules: maintenance mode shows save and cancel; read mode shows edit only for an
		// editable pane; GML markup flags below can hide them again.
		boolean maintainable = isSuspended();
		if (topGML == null) {
			// Horizontal padding applies only to the non-GML layout: 5 dp on small screens,
			// otherwise 10 dp.
			int padding = ViewStyles.dpToPx(getAppState().isSmallScreen(
					getContext()) ? 5 : 10);
			detailsHolder.setPadding(padding, 0, padding, 0);
		}

		if (isSuspended()) {
			saveButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.GONE);
		} else {
			saveButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			if (getPaneSettings().isEditable()) {
				editButton.setVisibility(View.VISIBLE);
			} else {
				editButton.setVisibility(View.GONE);
			}
		}

		// Old views are cleared before every rebuild; onDataChanged has already recorded focus.
		detailsHolder.removeAllViews();

		if (topGML != null) {
			buildPropertySpecs();
			// The first GML pass only creates the builder; the layout listener acts once the
			// builder exists, sets the root width and refreshes, and views are built from then on.
			if ( detailViewBuilder == null ) {
				detailViewBuilder = new GMLDetailViewBuilder(getActivity(), this, getPaneSettings());
			} else {
				detailViewBuilder.setIsMaintable(maintainable);
				detailViewBuilder.setDefConstants(constants);
				// Body, header and footer are each built with their own qualifier plus
				// "maintenance" or "readOnly", then bound to the record.
				detailViewBuilder.newView(new QualifierSet("body", getFormQualifier()), topGML, imageLoader, detailsHolder, detailsPanel);
				detailViewBuilder.bindView(topGML, detailsHolder, getRecord());
				detailViewBuilder.newView(new QualifierSet("header", getFormQualifier()), topGML, imageLoader, headerHolder, detailsPanel);
				detailViewBuilder.bindView(topGML, headerHolder, getRecord());
				detailViewBuilder.newView(new QualifierSet("footer", getFormQualifier()), topGML, imageLoader, footerHolder, detailsPanel);
				detailViewBuilder.bindView(topGML, footerHolder, getRecord());

				// Collects every property, and operand property, used by a conditional binding in
				// any of the three areas, for onValueChanged.
				conditionalProperties = new HashSet<String>();
				ArrayList<GMLViewBuilder.GMLBinding> list = new ArrayList<GMLViewBuilder.GMLBinding>();
				Collections.addAll(list, ((GMLViewBuilder.ViewContext) detailsHolder.getTag()).propertyBindings);
				Collections.addAll(list, ((GMLViewBuilder.ViewContext) headerHolder.getTag()).propertyBindings);
				Collections.addAll(list, ((GMLViewBuilder.ViewContext) footerHolder.getTag()).propertyBindings);
				for (GMLViewBuilder.GMLBinding binding : list) {
					if (binding instanceof GMLViewBuilder.ConditionalBinding) {
						GMLViewBuilder.ConditionalBinding conditionalBinding = (GMLViewBuilder.ConditionalBinding) binding;
						conditionalProperties.add(conditionalBinding.getConditionalGML().conditionalProperty.getValue());
						if (conditionalBinding.getConditionalGML().conditionalOperandProperty != null) {
							conditionalProperties.add(conditionalBinding.getConditionalGML().conditionalOperandProperty.getValue());
						}
					}
				}
			}

			// The chosen GML element decides whether it draws its own save, cancel, edit or title
			// controls.
			DetailGML def = (DetailGML) detailViewBuilder.selectEffectiveGML(topGML.getElements());

			if (def.markupSaveCancel) {
				saveButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
			}

			if (def.markupEdit) {
				editButton.setVisibility(View.GONE);
			}

			if (def.markupTitle) {
				hidePanel();
			} else {
				showPanel();
			}
		} else {

			// Plain layout: one field editor per row, in row order.
			commonIds.reset();

			// non gml
			for (LabelValue row : getViewRows()) {
				PropertyDef2 pd = row.getPropertyDef();
				// A field is editable only when its property is writable and the pane is in
				// maintenance mode.
				FieldEditor field = FieldComponentFactory
						.createFieldComponent(getActivity()
								.getLayoutInflater(), getFormDefinition(),
								pd, row.attribute, row.label, row.isWritable()
										&& maintainable, imageLoader, this);
				field.bind(getRecord());
				View fieldView = (View) field;

				// Rows without a named property keep the default view id.
				if (pd != null && pd.getName().length() > 0) {
					fieldView.setId(commonIds.next(pd.getName()));
				}

				// The field matching the configured focus property becomes the focus target for
				// onDataChanged.
				if (field.getPropertyName() != null
						&& getPaneSettings().getFocusPropertyName() != null
						&& field.getPropertyName().equals(
								getPaneSettings().getFocusPropertyName())) {
					focusComponent = field;
				}

				detailsHolder.addView(fieldView);
			}
		}
	}

	private void loadGML() {
		// Starts from null so a missing or empty override, an "ignore" qualifier or a parse
		// failure all fall back to the plain layout.
		topGML = null;

		String gmlXml = getPaneSettings().getOverrideGML();
		if (gmlXml != null && !gmlXml.isEmpty()) {
			try {
				topGML = GmlXmlHandler.parseGML(gmlXml,
						CascadingGML.getFormFactor(getActivity()),
						GmlXmlHandler.ParseType.DETAILS);

				if (topGML.hasQualifier("ignore")) {
					topGML = null;
				} else {
					topGML.finalizeGML(getPropertyNames(),
							CascadingGML.getOrientation(getActivity()),
							CascadingGML.getFormFactor(getActivity()),
							isSuspended(), 0);
				}
			} catch (Exception e) {
				// Parse errors are reported only once ready; before that the pane quietly uses the
				// plain layout.
				if (ready) {
					AlertHelper.showError(e);
				}
				topGML = null;
			}
		}
	}

	private boolean isWriteAction(Action action) {
		return action instanceof ServerAction
				&& ((ServerAction) action).getModel().isWritable();
	}

	private boolean hasPendingSaveResult() {
		// True once a save result asks for its dialog to be destroyed; edits, reloads and flushes
		// then stop.
		return saveResult != null && DialogProperties.isRequestDestroy(saveResult.getDialogProperties());
	}

	@Override
	public void onError(String propertyName) {
	}

	/**
	 * Focus changes need nothing here; the field's value arrives through onValueChanged.
	 */
	@Override
	public void onFocusGained(String propertyName) {
	}

	@Override
	public void onFocusLost(String propertyName) {
	}

	@Override
	public void onNavigate(String formQualifier) {
	}

	private List<LabelValue> getViewRows() {
		// One LabelValue per configured row, in the same order as the rows.
		List<LabelValue> result = new ArrayList<LabelValue>();
		List<List<CellValueList>> values = getPaneSettings().getRows();
		for (int i = 0; i < values.size(); i++) {
			result.add(toLabelValue(values.get(i)));
		}
		return result;
	}

	private LabelValue toLabelValue(List<CellValueList> row) {
		LabelDef label = null;
		FieldDef attribute = null;
		// Takes the first CV_LBL and the first CV_ATTR over all cells, e.g. cells [LBL a, ATTR x]
		// and [LBL b] give label a and attribute x.
		for (int i = 0; i < row.size(); i++) {
			CellValueList value = row.get(i);
			List<CellValueDef> defs = value.getCellValueDefs();
			for (int j = 0; j < defs.size(); j++) {
				if (label == null && defs.get(j).getType().equals("CV_LBL")) {
					label = defs.get(j).getLabelCellValueDef();
				}
				attribute = (attribute == null && defs.get(j).getType().equals(
						"CV_ATTR") ? defs.get(j).getAttributeCellValueDef() : attribute);
			}
		}
		return new LabelValue(label, attribute);
	}

	private class LabelValue {
		LabelDef label = null;
		FieldDef attribute = null;

		LabelValue(LabelDef lbl, FieldDef attr) {
			label = lbl;
			attribute = attr;
		}

		public PropertyDef2 getPropertyDef() {
			// Throws when the editor record is missing; returns null for a row without an
			// attribute.
			EditorRecord record = getRecord().getRecord();
			if (record != null) {

				PropertySet ps = record.getPropertyDefs();
				return (attribute == null) ? null : ps.getPropertyDef(attribute.getPropertyName());
			} else {
				throw new RuntimeException(
						"Null EditorRecord in LabelValue.getPropertyDef()");
			}
		}

		public boolean isWritable() {
			PropertyDef2 pd = getPropertyDef();
			return pd != null && pd.isWritable();
		}
	}

	private String getFormQualifier() {
		// Qualifier used to select GML for maintenance or read mode.
		return isSuspended() ? "maintenance" : "readOnly";
	}

	private Runnable createRefreshTask(final boolean performWrite) {
		final DetailsViewFragment self = this;

		return new Runnable() {
			@Override
			public void run() {
				// With performWrite the pane flag is set first, so the title message is always
				// shown.
				if (performWrite) {
					getAppState().setFlag(getPaneId(), true);
				}

				if (getAppState().isFlagSet(getPaneId())) {
					self.showTitleMessage();
				}
			}
		};
	}

	public boolean isSuspended() {
		// Maintenance mode means the record is in WRITE mode and the pane is editable.
		return getRecord().getMode().equals("WRITE") && getPaneSettings().isEditable();
	}

	private void onCancel() {
		// Edits are discarded before the record is reopened in READ mode.
		Log.i("eldato", "Cancel clicked");
		getRecord().resetEditor();
		runCommand("READ");
	}

	private void onEdit() {
		saveOrConfirm();
	}

	private void onSave() {
		// When GEO_FIX properties exist and no location result is known, the save waits; tracking
		// starts if needed and onFix resumes the save.
		if ( hasLocation() && locationResult == null ) {
			savePending = true;
			if (locationTracker == null) {
				startLocation();
			}
			if (locationTracker != null) {
				locationTracker.showProgressDialog();
			}
		} else {
			// The known location is copied into each writable GEO_FIX property before saving.
			if ( hasLocation()) {
				bindLocationFields(locationResult);
			}
			saveAndRefresh(getDefinition().getObjectId(),
					false);
		}
	}

	private void setFieldValue(final String propName, final Object newValue) {
		// Only for properties flagged as causing side effects, and only when the client passes the
		// version check; other changes stay local.
		if (ClientApplication.getInstance().isVersionAtLeast(1, 3, 192)
				&& getRecord().getRecord().getPropertyDefs().getPropertyDef(propName)
						.isCanCauseSideEffects()) {
			Runnable execTask = new Runnable() {
				@Override
				public void run() {
					try {
						// The server applies the value; when it reports side effects, cached lists
						// are dropped and the data is refreshed so dependent fields show new
						// values.
						if (getFormDefinition()
								.invokeOperation(getDefinition().getObjectId(),
										propName, newValue).getSideEffects() != null) {
							valueCache.clear();
							Runnable refreshTask = new Runnable() {
								@Override
								public void run() {
									try {
										refreshData();
									} catch (Exception e1) {
										e1.printStackTrace();
										AlertHelper.showError(e1);
									}
								}
							};
							AlertHelper.runWithProgress(null, refreshTask);
						}
					} catch (Exception e) {
						// Session timeouts go to SessionErrorHandler; other errors are shown.
						if (!SessionErrorHandler.handleSessionTimeout(e)) {
							AlertHelper.showError(e);
						}
					}
				}
			};

			AlertHelper.runWithProgress(execTask);
		}
	}

	private void refreshView() {
		reloadView(false);
	}

	private void reloadView(boolean reloadGml) {
		// Ignored until ready and while the pane is inactive or navigation is closing.
		if (ready) {
			if (isInactive() || getNavigation().isClosing()) {
				return;
			}

			try {
				loadGML();

				if (reloadGml && detailViewBuilder != null) {
					detailViewBuilder.setRootViewWidth(null);
				}

				refreshData();
			} catch (Exception e) {
				AlertHelper.showError(e);
			}
		}
	}

	private void showOtherTabDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle("Information")
				.setIcon(
						getResources().getDrawable(
								R.drawable.ic_dialog_info))
				.setPositiveButton("Continue",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

		builder.setMessage("Another tab has maintenance activity.  You must visit that tab and save or cancel.");
		builder.create().show();
	}

	private void startLocation() {
		if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Timeout comes from the dialog's seconds property, 60 when absent, e.g. "30" gives
			// 30; a non-numeric value makes parseInt throw.
			String seconds = (String) getDataStore().getDialog().getProperties()
					.get("com.eldato.core.domain.GeoFix.seconds");
			int timeout = seconds == null ? 60 : Integer.parseInt(seconds);

			locationTracker = new LocationFinder(getContext(), this, timeout);
		}
	}

	@Override
	public void updateConstant(String property, String constant) {
		// In maintenance mode the text is parsed to the property's type before it replaces the
		// edit.
		if (isSuspended()) {
			PropertyDef2 pd = getRecord().getRecord().getPropertyDefs().getPropertyDef(property);
			if (pd == null) {
				AlertHelper.showToast("Property not found: " + property);
			} else if (pd.isWritable()) {
				Object newValue = ValueParser.parseValue(constant, pd);
				getRecord().getEdits().setValue(property, newValue);
				refreshView();
			}
		}
	}

	@Override
	public void updateProperty(String target, String source) {
		// Copies the source's current value, edited or stored, into the target's edits.
		if (isSuspended()
				&& getRecord().getRecord().getPropertyDefs().getPropertyDef(target).isWritable()) {
			getRecord().getEdits().setValue(target, getPropertyValue(source));
			refreshView();
		}
	}

	/**
	 * Batches field changes so a run of keystrokes reaches the server as one value per property.
	 */
	private class SideEffectQueue {

		/**
		 * False until a non-string change is sent at once; from then on every change waits for the
		 * timer, until a timer run finds nothing pending and resets it.
		 */
		boolean scheduled;
		List<SideEffect> pending = Collections
				.synchronizedList(new ArrayList<SideEffect>());
		Timer timer = null;

		/**
		 * E.g. a Boolean true is sent at once and sets scheduled; then "ab" and "abc" typed within
		 * 1.5 s leave only "abc" pending, and it is sent once when the restarted timer fires.
		 */
		void enqueue(final String fieldName, final Object fieldValue) {
			// immediate flush required by non string-valued fields
			if (fieldValue instanceof String || scheduled) {
				replaceEntry(fieldName, fieldValue);
				scheduleFlush();
			} else {
				scheduled = true;
				flushEntry(new SideEffect(fieldName, fieldValue));
			}
		}

		/**
		 * Keeps at most one entry per property; the newer value moves to the end of the list.
		 */
		void replaceEntry(final String fieldName, final Object fieldValue) {
			synchronized (sideEffectLock) {
				for (int i = 0; i < pending.size(); i++) {
					SideEffect effect = pending.get(i);
					if (effect.property.equals(fieldName)) {
						pending.remove(effect);
						Log.d("timer", "Side Effect Updated");
						break;
					}
				}

				pending.add(new SideEffect(fieldName, fieldValue));
			}
		}

		void stop() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		void scheduleFlush() {
			// Each change cancels the previous timer, so the flush happens 1.5 s after the last
			// change, not the first.
			if (timer != null) {
				timer.cancel();
			}

			// collect changes for 1.5 s before sending them
			timer = new Timer();
			timer.schedule(new FlushTask(), 1500);
		}

		void flushEntry(SideEffect entry) {
			// Checked again at send time because the pane may have closed or saved while the
			// change waited.
			if (isInactive() || hasPendingSaveResult()) {
				return;
			}

			setFieldValue(entry.property, entry.value);
		}

		/**
		 * Runs on the Timer thread: pending entries are copied and cleared under the lock, then
		 * sent outside it so new changes can queue meanwhile.
		 */
		class FlushTask extends TimerTask {
			@Override
			public void run() {
				ArrayList<SideEffect> tasks = new ArrayList<SideEffect>();
				synchronized (sideEffectLock) {
					if (pending.size() > 0) {
						for (SideEffect effect : pending) {
							tasks.add(effect);
						}
						pending.clear();
					} else {
						// An empty run means typing has stopped; scheduled goes back to false so
						// the next non-string change is sent at once.
						reset();
						Log.d("timer", "SideEffects timer stopped");
					}
				}
				try {
					for (SideEffect sideEffect : tasks) {
						flushEntry(sideEffect);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure drops all queued changes and stops the timer.
					reset();
					Log.d("timer", "SideEffects timer killed");
				}
			}

			private void reset() {
				synchronized (sideEffectLock) {
					pending.clear();
				}
				scheduled = false;
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			}

		}

		class SideEffect {
			SideEffect(String property, Object value) {
				this.property = property;
				this.value = value;
			}

			protected String property;
			protected Object value;
		}
	}

	public void bindLocationFields(GeoFix result) {
		// Every writable GEO_FIX property receives the same location result.
		List<PropertyDef2> geoFixProps = getGeoFixProperties();

		if (geoFixProps.size() > 0) {
			for (int i = 0; i < geoFixProps.size(); i++) {
				String propName = geoFixProps.get(i).getName();
				getRecord().setProperty(propName, result);
			}
		}
	}

	/**
	 * Saves the editor found by key; a follow-up action is passed as a save parameter and run
	 * after success, otherwise the main activity restarts and, with doCommand, the record reopens
	 * in WRITE mode.
	 */
	private void saveAndRefresh(final ComponentKey key, final boolean doCommand) {
		final Runnable execTask = new Runnable() {
			@Override
			public void run() {

				// Cleared first, so a failed save leaves null, which postTask reports as an
				// unexpected failure.
				saveResult = null;
				try {
					EditorController localRef = (EditorController) getDataStore().getChildController(key);

					HashMap<String, String> params = new HashMap<String, String>();
					if (selectedAction != null) {
						DialogProperties.setFollowupAction(params, selectedAction.getId());
					}

					saveResult = localRef.saveWithOptions(false, params);

					if (saveResult != null) {
						localRef.getContext().checkResponse(
								saveResult);
						getAppState().markCacheCutoff();

						if (selectedAction == null || isInactive()) {
							getAppState().setFlag(getPaneId(), false);
							if (!isInactive()) {
								AndroidApplicationProvider.startMainActivity();
								if (doCommand) {
									getFormDefinition().openRecordDetails(
											"WRITE");
								}
							}
						} else {
							selectedAction.execute(createRefreshTask(false));
							saveCompleted = true;
							// If the save asked for its dialog to be destroyed, the pane's views
							// are cleared and navigation closes.
							if (hasPendingSaveResult()) {
								resetDetails();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					AlertHelper.showError(e);
				}

				// Cleared whatever the outcome, so a later save does not repeat the follow-up.
				selectedAction = null;
			}
		};

		Runnable postTask = new Runnable() {
			@Override
			public void run() {
				// Null means failure; a redirection means the save continues elsewhere; a closing
				// pane closes and shows any exception; otherwise data is refreshed and any
				// exception shown, except after a follow-up ran.
				if (saveResult == null) {
					AlertHelper.showAlert("Error", "Unexpected failure occured");
				} else if (saveResult.hasRedirection()) {
					// still pending: nothing to show
				} else if (isInactive() || getNavigation().hasPendingClose()) {
					getNavigation().handleClose();
					if (saveResult.hasException() && !saveCompleted) {
						ActivityDialogController.showMessage(saveResult.getException().getMessage());
					}
				} else {
					try {
						refreshData();
					} catch (Throwable e) {
						e.printStackTrace();
						AlertHelper.showError(e);
					}
					if (saveResult.hasException() && !saveCompleted) {
						try {
							ClientApplication.getInstance().showError(saveResult.getException(), null);
						} catch (Exception e) {
							AlertHelper.showError(e);
						}
					}
				}
				saveCompleted = false;
			}
		};

		AlertHelper.runWithProgress(execTask, postTask, "Saving changes",
				AlertHelper.transferMessage);
	}

}
