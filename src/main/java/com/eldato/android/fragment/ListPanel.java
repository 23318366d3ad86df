/*
 * Shows a pane's records in one of two modes: a compact single list, or a table with a
 * fixed-column pane and a horizontally scrolled column pane. The mode is held in the listMode
 * string. onCreate parses any override GML and computes the starting mode, onCreateView builds the
 * layouts once and reuses them, and setListMode wires each mode's views and listeners the first
 * time before applyAdapter attaches the adapters. Taps record tapped row IDs on the adapters and
 * may submit a selection command; long taps and menus open dialogs of server actions, each run
 * with a reload runnable. onPause detaches the adapters and flags a reload, and onResume rebinds
 * them and then refreshes or re-runs the data.
 */
package com.eldato.android.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.app.core.ClientApplication;
import com.app.core.format.RecordBase;
import com.app.core.format.Row;
import com.client.app.core.control.dialog.LegacyListModel;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AlertHelper;
import com.eldato.android.CellSpanBuilder;
import com.eldato.android.FlavorProvider;
import com.eldato.android.PinchGestureDetector;
import com.eldato.android.PinchListener;
import com.eldato.android.SelectableListAdapter;
import com.eldato.android.TipDialog;
import com.eldato.android.ZoomableListAdapter;
import com.eldato.android.action.Action;
import com.eldato.android.action.ContextAction;
import com.eldato.android.action.ServerAction;
import com.eldato.android.action.TopMenuAction;
import com.eldato.android.component.MultiSelectionSpinner;
import com.eldato.android.component.SectionTitleBar;
import com.eldato.android.component.cvTableView.TableViewStyles;
import com.eldato.android.component.cvTableView.LinkedHorizontalScrollView;
import com.eldato.android.component.cvTableView.LinkedListView;
import com.eldato.android.component.cvTableView.TableColumnAdapter;
import com.eldato.android.component.cvTableView.TableViewManager;
import com.eldato.android.controller.MenuController;
import com.eldato.android.field.FieldController;
import com.eldato.android.v2.R;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.gml.CascadingGML;
import com.eldato.gml.GMLListViewBuilder;
import com.eldato.gml.GMLViewBuilder;
import com.eldato.gml.GMLViewSource;
import com.eldato.gml.GmlArrayAdapter;
import com.eldato.gml.GmlXmlHandler;
import com.eldato.gml.ListGML;
import com.eldato.gml.QualifierSet;
import com.eldato.gml.StringProperty;
import com.eldato.gml.TopGML;
import com.eldato.model.ColumnDef;
import com.eldato.model.ListDef;
import com.eldato.model.MenuDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance is the listener for item taps, long taps, menu items, zoom buttons and raw touches
 * on every list it owns, and also serves as the pinch callback and GML view source.
 */
public class ListPanel extends BaseFragment implements
		MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		FragmentCallbacks, PinchListener, GMLViewSource {

	/**
	 * Tags which table pane a touch came from; onTouch chooses it, and the pinch callbacks cast
	 * their Object argument back to it.
	 */
	public enum ScrollMode{FIXED,SCROLLED};
	/**
	 * The orientation applyOrientation last acted on; the incoming orientation is compared with it
	 * so the mode is only recomputed on a real change.
	 */
	private int orientation;
	private PinchGestureDetector selectionHandler;
	private TableViewManager tableView;
	/**
	 * Set by onSingleTapUp so that, after the first tap, exactly one of them is true; onItemClick
	 * reads them to decide how a row tap changes the tapped IDs.
	 */
	private boolean tapEdge, tapSelect;
	private RelativeLayout listRoot;
	private ListView listView;
	private LinearLayout headerLayout;
	private LinearLayout footerLayout;
	private View tableLayout;
	private TableColumnAdapter tableAdapter;
	private TableColumnAdapter scrolledTableAdapter;
	private SelectableListAdapter listAdapter;
	/**
	 * When true, the adapters are told not to mark selections and the list selectors are made
	 * transparent.
	 */
	private boolean markupSelection;
	private AsyncImageLoader imageLoader;
	/**
	 * Cleared while adapters are bound or reloaded; onDataChanged and onConfigurationChanged do
	 * nothing while it is false.
	 */
	private boolean ready;
	/**
	 * Holds either "LIST_MODE_COMPACT" or "LIST_MODE_TABLE"; the helpers below compare against
	 * these literals, and any other value counts as table mode.
	 */
	private String listMode;
	/**
	 * Set in onCreate so that the first onResume does not reapply orientation right after onCreate
	 * has already loaded the GML.
	 */
	private boolean skipRefresh;
	/**
	 * Records whether that mode's views already have their listeners wired, so setListMode wires
	 * them only once; onCreate resets both to false.
	 */
	private boolean compactBound;
	private boolean tableBound;
	private View zoomControls;
	private ViewGroup zoomInButton;
	private ViewGroup zoomOutButton;
	private boolean zoomInEnabled;
	private boolean zoomOutEnabled;
	private float density;
	private Animation zoomFadeAnimation;
	/**
	 * True only when there is no override GML text; it decides whether the zoom controls are shown
	 * and whether the fade hint plays.
	 */
	private boolean zoomHintEnabled;
	private TopGML gml;
	/**
	 * Built lazily from the records' sort order on first request and then kept for the life of the
	 * fragment.
	 */
	private HashMap<String,GMLViewBuilder.GMLPropertySpec> propertySpecs;
	/**
	 * Set by loadGML when the best GML element describes a table or form list; gml is then nulled,
	 * so these modes use the non-GML adapters.
	 */
	private boolean tableMode;
	private boolean formMode;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	/**
	 * Returned by getConstants; appendConstant and updateConstant do nothing, so it stays empty.
	 */
	private final String[] constants = new String[0];

	private LinkedListView scrolledListView;

	/**
	 * Set in onPause because the adapters were detached; onResume rebinds them when it sees this
	 * flag.
	 */
	private boolean reloadPending;

	/**
	 * Menu state delivered through onOptionsMenuChanged; if it is already set when onCreate runs,
	 * the menu is built from it there.
	 */
	private FragmentCallbacks.MenuState state;

	private LinkedHorizontalScrollView tableHeaderScroll;
	/**
	 * True while the long-tap options dialog is showing; onItemClick ignores taps until an option
	 * is chosen or the dialog is cancelled.
	 */
	private boolean dialogOpen;

	/**
	 * Taken from the best-matching GML element and passed to every adapter through setColumns.
	 */
	private StringProperty[] alternatingColors;

	/**
	 * Built-in action IDs; performAction and the header-action collection compare against them to
	 * handle these actions in this fragment instead of executing them.
	 */
	public static String ACTION_REFRESH = "#refresh";
	public static String ACTION_SEARCH = "#search";
	public static String ACTION_SHOW_TITLE_MENU = "#showTitleMenu";
	public static String ACTION_CLOSE = "#close";

	/**
	 * Selects which of zoomInEnabled or zoomOutEnabled the fade and restore helpers update.
	 */
	public enum ZoomDirection{
		ZOOM_IN, ZOOM_OUT
	}
	
	@Override
	public String getTitle() {
		// Returns null when there are no color settings.
		return this.getColorSettings() == null ? null : this.getColorSettings().getTitle();
	}

	//helpers for list / table mode
	private boolean isSuspended(){
		// True exactly in compact mode; onCreate must have computed listMode before any of these
		// helpers run.
		return listMode.equals("LIST_MODE_COMPACT");
	}
	private boolean isTableMode(){
		return listMode.equals("LIST_MODE_TABLE");
	}
	private SelectableListAdapter currentAdapter(){
		// Goes by listMode: listAdapter in compact mode, tableAdapter in table mode.
		return isSuspended() ? listAdapter : tableAdapter;
	}

	@Override 
	public List<Action> getActions() {
		// The dialog handle value as a string serves both as the key for looking up the dialog
		// controller and as the target ID of every ServerAction built here.
		String databaseId = String.valueOf(getDataStore().getDialogHandle().getHandleValue());
		//collect menu actions and add them to the list
		List<Action> actions = new ArrayList<Action>();
		// Pane-level menu items come first, keyed by the records' source; then the dialog's root
		// menu items, keyed by the dialog's source; then the title-menu and close items. The
		// returned list keeps this order.
		for(MenuDef m : RecordBase.collectNamedItems(getRecords().getRoot().getMenuDefs())){
			actions.add(new ServerAction(m, databaseId, ClientApplication.keyOf(getRecords().getSource())));
		}
		
		//collect dialog specific menu actions
		MenuController dc = (MenuController)ClientApplication.getInstance().getDialog(databaseId);
		MenuDef rootMenu = dc.getDialog().getRoot();
		String paneId = ClientApplication.keyOf(dc.getDialog().getSource());
		// When the dialog has no root menu or no menu items, only the pane items and the extra
		// items are returned.
		if(rootMenu != null && (rootMenu.getMenuDefs() != null)){
			for(MenuDef m : RecordBase.collectNamedItems(rootMenu.getMenuDefs())){
				actions.add(new ServerAction(m, databaseId, paneId));	
			}
		}
		actions.addAll(buildExtraActions());
		return actions;
	}

	@Override
	public String[] getConstants() {
		return constants;
	}

	@Override
	public AsyncImageLoader getImageLoader() {
		return imageLoader;
	}

	@Override 
	public Map<String, GMLViewBuilder.GMLPropertySpec> getPropertySpecs() {
		if(propertySpecs == null){
			propertySpecs = buildPropertySpecs();
		}
		return propertySpecs;
	}

	@Override
	public void appendConstant(String tag, String value) { }

	@Override
	public void appendProperty(String tag, String value) { }

	@Override
	public void onSelectionChanged(MultiSelectionSpinner spinner, String selectedIndices) { }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(!ready || isInactive() || getNavigation().isTransitioning()) {
			return;
		}
		// Clearing the root width makes the global layout listener see null on the next layout,
		// store the newly measured width and refresh, so GML cells are resized for the new
		// orientation.
		if(listAdapter instanceof GmlArrayAdapter){
			GmlArrayAdapter adapter = (GmlArrayAdapter) listAdapter;
			//Force the renderers to recompute the width
			adapter.getGMLViewBuilder().setRootViewWidth(null);
		}
		applyOrientation(newConfig.orientation);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the early return below because onPause releases it unconditionally.
		imageLoader = new AsyncImageLoader(getActivity(), CellSpanBuilder.iconSize);
        imageLoader.setBatchingEnabled(true);
		// Records the starting orientation so that applyOrientation reacts only to an actual
		// change.
		orientation = getResources().getConfiguration().orientation;
		if(finishIfUnavailable())
			return;
		if(this.state != null) {
			buildMenu(state.menu, state.showMenu);
		}	
		// The variable holds the override GML text; zoom hints are enabled only when that text is
		// null or empty.
		String color = getColorSettings().getOverrideGML();
        zoomHintEnabled = (color == null || color.isEmpty());
		skipRefresh = true;
		// loadGML must run before computeListMode, because it sets gml, tableMode and formMode,
		// which decide the mode.
		loadGML();
		//Compute the initial list mode
		listMode = computeListMode();
	    compactBound = false;
	    tableBound = false;
	    // The pane's app-state flag is reset only on a fresh creation; a restored instance keeps
	    // its flag.
	    if(savedInstanceState == null) {
	    	getAppState().setFlag(getPaneId(), false);
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{

		// contentView survives view recreation and is returned again; it is first detached from
		// its old parent because a view can have only one parent and the container will add it
		// again.
		if(contentView != null) {
			if(contentView.getParent() instanceof ViewGroup) {
				ViewGroup p = (ViewGroup) contentView.getParent();
				p.removeView(contentView);
			}
		}
		else {
			// The FrameLayout stacks the list root and the table layout; showListPanel makes
			// exactly one of them visible.
			final FrameLayout layout = new FrameLayout(getActivity());
            layout.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		    
		    listRoot = (RelativeLayout) inflater.inflate(R.layout.panel_list_view, layout, false);
		    listView = (ListView) listRoot.findViewById(R.id.list);
		    headerLayout = (LinearLayout) listRoot.findViewById(R.id.cHeader);
		    footerLayout = (LinearLayout) listRoot.findViewById(R.id.cFooter);
		    
		    listRoot.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		    layout.addView(listRoot);

		    // The table layout is inflated even in compact mode, so a later switch between modes
		    // needs no inflation.
		    tableLayout = inflater.inflate(R.layout.panel_list_view_table, layout, false);
		    layout.addView(tableLayout);

	        zoomControls = inflater.inflate(R.layout.panel_zoom_controls, layout, false);
	        zoomInButton = (ViewGroup) zoomControls.findViewById(R.id.button_zoom_in);
	        zoomOutButton = (ViewGroup) zoomControls.findViewById(R.id.button_zoom_out);
		    // The zoom controls live inside the list root, so they appear only together with the
		    // compact list.
		    listRoot.addView(zoomControls);

		    if(!zoomHintEnabled) {
		    	zoomControls.setVisibility(View.GONE);
		    }
		    
		    // setupZoomControls creates the pinch detector and calls setListMode, which needs the
		    // views above, so it must come after them.
		    setupZoomControls();

		    contentView = layout;
		}
		return contentView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detached adapters are reattached by onResume because reloadPending is set here.
		clearAdapters();
		reloadPending = true;
		imageLoader.releaseResources();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In compact mode the list counts as focused without holding focus; a table pane must hold
		// focus for the tap to count.
		boolean isFocused = parent.hasFocus() || isSuspended();
		// Taps made during a pinch or while the options dialog is open are ignored.
		if(selectionHandler.isPinching() || dialogOpen || !isFocused) {
			return;
		}
		Log.d("eldato.motion", "onItemClick");
		
		// Without rows there is no row at this position to look up.
		if(getRecords().getRowCount() <= 0) {
			return;
		}
		ArrayList<String> objectIDs;
		// The adapter position is used directly as an index into getRecords().getRows().
		Row currentRow = (Row) getRecords().getRows().get(position);
		String objectID = currentRow.getRowId();
		
		SelectableListAdapter.SelectMode selectMode = getSelectMode();
		
		// An edge tap makes this row the tapped one. A select tap in single-select mode sets it
		// only if it is not already tapped, so tapping it again keeps the current selection. In
		// multi-select mode the adapter's own tapped IDs are left as they are.
		if(tapEdge) {
			setTapObjectId(objectID);
		} else if(tapSelect) {
			if(selectMode == SelectableListAdapter.SelectMode.SINGLE_SELECT_MODE) {
				if(!getTapObjectIDs().contains(objectID)) {
					setTapObjectId(objectID);
				}
			}
		}

		// The tapped IDs are read back after any change, and the adapters are notified so the
		// highlight is redrawn.
		objectIDs = getTapObjectIDs();
		notifyAdapters();

		// The whole tapped set is submitted if it contains this row, otherwise only this row; for
		// example, with tapped IDs [a, b] a tap on row c submits [c]. An edge tap on a list
		// without GML changes only the highlight.
		if(tapSelect || gml != null) {
			if(objectIDs.contains(objectID)) {
				submitSelection(objectIDs);
			} else {
				String[] o = {objectID};
				submitSelection(new ArrayList<String>(Arrays.asList(o)));
			}
		}
	}

	private SelectableListAdapter.SelectMode getSelectMode() {
		return isSuspended() ? listAdapter.getSelectMode() : tableAdapter.getSelectMode();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Unlike onItemClick, this does not check dialogOpen.
		boolean isFocused = parent.hasFocus() || isSuspended();
		if(selectionHandler.isPinching() || !isFocused) {
			return false;
		}
		if(getRecords().getRowCount() <= 0) {
			return false;
		}
		
		// The dialog is built for this position, and the row then becomes the tapped one.
		showOptionsDialog(position, false);
		Row currentRow = (Row) getRecords().getRows().get(position);
		String objectID = currentRow.getRowId();
		setTapObjectId(objectID);
		return false;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		boolean handled = false;
		// The fixed items are matched by object identity before the server-action items are
		// searched.
		if(item == searchItem) {
			runFind();
			handled = true;
		}
		else if(item == refreshItem) {
			showTitleMessage();
			handled = true;
		}
		else if(item == customItem) {
			showActionMenu();
			handled = true;
		}
		else if(item == infoItem){
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
            .setTitle("Information")
            .setIcon(getDrawable2(R.drawable.ic_dialog_info))
            .setPositiveButton("Continue", 
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
            });
            b.setMessage("This list supports a context menu which may be opened by long tapping on the list item.");

            b.create().show();
			handled = true;
		}
		else{
			// The index into menuItems matches actionList because buildMenu appends to both
			// together; the customItem slot holds a null action, but customItem is caught by the
			// branch above first.
			int i = 0;
			for(MenuItem mi : menuItems) {
				if(item == mi) {
					// The IDs come from the current mode's adapter; the result is null when that
					// adapter does not exist.
					ArrayList<String> objectIds = isSuspended() && listAdapter != null
							? listAdapter.getTapObjectIDs()
							: tableAdapter != null ? tableAdapter.getTapObjectIDs() : null;
					actionList.get(i).execute(objectIds, createReloadRunnable());
					return true;
				}
				++i;
			}
		}
		return handled;
	}

	// Data members for the menu
	private MenuItem searchItem;
	private MenuItem refreshItem;
	private MenuItem infoItem;
	private List<MenuItem> menuItems;
	private List<ServerAction> actionList;
	private MenuItem customItem;


	@Override
	public void onResume() {
		super.onResume();

		// An inactive pane skips every step below, including the reload.
		if(isInactive()) {
			return;
		} else if(skipRefresh) {
			skipRefresh = false;
		} else {
			applyOrientation(getResources().getConfiguration().orientation);
		}

		// A pending reload (after a pause) recomputes the mode and rebinds before refreshing.
		if(reloadPending) {
			setListMode(computeListMode());
			applyAdapter(listMode);
			reloadPending = false;
		}
		// Cached records with no rows lead to runAction(null, null); cached records with rows only
		// get the title message; uncached records are refreshed, and any failure is shown as an
		// alert.
		if(isCached()) {
			if(getRecords().getRowCount() == 0) {
				runAction(null, null);
			} else {
				showTitleMessage();
			}
		} else {
			try {
				refreshData();
			} catch (Exception e) {
				AlertHelper.showError(e);
			}
		}

		// The zoom hint is replayed and feature tips are offered on every resume of an active
		// pane.
		playZoomHint();
		logFeatureUsage();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Created in onStart and removed in onStop, so there is one registration for each start.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The width is 0 until the list has been measured; nothing happens before that.
				if (listView.getWidth() > 0) {
					// We must be measured in order to render properly
					if (listAdapter instanceof GmlArrayAdapter) {
						// The content width excludes padding; for example, a width of 1080 with 16
						// left and 16 right padding gives 1048.
						int calculatedWidth = listView.getWidth()
								- listView.getPaddingLeft()
								- listView.getPaddingRight();
						GMLListViewBuilder gmlViewBuilder = ((GmlArrayAdapter<?>) listAdapter)
								.getGMLViewBuilder();
						// The data is refreshed only when the width differs from the stored one,
						// which keeps the listener from refreshing on every later layout pass.
						if (gmlViewBuilder.getRootViewWidth() == null
								|| gmlViewBuilder.getRootViewWidth() != calculatedWidth) {
							gmlViewBuilder.setRootViewWidth(calculatedWidth);
							try {
								refreshData();
							} catch (Exception e) {
								AlertHelper.showError(e);
							}
						}
					}
				}
			}
		};
		listView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@SuppressLint("NewApi")
	@Override
	public void onStop() {
		super.onStop();
		// removeOnGlobalLayoutListener is available only from API 16, which this check guards.
		if(AndroidApplicationProvider.isJellyBean()) {
			listView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		} else {
			//Older API levels only offer the deprecated removal method
			listView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		}
		layoutListener = null;
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {

		// Any running fade is cancelled so the controls stay visible while they are used.
		if(zoomHintEnabled) {
			zoomControls.animate().cancel();
		}

		// Zoom in calls changeZoom(-1) only on a compact list without GML. The zoom-in button is
		// faded and disabled when canZoomIn reports true, the zoom-out button is restored, and the
		// hint replays. Zoom out is the mirror with changeZoom(1) and canZoomOut.
		if(v.getId() == R.id.button_zoom_in && zoomInEnabled) {
			TipDialog.showTip("LIST_VIEW_PINCH");
			if(isSuspended() && gml == null)
				((ZoomableListAdapter)listAdapter).changeZoom(-1);
			if(canZoomIn())
				fadeZoomButton(zoomInButton, ZoomDirection.ZOOM_IN);
			restoreZoomButton(zoomOutButton, ZoomDirection.ZOOM_OUT);
			playZoomHint();
		} else if(v.getId() == R.id.button_zoom_out && zoomOutEnabled) {
			TipDialog.showTip("LIST_VIEW_PINCH");
			if(isSuspended() && gml == null)
				((ZoomableListAdapter)listAdapter).changeZoom(1);
			if(canZoomOut())
				fadeZoomButton(zoomOutButton, ZoomDirection.ZOOM_OUT);
			restoreZoomButton(zoomInButton, ZoomDirection.ZOOM_IN);
			playZoomHint();
		}
	}

	@Override 
	public boolean onDown(MotionEvent e) { return true;	}

	@Override 
	public void onShowPress(MotionEvent e) { }

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int x = (int) e.getRawX();
		int y = (int) e.getRawY();

		Log.d("eldato0", Integer.toString(e.getSource()));

		// The distance from the content's left edge is converted to dp; for example, at density
		// 2.0 a raw x of 151 with left 0 gives ceil(75.5) = 76, which is under 80, so the tap is
		// an edge tap.
		int dpX = toDp(x - contentView.getLeft());
		// Edge taps are possible only when selections are not marked up; otherwise every tap is a
		// select tap.
		if(dpX < 80 && !markupSelection) {
			setEdgeTap();
		}
		else {
			setSelectTap();
		}

		Log.d("eldato0", "onSingleTapUp , X:" + Integer.toString(x) + ", Y: " + Integer.toString(y) + ", dp:" + Integer.toString(dpX));

		return true;
	}

	@Override 
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{ 
		return true; 
	}

	@Override 
	public void onLongPress(MotionEvent e) { }

	@Override 
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{ return true; }

	@Override public void onError(String errorCode) { }
	@Override public void onNavigate(String msg) { }
	@Override public void onValueChanged(String tag, Object oldValue, Object newValue) { }
	@Override public void onFocusGained(String propertyName) { }
	@Override public void onFocusLost(String propertyName) { }
	@Override public boolean onTouch(View v, MotionEvent event) {
		// Events are tagged by pane and handed to the pinch detector; returning false leaves the
		// list to handle the touch itself.
		ScrollMode scrollMode = ScrollMode.FIXED;
		if(v == scrolledListView) {
			scrollMode = ScrollMode.SCROLLED;
		}
		selectionHandler.onTouch(scrollMode, event);
		return false;
	}

	@Override
	public void onResponse(MenuDef m) { }

	@Override
	public void performAction(Action action) {
		// The reload runnable is created even when the method then returns on a null action.
		Runnable r = createReloadRunnable();
		if(action == null)
			return;
		
		// Actions run from here receive an empty ID list because no row is involved.
		ArrayList<String> objectIds = new ArrayList<String>();
		// Refresh, search, title menu and close are handled here; any other action ID is executed.
		if(action.getId().equals(ACTION_REFRESH)) {
			showTitleMessage();
		} else if (action.getId().equals(ACTION_SEARCH)) {
			runFind();
		} else if(action.getId().equals(ACTION_SHOW_TITLE_MENU)) {
			openMenu();
		} else if(action.getId().equals(ACTION_CLOSE)) {
			getNavigation().closeActive();
			hidePanel();
		} else {
			action.execute(objectIds, r);
		}
	}	


	@Override
	public void performAction(Action action, int position) {
		// A position of -1 means no row; a row ID is looked up only for a non-negative position
		// when there are rows.
		String objectID = null;
		if(position > -1)
			if(getRecords().getRowCount() > 0){		
			Row currentRow = (Row) getRecords().getRows().get(position);
			objectID = currentRow.getRowId();
			}
		Runnable r = createReloadRunnable();
		if(action == null) {
			return;
		}

		ArrayList<String> objectIds = new ArrayList<String>();
		if(objectID != null) {
			objectIds.add(objectID);
		}

		if(action.getId().equals(ACTION_REFRESH)) {
			showTitleMessage();
		} else if (action.getId().equals(ACTION_SEARCH)) {
			runFind();
		} else if(action.getId().equals(ACTION_SHOW_TITLE_MENU)) {
			openMenu();
		} else if(action.getId().equals(ACTION_CLOSE)) {
			getNavigation().closeActive();
			hidePanel();
		} else {
			action.execute(objectIds, r);
		}
	}	

	@Override
	public void onPinchEnd(Object o) { 
		// Pinch start and end drive column resizing only in table mode; the object is cast to
		// ScrollMode to know which pane is being resized.
		if(isTableMode()) {
			tableView.onResizeEnd((ScrollMode) o);
			tableHeaderScroll.pinchEnded();
		}
		Log.d("eldato0", "Pinch end");
	}

	@Override
	public void onPinchStart(Object o, Point p1, Point p2) {

		if(isTableMode()) {
			tableView.beginColumnResize((ScrollMode) o, p1, p2);
			tableHeaderScroll.pinchStarted();
		}

		Log.d("eldato0", "Pinch start");
	}

	@Override
	public void onZoomOut(Object o, Point p1, Point p2, double d) {
		// In compact mode a pinch changes the zoom by one step, and only on lists without GML. In
		// table mode it scales the columns of the tagged pane.
		if(isSuspended()) {
			if(gml == null)
				((ZoomableListAdapter)listAdapter).changeZoom(-1);
		} else {
			tableView.onPinchScale((ScrollMode) o, p1, p2, d);
		}
	}

	@Override
	public void onZoomIn(Object o, Point p1, Point p2, double d) {
		if(isSuspended()) {
			if(gml == null)
				((ZoomableListAdapter)listAdapter).changeZoom(1);
		}
		else {
			tableView.onPinchZoom((ScrollMode) o, p1, p2, d);
		}
	}

	@Override
	public void reloadData(String dataPaneId) {
		// Reload requests for other panes are ignored.
		if(!this.getPaneId().equals(dataPaneId)) {
			return;
		}
		
		if(contentView == null || isInactive()) {
			return;
		}
		else {
			// ready is false during the reload so that onDataChanged calls arriving meanwhile are
			// dropped; only the current mode's adapter reloads.
			ready = false;
			getAppState().setFlag(this.getPaneId(), false);
			currentAdapter().reload(null, null);
			ready = true;
		}
	}

	@Override
	public void onDataChanged(String  dataPaneId) {
		if(!this.getPaneId().equals(dataPaneId)) {
			return;
		}
		
		// Changes arriving before the view exists, while inactive or mid-bind are dropped.
		if(contentView == null || isInactive() || !ready) {
			return;
		} 

		// The panel is shown first and hidden again below if the effective list GML sets
		// markupTitle.
		showPanel();

		if(compactBound) {

			// For GML lists the header and footer views are rebuilt and bound on every data
			// change, with the "header" or "footer" qualifier and position -1.
			if(listAdapter instanceof GmlArrayAdapter) {
				GmlArrayAdapter<?> listGMLAdapter = (GmlArrayAdapter<?>) listAdapter;
				GMLListViewBuilder gmlViewBuilder = listGMLAdapter.getGMLViewBuilder();
				ListGML listGML = (ListGML)gmlViewBuilder.selectEffectiveGML(gml.getElements());
				if(listGML.markupTitle){
					hidePanel();
				}					
				gmlViewBuilder.newView(new QualifierSet("header"), gml, imageLoader, headerLayout, listRoot);
				gmlViewBuilder.bindView(gml, headerLayout, getRecords(), null, -1, "header");

				gmlViewBuilder.newView(new QualifierSet("footer"), gml, imageLoader, footerLayout, listRoot);
				gmlViewBuilder.bindView(gml, footerLayout, getRecords(), null, -1, "footer");

			}		
			listAdapter.refreshUi();
		}
		// Both modes can be bound at once; each bound adapter is refreshed.
		if(tableBound) {
			tableAdapter.refreshUi();
		}
	}

	@Override
	public void onOptionsMenuChanged(MenuState s) {
		this.state = s;
	}

	@Override
	public void setFocusView(FieldController fieldController){ }

	@Override
	public void attachPanel(SectionTitleBar pT) {
		super.attachPanel(pT);
		// The panel stays hidden after attach until onDataChanged shows it.
		hidePanel();
	}

	@Override
	public void suspend() {
		clearAdapters();
	}

	@Override
	public void openMenu() {
		// The dialog lists the pane actions first and then at most one search and one refresh
		// action.
		final List<Action> actions = new ArrayList<Action>();

		List<ServerAction> dialogActions = loadActions(false);
		actions.addAll(dialogActions);
		List<Action> headerActions = collectHeaderActions();
		actions.addAll(headerActions);

		ArrayList<String> stringList = new ArrayList<String>(actions.size());
		for(int i = 0; i < actions.size(); i++) {
			stringList.add(actions.get(i).toString());
		}

		String[] selections = new String[stringList.size()];
		stringList.toArray(selections);

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
		.setTitle("Select an option")
		.setItems(selections, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The chosen action runs on the row IDs tapped in the current mode at the moment
				// of the click.
				actions.get(which).execute(getTapObjectIDs(), createReloadRunnable());
			}
		});

		AlertDialog a = b.create();
		a.show();
	}
	
	@Override
	public void updateConstant(String tag, String value) {
	}


	@Override
	public void updateProperty(String tag, String value) {
	}


	private void applyOrientation(int newOrientation) {
		// The GML is reparsed on every call. The mode changes only with no GML, the default style,
		// a real orientation change and a small screen. The priority is tableMode, then formMode,
		// then landscape for table. For example, a phone turned from portrait to landscape with
		// neither flag set switches to table mode.
		loadGML();
		boolean isDefaultSytle = getColorSettings().getStyle() == null ||
				getColorSettings().getStyle().equals(ListDef.Style.DEFAULT.toString());
		if(gml == null && isDefaultSytle && orientation != newOrientation && getAppState().isSmallScreen(getActivity())) {			
			String newListMode = tableMode ? "LIST_MODE_TABLE" : 
				formMode ? "LIST_MODE_COMPACT" : newOrientation == Configuration.ORIENTATION_LANDSCAPE
				? "LIST_MODE_TABLE" : "LIST_MODE_COMPACT";
			setListMode(newListMode);
			// A plain compact adapter is told about the new orientation.
			if(isSuspended() && gml == null)
				((ZoomableListAdapter)listAdapter).onDataChanged(newOrientation);
			// orientation is updated only inside this branch, so an ignored change leaves the old
			// value for the next comparison.
			orientation = newOrientation;
		}
	}


	private void buildMenu(Menu menu, boolean isRegionMenu) {
		if(isInactive()) return;
		
		// menuItems and actionList are rebuilt in parallel, and onMenuItemClick depends on their
		// indexes matching.
		this.menuItems = new ArrayList<MenuItem>();
		this.actionList = new ArrayList<ServerAction>();

		List<ServerAction> menuActions = loadActions(false);
		MenuItem mi;
		for(ServerAction ma : menuActions) {
			mi = menu.add(ma.toString());
			mi.setOnMenuItemClickListener(this);
			menuItems.add(mi);
			actionList.add(ma);
		}

		// The custom item is added only for region menus whose dialog has form actions, with a
		// null placeholder so the lists stay aligned.
		if(isRegionMenu && getFormActions().size() > 0) {
			customItem = menu.add((new TopMenuAction()).toString());
			customItem.setOnMenuItemClickListener(this);
			menuItems.add(customItem);
			actionList.add(null);
		}
		
		List<Action> headerItems = collectHeaderActions();
		for(Action a : headerItems) {
			// Refresh and search items get icons and are matched by identity in onMenuItemClick,
			// not through actionList.
			if(a.getId().equals(ACTION_REFRESH)) {
				refreshItem = menu.add(a.toString());
				refreshItem.setIcon(getDrawable2(R.drawable.ic_menu_refresh));
				refreshItem.setOnMenuItemClickListener(this);
			}
			else if(a.getId().equals(ACTION_SEARCH)) {
				searchItem = menu.add(a.toString());
				searchItem.setIcon(getDrawable2(R.drawable.ic_menu_search));
				searchItem.setOnMenuItemClickListener(this);
			}
		}

        // The info item appears only when the flavor has no allowed-names list, the same condition
        // that enables long taps on the lists.
        if(FlavorProvider.getInstance().getAllowedNames() == null) {
			infoItem = menu.add("Information");
			infoItem.setIcon(getDrawable2(R.drawable.ic_menu_info_details));
			infoItem.setOnMenuItemClickListener(this);
        }
	}

	
	private void showListPanel(View layout) {
		if(layout == listRoot) {
			listRoot.setVisibility(View.VISIBLE);
			tableLayout.setVisibility(View.GONE);
		} else {
			listRoot.setVisibility(View.GONE);
			tableLayout.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * markupSelection is inverted into setMarkSelections. scrolledTableAdapter is used whenever
	 * tableAdapter exists because applyAdapter creates the two together.
	 */
	private void applySelectionState() {
		if(tableAdapter != null) {
			tableAdapter.setColumns(alternatingColors);
			tableAdapter.setMarkSelections(!markupSelection);

			scrolledTableAdapter.setColumns(alternatingColors);
			scrolledTableAdapter.setMarkSelections(!markupSelection);
		}
		if(listAdapter instanceof ZoomableListAdapter) {
			((ZoomableListAdapter)listAdapter).setColumns(alternatingColors);
			listAdapter.setMarkSelections(!markupSelection);
		}
		else if (listAdapter instanceof GmlArrayAdapter){
			listAdapter.setMarkSelections(!markupSelection);
		}
		// With markup selection the list selectors are made transparent, so no framework highlight
		// is drawn.
		if(markupSelection) {
			if(tableView != null) {
				tableView.getFixedColumnsList().setSelector(getDrawable2(R.drawable.transparent));
				tableView.getScrolledColumnsList().setSelector(getDrawable2(R.drawable.transparent));
			}
			if(listView != null) {
				listView.setSelector(getDrawable2(R.drawable.transparent));
			}
		}
	}

	private Drawable getDrawable2(int id) {
	    // Uses the single-argument Resources.getDrawable, which applies no theme.
	    return getResources().getDrawable(id);
	}

	@Override
	protected List<Action> getMenuItems() {
		ArrayList<Action> items = new ArrayList<Action>();
		items.addAll(loadActions(true));
		return items;
	}
	
	/**
	 * These items are appended last by getActions.
	 */
	private Collection<ServerAction> buildExtraActions() {
		List<ServerAction> items = new ArrayList<ServerAction>();
		items.add(createErrorItem(ACTION_SHOW_TITLE_MENU));
		items.add(createErrorItem(ACTION_CLOSE));
		return items;
	}


	private HashMap<String,GMLViewBuilder.GMLPropertySpec> buildPropertySpecs() {
		// Specs are keyed by column name; when two columns share a name, the later one replaces
		// the earlier.
		HashMap<String,GMLViewBuilder.GMLPropertySpec> pSpecs = new HashMap<String,GMLViewBuilder.GMLPropertySpec>();
		for (ColumnDef p : getRecords().getSortOrder()) {
			pSpecs.put(p.getName(), new GMLViewBuilder.GMLPropertySpec(p.getPropertyDef(), p.getHeading()));
		}
		return pSpecs;
	}

	private ArrayList<String> getPropertyNames() {
		ArrayList<String> properties = new ArrayList<String>();
		// Both name and label lists follow the sort order; the labels become the table column
		// headings.
		for (ColumnDef p : getRecords().getSortOrder()) {
			properties.add(p.getName());
		}
		return properties;
	}

	private List<String> getPropertyLabels() {
		ArrayList<String> properties = new ArrayList<String>();
		for (ColumnDef p : getRecords().getSortOrder()) {
			properties.add(p.getHeading());
		}

		return properties;
	}

	/**
	 * At most one search and one refresh action are returned, each from its first occurrence.
	 * Search wraps the model in a ContextAction, while refresh uses createRefreshItem.
	 */
	private List<Action> collectHeaderActions() {
		List<Action> items = new ArrayList<Action>();
		boolean refreshSet = false;
		boolean searchSet = false;

		List<ServerAction> actions = loadActions(true);
		for(ServerAction sa  : actions) {
			if(sa.getModel().getActionId().equals(ACTION_SEARCH)) {
				if(!searchSet) {
					items.add(createAction(sa.getModel()));
					searchSet = true;
				}
			} 
			else if(sa.getModel().getActionId().equals(ACTION_REFRESH)) {
				if(!refreshSet) {
					items.add(createRefreshItem());
					refreshSet = true;
				}
			}
		}
		return items;
	}

	private List<ServerAction> loadActions(boolean isRegion) {
		MenuDef mDef = getRecords().getRoot();
		String paneId = this.getPaneId();
		// isRegion is passed through to choose between region and item-level context items.
		return getNavigation().buildContextMenuItems(mDef, paneId, isRegion);
	}

	private Action createAction(MenuDef model) {
		return new ContextAction(model, getNavigation().getViewControllerHandle(), this.getPaneId());
	}

	/**
	 * With formOnly set, only the dialog's form actions are listed. Otherwise the list holds the
	 * pane actions, then the custom entry if form actions exist, then the header actions. The
	 * custom entry is recognised by reference and opens the form-only dialog.
	 */
	private void showOptionsDialog(final int position, boolean formOnly) {

		final List<Action> actions = new ArrayList<Action>();
		final TopMenuAction customActions = new TopMenuAction();
		// Set before the dialog is built, so row taps are ignored from this point.
		dialogOpen = true;

		//get the item specific actions
		if(formOnly) {
			actions.addAll(getFormActions());
		}
		else {
			List<ServerAction> formActions = loadActions(false);
			actions.addAll(formActions);
			if(getFormActions().size() > 0)
				actions.add(customActions);
			List<Action> headerActions = collectHeaderActions();
			actions.addAll(headerActions);
		}

		ArrayList<String> stringList = new ArrayList<String>(actions.size());
		for(int i = 0; i < actions.size(); i++) {
			stringList.add(actions.get(i).toString());
		}

		String[] selections = new String[stringList.size()];
		stringList.toArray(selections);

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
		.setTitle("Select an option")
		.setItems(selections, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialogOpen = false;
				Action a = actions.get(which);
				if(a == customActions) {
					showActionMenu();
				} else {
					ArrayList<String> objectIds = new ArrayList<String>();
					// The row is looked up again at click time, so the index refers to the rows
					// current at that moment; a position of -1 gives an empty ID list.
					if(position != -1)
					  objectIds.add(((Row) getRecords().getRows().get(position)).getRowId());
					a.execute(objectIds, createReloadRunnable());
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialogOpen = false;
			}
		});

		AlertDialog a = b.create();
		a.show();
	}

	private List<ServerAction> getFormActions(){
		// Form actions come from the dialog's root menu, keyed by the dialog's source rather than
		// this pane.
		MenuDef mDef = getDataStore().getDialog().getRoot();
		String paneId = ClientApplication.keyOf(getDataStore().getDialog().getSource());
		return getNavigation().buildContextMenuItems(mDef, paneId, false);
	}

	private void loadGML() {
		// gml is cleared first, so a missing override means a plain list. With no text the method
		// returns before resetting tableMode and formMode, which keep their earlier values.
		gml = null;
		String gmlText = getColorSettings().getOverrideGML();
		if(gmlText == null || gmlText.isEmpty())
			return;
		
		try {
			formMode = tableMode = false;
			gml = GmlXmlHandler.parseGML(gmlText, CascadingGML.getFormFactor(getActivity()), GmlXmlHandler.ParseType.LIST);
			// The "ignore" qualifier disables the GML entirely; both mode flags stay false.
			if (gml.hasQualifier("ignore")) {
				gml = null;
				return;
			}
			gml.finalizeGML(getPropertyNames(),
					CascadingGML.getOrientation(getActivity()),
					CascadingGML.getFormFactor(getActivity()), false, 0);

			// The element best matching the current orientation and form factor supplies the
			// colors and the markup flag, even when it turns out to be a table or form list.
			CascadingGML qs = TopGML.getBestForQualifiers(gml.getElements(), CascadingGML.getOrientation(getActivity()), CascadingGML.getFormFactor(getActivity()), 0);
			alternatingColors = qs.listAlternatingColors;
			markupSelection = qs.markupSelection;
			// Table and form lists drop gml so that the plain adapters render them.
			if (qs.isTableList()) {
				tableMode = true;
				this.gml = null;
			}
			else if (qs.isFormList()) {
				formMode = true;
				this.gml = null;
			}
			else if (listAdapter instanceof GmlArrayAdapter) {
				GmlArrayAdapter<?> adapter = (GmlArrayAdapter<?>) listAdapter;
				adapter.setGML(gml);
			}
			applySelectionState();
		} catch (Exception e) {
			gml = null;
			AlertHelper.showError(e);
		}
	}

	//Zoom list controls
	private void setupZoomControls() {
		// The detector starts with coarse sensitivity; setListMode switches it to fine for table
		// mode.
		selectionHandler = new PinchGestureDetector(getActivity(), this,
				PinchGestureDetector.ZoomSensitivity.course);

		zoomInButton.setOnClickListener(this);
		zoomOutButton.setOnClickListener(this);
        
        zoomInEnabled = true;
        zoomOutEnabled = true;

		zoomFadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.panel_zoom_controls_fade_out);
		// setListMode needs the detector and the buttons, so it runs after they are set up.
		setListMode(listMode);

		// The screen density is stored for toDp.
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
	}
	
	//When the data adapter is bounded it should be set to ready
	private void applyAdapter(String listMode) {
		// The finally block sets ready back to true even when binding throws.
		ready = false;
		try
		{
			if("LIST_MODE_COMPACT".equals(listMode))
			{
				// The adapter type (GML or zoomable) is chosen only when the adapter is first
				// created and is kept after that.
				if (listAdapter == null) {
					if (gml != null)
						listAdapter = new GmlArrayAdapter<Row>(getActivity(), getRecords(), listView, this, gml);
					else
						listAdapter = new ZoomableListAdapter(getActivity(), getRecords(), listView, imageLoader, getColorSettings().getInitialColumns());
				}
				listView.setAdapter(listAdapter);
			}
			else
			{
				if(tableAdapter == null) {
					// The scrolled adapter is built first because the fixed adapter takes it as
					// its partner.
					scrolledTableAdapter = new TableColumnAdapter(
							getActivity(), getRecords(), tableView, listView, null, TableViewStyles.ColumnPane.SCROLLED, imageLoader);
					tableAdapter = new TableColumnAdapter(
							getActivity(), getRecords(), tableView, tableView.getFixedColumnsList(), scrolledTableAdapter, TableViewStyles.ColumnPane.FIXED, imageLoader);
				}
				tableView.getFixedColumnsList().setAdapter(tableAdapter);
				tableView.getScrolledColumnsList().setAdapter(scrolledTableAdapter);
				scrolledTableAdapter.refreshUi();
				tableAdapter.refreshUi();
				// The no-data view is shown only for changed records with no rows.
				if(getRecords().isChanged() && getRecords().getRowCount() == 0) {
					tableView.setNoDataVisible(true);
				}
			}
			applySelectionState();
		}
		finally
		{
			ready = true;
		}
		
	}
	private void setListMode(String newListMode) {

		// The first switch to table mode creates or rebinds the table manager, finds its scroll
		// views, attaches the adapters and wires the listeners for both panes; later switches only
		// show the layout and reattach.
		if("LIST_MODE_TABLE".equals(newListMode)) {
			selectionHandler.setSensitivity(PinchGestureDetector.ZoomSensitivity.fine);
			if(!tableBound) {
				if(tableView == null) {
					tableView = new TableViewManager(
							this, getPropertyLabels(), 1, tableLayout);
				} else {
					tableView.bindViews(tableLayout);
				}

				tableHeaderScroll = (LinkedHorizontalScrollView) tableLayout.findViewById(
						R.id.cScrolledColumnsSV);
				scrolledListView = (LinkedListView) tableLayout.findViewById(
						R.id.cScrolledColumnsLV);
				
				applyAdapter(newListMode);

				scrolledListView.setOnItemClickListener(this);
                if(FlavorProvider.getInstance().getAllowedNames() == null) {
					scrolledListView.setLongClickable(true);
					scrolledListView.setOnItemLongClickListener(this);
                }
				scrolledListView.setOnTouchListener(this);


				tableView.getFixedColumnsList().setOnItemClickListener(this);
                if(FlavorProvider.getInstance().getAllowedNames() == null) {
					tableView.getFixedColumnsList().setLongClickable(true);
					tableView.getFixedColumnsList().setOnItemLongClickListener(this);
                }
				tableView.getFixedColumnsList().setOnTouchListener(this);
				showListPanel(tableLayout);
				tableBound = true;

			} else {
				showListPanel(tableLayout);
				applyAdapter(newListMode);
			}
		} else {
			if(!compactBound) {
				applyAdapter(newListMode);
                // GML lists get no divider between rows.
                if(gml != null)
                	listView.setDividerHeight(0);
				listView.setOnItemClickListener(this);
                if(FlavorProvider.getInstance().getAllowedNames() == null) {
					listView.setLongClickable(true);
					listView.setOnItemLongClickListener(this);
                }
				listView.setOnTouchListener(this);

				showListPanel(listRoot);
				compactBound = true;
			}
			else{
				showListPanel(listRoot);
			}
			// Compact mode returns the detector to coarse sensitivity.
			selectionHandler.setSensitivity(PinchGestureDetector.ZoomSensitivity.course);
			applyAdapter(newListMode);
		}

		// listMode is written last, so during binding the helpers still see the previous mode.
		listMode = newListMode;

	}

	private String computeListMode() {

		// Priority: GML, then formMode, then tableMode, then an explicit style (FORM gives
		// compact, TABULAR gives table, any other non-default style stays compact), then screen.
		// With no style, a large screen or landscape gives table mode; a small screen in portrait
		// stays compact.
		String newListMode = "LIST_MODE_COMPACT";

		if(gml != null) {
			newListMode = "LIST_MODE_COMPACT";
		} else if(formMode) {
			newListMode = "LIST_MODE_COMPACT";
		} else if(tableMode) {
			newListMode = "LIST_MODE_TABLE";
		}
		else if(getColorSettings().getStyle() != null
				&& !getColorSettings().getStyle().equals(ListDef.Style.DEFAULT.toString())) {
			if(getColorSettings().getStyle().equals(ListDef.Style.FORM.toString())) {
				newListMode = "LIST_MODE_COMPACT";
			} else if(getColorSettings().getStyle().equals(ListDef.Style.TABULAR.toString())) {
				newListMode =  "LIST_MODE_TABLE";
			}
		} else if(!getAppState().isSmallScreen(getActivity()) ||
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			newListMode = "LIST_MODE_TABLE";
		}

		return newListMode;
	}

	private void setTapObjectId(String objectID) {

		// The ID is set on every existing adapter so the tapped row survives a mode switch.
		if(tableAdapter != null) {
			tableAdapter.setTapObjectID(objectID);
			scrolledTableAdapter.setTapObjectID(objectID);
		}
		if(listAdapter != null) {
			listAdapter.setTapObjectID(objectID);
		}
	}

	public void runSearch(final Object pdo) {
		// The search runs under a progress indicator; any Throwable is reported to the
		// application's error handler instead of being thrown.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					getQueryDefinition().searchWith(pdo);
				}
				catch(Throwable e) {
					e.printStackTrace();
					ClientApplication.getInstance().getErrorHandler().reportError(e);
				}
			}
		};
		AlertHelper.runWithProgress(r, "Find", AlertHelper.buildingMessage);
	}

	/**
	 * A tap on a column heading (table mode) opens the find/sort panel with that column's
	 * property as the sort field it offers.
	 */
	public void onHeaderClicked(String columnName) {
		runSearch(columnName);
	}

	private void showActionMenu() {
		showOptionsDialog(-1, true);
	}

	private void submitSelection(final ArrayList<String> objectIds) {
		// The records' definition name doubles as the action ID; nothing is submitted unless the
		// records hold a menu item by that name, whose label titles the progress indicator.
		final String actionId = getRecords().getDefinition().getName();
		MenuDef selectionMenu = getRecords().findItem(actionId);
		if(selectionMenu == null) {
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// The view controller is cast to LegacyListModel, and the command runs with this
				// pane's ID and the chosen row IDs.
				try {
					((LegacyListModel) getNavigation().getViewController()).executeCommand(getPaneId(), actionId, objectIds);
				}
				catch(Throwable e) {
					e.printStackTrace();
					AlertHelper.showError(e);
				}
			}
		};
		AlertHelper.runWithProgress(r, selectionMenu.getLabel(), AlertHelper.buildingMessage);
	}

	private void runFind() {
		// Runs the stored query under a progress indicator, reporting failures the same way as
		// runSearch.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					getQueryDefinition().runSearch();
				}
				catch(Throwable e) {
					e.printStackTrace();
					ClientApplication.getInstance().getErrorHandler().reportError(e);
				}
			}
		};
		AlertHelper.runWithProgress(r, "Find", AlertHelper.buildingMessage);
	}

	private void setEdgeTap() {
		tapEdge  = true;
		tapSelect = false;
	}

	private void setSelectTap() {
		tapEdge = false;
		tapSelect = true;
	}

	private int toDp(int i) {
		// The quotient is floating point and rounded up; for example, 151 px at density 2.0 gives
		// 76 dp.
		return (int) Math.ceil(i / density);
	}

	private void clearAdapters() {
		// Both checks guard calls made before the views or the table manager exist.
		if(listView != null) 
			listView.setAdapter(null);
		if(tableView != null) {
			tableView.getFixedColumnsList().setAdapter(null);
			tableView.getScrolledColumnsList().setAdapter(null);
		}
	}

	private void playZoomHint() {
		if(zoomHintEnabled) {
			// The fade starts 2000 ms after the call, so the controls stay visible briefly.
			zoomFadeAnimation.setStartOffset(2000);
			zoomControls.startAnimation(zoomFadeAnimation);
		}
	}

	private void notifyAdapters() {
		// Table mode notifies both panes so their highlights stay in step.
		if(isSuspended()) {
			listAdapter.notifyDataSetChanged();
		} else {
			tableAdapter.notifyDataSetChanged();
			scrolledTableAdapter.notifyDataSetChanged();
		}
	}

	private ArrayList<String> getTapObjectIDs() {
		return isSuspended() ? listAdapter.getTapObjectIDs() : tableAdapter.getTapObjectIDs();
	}

	@SuppressLint("NewApi")
	private void fadeZoomButton(View v, ZoomDirection direction) {

		if(v != null) {

			// The fade animation plays only when the button is currently enabled; fill-after keeps
			// it faded. The button is then disabled and its flag cleared.
			Animation anim = new AlphaAnimation(1.0f, 0.1f);
			anim.setDuration(100);
			anim.setFillAfter(true);

			if(direction == ZoomDirection.ZOOM_IN) {
				if(zoomInEnabled) 
					v.startAnimation(anim);
			}
			else if(zoomOutEnabled)
				v.startAnimation(anim);

			if(direction == ZoomDirection.ZOOM_IN)
				zoomInEnabled = false;
			else 
				zoomOutEnabled = false;

			v.setEnabled(false);

			Log.d("Zoom", "Zoom disabled");
		}
		else
			Log.d("Zoom", "Zoom button is null");
	}

	private void logFeatureUsage() {

	    // The long-press tip follows the same flavor condition that enables long taps.
	    if(FlavorProvider.getInstance().getAllowedNames() == null) {
	        TipDialog.showTip("LIST_VIEW_LONG_PRESS");
	    }
	    
	    if(isTableMode()){
	    	TipDialog.showTip("LIST_VIEW_PINCH");
		}

		// The heading-tap tip is shown once if any region action is a search.
		for(ServerAction sa  : loadActions(true)) {
			if(sa.getModel().getActionId().equals(ACTION_SEARCH)) {
				TipDialog.showTip("LIST_VIEW_HEADING_TAP");
				break;
			}
		}
	}

	@SuppressLint("NewApi")
	private void restoreZoomButton(View v, ZoomDirection direction) {

		if(v != null) {

			// Mirrors fadeZoomButton: the button fades back in only when it was disabled, then it
			// is enabled and its flag set.
			Animation anim = new AlphaAnimation(0.1f, 1.0f);
			anim.setDuration(100);
			anim.setFillAfter(true);

			if(direction == ZoomDirection.ZOOM_IN) {
				if(!zoomInEnabled) 
					v.startAnimation(anim);
			}
			else if(!zoomOutEnabled)
				v.startAnimation(anim);

			if(direction == ZoomDirection.ZOOM_IN)
				zoomInEnabled = true;
			else 
				zoomOutEnabled = true;

			v.setEnabled(true);

			Log.d("Zoom", "Zoom enabled");
		}
	}

	private boolean canZoomIn() {
		// Returns true only in compact mode when the adapter's onNextLoad reports true; the cast
		// requires a ZoomableListAdapter.
		if(isSuspended() && ((ZoomableListAdapter)listAdapter).onNextLoad()) {
			Log.d("zoom", "true");
			return true;
		}
		else {
			Log.d("zoom", "false");
			return false;
		}
	}

	private boolean canZoomOut() {
		// Returns true only in compact mode when the adapter reports maximum zoom.
		if(isSuspended() && ((ZoomableListAdapter)listAdapter).isMaximumZoom()) {
			Log.d("zoom", "true");
			return true;
		}
		else {
			Log.d("zoom", "false");
			return false;
		}
	}
}
