/*
 * Shows the panes of one form as fragments in a ViewPager, grouped into pages, with a TabLayout
 * strip and an options menu of server actions. createTabs runs from onCreate and builds one
 * fragment per form child through createView and attachView. It keeps only a CNF view if one
 * appears, then hands the list to TabPagerAdapter, which decides the pages. The options menu is
 * either delegated to a lone fragment or filled with the refresh action and the form actions.
 * Those menu items and actions sit in two parallel lists that onMenuItemClick reads by index. Back
 * and finish suspend the views once through closeViews.
 */
package com.eldato.android.activity;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.eldato.android.AlertHelper;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.CvFirebaseMessagingService;
import com.eldato.android.PreferencesStore;
import com.eldato.android.action.Action;
import com.eldato.android.action.ServerAction;
import com.eldato.android.controller.ContextFactory;
import com.eldato.android.controller.ControllerContext;
import com.eldato.android.controller.MenuController;
import com.eldato.android.fragment.BaseFragment;
import com.eldato.android.fragment.CNFViewFragment;
import com.eldato.android.fragment.CalendarFragment;
import com.eldato.android.fragment.DetailsViewFragment;
import com.eldato.android.fragment.ErrorFragment;
import com.eldato.android.fragment.FragmentCallbacks;
import com.eldato.android.fragment.GraphPanel;
import com.eldato.android.fragment.ImagePickerPanel;
import com.eldato.android.fragment.ListPanel;
import com.eldato.android.fragment.MapFragment;
import com.eldato.android.fragment.NotImplementedPanel;
import com.eldato.android.fragment.PanelFragment;
import com.eldato.android.v2.R;
import com.eldato.android.util.RateLimiter;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.model.ComponentRef;
import com.eldato.model.FormDef;
import com.eldato.model.MenuDef;
import com.eldato.model.PaneDef2;
import com.eldato.model.PaneDefResult;
import com.eldato.model.PaneId;
import com.app.core.ClientApplication;
import com.app.core.ClientException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TabbedFormActivity extends CvBaseActivity implements
		MenuItem.OnMenuItemClickListener, TabLayoutHost {

	// IMPL TabLayoutHost Interface

	@Override
	public TabLayout getTabLayout() {
		// Both getters return fields set in createTabs, so they are null until onCreate has run
		// it.
		return this.tabLayout;
	}

	@Override
	public ViewGroup getContentContainer() {
		return this.tabLayoutHolder;
	}

	/**
	 * Builds every page up front in its constructor. In "TABS" mode each view gets its own page.
	 * Otherwise the first page shows as many views as PanelFragment.getSpanCount allows, and each
	 * further page shows two.
	 */
	public class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

		private List<BaseFragment> views;
		private String mode;
		/**
		 * Filled once in the constructor; getItem only reads from it.
		 */
		private List<BaseFragment> pages = new ArrayList<>();

		public TabPagerAdapter(FragmentManager fm, List<BaseFragment> views, String mode) {
			super(fm);
			this.views = views;
			this.mode = mode;

			// mode and views must be assigned before this loop, because getCount and getPageViews
			// read them.
			String pageTitle = this.mode;
			for (int i = 0; i < getCount(); i++) {
				if (i != 0) {
					// Only the first page is given the mode string
					pageTitle = null;
				}
				// A list holding just one CNF view uses that fragment directly as the page, with
				// no PanelFragment and no title.
				if (this.views.size() == 1
						&& "CvAbstractFragmentActivity.cnfView".equals(this.views.get(0).getNavigation().getViewControllerRequest().getViewType())) {
					// A single CNF view is used as the page itself
					pages.add(this.views.get(0));
				} else {
					PanelFragment panelFragment = new PanelFragment();
					panelFragment.setChildren(getPageViews(i), pageTitle);
					pages.add(panelFragment);
				}
			}
		}

		@Override
		public Fragment getItem(int position) {
			return this.pages.get(position);
		}

		@Override
		public int getCount() {
			// Outside "TABS" mode, take a span count of 2 and 7 views: 2 are visible and 5 are
			// left, so there are 1 + ceil(5 / 2.0) = 4 pages. When there are no more views than
			// the span count, everything fits on one page. In "TABS" mode an empty list gives 0
			// pages.
			int pageCount = 1;
			if ("TABS".equals(this.mode)) {
				pageCount = views.size();
			} else if (views.size() > getVisibleTabCount()) {
				pageCount = 1; // first page
				int extraTabs = views.size() - getVisibleTabCount();
				pageCount += Math.ceil(extraTabs / 2d);
			}
			return pageCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The view's own title is used only in "TABS" mode and only when it is not blank;
			// otherwise a label such as "(2 of 4)" is shown.
			return "TABS".equals(this.mode) && !this.views.get(position).getTitleText().trim().isEmpty()
							? this.views.get(position).getTitleText()
							: "(" + (position + 1) + " of " + getCount() + ")";
		}

		private int getVisibleTabCount() {
			// Never exceeds the view count, so a form with fewer views than the span count puts
			// them all on page 0.
			return Math.min(PanelFragment.getSpanCount(this.mode), this.views.size());
		}

		private List<BaseFragment> getPageViews(int position) {
			List<BaseFragment> viewsForPosition = new ArrayList<>();
			int startIndex, endIndex;
			if ("TABS".equals(this.mode)) {
				if (this.views.size() - 1 >= position) {
					viewsForPosition.add(this.views.get(position));
				}
			} else {
				if (position == 0) {
					startIndex = 0;
					endIndex = getVisibleTabCount();
				} else {
					// Later pages start after the visible views and step by two, and the last page
					// holds one view when only one is left. With span 2 and 7 views, page 1 takes
					// indexes 2 and 3, page 2 takes 4 and 5, and page 3 starts at 6 with one view
					// left, so it takes only index 6.
					startIndex = getVisibleTabCount() + 2 * (position - 1);
					int viewsLeftInVisibleRange = views.size() - startIndex;
					int viewsInPanel = (position != getCount() - 1 || viewsLeftInVisibleRange != 1) ? 2 : 1;
					endIndex = startIndex + viewsInPanel;
				}
				for (int i = startIndex; i < endIndex; ++i) {
					viewsForPosition.add(this.views.get(i));
				}
			}
			return viewsForPosition;
		}

	}

	public static Class<?> getFormActivityClass() {
		return TabbedFormActivity.class;
	}

	/**
	 * Created in onCreate but only registered in onConfigurationChanged. It reapplies the action
	 * bar style on the next layout pass and then removes itself.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
	/**
	 * Set once the views have been suspended, so closeViews suspends them only once even when both
	 * onBackPressed and finish call it.
	 */
	private boolean closed;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private ViewGroup tabLayoutHolder;
	private ContextFactory viewFactory;
	/**
	 * Filled in createTabs. The same list is handed to TabPagerAdapter and read by the menu and
	 * refresh code.
	 */
	private List<BaseFragment> views;
	private MenuItem refreshMenuItem;
	/**
	 * menuItems and formActions are parallel: the item at index i runs the action at index i. Both
	 * stay null when the menu is delegated to a single fragment.
	 */
	private List<MenuItem> menuItems;
	private MenuItem notificationsMenuItem;
	private List<ServerAction> formActions;
	/**
	 * Built in onCreate with this activity and 5. isEnabled decides whether the home-as-up arrow
	 * is shown, and tryAcquire gates onLogoTapped.
	 */
	private RateLimiter utilHelper;

	@Override
	protected Runnable getBackRunnableUi() {
		return null;
	}

	protected String getSubtitle() {
		return "";
	}

	@Override
	public void finish() {
		// Views are suspended only while a session exists; without one, finish goes straight to
		// super.
		if (getUtil() != null && !getUtil().isSessionMissing()) {
			closeViews();
		}
		super.finish();
	}

	@Override
	public void handleSessionNotFound() {
		getUtil().handleClose();
	}

	@Override
	public void onBackPressed() {
		// A shown day view is closed first
		if (getSupportFragmentManager().findFragmentByTag("dayView") != null) {
			getSupportFragmentManager().popBackStack();
			super.onBackPressed();
		} else {
			try {
				// Views are suspended before the editor is closed. An error from either step is
				// shown, and the activity still runs its default back handling and then closes.
				closeViews();
				if (shouldCloseEditor()){
					getUtil().getViewController().close();
				}
			} catch (Throwable throwable) {
				AlertHelper.showError(throwable);
			}
			super.onBackPressed();
			getUtil().handleClose();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The listener removes itself after one call, so it has to be added again on each
		// configuration change.
		this.viewPager.getViewTreeObserver().addOnGlobalLayoutListener(
				globalLayoutListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before any view is built when finishIfCrashout reports true; onCreateOptionsMenu
		// makes the same check.
		if (finishIfCrashout())
			return;

		this.utilHelper = new RateLimiter(this, 5);
		setContentView(R.layout.panel_form_view);
		// View models are created only on a fresh start. When state is being restored, createView
		// and attachView build contexts without them.
		createTabs(savedInstanceState == null);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(
					this.utilHelper.isEnabled());
			getSupportActionBar().setIcon(
					new ColorDrawable(Color.TRANSPARENT));
		}
		this.globalLayoutListener = (new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getUtil().applyActionBarStyle();
				viewPager.getViewTreeObserver()
						.removeGlobalOnLayoutListener(globalLayoutListener);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (finishIfCrashout())
			return true;

		// The notifications bell is offered only when a page is pending and the editor is not
		// read-only.
		if (getAndroidApplicationProvider().hasPendingPage() && !getEditorViewController().isReadOnly()) {
			notificationsMenuItem = menu.add("Notifications");
			CvFirebaseMessagingService.updateBellIcon(this, notificationsMenuItem);
			notificationsMenuItem.setOnMenuItemClickListener(this);
			notificationsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		// When there are no refresh or form actions and exactly one view, that fragment manages
		// the menu itself and no action items are added here.
		if (!hasRefreshAction() && views.size() == 1) {
			// Delegate Options Menu maintenance to our content fragment (i.e.
			// CNFViewFrag)
			BaseFragment view = views.get(0);
			view.onOptionsMenuChanged(new FragmentCallbacks.MenuState(menu, false));
		} else {
			List<Action> actions = getRefreshActions();
			for (Action action : actions) {
				// getRefreshActions returns at most one "#refresh" action, so at most one refresh
				// item is added.
				if (action.getId().equals("#refresh")) {
					this.refreshMenuItem = menu.add(action.toString());
					this.refreshMenuItem.setIcon(getResources().getDrawable(
							R.drawable.ic_menu_refresh));
					this.refreshMenuItem.setOnMenuItemClickListener(this);
				}
			}
			this.menuItems = new ArrayList<MenuItem>();
			this.formActions = new ArrayList<ServerAction>();
			// Items are added in action order, which keeps menuItems and formActions aligned by
			// index.
			for (ServerAction action : getFormActions(false)) {
				MenuItem menuItem = menu.add(action.toString());
				menuItem.setOnMenuItemClickListener(this);
				this.menuItems.add(menuItem);
				this.formActions.add(action);
			}
		}
		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		if (menuItem == refreshMenuItem) {
			// Every view's data is reloaded in the background step and then refreshed in the UI
			// step. A failing view only prints its exception, so the other views still update.
			AlertHelper.runWithProgress(new Runnable() {
				@Override
				public void run() {
					for (BaseFragment view : views) {
						try {
							view.reloadData(view.getPaneId());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, new Runnable() {
				@Override
				public void run() {
					for (BaseFragment view : views) {
						try {
							view.refreshData();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, "Refreshing", "multiple elements...");
			return true;
		}
		if (menuItem == notificationsMenuItem) {
			getAndroidApplicationProvider().showNotifications();
			// Returns false after opening notifications, unlike the other items handled here.
			return false;
		}
		// i tracks the position in menuItems, so formActions.get(i) finds the matching action.
		int i = 0;
		for (MenuItem item : this.menuItems) {
			if (menuItem == item) {
				final Runnable doRefresh = new Runnable() {
					@Override
					public void run() {
						for (BaseFragment view : views) {
							try {
								view.refreshData();
							} catch (Exception e) {
								AlertHelper.showError(e);
							}
						}
					}
				};
				final ServerAction action = formActions.get(i);
				boolean actionDefHandled = false;
				// A presave action goes to every suspended details view and to every CNF view in
				// maintenance mode, so more than one view can take it. The action is executed
				// directly only when no view takes it.
				if (action.getModel().isPresave()) {
					for (BaseFragment view : views) {
						if (view instanceof DetailsViewFragment) {
							final DetailsViewFragment detailsViewFragment = (DetailsViewFragment) view;
							if (detailsViewFragment.isSuspended()) {
								detailsViewFragment.setSelectedAction(action);
								actionDefHandled = true;
							}
						}
						if (view instanceof CNFViewFragment) {
							final CNFViewFragment cnfViewFragment = (CNFViewFragment) view;
							if (cnfViewFragment.isMaintenanceMode()) {
								cnfViewFragment.saveThenRun(action);
								actionDefHandled = true;
							}
						}
					}
					if (!actionDefHandled) {
						// doRefresh refreshes every view after the action; an error from one view
						// is shown and the next view is still refreshed.
						action.execute(doRefresh);
					}
				} else {
					action.execute(doRefresh);
				}
				return true;
			}
			i++;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every options item, including home, passes through the limiter; onLogoTapped runs only
		// when tryAcquire succeeds.
		if (this.utilHelper.tryAcquire()) {
			getAndroidApplicationProvider().onLogoTapped();
		}
		return super.onOptionsItemSelected(item);
	}

	protected List<ComponentRef> getFormChildren() {
		return getEditorViewController().getDialogDef().getChildren();
	}

	/**
	 * Returning false keeps the editor open when back is pressed; views are still suspended.
	 */
	protected boolean shouldCloseEditor() {
		return true;
	}

	/**
	 * The returned string becomes the adapter's mode, so a layout of "TABS" gives one page per
	 * view.
	 */
	protected String getFormTitle(FormDef formDef){
		return formDef.getFormLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// notificationsMenuItem is null until onCreateOptionsMenu has added it.
		if (!this.isFinishing()) {
			CvFirebaseMessagingService.updateBellIcon(this, this.notificationsMenuItem);
		}
	}

	private List<Action> getRefreshActions() {
		List<Action> refreshActions = new ArrayList<Action>();
		boolean refreshActionIsPresent = false;
		// Only the first "#refresh" action among the side-effect-only actions is kept, so the list
		// holds zero or one entries.
		for (ServerAction serverAction : getFormActions(true)) {
			if (serverAction.getModel().getActionId().equals("#refresh")
					&& !refreshActionIsPresent) {
				refreshActions.add(serverAction);
				refreshActionIsPresent = true;
			}
		}
		return refreshActions;
	}

	private List<ServerAction> getFormActions(boolean sideEffectsOnly) {
		MenuDef menuDef = getEditorViewController().getDialog()
				.getRoot();
		// Actions are built from the dialog's root menu and are aimed at the key of the dialog's
		// source.
		String target = ClientApplication.keyOf(getEditorViewController()
				.getDialog().getSource());
		return getUtil().buildContextMenuItems(menuDef, target, sideEffectsOnly);
	}

	/**
	 * Returns true when a refresh action exists, and also when any non-side-effect form action
	 * exists at all.
	 */
	protected boolean hasRefreshAction() {
		boolean monthActionIsPresent = false;
		for (Action action : getRefreshActions()) {
			if (action.getId().equals("#refresh")) {
				monthActionIsPresent = true;
				break;
			}
		}
		boolean otherActionIsPresent = false;
		// This loop only tests whether the list is empty.
		for (ServerAction action : getFormActions(false)) {
			otherActionIsPresent = true;
			break;
		}
		return monthActionIsPresent || otherActionIsPresent;
	}

	private void createTabs(boolean createViewModels) {

		this.viewFactory = new ContextFactory(getEditorViewController());
		this.viewPager = (ViewPager) findViewById(R.id.cViewPager);
		this.tabLayout = (TabLayout) findViewById(R.id.cTabLayout);
		this.tabLayoutHolder = (ViewGroup) findViewById(R.id.cTabLayoutHolder);
		getUtil().applyTabLayoutStyle();

		// Populate the view collection
		this.views = new Vector<>();
		MenuController menuContext = getEditorViewController();
		// The title and the form layout come from the form reference, while the views come from
		// getFormChildren, which subclasses can override.
		ComponentRef menuDef = menuContext.getDialogDef().getForm();
		FormDef formDef = menuDef.getRedirection().getModelDetails().getPaneDefResult().getPaneDef().getFormDef();

		if ((menuDef.getTitle() != null) && (menuDef.getTitle().trim().length() > 0)) {
			this.setTitle(menuDef.getTitle());
		}

		for (ComponentRef child : getFormChildren()) {
			try {
				PaneDefResult windowDefResult = child.getRedirection().getModelDetails().getPaneDefResult();
				// Each child's pane definition is handed to the controller before its view is
				// built.
				menuContext.handleResponse(windowDefResult, menuContext.getDialogHandle());
				PaneDef2 windowDef = windowDefResult.getPaneDef();
				BaseFragment view = createView(createViewModels, windowDef, child, getSubtitle(), child.getRedirection().getDialogProperties());
				views.add(view);
				// A CNF view replaces every view added before it, and no later child is read, so
				// views then holds just that one fragment.
				if (views.get(views.size() - 1) instanceof CNFViewFragment) {
					// Only one CNFViewFragment is kept as the single view
					while (views.size() > 1) {
						views.remove(0);
					}
					break; // Break if we find a CNFView
				}
			} catch (Throwable t) {
				// A child that throws is printed and skipped, so views can end up shorter than the
				// child list, or empty.
				t.printStackTrace();
			}
		}

		TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), views, getFormTitle(formDef));
		this.viewPager.setAdapter(tabPagerAdapter);

		this.tabLayout.setupWithViewPager(this.viewPager);
		// With one page or none the tab strip is hidden, and a lone view without any actions has
		// its panel disabled.
		if (tabPagerAdapter.getCount() <= 1) {
			this.tabLayout.setVisibility(View.GONE);
			if (views.size() == 1 && !hasRefreshAction()) {
				views.get(0).setPanelEnabled(false);
			}
		} else if (shouldShowTabs()) {
			this.tabLayout.setVisibility(View.VISIBLE);
		}
	}

	private BaseFragment createView(boolean createViewModels, PaneDef2 windowDef, ComponentRef child, String offlineRecsAnno, Map<String, String> props) {
		BaseFragment view;
		try {

			// The first non-null definition wins, in the order details, graph, list, map, image
			// picker, calendar. A pane with none of them gets a disabled NotImplementedPanel.
			if (windowDef.getDetailsDef() != null) {
				ControllerContext vc;
				if (createViewModels) {
					vc = viewFactory.createContextWithModel(child, windowDef, offlineRecsAnno);
				}
				else {
					vc = viewFactory.createContext(child, windowDef, offlineRecsAnno);
				}
				// A forms URL in the dialog properties turns a details pane into a CNF view;
				// without one it becomes a details view.
				String formsPage = CNFViewFragment.extractFormsUrl(props);
				if (formsPage == null) {
					vc.setViewType("CvAbstractFragmentActivity.detailsView");
					view = new DetailsViewFragment();
				}
				else {
					vc.setViewType("CvAbstractFragmentActivity.cnfView");
					view = new CNFViewFragment();
					((CNFViewFragment) view).setFormsUrl(formsPage);
				}
				view.setNavigation(new ActivityDialogController(getUtil(), vc));
			}
			else if (windowDef.getGraphDef() != null) {
				view = new GraphPanel();
				attachView(view, createViewModels,
						windowDef.getGraphDef().getPaneId(), windowDef, child,
						"CvAbstractFragmentActivity.graphView");
			} else if (windowDef.getListDef() != null) {
				view = new ListPanel();
				attachView(view, createViewModels, windowDef.getListDef()
						.getPaneId(), windowDef, child,
						"CvAbstractFragmentActivity.listView");
			} else if (windowDef.getMapDef() != null) {
				view = new MapFragment();
				attachView(view, createViewModels, windowDef.getMapDef()
						.getPaneId(), windowDef, child,
						"CvAbstractFragmentActivity.mapView");
			} else if (windowDef.getImagePickerDef() != null) {
				view = new ImagePickerPanel();
				attachView(view, createViewModels, windowDef
						.getImagePickerDef().getPaneId(), windowDef, child,
						"CvAbstractFragmentActivity.imagePicker");
			} else if (windowDef.getCalendarDef() != null) {
				view = new CalendarFragment();
				attachView(view, createViewModels, windowDef.getCalendarDef()
						.getPaneId(), windowDef, child,
						"CvAbstractFragmentActivity.calendarView");
			} else {
				ControllerContext vc = new ControllerContext();
				view = new NotImplementedPanel();
				view.setPanelEnabled(false);
				view.setNavigation(new ActivityDialogController(getUtil(), vc));
			}
		} catch (Throwable e) {
			// An error while building a view yields an ErrorFragment with the text "Error creating
			// view" instead of propagating, so the other panes are still built.
			e.printStackTrace();
			ControllerContext vc = new ControllerContext();
			vc.setErrorText("Error creating view");
			view = new ErrorFragment();
			view.setNavigation(new ActivityDialogController(getUtil(), vc));
		}

		return view;
	}

	private void attachView(BaseFragment view, boolean createViewModels,
			PaneId paneId, PaneDef2 windowDef, ComponentRef child,
			String viewType) throws ClientException {
		ControllerContext vc;
		// A fresh start binds the context to the pane's id, and a restore uses createContext. Both
		// pass an empty string where details views get getSubtitle().
		if (createViewModels) {
			vc = viewFactory
					.createContextWithBinding(child, paneId, windowDef, "");
		} else {
			vc = viewFactory
					.createContext(child, windowDef, "");
		}
		vc.setViewType(viewType);
		view.setNavigation(new ActivityDialogController(getUtil(), vc));
	}

	protected boolean shouldShowTabs() {
		// Large screens always show tabs; small screens follow the always-show-tabs preference.
		if (AndroidApplicationProvider.getInstance().isSmallScreen(this)) {
			return PreferencesStore.getInstance(this).isAlwaysShowTabs();
		} else {
			return true;
		}
	}

	private void closeViews() {
		if (!closed) {
			// closed stays false while views is null, so a later call can still suspend the views
			// once they exist.
			if (views != null) {
				for (BaseFragment view : views) {
					view.suspend();
				}
				closed = true;
			}
		}
	}

}
