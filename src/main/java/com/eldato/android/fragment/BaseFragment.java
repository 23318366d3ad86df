/*
 * Base for the app's panes. It finds a pane's controller, bindings, records and title through the
 * ActivityDialogController passed to setNavigation, and it runs a two-step refresh. runAction
 * clears the pane's cached flag in the application provider. It then hands fetchData (which by
 * default calls reloadData) and refreshData (which by default calls onDataChanged) to
 * AlertHelper.runWithProgress, and uses the loadingInProgress flag to refuse overlapping
 * refreshes. setNavigation has to come before the accessors, which reach the controller and the
 * request through getNavigation(). An optional SectionTitleBar shows the title and can host the
 * menu items.
 */
package com.eldato.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.app.core.ClientException;
import com.app.client.core.Messages;
import com.b.app.binding.BaseController;
import com.b.app.binding.EditorController;
import com.b.app.binding.QueryController;
import com.client.app.core.control.dialog.LegacyListModel;
import com.app.core.format.EditableRecord;
import com.app.core.format.RowSet;
import org.json.JSONObject;
import org.json.JSONException;
import com.eldato.android.AlertHelper;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.IdProvider;
import com.eldato.android.action.Action;
import com.eldato.android.action.RunnableAction;
import com.eldato.android.action.ServerAction;
import com.eldato.android.activity.ActivityDialogController;
import com.eldato.android.component.SectionTitleBar;
import com.eldato.android.controller.MenuController;
import com.eldato.model.BrowserDef;
import com.eldato.model.CalendarDescriptor;
import com.eldato.model.DetailsDef;
import com.eldato.model.GraphDef;
import com.eldato.model.ListDef;
import com.eldato.model.MapDef;
import com.eldato.model.MenuDef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment implements FragmentCallbacks {

  /**
   * Drawn from IdProvider once, when the class is initialized, and shared by all instances of
   * every subclass.
   */
  protected static final int requestCodeFirst = IdProvider.nextId();
  protected static final int requestCodeSecond = IdProvider.nextId();
  // state data members
  private boolean suspended = false;
  /**
   * Set by runAction and cleared only in the finally block of its refresh runnable; while it is
   * set, further runAction calls only show a toast.
   */
  private boolean loadingInProgress;

  /**
   * Left null here; ErrorFragment builds and keeps its list in it, and CalendarFragment's
   * reloadData checks it before loading.
   */
  protected View contentView;

  // services
  protected AndroidApplicationProvider getAppState() {
    return AndroidApplicationProvider.getInstance();
  }

  // root view management
  private boolean isSuspended() {
    return this.suspended;
  }

  public int getPaddingLeft() {
    return this.paddingLeft;
  }
  public int getPaddingTop() {
    return this.paddingTop;
  }
  public int getPaddingRight() {
    return this.paddingRight;
  }
  public int getPaddingBottom() {
    return this.paddingBottom;
  }
  private int paddingLeft;
  private int paddingTop;
  private int paddingRight;
  private int paddingBottom;

  // convenience accessors

  protected LegacyListModel getDataProvider() {
    // The same view controller that getDataStore returns, cast to LegacyListModel instead; the
    // cast throws ClassCastException if the controller is not one.
    return (LegacyListModel) getNavigation().getViewController();
  }

  protected BaseController getDefinition() {
    // Looks up the child controller named by the request's model handle (getPaneId).
    // getFormDefinition and getQueryDefinition cast this result, so the caller must know which
    // kind of controller the pane has.
    MenuController appContext = getDataStore();
    return appContext.getChildControllerByName(getPaneId());
  }

  protected EditorController getFormDefinition() {
    return (EditorController)getDefinition();
  }

  protected MenuController getDataStore() {
    return (MenuController)getNavigation().getViewController();
  }

  protected QueryController getQueryDefinition() {
    return (QueryController) getDefinition();
  }

  protected CalendarDescriptor getColumnMetadata() {
    // The six Def/Settings accessors each read one part of the binding that getTargetId selects;
    // they differ only in which part they return.
    return getDataProvider().getBinding(getTargetId()).getCalendarDef();
  }

  protected DetailsDef getPaneSettings() {
    return getDataProvider().getBinding(getTargetId()).getDetailsDef();
  }

  public boolean isInactive() {
    // The pane counts as gone when there is no data store, the store is closed, suspend() was
    // called, or the fragment has no activity; asynchronous callbacks check this before touching
    // the UI.
    return (this.getDataStore() == null) || this.getDataStore().isClosed() || this.isSuspended() || (getActivity() == null);
  }

  protected GraphDef getSectionSettings() {
    return getDataProvider().getBinding(getTargetId()).getGraphDef();
  }

  protected BrowserDef getBorderSettings() {
    return getDataProvider().getBinding(getTargetId()).getImagePickerDef();
  }

  protected ListDef getColorSettings() {
    return getDataProvider().getBinding(getTargetId()).getListDef();
  }

  protected MapDef getFontSettings() {
    return getDataProvider().getBinding(getTargetId()).getMapDef();
  }

  // pane handle
  public String getPaneId() {
    // Returns the request's model handle, not its pane id. That handle keys the child controller,
    // the record lookup, the cached flag and reloadData/onDataChanged, while getTargetId keys the
    // bindings.
    return getNavigation().getViewControllerRequest().getModelHandle();
  }

  protected String getTargetId() {
    return getNavigation().getViewControllerRequest().getPaneId();
  }

  // record accessor
  public EditableRecord getRecord() {
    // getRecord and getRecords cast the same findDialog result, so only the one that matches the
    // object's actual type can be used.
    return (EditableRecord)getDataStore().findDialog(getPaneId());
  }

  public RowSet getRecords() {
    return (RowSet)getDataStore().findDialog(getPaneId());
  }

  @SuppressWarnings({ "ConstantConditions" })
  public String getTitleText() {
    // getTitle comes from FragmentCallbacks. Both subclasses shown return null, so they fall
    // through to the parent activity's title or to the fallback below.
    CharSequence title = getTitle();
    if ((title == null) || (title.length() == 0)) {
      // get title from the ActivityGroup parent if no title was supplied
      Activity activity = getActivity();
      if (activity != null) {
        activity = activity.getParent();
      }
      if (activity != null) {
        title = activity.getTitle();
      }
    }
    if (title == null) {
      title = "View";  // default title if no title supplied
    }
    return title.toString();
  }

  public ActivityDialogController getNavigation() {
    return navigation;
  }

  public void setNavigation(ActivityDialogController nav) {
    navigation = nav;
  }

  /**
   * Set by setNavigation; until then getNavigation returns null and the accessors above cannot
   * reach a controller.
   */
  private ActivityDialogController navigation;

  /* fragment lifecycle */

  public void reloadActivity() {
    try {
      // Asks the view controller to reload and reports any Throwable through AlertHelper instead
      // of letting it propagate.
      getNavigation().getViewController().reload();
    } catch (Throwable e) {
      AlertHelper.showError(e);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Overridden without calling super, so nothing is written to the bundle here.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
  }

  public void suspend() {
    // One-way: nothing in this class clears suspended, so isInactive stays true from then on.
    suspended = true;
  }

  private SectionTitleBar panel;
  private boolean panelEnabled = true;

  public void attachPanel(SectionTitleBar panel) {
    // While the panel is disabled through setPanelEnabled, it is neither stored nor configured, so
    // hidePanel and showPanel later do nothing.
    if (panelEnabled) {
      this.panel = panel;
      String title = getTitle();
      if (title != null) {
        this.panel.setTitle(title);
      }
      List<Action> menuItems = getMenuItems();
      // The panel becomes the menu host only when getMenuItems returns items. The default returns
      // none, so a subclass must override it for a menu to appear.
      if (menuItems.size() > 0) {
        panel.setMenuHost(this);
      }
    }
  }

  public void setPanelEnabled(boolean enabled) {
    this.panelEnabled = enabled;
  }

  public boolean isPanelEnabled() {
    return panelEnabled;
  }

  public void openMenu() {
    AlertHelper.showToast("Menu not implemented");
  }

  protected boolean finishIfUnavailable() {
    // Returns true when there is no navigation or its session is missing, and finishes the
    // activity unless it is already finishing; the true result lets a caller stop its own setup.
    if (getNavigation() == null || getNavigation().isSessionMissing()) {
      if (getActivity() != null && !getActivity().isFinishing() ) {
        getActivity().finish();
      }
      return true;
    }
    return false;
  }

  protected List<Action> getMenuItems() {
    // override
    return new ArrayList<Action>();
  }

  // -- panel operations -- 

  protected void hidePanel() {
    if (panel != null) {
      panel.setVisibility(View.GONE);
    }
  }

  protected ServerAction createErrorItem(String id) {
    // Builds a ServerAction for the given action id from a MenuDef made from an empty JSON object.
    // The action is addressed by the data store's dialog id, as a string, and by this pane's model
    // handle.
    MenuDef menuDef = null;
    JSONObject value = new JSONObject();
    try {
      menuDef = new MenuDef(value);
    } catch (JSONException e) {
      e.printStackTrace();  // TODO: handle exception
    }
    menuDef.setActionId(id);
    ServerAction action = new ServerAction(menuDef, String.valueOf(getDataStore().getDialogId()), getPaneId());
    return action;
  }

  protected Action createRefreshItem() {
    // Menu action with id #refresh and label Refresh. It calls reloadData for this pane directly,
    // bypassing runAction, so no progress is shown and loadingInProgress is not checked.
    Runnable r = new Runnable() {
      @Override
      public void run() {
        try {
          reloadData(getPaneId());
        } catch (ClientException e) {
          e.printStackTrace();  // TODO: handle exception
        } catch (JSONException e) {
          e.printStackTrace();  // TODO: handle exception
        } catch (IOException e) {
          e.printStackTrace();  // TODO: handle exception
        } catch (Throwable e) {
          e.printStackTrace();  // TODO: handle exception
        }
      }
    };
    return new RunnableAction("#refresh", r, "Refresh");
  }

  protected Runnable createReloadRunnable() {
    // Runs only the refreshData step and reports any Throwable through AlertHelper.
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          refreshData();
        } catch (Throwable e) {
          AlertHelper.showError(e);
        }
      }
    };
    return runnable;
  }

  protected void showTitleMessage() {
    // Starts a refresh that shows the title while starting and AlertHelper.refreshingMessage while
    // running.
    runAction(getTitleText(), AlertHelper.refreshingMessage);
  }

  protected void refreshOrShowTitle() {
    // With no title, runAction gets null messages and runs without the titled progress; otherwise
    // the title is shown.
    if (getTitle() == null) {
      runAction(null,null);
    } else {
      showTitleMessage();
    }
  }

  public void runAction(String startMessage, String runningMessage) {
    if (loadingInProgress == true) {
      AlertHelper.showToast(Messages.refresh_in_progress, Toast.LENGTH_SHORT);
    } else {
      // Marks the refresh as running and clears this pane's cached flag, so isCached reports false
      // until the flag is set again.
      loadingInProgress = true;
      // notify that we are refreshing
      getAppState().setFlag(getPaneId(), false);

      Runnable fetchRunnable = new Runnable() {
        public void run() {
          try {
            // Errors are caught and shown here, so runWithProgress sees the fetch step finish
            // normally; loadingInProgress is reset only by refreshRunnable.
            fetchData();
          } catch (Throwable e) {
            AlertHelper.showError(e);
          }
        }
      };

      Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
          try {
            refreshData();
          } catch (Exception e) {
            // Errors are reported only while the pane is still active and no result is pending, so
            // failures after the user has left stay silent.
            if (!isInactive() && !getNavigation().hasPendingResult()) {
              e.printStackTrace();  // TODO: handle exception
              AlertHelper.showError(e);
            }
          } finally {
            loadingInProgress = false;
          }
        }
      };

      // The titled progress is used only when a start message is given and the fragment is
      // visible; otherwise runWithProgress runs both steps without those messages.
      boolean showMessage = isVisible();
      if ((startMessage != null) && showMessage) {
        AlertHelper.runWithProgress(fetchRunnable, refreshRunnable, startMessage, runningMessage);
      } else {
        AlertHelper.runWithProgress(fetchRunnable, refreshRunnable);
      }
    }
  }

  /**
   * Overriding fetch? just do:
   *
   *     try {
   *       //.. code here ...//
   *     } finally {
   *       super.fetchData()
   *     }
   *
   * @throws ClientException
   * @throws JSONException
   * @throws IOException
   */
  protected void fetchData() throws ClientException, JSONException, IOException {
    reloadData(getPaneId());
  }

  public void refreshData() {
    // override
    // default is to call onDataChanged after fetchData, subclass can override
    onDataChanged(getPaneId());
  }

  public boolean isCached() {
    // A pane counts as cached only while navigation is not reloading and its flag in the
    // application provider is set. runAction and CalendarFragment's load clear that flag; nothing
    // here sets it.
    if (getNavigation().isReloading()) {
      return false;
    } else {
      return getAppState().isFlagSet(getPaneId());
    }
  }

  protected void showPanel() {
    if (panel != null) {
      panel.setVisibility(View.VISIBLE);
    }
  }
}
