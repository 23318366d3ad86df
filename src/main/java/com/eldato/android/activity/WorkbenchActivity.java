/*
 * Home screen that shows one pager page per workbench from the session controller, framed by
 * tenant-branded background, top and bottom logos and tile styling. onCreate finds the views and
 * calls setupWorkbenches, which builds a LauncherPanel per workbench and hands them to the inner
 * WorkbenchPagerAdapter. onResume applies branding and registers a global layout listener that
 * re-runs layoutLogosAndPager, so the pager fills the space left between the logos and tabs. The
 * recycled flag records whether the logo and background images are currently released. The
 * selected page index is kept under "PAGER_STATE" in both the saved-instance bundle and the intent
 * extras.
 */
package com.eldato.android.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.eldato.model.Workbench;
import com.eldato.model.WorkbenchMenuEntry;
import com.eldato.android.AlertHelper;
import com.eldato.android.BrandedLauncher;
import com.eldato.android.BrandedLogin;
import com.eldato.android.CvFirebaseMessagingService;
import com.eldato.android.controller.LauncherImageController;
import com.eldato.android.v2.R;
import com.eldato.android.fragment.BaseFragment;
import com.eldato.android.fragment.LauncherPanel;
import com.eldato.android.util.BitmapUtils;
import com.eldato.android.util.RateLimiter;
import com.eldato.android.util.ViewStyles;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.gml.GlobalGML;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Activity that also listens for clicks on the notification bell it adds to the options menu.
 */
public class WorkbenchActivity extends CvBaseActivity implements MenuItem.OnMenuItemClickListener {
	private ImageView backgroundImage, topLogo, bottomLogo;
	private FrameLayout mainView;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	/**
	 * Logo sizes are percents of display height and the paddings hold the max-upscale values, both
	 * set in applyBranding and read by layoutLogosAndPager through loadLogo; tabColor is the
	 * tenant tile color, reused for tab text and indicator.
	 */
	private Integer topLogoHeightPercent, topLogoPadding, bottomLogoHeightPercent, bottomLogoPadding, tabColor = null, pagerState;
	/**
	 * Starts true and is reset to true by releaseImages, so onConfigurationChanged skips layout
	 * until applyBranding has loaded images again.
	 */
	private boolean recycled = true;
	/**
	 * Created in onStart and nulled in onStop; attached to the pager in onResume and detached in
	 * onPause.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	/**
	 * Gates the logo-tap callback; built with this activity and the value 3 in onCreate.
	 */
	private RateLimiter layoutSettings;
	/**
	 * Stays null when notifications are disabled, since onCreateOptionsMenu only creates it in the
	 * enabled case.
	 */
	private MenuItem notificationItem;

	/**
	 * Fixed pixel sizes converted from 250, 50 and 32 dp through ViewStyles.dpToPx.
	 */
	public static int getWideDimension() {
		return ViewStyles.dpToPx(250);
	}

	public static int getNarrowDimension() {
		return ViewStyles.dpToPx(50);
	}

	public static int getSmallDimension() {
		return ViewStyles.dpToPx(32);
	}

	public static Class<? extends WorkbenchActivity> getHomeActivityClass() {
		return WorkbenchActivity.class;
	}

	/**
	 * Returns an empty list when the session carries startup messages or has no group with this
	 * id; otherwise returns that workbench's actions, looked up a second time through
	 * getWorkbench.
	 */
	public List<WorkbenchMenuEntry> getMenuItems(String workbenchId) {
		List<WorkbenchMenuEntry> menuEntries = new ArrayList<>();
		LauncherImageController session = getSession();
		if (session.getMessages() != null) {
			//session has problems.
		} else {
			//get workbench if it exists
			if (session.getGroup(workbenchId) != null) {
				menuEntries = getWorkbench(workbenchId).getActions();
			}
		}
		return menuEntries;
	}

	public Workbench getWorkbench(String id) {
		return getSession().getGroup(id);
	}

	@Override
	public void handleSessionNotFound() {
		// A missing session ends the user's session by signing out.
		getUtil().signOut();
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation first; only "Sign Out" runs the superclass back handling and
		// then signs out, while "Cancel" dismisses and leaves the activity open.
		new AlertDialog.Builder(this)
				.setTitle("Sign out")
				.setMessage("Are you sure you want to sign out?")
				.setPositiveButton("Sign Out", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						WorkbenchActivity.super.onBackPressed();
						getUtil().signOut();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create().show();

	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Relayout and rebuild only while images are loaded, i.e. between applyBranding and the
		// next releaseImages.
		if (!recycled) {
			layoutLogosAndPager();
			reloadIfActive();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutSettings = new RateLimiter(this, 3);

		// When this returns true the method stops before setContentView, so none of the view
		// fields are assigned.
		if (finishIfCrashout()) return;

		// The action bar is hidden when notifications are off; onCreateOptionsMenu adds the bell
		// item only in the opposite case.
		if (!getAndroidApplicationProvider().isNotificationsEnabled()) {
			getSupportActionBar().hide();
		}

		setContentView(R.layout.activity_home);
		mainView = (FrameLayout) findViewById(R.id.cMainViewColor);
		backgroundImage = (ImageView) findViewById(R.id.cBackgroundImage);
		bottomLogo = (ImageView) findViewById(R.id.cBottomLogoImage);
		topLogo = (ImageView) findViewById(R.id.cTopLogoImage);
		viewPager = (ViewPager) findViewById(R.id.cViewPager);
		tabLayout = (TabLayout) findViewById(R.id.cTabLayout);

		if (savedInstanceState != null) {
			// getInt yields 0 when the key is absent, so a bundle without the key still selects
			// the first page.
			pagerState = savedInstanceState.getInt("PAGER_STATE");
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle("");
		}

		// Logo taps are wired only when the limiter is enabled, and each tap reaches onLogoTapped
		// only if tryAcquire grants it.
		if (layoutSettings.isEnabled()) {
			topLogo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (layoutSettings.tryAcquire()) {
						getAndroidApplicationProvider().onLogoTapped();
					}
				}
			});

			bottomLogo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (layoutSettings.tryAcquire()) {
						getAndroidApplicationProvider().onLogoTapped();
					}
				}
			});
		}

		// Must run after the findViewById calls, because setupWorkbenches sets the adapter on
		// viewPager and configures tabLayout.
		setupWorkbenches();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 1 is the startup error dialog that setupWorkbenches shows when the session has no
		// groups.
		if (id == 1) {
			// build the startup error dialog
			StringBuilder builder = new StringBuilder();
			String[] msgs = getSession().getMessages();
			if (msgs == null) msgs = new String[]{"Unidentified startup error"};
			// Joins the messages with newlines but no trailing one, e.g. ["A","B"] becomes "A\nB";
			// a null array falls back to a single generic line.
			for (int n = 0; n < msgs.length; n++) {
				builder.append(msgs[n]);
				if (n < msgs.length - 1) builder.append('\n');
			}

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.options)
					.setTitle("Error");

			// only show the retry button if a retry is possible
			if (getSession().isCompliant()) {
				alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reloadHomePage();
					}
				});
			}

			alertBuilder.setNegativeButton("Return", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getUtil().signOut();
				}
			})
					.setMessage(builder.toString());

			dialog = alertBuilder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The bell item is added only when notifications are enabled; the method returns true
		// either way so the menu is displayed.
		if (getAndroidApplicationProvider().isNotificationsEnabled()) {
			notificationItem = menu.add("Notifications");

			CvFirebaseMessagingService.updateBellIcon(this, notificationItem);

			notificationItem.setOnMenuItemClickListener(this);
			notificationItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		boolean handled = false;

		// Matches by identity against the stored bell item; any other item returns false so other
		// handlers can take it.
		if (menuItem == notificationItem) {
			getAndroidApplicationProvider().showNotifications();
			handled = true;
		}

		return handled;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each global layout pass recomputes logo and pager placement through onLayoutChanged.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				onLayoutChanged();
			}
		};
	}

	@Override
	public void onStop() {
		super.onStop();
		layoutListener = null;
	}

	@Override
	protected Runnable getBackRunnable() {
		// Back work clears application caches and requests garbage collection, showing any failure
		// through AlertHelper.
		return new Runnable() {
			@Override
			public void run() {
				try {
					getCvApplication().clearCaches();
					System.gc();
				} catch (Throwable e1) {
					AlertHelper.showError(e1);
				}
			}
		};
	}

	@Override
	protected Runnable getBackRunnableUi() {
		// No follow-up step is run on the UI thread for back handling.
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the logo and background images once the activity is gone.
		releaseImages();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is detached before the images are released, so no layout pass runs
		// layoutLogosAndPager on cleared logos.
		viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		releaseImages();

		if (viewPager != null) {
			// Stores the page in the intent so onResume can reselect it after the activity comes
			// back.
			getIntent().putExtra("PAGER_STATE", viewPager.getCurrentItem());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Skips setup when the activity is finishing, as after finishIfCrashout in onCreate.
		if (!isFinishing()) {
			viewPager.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			applyBranding();

			// restore the previously viewed page if one was stored
			Bundle extras = getIntent().getExtras();
			// -1 is the sentinel for no stored page.
			if (extras != null && extras.getInt("PAGER_STATE", -1) != -1) {
				pagerState = getIntent().getExtras().getInt("PAGER_STATE", -1);
				viewPager.setCurrentItem(pagerState);
			}

			// Reloads the launcher data and then refreshes the bell icon, which may still be null
			// if the menu has not been created.
			getSession().reloadLauncher();
			CvFirebaseMessagingService.updateBellIcon(this, notificationItem);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (viewPager != null) {
			// Uses the same key that onCreate reads from the saved bundle.
			outState.putInt("PAGER_STATE", viewPager.getCurrentItem());
		}
	}

	/**
	 * Sums the space used above the pager (top logo height plus twice its top margin, plus the tab
	 * strip when there is more than one group) and below it (bottom logo height plus twice its top
	 * margin). Example: main view 1000 px, top logo 200 with margin 10 gives 220, tabs 48 give
	 * 268, bottom logo 150 with margin 5 gives 160, so the pager gets height 572.
	 */
	private void layoutLogosAndPager() {
		int topInView = 0;
		FrameLayout.LayoutParams pagerLayoutParams = (FrameLayout.LayoutParams) viewPager.getLayoutParams();

		if (topLogo.getVisibility() == View.VISIBLE) {
			loadLogo(topLogo, topLogoHeightPercent, topLogoPadding);
			FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) topLogo.getLayoutParams();
			topInView = topLogo.getLayoutParams().height + imageParams.topMargin * 2;
		}

		//include tabbed toolbar as part of top
		if (getSession().getGroups().size() > 1) {
			FrameLayout.LayoutParams tabLayoutParams = (FrameLayout.LayoutParams) tabLayout.getLayoutParams();
			// The tab strip sits directly under the top logo, or at the top when no logo is
			// visible.
			tabLayoutParams.topMargin = topInView;
			topInView += tabLayout.getHeight();
		}

		int bottomInView = 0;
		if (bottomLogo.getVisibility() == View.VISIBLE) {
			loadLogo(bottomLogo, bottomLogoHeightPercent, bottomLogoPadding);
			FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) bottomLogo.getLayoutParams();
			bottomInView = bottomLogo.getLayoutParams().height + imageParams.topMargin * 2;
		}

		int height = mainView.getHeight() - topInView - bottomInView;
		// Params are reapplied only on change; setLayoutParams requests another layout pass, which
		// fires the global layout listener and calls this method again.
		if (pagerLayoutParams.topMargin != topInView || pagerLayoutParams.bottomMargin != bottomInView || pagerLayoutParams.height != height) {
			pagerLayoutParams.setMargins(0, topInView, 0, bottomInView);
			pagerLayoutParams.height = height;
			viewPager.setLayoutParams(pagerLayoutParams);
		}
	}

	private void loadLogo(ImageView logoImage, Integer percentHeight, Integer paddingTop) {
		// Delegates sizing to BrandedLogin with the height percent, the max-upscale value as the
		// padding argument and the tenant id.
		BrandedLogin.fitImageToView(this, logoImage, percentHeight, paddingTop, 10000, getCvApplication().getTenantId());
	}

	private void setViewBackground(ImageView view, Drawable background) {
		// Single place where the image view's background drawable is replaced or cleared.
		view.setBackgroundDrawable(background);
	}

	private void setLogoAlignment(ImageView logo, String alignment, int verticalAlignment) {
		FrameLayout.LayoutParams topLogoParams = (FrameLayout.LayoutParams) logo.getLayoutParams();
		// Null or "center" centers horizontally, "left" and "right" align to that side, and any
		// other string keeps the existing gravity; the vertical part comes from the caller, TOP or
		// BOTTOM.
		if (alignment == null || alignment.equals("center")) {
			topLogoParams.gravity = Gravity.CENTER_HORIZONTAL | verticalAlignment;
		} else if (alignment.equals("left")) {
			topLogoParams.gravity = Gravity.LEFT | verticalAlignment;
		} else if (alignment.equals("right")) {
			topLogoParams.gravity = Gravity.RIGHT | verticalAlignment;
		}
		logo.setLayoutParams(topLogoParams);
	}

	private LauncherImageController getSession() {
		// Assumes the view controller is a LauncherImageController; any other type fails this
		// cast.
		return (LauncherImageController) getUtil().getViewController();
	}

	private void setupWorkbenches() {
		// With no groups only the error dialog is shown; messages are cleared at the end in both
		// branches.
		if (getSession().getGroups().size() == 0) {
			//no workbenches, show the error dialog
			showDialog(1);
		} else {
			//get the fragments to represent each workbench
			List<BaseFragment> workbenchFragments = new Vector<>();
			// The current page is captured before setAdapter replaces the adapter, and is restored
			// only when more than one tab is shown.
			int pagerItem = viewPager == null ? 0 : viewPager.getCurrentItem();
			// Despite its name this holds the tenant id, which is the key for every branding
			// lookup below.
			String workbenchSelectorSelectedTextColor = getCvApplication().getTenantId();
			BrandedLauncher launcher = BrandedLauncher.getInstance();
			Integer textColor = null;
			Integer tileSizeS = null;
			Integer tileSizeM = null;
			Integer tileSizeL = null;
			boolean displayImages = false;
			Float tileAlpha = null;

			// An exception stops at the failing lookup; values fetched before it stay set and the
			// rest keep their null or false defaults.
			try {
				textColor = launcher.getFontColor(this, workbenchSelectorSelectedTextColor);
				tabColor = launcher.getTileColor(this, workbenchSelectorSelectedTextColor);
				tileSizeS = launcher.getTileSizeS(this, workbenchSelectorSelectedTextColor);
				tileSizeM = launcher.getTileSizeM(this, workbenchSelectorSelectedTextColor);
				tileSizeL = launcher.getTileSizeL(this, workbenchSelectorSelectedTextColor);
				displayImages = launcher.isImageTile(this, workbenchSelectorSelectedTextColor);
				tileAlpha = launcher.getTileAlpha(this, workbenchSelectorSelectedTextColor);
			} catch (Exception e) {
				 e.printStackTrace();
			}

			for (Workbench workbench : getSession().getGroups()) {
				LauncherPanel sr = new LauncherPanel();
				sr.init(getUtil(), workbench.getId(), workbench.getName(),
						tabColor, tileAlpha, tileSizeS, tileSizeM, tileSizeL, displayImages, textColor);
				workbenchFragments.add(sr);
			}

			//get the pager and set the adapter
			WorkbenchPagerAdapter pagerAdapter =
					new WorkbenchPagerAdapter(getSupportFragmentManager(), workbenchFragments);
			viewPager.setAdapter(pagerAdapter);

			//hide tab group if only one
			if (workbenchFragments.size() <= 1) {
				tabLayout.setVisibility(View.GONE);
			} else {
				tabLayout.setVisibility(View.VISIBLE);
				tabLayout.setupWithViewPager(viewPager);
				// Global selector colors take precedence; applyBranding applies tabColor to the
				// tabs only when no global text color is set.
				if (GlobalGML.getWorkbenchSelectorTextColor() != null) {
					//same color for normal and selected tabs
					tabLayout.setTabTextColors(GlobalGML.getWorkbenchSelectorTextColor(), GlobalGML.getWorkbenchSelectorTextColor());
				}
				if (GlobalGML.getWorkbenchSelectorIndicatorColor() != null) {
					tabLayout.setSelectedTabIndicatorColor(GlobalGML.getWorkbenchSelectorIndicatorColor());
				}
				viewPager.setCurrentItem(pagerItem);
			}
		}
		getSession().clearMessages();
	}

	private void onLayoutChanged() {
		// Layout changes only re-place the logos and pager; pages are not rebuilt here.
		layoutLogosAndPager();
	}

	@TargetApi(11)
	private void applyBranding() {
		// Clears old images before loading new ones, then marks them as loaded for
		// onConfigurationChanged.
		releaseImages();
		recycled = false;
		BrandedLauncher launcher = BrandedLauncher.getInstance();
		String workbenchSelectorSelectedTextColor = getCvApplication().getTenantId();

		// Heights reset to 0 and paddings to null so a logo the tenant does not configure keeps
		// these values.
		topLogoHeightPercent = 0;
		bottomLogoHeightPercent = 0;
		topLogoPadding = null;
		bottomLogoPadding = null;

		if (tabColor != null && GlobalGML.getWorkbenchSelectorTextColor() == null) {
			tabLayout.setTabTextColors(tabColor, tabColor);
			tabLayout.setSelectedTabIndicatorColor(tabColor);
		}

		// The tenant background color is used when set; otherwise the main view is transparent.
		if (launcher.getBackgroundColor(this, workbenchSelectorSelectedTextColor) != null) {
			mainView.setBackgroundColor(launcher.getBackgroundColor(this, workbenchSelectorSelectedTextColor));
		} else {
			mainView.setBackgroundColor(Color.TRANSPARENT);
		}

		Display display = getAndroidApplicationProvider().getDisplay(this);
		if (launcher.hasBackground(this, workbenchSelectorSelectedTextColor)) {
			Drawable background = launcher.getBackgroundDrawable(this, workbenchSelectorSelectedTextColor, display.getWidth(), display.getHeight());
			String position = launcher.getBackgroundPlacement(this, workbenchSelectorSelectedTextColor);
			// Placement null or "stretch" stretches the drawable as the view background; "tile"
			// repeats it only when it is a BitmapDrawable; "fit" shows it as the image with
			// adjusted bounds; "fill" center-crops it. Other strings leave the view as it was.
			if (position == null || position.equals("stretch")) {
				backgroundImage.setImageDrawable(null);
				setViewBackground(backgroundImage, background);
			} else if (position.equals("tile")) {
				if (background instanceof BitmapDrawable) {
					backgroundImage.setImageDrawable(null);
					setViewBackground(backgroundImage, background);
					((BitmapDrawable) background).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					setViewBackground(backgroundImage, background);
				}
			} else if (position.equals("fit")) {
				backgroundImage.setImageDrawable(background);
				setViewBackground(backgroundImage, null);
				backgroundImage.setAdjustViewBounds(true);
			} else if (position.equals("fill")) {
				backgroundImage.setImageDrawable(background);
				backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				setViewBackground(backgroundImage, null);
			}

			Float alpha = launcher.getBackgroundAlpha(this, workbenchSelectorSelectedTextColor);
			if (alpha != null) {
				backgroundImage.setAlpha(alpha);
			}
		} else {
			backgroundImage.setVisibility(View.GONE);
		}

		if (launcher.hasTopLogo(this, workbenchSelectorSelectedTextColor)) {
			topLogoHeightPercent = launcher.getTopLogoSize(this, workbenchSelectorSelectedTextColor);
			// Defaults to 20 percent of the current display height, e.g. 1920 px gives a 384 px
			// request to the launcher.
			if (topLogoHeightPercent == null) topLogoHeightPercent = 20;
			int topPixelHeight = (int) ((topLogoHeightPercent / 100.0) * getAndroidApplicationProvider().getCurrentDisplay().getHeight());
			topLogo.setImageDrawable(launcher.getTopLogoDrawable(this, workbenchSelectorSelectedTextColor, display.getWidth(), topPixelHeight));
			topLogo.setVisibility(View.VISIBLE);
			topLogoPadding = launcher.getTopLogoMaxUpScale(this, workbenchSelectorSelectedTextColor);
			String alignment = launcher.getTopLogoPlacement(this, workbenchSelectorSelectedTextColor);
			setLogoAlignment(topLogo, alignment, Gravity.TOP);
		} else {
			topLogo.setVisibility(View.GONE);
		}

		if (launcher.hasBottomLogo(this, workbenchSelectorSelectedTextColor)) {
			bottomLogoHeightPercent = launcher.getBottomLogoSize(this, workbenchSelectorSelectedTextColor);
			// Defaults to 15 percent, e.g. 1920 px gives 288 px.
			if (bottomLogoHeightPercent == null) bottomLogoHeightPercent = 15;
			int bottomPixelHeight = (int) ((bottomLogoHeightPercent / 100.0) * getAndroidApplicationProvider().getCurrentDisplay().getHeight());
			bottomLogo.setImageDrawable(launcher.getBottomLogoDrawable(this, workbenchSelectorSelectedTextColor, display.getWidth(), bottomPixelHeight));
			bottomLogo.setVisibility(View.VISIBLE);
			bottomLogoPadding = launcher.getBottomLogoMaxUpScale(this, workbenchSelectorSelectedTextColor);
			String alignment = launcher.getBottomLogoPlacement(this, workbenchSelectorSelectedTextColor);
			setLogoAlignment(bottomLogo, alignment, Gravity.BOTTOM);
		} else {
			bottomLogo.setVisibility(View.GONE);
		}

		// Places the pager around the newly sized logos.
		layoutLogosAndPager();
	}

	private void reloadHomePage() {
		// One runnable reloads the session and hands failures to the session's own error handler;
		// the other rebuilds the pages through reloadIfActive and shows any failure.
		AlertHelper.runWithProgress(new Runnable() {
			@Override
			public void run() {
				try {
					getSession().reload();
				} catch (Throwable throwable) {
					getSession().handleError(throwable);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				try {
					reloadIfActive();
				} catch (Throwable throwable) {
					AlertHelper.showError(throwable);
				}
			}
		}, "Home Page", AlertHelper.refreshingMessage);
	}

	private void reloadIfActive() {
		LauncherImageController session = getSession();
		// Rebuilds the pages only when a session exists and is not closed.
		if (session != null && !getSession().isClosed()) {
			setupWorkbenches();
		}
	}

	private void releaseImages() {
		// Marks the images released before clearing the background and both logos.
		recycled = true;
		BitmapUtils.clearImage(backgroundImage);
		BitmapUtils.clearImage(bottomLogo);
		BitmapUtils.clearImage(topLogo);
	}

	/**
	 * Serves a fixed, prebuilt fragment list, keeping the list it is given, with each tab title
	 * taken from the fragment's getTitleText.
	 */
	public class WorkbenchPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
		private List<BaseFragment> pages;

		WorkbenchPagerAdapter(android.support.v4.app.FragmentManager fm, List<BaseFragment> pages) {
			super(fm);
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public android.support.v4.app.Fragment getItem(int i) {
			return pages.get(i);
		}

		@Override
		public CharSequence getPageTitle(int i) {
			return pages.get(i).getTitleText();
		}
	}

}
