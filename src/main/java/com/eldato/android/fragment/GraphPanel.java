/*
 * Shows the pane's records as a bar or pie chart inside a fragment and lets the user pick a point
 * and run actions on its row. onCreate marks the pane for reload, and onResume loads either
 * through runAction or refreshData. reloadData stores the result of refreshData2 in readyToRender,
 * and onDataChanged uses that flag to rebuild the series, apply the configured axis ranges and
 * restore a saved scale range. State shared across these callbacks includes the series list, which
 * stays index-aligned with the settings' data points, plus selectedPoint, labelWidth and
 * savedMin/savedMax. Touches are routed through the pinch detector first: pinches rescale the axes
 * and rebuild the strip lines, and other touches select points.
 */
package com.eldato.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartAxisScale;
import com.soldario.aiCharts.Base.ChartAxisStripLine;
import com.soldario.aiCharts.Base.ChartLegend;
import com.soldario.aiCharts.Base.ChartLegendAdapter;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartTransform;
import com.soldario.aiCharts.Base.ChartType;
import com.soldario.aiCharts.Base.DoubleRange;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiCharts.Types.ChartBubbleType;
import com.soldario.aiCharts.Types.ChartLineType;
import com.soldario.aiCharts.Types.ChartPieType;
import com.soldario.aiCharts.Types.ChartTypes;
import com.app.core.ClientApplication;
import com.app.core.ValueFormatter;
import com.app.core.format.CellAttributes;
import com.app.core.format.DataTypes;
import com.app.core.format.Row;
import com.eldato.model.GraphDataPoint;
import com.eldato.model.MenuDef;
import com.eldato.model.PropertyDef2;
import com.eldato.android.AlertHelper;
import com.eldato.android.PinchGestureDetector;
import com.eldato.android.PinchListener;
import com.eldato.android.PreferencesStore;
import com.eldato.android.TipDialog;
import com.eldato.android.action.Action;
import com.eldato.android.action.ContextAction;
import com.eldato.android.action.RunnableAction;
import com.eldato.android.action.ServerAction;
import com.eldato.android.action.TopMenuAction;
import com.eldato.android.v2.R;
import com.eldato.android.component.GraphButton;
import com.eldato.android.util.ViewStyles;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered in bindViews as the chart view's touch listener and used as the pinch detector's
 * callback target, so selection and zooming both start from onTouch.
 */
public class GraphPanel extends BaseFragment implements
        MenuItem.OnMenuItemClickListener, View.OnTouchListener, PinchListener {

  /**
   * Payload attached to every ChartPoint built in buildSeries; selection code gets it back by
   * casting the point's h() result, which lets it reach the source row and column.
   */
  public static class PointData {

    /**
     * Name of the data point column the point's value was read from, used to look up its property
     * definition when formatting.
     */
    String columnName;

    /**
     * Record the point came from; its row id is the action target when the point is selected.
     */
    Row row;

    public PointData(String columnName, Row row) {
      this.columnName = columnName;
      this.row = row;
    }
  }

  /**
   * Label text size in dp used when the app state reports a large screen.
   */
  private static int textSizeWide = 10;

  /**
   * Label text size in dp used on screens that are not large.
   */
  private static int textSizeNarrow = 15;

  /**
   * Text size in dp for the data labels of BUBBLE series.
   */
  private static int textSizeLarge = 22;

  /**
   * Lower bubble size bound that buildSeries sets on BUBBLE series.
   */
  private static int bubbleMinSize = 15;

  /**
   * Upper bubble size bound that buildSeries sets on BUBBLE series.
   */
  private static int bubbleMaxSize = 100;

  /**
   * Selector for updateStripLines: rebuilds the axis that receives the X settings, measured across
   * the area's width.
   */
  private static int AXIS_X = 0;

  /**
   * Selector for updateStripLines: rebuilds the axis that receives the Y settings, measured across
   * the area's height.
   */
  private static int AXIS_Y = 1;

  private ChartArea chartArea;

  private View progressBar;

  /**
   * Menu state stored by onOptionsMenuChanged; onCreate uses it to add menu items, so nothing is
   * added if it arrives after creation.
   */
  private FragmentCallbacks.MenuState pendingSource;

  private ChartView chartView;

  private GraphButton selectButton;

  /**
   * Point currently highlighted, or null; cleared in onDataChanged because rebuilt series replace
   * the old points.
   */
  private ChartPoint selectedPoint;

  private MenuItem infoMenuItem;

  private MenuItem searchMenuItem;

  private MenuItem refreshMenuItem;

  private MenuItem selectMenuItem;

  /**
   * Parallel to menuActions: the item at index i runs the action at index i.
   */
  private List<MenuItem> menuItems;

  private List<ServerAction> menuActions;

  /**
   * Widest bar label in pixels; refreshData2 resets it to 70, buildSeries raises it and onZoomIn
   * compares it with the plot width.
   */
  private int labelWidth;

  /**
   * Result of the last refreshData2 call; onDataChanged renders only while it is true.
   */
  private boolean readyToRender;

  private PinchGestureDetector touchDetector;

  /**
   * Scale bounds captured in onCreateView when the view is rebuilt over an existing chart,
   * restored once in onDataChanged and then cleared.
   */
  private Double savedMin;

  private Double savedMax;

  /**
   * One series per configured data point, at the same index, replaced by each buildSeries call.
   */
  private List<ChartSeries> series = new ArrayList<ChartSeries>();

  /**
   * Set in onResume for cached panes so that refreshData2 calls loadAndLaunch once and then clears
   * it.
   */
  private boolean loading;

  @Override
  public String getTitle() {
    // Returns null when no section settings are available.
    return getSectionSettings() == null ? null : getSectionSettings().getTitle();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Setup runs only when the pane is not finishing; the saved range below is cleared in both
    // cases.
    if (!finishIfUnavailable()) {
      if (pendingSource != null) {
        addMenuItems(this.pendingSource.menu, this.pendingSource.showMenu);
      }

      if (savedInstanceState == null) {
        // Only fresh creations are forced to reload.
        this.getAppState().setFlag(this.getPaneId(), true); // always reload data on
                                                                    // creation
      }
      // Coarse sensitivity so that small finger movements do not trigger zoom steps.
      this.touchDetector = new PinchGestureDetector(this.getActivity(), this,
          PinchGestureDetector.ZoomSensitivity.course);
    }

    // reset the saved axis range
    this.savedMin = null;
    this.savedMax = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // A view can have only one parent, so a reused content view is detached before being returned
    // again.
    if (contentView != null) {
      if (contentView.getParent() instanceof ViewGroup)
        ((ViewGroup) contentView.getParent()).removeView(contentView);
    } else {
      // A chart view left over from a previous content view means the current scale range should
      // survive the rebuild.
      if (chartView != null) {

        // save the current range of the value axis
        ChartAxisScale valueAxis;
        // Reads the first area's axis scale; l() is stored as the max and k() as the min for
        // onDataChanged to reapply.
        valueAxis = chartView.getAreas().get(0).b().a();
        this.savedMax = valueAxis.l();
        this.savedMin = valueAxis.k();
      }

      contentView = inflater
          .inflate(R.layout.panel_graph, container, false);
      contentView.setPadding(getPaddingLeft(), getPaddingTop(),
          getPaddingRight(), getPaddingBottom());
      // Binding creates a new chart view and area, which is why the range was captured first.
      bindViews();
    }
    return contentView;
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    // Only the selection item and server actions consume the click; search, refresh and info
    // return false.
    boolean result = false;
    if (menuItem == searchMenuItem) {
      startSearch();
    } else if (menuItem == refreshMenuItem) {
      this.showTitleMessage();
    } else if (menuItem == selectMenuItem) {
      showAllActions();
      result = true;
    } else if (menuItem == infoMenuItem) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity())
          .setTitle("Information")
          .setIcon(getResources().getDrawable(R.drawable.ic_dialog_info))
          .setPositiveButton("Continue", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });
      builder
          .setMessage("Some lists support a context menu which may be opened by long clicking on the list item.");
      AlertDialog alert = builder.create();
      alert.show();
    } else {
      // Server items are matched by identity to get their index in menuItems, and the action at
      // the same index is run.
      int i = 0;
      for (MenuItem item : menuItems) {
        if (menuItem == item) {
          // The target list has exactly one entry, which is the selected point's row id or null
          // when nothing is selected.
          String targetId = selectedPoint != null ? ((PointData) selectedPoint.h()).row.getRowId() : null;
          ArrayList<String> targetIds = new ArrayList<String>();
          targetIds.add(targetId);
          menuActions.get(i).execute(targetIds, createRefreshRunnable(false));
          result = true;
          break;
        }
        i++;
      }
    }
    return result;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (!isInactive()) {
      // Cached panes load through runAction with the progress indicator shown, and refreshData2
      // then loads the model because loading is set.
      if (this.isCached()) {
        loading = true;
        showProgress(true);
        runAction((String) null, (String) null);
      } else {
        try {
          refreshData();
        } catch (Exception e) {
          e.printStackTrace();
          AlertHelper.showError(e);
        }
      }
      // On bar graphs this shows the zoom tip each time the pane resumes.
      logZoomEvent();
    }
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // The detector sees every event first so that it can decide whether a pinch is in progress.
    touchDetector.onTouch(null, event);
    if (!touchDetector.isPinching()) { // don't detect touches while pinching
      if (event.getAction() == MotionEvent.ACTION_DOWN
          || event.getAction() == MotionEvent.ACTION_MOVE) {
        ChartPoint chartPoint = findPointAt(view, event);
        if (chartPoint != null) {
          if (selectedPoint != null) {
            // A DOWN on the selected point deselects it; a MOVE over the same point changes
            // nothing, so dragging across it does not keep toggling.
            if (chartPoint == selectedPoint
                && event.getAction() == MotionEvent.ACTION_DOWN) { // touching the
                                                                   // selected point
                                                                   // deselects it
              selectPoint(null);
            } else if (chartPoint != selectedPoint) { // avoid redrawing in
                                                      // ACTION_MOVE
              selectPoint(chartPoint);
            }
          } else {
            selectPoint(chartPoint);
          }
        }
      }
    }
    // Returning false lets the chart view also handle panning and its own hit testing.
    return false; // let the chartView process the event too
  }

  /**
   * The gesture callbacks below are left empty; selection is handled in onTouch and zooming in
   * onZoomIn/onZoomOut.
   */
  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    return false;
  }

  @Override
  public void onPinchEnd(Object source) {
  }

  @Override
  public void onPinchStart(Object source, Point pt1, Point pt2) {
  }

  @Override
  public void onZoomOut(Object source, Point pt1, Point pt2, double travel) {
    // Zooming out applies factor 1.2 to both axis scales unconditionally, while onZoomIn uses 0.8
    // under limits.
    this.chartArea.b().a().b(1.2);
    this.chartArea.c().a().b(1.2);
    // The strip line width is computed from the scale's current values, so it must be rebuilt
    // after each zoom step.
    this.updateStripLines(AXIS_X);
    this.updateStripLines(AXIS_Y);
  }

  @Override
  public void onZoomIn(Object source, Point pt1, Point pt2, double travel) {
    // For the chart type that getChartType returns for BUBBLE and SCATTER plots, both axes get the
    // 0.8 factor together. Otherwise only the axis passed first to applyAxisRange gets it. Nothing
    // is zoomed until at least one series is built.
    boolean syncZoom = series.size() > 0 && series.get(0).C().getClass() == ChartTypes.i;
    if (getRecords().getRowCount() > 0 && series.size() > 0) {
      // getPlotWidth gives the pixel span of one X unit; when a label plus 5 px would not fit in
      // that span, zooming in goes ahead. Example: labelWidth 70 and a span of 60 px give 75 > 60,
      // so the factor is applied.
      if (labelWidth + 5 > getPlotWidth()) {
        this.chartArea.b().a().b(0.8);
        if (syncZoom)
          this.chartArea.c().a().b(0.8);
      } else {
        // Otherwise it zooms only while the series' drawn range is narrower than 70 px.
        if (getSeriesWidth(this.chartArea, this.series.get(0)) < 70) {
          this.chartArea.b().a().b(0.8);
          if (syncZoom)
            this.chartArea.c().a().b(0.8);
        }
      }
    }

    this.updateStripLines(AXIS_X); // open or close the strip lines as needed
    this.updateStripLines(AXIS_Y);
  }

  @Override
  public void reloadData(String paneId) {
    if (this.getPaneId().equals(paneId) && this.contentView != null) {
      if (!isInactive()) {
        // Clearing the flag here records that this pane's pending reload is being handled.
        this.getAppState().setFlag(this.getPaneId(), false);
        this.readyToRender = false; // get ready to pull in new series data
        // Stores whether the fetch succeeded, so a failed or closed navigation leaves
        // onDataChanged without anything to render.
        this.readyToRender = refreshData2();
      }
    }
  }

  @Override
  public void onDataChanged(String paneId) {
    if (this.getPaneId().equals(paneId) && this.contentView != null) {
      if (!isInactive() && this.readyToRender) {
        selectedPoint = null;
        // Series must exist before axis ranges and point styling are applied; buildSeries catches
        // its own errors and shows them.
        this.buildSeries();
        applyAxisRange(this.chartArea.b(), getSectionSettings()
            .getXAxisLabel(), getSectionSettings().getXAxisRangeFrom(), getSectionSettings().getXAxisRangeTo());
        applyAxisRange(this.chartArea.c(), getSectionSettings().getYAxisLabel(),
            getSectionSettings().getYAxisRangeFrom(), getSectionSettings().getYAxisRangeTo());
        this.chartView.getSeries().clear();
        // Loops over the data point count and reads this.series by the same index, which relies on
        // buildSeries keeping the two aligned.
        for (int i = 0; i < getSectionSettings().getDataPoints().size(); i++) {
          Log.i("chartapp", "Index: " + i);
          ChartSeries series = this.series.get(i);
          // The non-bar branch serves pie graphs, since getChartType accepts only pie and bar.
          if (this.isBarGraph()) {
            this.chartView.getSeries().add(series);
            series.d(this.chartArea.a());
            // When any column is a percentage, the Y-settings axis gets labels from
            // createPercentLabels.
            if (this.hasRangeColumn()) {
              this.chartArea.c().a(this.createPercentLabels());
            }
            this.chartArea.b().a(ChartAxis.ValueType.Double);
            if (series.C().getClass() == ChartTypes.i) {
              this.chartArea.c().a(ChartAxis.ValueType.Double);
            } else {
              this.chartArea.b().a(ChartAxis.c);
              this.chartArea.b().a(ChartAxis.LabelLayoutMode.MultiRows);
            }
          } else {
            this.chartView.getSeries().add(series);
            // Only the first pie series goes onto the default area; later ones are attached to
            // chartView.a().a().
            if (i == 0) {
              series.d(this.chartArea.a());
            } else {
              this.chartView.setPanning(5);
              series.d(this.chartView.a().a());
            }
          }
        }
        // Restores the range captured in onCreateView once, so a later data change does not undo
        // the user's zoom.
        if (this.savedMin != null) {
          this.chartView.getAreas().get(0).b().a()
              .a(this.savedMin.doubleValue(), this.savedMax.doubleValue());
          this.savedMin = null;
          this.savedMax = null;
        }
      }
    }
    // Runs even when nothing was rendered, so the progress indicator is hidden after every data
    // change.
    showProgress(false);
  }

  @Override
  public void onOptionsMenuChanged(FragmentCallbacks.MenuState pendingSource) {
    this.pendingSource = pendingSource;
  }

  @Override
  public void openMenu() {
    final List<Action> menuItems = new ArrayList<Action>();
    menuItems.addAll(this.getMenuActions(false));
    menuItems.addAll(this.getRefreshAndSearchActions());
    ArrayList<String> items = new ArrayList<String>(menuItems.size());
    // Each action's toString is its label, in the same order as the actions so the clicked
    // position maps back to one.
    for (int i = 0; i < menuItems.size(); i++) {
      items.add(menuItems.get(i).toString());
    }
    String[] menuItemStrs = new String[items.size()];
    items.toArray(menuItemStrs);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle("Select an option")
        .setItems(menuItemStrs, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int position) {
            Action menuDef = menuItems.get(position);
            String targetId = null;
            ArrayList<String> targetIds = new ArrayList<String>();
            // Menu actions here have no row, so the single target id is null.
            targetIds.add(targetId);
            menuDef.execute(targetIds, createReloadRunnable());
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  // re-creates the strip line of the given axis
  private void updateStripLines(int axisIndex) {
    ChartAxis valueAxis = this.chartArea.b();

    Rect rect = this.chartArea.d();
    // Canvas size along the chosen axis: width for AXIS_X, height for AXIS_Y, from the area's
    // rect.
    long canvasWidth = (rect.right - rect.left);
    Long newMin = getSectionSettings().getXAxisRangeFrom();
    Long newMax = getSectionSettings().getXAxisRangeTo();
    if (axisIndex == AXIS_Y) {
      canvasWidth = (rect.bottom - rect.top);
      valueAxis = this.chartArea.c();
      newMin = getSectionSettings().getYAxisRangeFrom();
      newMax = getSectionSettings().getYAxisRangeTo();
    }

    // Removes every existing strip line first, so an axis without configured bounds ends up with
    // none.
    while (valueAxis.b().size() > 0) {
      valueAxis.b().remove(0);
    }
    
    // Both configured bounds are needed to place the line.
    if (newMin == null || newMax == null) {
      return;
    }

    ChartAxisStripLine stripline = new ChartAxisStripLine();
    stripline.a(-3355444);
    double scale = valueAxis.a().g();
    // The centre is half of the scale's d() value added to the configured minimum.
    double median = (valueAxis.a().d() / 2.0) + newMin;
    // The width is 5dp converted to axis units. Example: 10 px for 5dp, a 500 px canvas and a
    // scale value of 100 give 10/500*100 = 2, so the line starts at centre minus 1 and is 2 units
    // wide.
    double offset = this.stripLineOffset(canvasWidth, scale);
    stripline.a(median - (offset / 2));
    stripline.b(offset);
    valueAxis.b().add(stripline);
  }

  /**
   * Rebuilds the two parallel lists from scratch so that click indexes match the items added to
   * this menu.
   */
  private void addMenuItems(Menu menu, boolean isCurrentSector) {
    // no menu items while the pane is inactive
    if (!isInactive()) {
      this.menuItems = new ArrayList<MenuItem>();
      this.menuActions = new ArrayList<ServerAction>();
      for (ServerAction action : getMenuActions(false)) {
        MenuItem menuItem = menu.add(action.toString());
        menuItem.setOnMenuItemClickListener(this);
        this.menuItems.add(menuItem);
        this.menuActions.add(action);
      }
      // The entry that opens all row actions appears only in the current sector and only when row
      // actions exist.
      if (isCurrentSector && getRowActions().size() > 0) {
        this.selectMenuItem = menu.add(new TopMenuAction().toString());
        this.selectMenuItem.setOnMenuItemClickListener(this);
        this.menuItems.add(this.selectMenuItem);
        // Null keeps the two lists aligned; onMenuItemClick handles selectMenuItem by identity
        // before the index lookup, so this slot is not executed.
        this.menuActions.add(null); // placeholder
      }
      // Refresh and search items are kept in their own fields and left out of menuItems, because
      // onMenuItemClick checks them by identity.
      for (Action action : getRefreshAndSearchActions()) {
        if (action.getId().equals("#refresh")) {
          this.refreshMenuItem = menu.add(action.toString());
          this.refreshMenuItem.setIcon(getResources().getDrawable(
              R.drawable.ic_menu_refresh));
          this.refreshMenuItem.setOnMenuItemClickListener(this);
        } else if (action.getId().equals("#search")) {
          this.searchMenuItem = menu.add(action.toString());
          this.searchMenuItem.setIcon(getResources().getDrawable(
              R.drawable.ic_menu_search));
          this.searchMenuItem.setOnMenuItemClickListener(this);
        }
      }
    }
  }

  /**
   * Applies a fixed color and a text size that depends on screen size.
   */
  private void applyLabelStyle(Paint paint) {
    paint.setColor(-16777216);
    if (this.getAppState().isLargeScreen(getActivity()))
      paint.setTextSize(dpToPx(textSizeWide));
    else
      paint.setTextSize(dpToPx(textSizeNarrow));
  }

  private void applyAxisStyle(Paint paint) {
    paint.setColor(-16777216);
    paint.setTextSize(dpToPx(textSizeLarge));
  }

  /**
   * Runs only when the data minimum is positive, and leaves the axis untouched otherwise.
   */
  private void setRoundedMin(ChartAxisScale axis, DoubleRange series1range) {
    if (series1range.a > 0) {
      Long newMin = 0L;
      // Moves the minimum down by 10% of the data spread; equal min and max leave it at 0.
      if (series1range.b > series1range.a) { // don't let axis start at zero
        long delta = (long) (series1range.b - series1range.a);
        newMin = (long) (series1range.a - (delta * .1));
      }
      if (series1range.a > 0) {
        // Clamps at zero. Example: min 10 and max 1000 give 10 - 99 = -89, which becomes 0.
        newMin = Math.max(newMin, 0L); // don't go below zero
      }

      // now cut off a few digits from the min point...this helps calculate a
      // pleasing axis min value
      int digitsInMin = newMin.toString().length();
      int splitter = 1;
      if (digitsInMin > 1) {
        if (digitsInMin <= 3)
          digitsInMin -= 1;
        else if (digitsInMin <= 6)
          digitsInMin -= 2;
        else
          digitsInMin -= 3;
        for (int i = 0; i < digitsInMin; i++) {
          splitter *= 10;
        }
        newMin = (newMin / splitter) * splitter;
      }
      axis.a(Double.valueOf(newMin));
    }
  }

  /**
   * Scatter radius shrinks with row count: 20 up to 50 rows, 10 for 51–200 and 5 above 200.
   */
  private double getBubbleRadius() {
    double radius = 20;
    if (getRecords().getRowCount() > 50)
      radius = 10;
    if (getRecords().getRowCount() > 200)
      radius = 5;
    return radius;
  }

  private double stripLineOffset(long deviceWidth, double labelRange) {
    // A zero canvas would divide by zero, so a fixed width of 5 is returned instead.
    if (deviceWidth == 0)
      return 5;
    return (ViewStyles.dpToPx(5) / (double) deviceWidth) * labelRange;
  }

  private boolean isBarGraph() {
    return this.getSectionSettings().getGraphType().equals("GRAPH_TYPE_BAR");
  }

  /**
   * Includes hidden actions, and keeps at most one search and one refresh action in the order the
   * server lists them.
   */
  private List<Action> getRefreshAndSearchActions() {
    List<Action> actions = new ArrayList<Action>();
    boolean hasSearchAction = false, hasRefreshAction = false;
    // A repeated #search or #refresh entry is skipped after the first.
    for (ServerAction action : getMenuActions(true)) {
      if (action.getModel().getActionId().equals("#search")) {
        if (!hasSearchAction) {
          actions.add(createFilterAction(action.getModel()));
          hasSearchAction = true;
        }
      } else if (action.getModel().getActionId().equals("#refresh")) {
        if (!hasRefreshAction) {
          actions.add(createRefreshAction());
          hasRefreshAction = true;
        }
      }
    }
    return actions;
  }

  private List<ServerAction> getMenuActions(boolean showHidden) {
    MenuDef menuDef = this.getRecords().getRoot();
    String paneId = this.getPaneId();
    // showHidden is passed through: menus use false, while getMenuItems and the refresh/search
    // lookup use true.
    return getNavigation().buildContextMenuItems(menuDef, paneId, showHidden);
  }

  /**
   * With showAllActions the dialog lists only the row actions; otherwise it lists the pane
   * actions, an entry that opens the row actions, and refresh/search.
   */
  private void showRowActionsDialog(final Row row, final boolean showAllActions) {
    final List<Action> menuItems = new ArrayList<Action>();
    final TopMenuAction topMenuAction = new TopMenuAction();
    if (showAllActions) {
      menuItems.addAll(this.getRowActions());
    } else {
      menuItems.addAll(this.getMenuActions(false));
      if (getRowActions().size() > 0) {
        menuItems.add(topMenuAction);
      }
      menuItems.addAll(this.getRefreshAndSearchActions());
    }

    ArrayList<String> items = new ArrayList<String>(menuItems.size());
    for (int i = 0; i < menuItems.size(); i++) {
      items.add(menuItems.get(i).toString());
    }
    String[] menuItemStrs = new String[items.size()];
    items.toArray(menuItemStrs);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle("Select an option")
        .setItems(menuItemStrs, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int position) {
            Action menuDef = menuItems.get(position);
            // The extra entry is recognised by identity and opens the full row action list instead
            // of executing.
            if (menuDef == topMenuAction) {
              showAllActions();
            } else {
              // A null row, as passed by showAllActions, produces a single null target id.
              String targetId = row != null ? row.getRowId() : null;
              ArrayList<String> targetIds = new ArrayList<String>();
              targetIds.add(targetId);
              menuDef.execute(targetIds, createRefreshRunnable(false));
            }
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  private int dpToPx(int d) {
    // The result is truncated to whole pixels.
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, d, getResources()
            .getDisplayMetrics());
  }

  /**
   * Returns 100 before any series exist; otherwise returns pt2.x minus pt1.x after the transform
   * fills the points for inputs (0, 0) and (1, 0).
   */
  private float getPlotWidth() {
    if (series.size() == 0)
      return 100;
    ChartTransform transform = ChartTransform.a(series.get(0));
    PointF pt1 = new PointF();
    PointF pt2 = new PointF();
    transform.a(0, 0, pt1);
    transform.a(1, 0, pt2);
    return pt2.x - pt1.x;
  }

  private void logZoomEvent() {
    if (isBarGraph()) {
      TipDialog.showTip("GRAPH_VIEW_ZOOM");
    }
  }

  /**
   * Looks up the data point at the series' index: it uses that point's configured color if set,
   * otherwise palette entry i, and 0 when the series is not in the list or the data point is null.
   */
  private int getSeriesColor(ChartSeries series) {
    int color = 0;
    int i = this.series.indexOf(series);
    if (i > -1) {
      GraphDataPoint gdp = getSectionSettings().getDataPoints().get(i);
      if (gdp != null) {
        if (gdp.getSeriesColor() != null) {
          color = CellAttributes.toColor(gdp.getSeriesColor());
        } else {
          color = chartView.getPalette().a(i);
        }
      }

    }
    return color;
  }
  
  /**
   * Includes hidden actions, unlike the popup menus.
   */
  @Override
  protected List<Action> getMenuItems() {
    List<Action> result = new ArrayList<Action>();
    result.addAll(getMenuActions(true));  
    return result;
  }

  private List<ServerAction> getRowActions() {
    // Row actions come from the data store's dialog rather than the pane's records, keyed by the
    // dialog source.
    MenuDef menuDef = getDataStore().getDialog().getRoot();
    String paneId = ClientApplication.keyOf(getDataStore().getDialog().getSource());
    return getNavigation().buildContextMenuItems(menuDef, paneId, false);
  }

  private void bindViews() {
    PreferencesStore.getInstance(this.getActivity());

    this.progressBar = contentView.findViewById(R.id.cProgressBar);

    final GraphPanel panel = this;
    this.selectButton = (GraphButton) contentView.findViewById(R.id.cSelectButton);
    this.selectButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The button does nothing until a point is selected.
        if (((GraphPanel.this.selectedPoint != null))) {
          panel.showRowActionsDialog(((PointData) GraphPanel.this.selectedPoint.h()).row, false);
        }
      }
    });
    this.chartView = (ChartView) contentView.findViewById(R.id.cChartView);
    // Hit testing is needed for findPointAt to return chart points.
    this.chartView.setHitTestEnabled(true);
    this.chartView.setPadding(0, 15, 0, 0);
    this.chartView.setPanning(6);
    this.chartView.setPanning(7);
    this.chartArea = this.chartView.a(); // create default chartArea

    // The three paints of each of the two axes share the same label style.
    this.applyLabelStyle(this.chartArea.b().f());
    this.applyLabelStyle(this.chartArea.c().f());
    this.applyLabelStyle(this.chartArea.b().g());
    this.applyLabelStyle(this.chartArea.c().g());
    this.applyLabelStyle(this.chartArea.b().e());
    this.applyLabelStyle(this.chartArea.c().e());

    // Depends on the first data point's chart type, so the section settings must be available at
    // bind time.
    if (!this.isSeriesType(ChartTypes.i)) { // no legend for scatter series
      ChartLegend legend = new ChartLegend();
      this.applyLabelStyle(legend.f());
      this.chartView.getLegends().add(legend);
      // Bar graphs get a legend with an item per series.
      if (this.isBarGraph())
        legend.a(new ChartLegendAdapter.SeriesItemsAdapter());
    }

    this.chartView.setOnTouchListener(this);
    // The chart stays hidden until onDataChanged hides the progress indicator.
    this.showProgress(true);
  }

  private boolean hasRangeColumn() {
    // True when any column's property definition is a percentage, which makes onDataChanged use
    // percent labels on the Y-settings axis.
    for (String name : this.getRecords().getDefinition().getNames()) {
      if (this.getRecords().getDefinition().getPropertyDef(name).matchesDataDictionaryKey(DataTypes.DATA_PERCENT)) {
        return true;
      }
    }
    return false;
  }

  private boolean isSeriesType(Class<?> checkSeries) {
    // Only the first data point is checked; with no data points the answer is false.
    return getSectionSettings().getDataPoints().size() > 0
        && this.getChartType(getSectionSettings().getDataPoints().get(0)).equals(checkSeries);
  }

  private void buildSeries() {
    try {
      // Nothing is rebuilt after navigation closes, so the previous series list stays in place.
      if (getNavigation().isClosed())
        return;
      TextPaint labelPaint = null;
      if (this.isBarGraph()) {
        // Bar label widths are measured with the label paint of the axis that receives the X
        // settings; labelPaint stays null for other graph types and is used only for bars.
        labelPaint = this.chartArea.b().e();
      }
      // First pass: one styled, empty series per data point, added before getSeriesColor so its
      // index lookup succeeds.
      this.series = new ArrayList<ChartSeries>();
      int colorIndex = 0;
      for (GraphDataPoint gdp : getSectionSettings().getDataPoints()) {
        ChartSeries chartSeries = new ChartSeries("",
            this.getChartType(gdp));
        chartSeries.a(gdp.getLegendKey());
        this.series.add(chartSeries);
        chartSeries.a(Boolean.valueOf(false));

        // special styling
        if (this.getChartType(gdp).equals(ChartTypes.d)) {
          chartSeries.a(ChartLineType.k, Integer.valueOf(dpToPx(15)));
        }
        if ("BUBBLE".equals(gdp.getPlotType())) {
          chartSeries.a(Boolean.valueOf(true));
        }

        int seriesColor = this.getSeriesColor(chartSeries);
        if (gdp.getSeriesColor() != null)
          chartSeries.a(Integer.valueOf(seriesColor));
        // Line series get a dot in the series color, and selectPoint recreates the same dot when a
        // line point is deselected.
        if (this.getChartType(gdp).equals(ChartTypes.d))
          chartSeries.b(this.createColorDot(seriesColor));

        colorIndex += 1;
      }

      if (getRecords().getRowCount() > 0) {
        boolean isScatter = false;
        // Start values outside any expected data, so the first value replaces them.
        double axisXmin = 9.9999999999E10;
        double axisXmax = -9.9999999999E10;
        double axisYmin = 9.9999999999E10;
        double axisYmax = -9.9999999999E10;

        int index = 0;

        for (GraphDataPoint gdp : getSectionSettings().getDataPoints()) {
          ChartSeries series = this.series.get(index);
          double radiusScaleMin = 9.999999E06;
          double radiusScaleMax = -9.999999E06;
          int rowIndex = 0;
          for (Row row : getRecords().getRows()) {
            if ("BUBBLE".equals(gdp.getPlotType())) {
              // The sentinel marks that the bubble radius bounds for this data point have not been
              // scanned yet, so the full row scan runs once per data point.
              if (radiusScaleMin == 9.999999E06) {
                for (Row row2 : getRecords().getRows()) {
                  double radius = this.toDouble(10);
                  if (gdp.getBubbleRadiusName() != null)
                    radius = this.toDouble(row2.getValue(gdp.getBubbleRadiusName()));
                  radiusScaleMin = Math.min(radiusScaleMin, radius);
                  radiusScaleMax = Math.max(radiusScaleMax, radius);
                }
              }
            }
            Object pointValue = row.getValue(gdp.getName());
            // Rows with a null value produce no point, though rowIndex still advances, so the X
            // positions of later rows are unchanged.
            if (pointValue != null) {
              double axisYValue = this.toDouble(pointValue);

              // X is the row's position, except that for the BUBBLE/SCATTER type with an X column
              // it is read from that column.
              double axisXValue = this.toDouble(rowIndex);
              if (series.C().getClass() == ChartTypes.i
                  && gdp.getXAxisName() != null)
                axisXValue = this.toDouble(row.getValue(gdp.getXAxisName()));
              axisYmin = Math.min(axisYmin, axisYValue);
              axisYmax = Math.max(axisYmax, axisYValue);
              ChartPoint aiPoint;
              if (this.getChartType(gdp).equals(ChartTypes.i)) {
                double radius;
                if ("BUBBLE".equals(gdp.getPlotType())) {
                  series.a(ChartBubbleType.h,
                      Integer.valueOf(bubbleMinSize));
                  series.a(ChartBubbleType.i,
                      Integer.valueOf(bubbleMaxSize));
                  radius = this.toDouble(10);
                  if (gdp.getBubbleRadiusName() != null)
                    radius = this.toDouble(row.getValue(gdp.getBubbleRadiusName()));
                  radiusScaleMin = Math.min(radiusScaleMin, radius);
                  radiusScaleMax = Math.max(radiusScaleMax, radius);
                  this.applyAxisStyle(series.m()); // DataLabel font
                                                   // size

                } else {
                  radius = getBubbleRadius();
                  series.a(ChartBubbleType.h,
                      Integer.valueOf(((int) radius)));
                  series.a(ChartBubbleType.i,
                      Integer.valueOf(((int) radius)));
                }

                axisXmin = Math.min(axisXmin, axisXValue);
                axisXmax = Math.max(axisXmax, axisXValue);
                aiPoint = new ChartPoint(axisXValue, axisYValue,
                    ViewStyles.dpToPx((int) radius));
                // Marks that at least one BUBBLE/SCATTER point exists, which switches the Y
                // padding and strip lines below.
                isScatter = true;
              } else {
                axisXmin = Math.min(axisXmin, axisXValue);
                axisXmax = Math.max(axisXmax, axisXValue);
                aiPoint = new ChartPoint(axisXValue, axisYValue);
              }
              aiPoint.a(new PointData(gdp.getName(), row));
              
              // The point label is the identity column's value, formatted with the data point
              // column's definition and trimmed.
              String yVal = this.formatValue(row
                  .getValue(this.getSectionSettings().getIdentityDataPoint().getName()), this
                  .getRecords().getDefinition().getPropertyDef(gdp.getName())).trim();
              aiPoint.c(yVal);
              series.A().b(aiPoint);
              if (this.isBarGraph()) {
                Rect bounds = new Rect();
                labelPaint.getTextBounds(yVal, 0, yVal.length(), bounds);
                // Keeps the widest bar label for onZoomIn's fit check.
                labelWidth = Math.max(labelWidth, bounds.width());
                aiPoint.a(yVal);
              }

              // For pie points the configured series color is applied first, and a cell foreground
              // color then overrides it on any non-line point.
              if (!this.getChartType(gdp).equals(ChartTypes.d)) {
                if (this.getChartType(gdp).equals(ChartTypes.f))
                  if (gdp.getSeriesColor() != null)
                    aiPoint.a(CellAttributes.toColor(gdp.getSeriesColor()));
                Integer color = CellAttributes.getForegroundColor(row, gdp.getName());
                if (color != null)
                  aiPoint.a(color);
              }
            }
            rowIndex += 1;
          }
          index += 1;
        }

        if (isScatter) {
          double delta = axisYmax - axisYmin;

          // Pads each open bound by 15% of the Y spread. Example: values from 10 to 110 give -5
          // and 125.
          if (getSectionSettings().getYAxisRangeFrom() == null) {
            this.chartArea.c().a().a(Double.valueOf(axisYmin - (0.15 * delta)));
          }
          if (getSectionSettings().getYAxisRangeTo() == null) {
            this.chartArea.c().a().b(Double.valueOf(axisYmax + (0.15 * delta)));
          }
        } else {
          if (getSectionSettings().getYAxisRangeFrom() == null) {
            // Only the lower bound is rounded; the upper one is left to the chart.
            this.setRoundedMin(this.chartArea.c().a(), new DoubleRange(axisYmin, axisYmax));
          }
        }
        Runnable runnable = new Runnable() {
          @Override
          public void run() {
            // The runnable runs 1000 ms later, so it skips the rebuild if the pane has become
            // inactive by then.
            if (!GraphPanel.this.isInactive()) {
              GraphPanel.this.updateStripLines(AXIS_X);
              GraphPanel.this.updateStripLines(AXIS_Y);
            }
          }
        };
        if (isScatter) {
          if (getSectionSettings().isDisplayQuadrantLines()) {
            getNavigation().getHandler().postDelayed(runnable, 1000L);
          }
        }
      }
    } catch (Throwable t) {
      AlertHelper.showError(t);
    }

  }

  private boolean refreshData2() {
    // Clears the pane's reload flag before fetching.
    this.getAppState().setFlag(this.getPaneId(), false);
    try {
      // Navigation is checked both before and after the fetch, and a closed navigation returns
      // false so nothing renders.
      if (getNavigation().isClosed())
        return false;

      // The model is reloaded only after onResume took the cached path.
      if (this.loading) {
        this.getDataStore().loadAndLaunch(this.getTargetId()); // updates the model
      }
      this.loading = false;

      // a rough guess of the width of the axis labels, used to decide
      // whether to zoom in or out as the user pinches the graph.
      this.labelWidth = 70;
      getQueryDefinition().fetchPage(2, 99999999);
      if (getNavigation().isClosed())
        return false;

    } catch (Throwable t) {
      AlertHelper.showError(t);
      return false;
    }
    return true;
  }

  /**
   * Returns pt2.x minus pt1.x after the transform fills the points for both ends of the range from
   * ChartRenderArgs.a; onZoomIn stops zooming once this reaches 70 px.
   */
  public float getSeriesWidth(ChartArea chartArea, ChartSeries series) {
    PointF pt1 = new PointF();
    PointF pt2 = new PointF();
    DoubleRange range = ChartRenderArgs.a(series, series.C(), chartArea);
    ChartTransform transform = ChartTransform.a(series);
    transform.a(range.a, 0, pt1);
    transform.a(range.b, 0, pt2);
    return pt2.x - pt1.x;
  }

  private Action createRefreshAction() {
    return new RunnableAction("#refresh", this
        .createRefreshRunnable(true), "Refresh");
  }

  /**
   * With doQuery the pane is flagged for reload first; the title message is shown only when the
   * flag is set, so after a row action (doQuery false) it appears only if something else has set
   * it.
   */
  private Runnable createRefreshRunnable(final boolean doQuery) {
    final GraphPanel panel = this;
    return new Runnable() {
      @Override
      public void run() {
        if (doQuery) {
          GraphPanel.this.getAppState().setFlag(GraphPanel.this.getPaneId(), true);
        }
        if (GraphPanel.this.getAppState().isFlagSet(GraphPanel.this.getPaneId())) {
          panel.showTitleMessage();
        }
      }
    };
  }

  private ChartAxis.LabelsAdapter createPercentLabels() {
    final ChartAxis.LabelsAdapter labelsAdapter = new ChartAxis.LabelsAdapter() {

      @Override
      public void a(ChartAxis axis, List<ChartAxis.Label> sink) {
        DecimalFormat format = new DecimalFormat("#.#");
        sink.clear();
        // Bounds are the scale's e() and f() values times 100, snapped to whole numbers when
        // within 0.000001.
        double min = axis.a().e() * 100.0;
        double max = axis.a().f() * 100.0;
        if (Math.abs(min - (int) min) < .000001)
          min = (int) min;
        if (Math.abs(max - (int) max) < .000001)
          max = (int) max;
        double increment;
        int noOfIncrements = 2;
        double aboveLabel;
        // Tries 3, 4, 5 and then 6 steps until the span divides evenly, and falls back to 4 steps.
        // Example: 0 to 100 fails at 3 and succeeds at 4, giving 0, 25, 50, 75 and 100%.
        do {
          noOfIncrements++;
          increment = (max - min) / noOfIncrements;
          aboveLabel = (max - min) % noOfIncrements;
        } while (aboveLabel != 0 && noOfIncrements < 6);
        if (aboveLabel != 0) {
          noOfIncrements = 4;
          increment = (max - min) / noOfIncrements;
        }
        double labelValue = min;
        while (labelValue <= max) {
          // Each label shows a percentage but is placed at the value divided by 100, matching the
          // axis' fractional data.
          sink.add(new ChartAxis.Label(format.format(labelValue) + "%", labelValue / 100, 3));
          labelValue += increment;
        }
      }
    };
    return labelsAdapter;
  }

  private Drawable createColorDot(int color) {
    // A 12x12 filled circle in the series color, used for line series and line points.
    ShapeDrawable dot = new ShapeDrawable(new OvalShape());
    dot.getPaint().setColor(color);
    dot.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
    dot.getPaint().setStrokeWidth(1);
    dot.setIntrinsicHeight(12);
    dot.setIntrinsicWidth(12);
    return dot;
  }

  private Action createFilterAction(MenuDef menuDef) {
    return new ContextAction(menuDef, getNavigation().getViewControllerHandle(), this
        .getPaneId());
  }

  private void showAllActions() {
    showRowActionsDialog(null, true);
  }

  private void startSearch() {
    // The search runs while a progress message is shown, and failures go to the application's
    // error handler instead of propagating.
    AlertHelper.runWithProgress(new Runnable() {

      @Override
      public void run() {
        try {
          getQueryDefinition().runSearch();
        } catch (Throwable t) {
          t.printStackTrace();
          ClientApplication.getInstance().getErrorHandler()
              .reportError(t);
        }
      }
    }, "Find", AlertHelper.buildingMessage);

  }

  private void selectPoint(ChartPoint point) {
    // Undoes what the branch below sets on a selected point: b(-1) becomes b(null) and 25 for
    // ChartPieType.i becomes 0, and line points get their colored dot back.
    if (selectedPoint != null) {
      this.selectedPoint.b((Integer) null);
      this.selectedPoint.a(ChartPieType.i, Integer.valueOf(0));
      if (this.selectedPoint.c().C().getClass() == ChartTypes.d)
        this.selectedPoint.b(this.createColorDot(this
            .getSeriesColor(this.selectedPoint.c())));
    }
    this.selectedPoint = point;
    if (this.selectedPoint != null) {
      this.selectedPoint.b(Integer.valueOf(-1));
      this.selectedPoint.a(ChartPieType.i, Integer.valueOf(25));
      
      // The check uses the first data point's type, so on line charts the newly selected point
      // gets the gray ball drawable.
      if (this.isSeriesType(ChartTypes.d))
        point.b(getResources().getDrawable(R.drawable.icon_ball_gray));
    }

    if (point == null) {
      this.selectButton.setVisibility(View.INVISIBLE);
    } else {
      this.selectButton.setVisibility(View.VISIBLE);
      String columnName = ((PointData) point.h()).columnName;
      Row row = ((PointData) point.h()).row;
      PropertyDef2 colProp = this.getRecords().getDefinition().getPropertyDef(columnName);
      // The button text joins the series' a(), the point's w() and the formatted column value with
      // colons.
      selectButton.setText(point.c().a() + ":  "
          + point.w() + ":  "
          + formatValue(row.getValue(columnName), colProp));
    }
  }

  private ChartPoint findPointAt(View view, MotionEvent event) {
    if (view instanceof ChartView) {
      final int x, y;
      ChartView chart2View = (ChartView) view;
      x = (int) event.getX();
      y = (int) event.getY();
      // Only DOWN and MOVE are hit tested, and the first ChartPoint among the hits wins.
      if (event.getAction() == MotionEvent.ACTION_DOWN
          || event.getAction() == MotionEvent.ACTION_MOVE) {
        for (Object result : chart2View.getChart().a(x, y)) {
          if (result instanceof ChartPoint) {
            return (ChartPoint) result;
          }
        }
      }
    }
    return null;
  }

  private void showProgress(boolean show) {
    // Does nothing before bindViews has run.
    if (this.progressBar != null) {
      if (show) {
        this.progressBar.setVisibility(View.VISIBLE);
        // While loading, the select button is GONE; afterwards it is INVISIBLE when nothing is
        // selected, which keeps its layout space.
        this.chartView.setVisibility(View.GONE);
        this.selectButton.setVisibility(View.GONE);
      } else {
        this.progressBar.setVisibility(View.GONE);
        this.chartView.setVisibility(View.VISIBLE);
        if (this.selectedPoint == null)
          selectButton.setVisibility(View.INVISIBLE);
        else
          selectButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * A null label or bound leaves the axis' current value unchanged.
   */
  private void applyAxisRange(ChartAxis axis, String axisLabel,
      Long specifiedMin, Long specifiedMax) {
    if (axisLabel != null)
      axis.a(axisLabel);
    if (specifiedMin != null)
      axis.a().a(Double.valueOf(specifiedMin));
    if (specifiedMax != null)
      axis.a().b(Double.valueOf(specifiedMax));
  }

  private Class<? extends ChartType> getChartType(GraphDataPoint datapoint) {
    // Pie graphs use ChartTypes.f whatever the plot type is.
    if (getSectionSettings().getGraphType().equals("GRAPH_TYPE_PIE"))
      return ChartTypes.f;
    if (this.getSectionSettings().getGraphType().equals("GRAPH_TYPE_BAR")) {
      if (datapoint != null && datapoint.getPlotType() != null) {
        // BUBBLE and SCATTER share ChartTypes.i; a null or unknown plot type falls through to
        // ChartTypes.a.
        if (datapoint.getPlotType().equals("BUBBLE"))
          return ChartTypes.i;
        else if (datapoint.getPlotType().equals("LINE"))
          return ChartTypes.d;
        else if (datapoint.getPlotType().equals("STACKED"))
          return ChartTypes.p;
        else if (datapoint.getPlotType().equals("SCATTER"))
          return ChartTypes.i;
      }
    } else {
      // Any graph type other than pie or bar throws, and buildSeries and bindViews pass this
      // through isSeriesType and getChartType.
      throw new RuntimeException("Unknown graph type: "
          + getSectionSettings().getGraphType());
    }
    return ChartTypes.a;
  }

  /**
   * Accepts Integer (row indexes and the default 10 are autoboxed) and BigDecimal; null becomes 0
   * and any other type throws.
   */
  private double toDouble(Object value) {
    if (value instanceof Integer) {
      return ((Integer) value).intValue();
    } else if (value instanceof BigDecimal) {
      return ((BigDecimal) value).doubleValue();
    } else {
      if (value == null)
        return 0;
      else
        throw new RuntimeException("Unknown data type: "
            + value.getClass().toString());
    }
  }

  private String formatValue(Object value, PropertyDef2 columnProperties) {
    // Passes false as the formatter's third argument.
    return ValueFormatter.format(value, columnProperties, false);
  }
}
