/*
 * Builds a scrollable grid of tappable tiles, one for each entry the hosting WorkbenchActivity
 * returns for this panel's key, each tile holding an icon and a label. init() supplies the key,
 * colours and icon sizes, so it has to run before the fragment's views are built. onResume and
 * onDataChanged call reload(), which preloads icons to find the largest icon edge, derives tile
 * size and column count from the screen, then fills TableRows with tiles. Global layout listeners
 * reapply the scroll offset saved in onPause and center the table vertically. A tile click passes
 * its entry to the LauncherImageController.
 */
package com.eldato.android.fragment;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.eldato.android.AlertHelper;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.CrashReporter;
import com.eldato.android.activity.ActivityDialogController;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.controller.LauncherImageController;
import com.eldato.android.v2.R;
import com.eldato.android.util.UrlBitmapCache;
import com.eldato.android.util.ViewStyles;
import com.eldato.model.Workbench;
import com.eldato.model.WorkbenchMenuEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Shows the launcher entries as a grid of tiles.
 */
public class LauncherPanel extends BaseFragment implements MenuItem.OnMenuItemClickListener {
	
	/**
	 * A measure spec with no size bound, so measure() reports each label's own height rather than
	 * one limited by a parent.
	 */
	private static final int unspecifiedSpec = View.MeasureSpec
			.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

	private ScrollView scroller;
	private TableLayout tableLayout;
	private int spacing;
	private int innerPadding;
	private int columns;
	private int tileSize;
	private int labelHeight;
	private String key;
	private String title;
	/**
	 * Starts at 32 px and is only raised, by preloadIcons, to the largest cached icon edge;
	 * createTile caps it by the space left in the tile.
	 */
	private int maxIconSize = 32;
	private int verticalMargin;
	private boolean compactText;
	private boolean iconsLoaded;
	/**
	 * -1 means no scroll offset is pending; onPause stores one and the scroller's layout listener
	 * applies it once rows exist.
	 */
	private int savedScrollY = -1;
	private Integer backgroundColor,
					textColor;
	private Integer phoneIconSize,
					tabletIconSize,
					tvIconSize;
	private boolean transparentTiles;
	
	public LauncherPanel() {
	}

	/**
	 * Fetches the list from the activity on every call, so loops and click handlers all see the
	 * list the activity holds at that moment.
	 */
	private List<WorkbenchMenuEntry> isSuspended() {
		return ((WorkbenchActivity)getActivity()).getMenuItems(key);
	}

	@Override
	public String getTitle() {
		return null;
	}

    @Override
    public String getTitleText() {
        return title;
    }

	/**
	 * Null icon sizes make getIconSize fall through to the next screen class or to the wide
	 * default.
	 */
	public void init(
			ActivityDialogController nav, String key, String title, Integer backgroundColor,
			Float textScale, Integer phoneIconSize, Integer tabletIconSize, Integer tvIconSize,
			boolean transparentTiles, Integer textColor) {
		setNavigation(nav);
		this.key = key;
		this.title = title;
		this.backgroundColor = backgroundColor;
		this.transparentTiles = transparentTiles;
		this.textColor = textColor;
		this.phoneIconSize = phoneIconSize;
		this.tabletIconSize = tabletIconSize;
		this.tvIconSize = tvIconSize;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen width and height change on rotation, so tile size and columns are recomputed
		// before refreshData runs; any exception is shown as an error instead of propagating.
		computeLayout();
		try {
			refreshData();
		} catch (Exception e) {
			AlertHelper.showError(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When finishIfUnavailable() returns true the setup below is skipped, leaving compactText
		// false and spacing and innerPadding at 0.
		if (finishIfUnavailable()) {
			return;
		}
		compactText = getAppState().isSmallScreen(getActivity());
		spacing = ViewStyles.dpToPx(10);
		innerPadding = ViewStyles.dpToPx(5);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is kept across view recreation; a view can have only one parent, so a reused
		// one is detached first, and the listeners below are registered only on the first inflate.
		if(contentView != null) {
			if(contentView.getParent() instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup)contentView.getParent();
				parent.removeView(contentView);
			}	
		} else {
			contentView = inflater.inflate(R.layout.panel_launcher_list, container, false);
			contentView.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
			scroller = (ScrollView) contentView.findViewById(R.id.cLauncherScroller);
			scroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (tableLayout.getChildCount() > 0 && savedScrollY > -1) {
						// we have to wait for the scrolling view to lay out,
						// otherwise scrollTo() does nothing
						scroller.scrollTo(0,  savedScrollY);
						savedScrollY = -1;
					}
				}
			});
			tableLayout = (TableLayout) contentView.findViewById(R.id.cTableLayout);
			// Fires on every layout pass; centerVertically only resets the layout params when the
			// margin changes, so the pass it triggers leaves them unchanged.
			tableLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					centerTable();
				}
			});
		}
		return contentView;
	}
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		reload();
	}
	@Override
	public void onPause() {
		super.onPause();
		// The offset is read before the rows are removed; onResume rebuilds them and the scroller
		// listener scrolls back.
		savedScrollY = scroller.getScrollY();
		tableLayout.removeAllViews();
	}

	@Override
	public void reloadData(String tag) { }

	@Override
	public void onDataChanged(String key) {
		// Skip the reload when the controller is disposed, getActivity() is null or the session is gone.
		boolean canReload = !getController().isClosed() && getActivity()!=null && !getNavigation().isSessionMissing();
		if (!canReload) {
			return;
		}
		reload();
	}

	@Override
	public void onOptionsMenuChanged(FragmentCallbacks.MenuState menuState) { }
	
	/**
	 * Example, taking spacing as 30 px: on 1080x1920 with an icon size of 300 px, 600 <= 1080
	 * takes the else branch; with 7 entries computeColumns keeps 1080/300 = 3 columns, and each
	 * side gets (1080 - (900 + 60)) / 2 = 60 px of padding.
	 */
	private void computeLayout() {
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int minDimension = Math.min(screenWidth,screenHeight);
		tileSize = getIconSize();
		// if the preferred icon size doesn't allow to fit 2 columns, constrain tile size to fit
		// at least 2 rows on minDimension
		if (tileSize*2 > minDimension) {
			// Example, taking spacing as 20 px: with minDimension 600 and icon size 400, 800 >
			// 600, so the tile starts at 300 - 60 = 240 and columns = (600 - 20) / 260 = 2, never
			// below 2.
			tileSize = minDimension/2 - spacing*3;
			columns = (screenWidth - spacing) / (tileSize+spacing);
			// 2 is minimum
			columns = Math.max(columns, 2);
			tileSize = minDimension/2 - (columns+spacing*1);
			tableLayout.setPadding(0, 0, 0, 0);
		} else {
			columns = computeColumns(screenWidth, tileSize);
			int horizontalMargin = (screenWidth - (columns * tileSize + (columns-1) * spacing)) / 2;
			tableLayout.setPadding(horizontalMargin, 0, horizontalMargin, 0);
		}
		// Runs last because label width is derived from the tileSize chosen above.
		labelHeight = measureMaxLabelHeight();
	}

	/**
	 * Centers the table if smaller than the destination view.
	 */
	private void centerVertically() {
		// Example: a 1000 px scroller and a 600 px table give 200 px margins top and bottom; a
		// table at least as tall as the scroller gets 0.
		int oldMargin = verticalMargin;
		int scrollerHeight = scroller.getHeight();
		if (tableLayout.getHeight() < scrollerHeight) {
			verticalMargin = (scroller.getHeight() - tableLayout.getHeight()) / 2;
		} else {
			verticalMargin = 0;
		}
		if (oldMargin != verticalMargin) {
			// re-layout
			FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams)tableLayout.getLayoutParams());
			params.setMargins(0, verticalMargin, 0, verticalMargin);
			tableLayout.setLayoutParams(params);
		}
	}

	/**
	 * visual feedback upon selection
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void animatePadding(final View view) {
		// Padding goes from spacing to 0 in 250 ms, then the single reversed repeat brings it
		// back, so the tile content briefly grows and returns.
		ValueAnimator va = ValueAnimator.ofInt(spacing, 0);
		va.setDuration(250);
		va.setRepeatCount(1);
		va.setRepeatMode(ValueAnimator.REVERSE);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Integer value = (Integer) animation.getAnimatedValue();
				view.setPadding(value, value, value, value);
			}
		});
		va.start();
	}

	/**
	 * "eldato" uses the bundled image. http URLs use the cached bitmap or show a loading marker
	 * while it is missing. A size is returned only for a cached bitmap, otherwise null.
	 */
	private Point loadImage(ImageView imageView, String iconBaseUrl, Point size) throws FileNotFoundException {
		Point result = null;
		if (iconBaseUrl!=null && iconBaseUrl.length()>0) {
			if (iconBaseUrl.equals("eldato")) {
				imageView.setImageResource(R.drawable.eldato_c_250);
			}
			else if (iconBaseUrl.startsWith("http")) {
				// The bitmap is requested at the current icon size; a null result shows the
				// loading marker instead, and the size stays null.
				Bitmap icon = UrlBitmapCache.getBitmap(iconBaseUrl, new Point(getIconSize(), getIconSize()));
				if (icon != null) {
					BitmapDrawable d = new BitmapDrawable(icon);
					imageView.setImageDrawable(d);
					result = new Point(d.getIntrinsicWidth(), d.getIntrinsicHeight());
				} else {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.loading_marker));
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds a crash breadcrumb from the key, message count, group and its action count, writing
	 * "null" or "n/a" where a part is missing.
	 */
	private java.lang.String debugInfo(String tag) {
		String keyInfo = "a: " + key;
		String messageInfo = keyInfo + " b: " + (getController().getMessages() == null ? "null" : getController().getMessages().length);
		Workbench group = getController().getGroup(key);
		
		String groupInfo = messageInfo + " c: " + group;
		String result = "CV-BC:" + tag + " " + groupInfo + " d: " + (group == null ? "n/a" : group.getActions()==null ? null:group.getActions().size());
		
		return result;
	}
	
	/**
	 * Example with width 1000 and tile 200, giving 5: 3 entries satisfy 5 >= 3 and 3 <= 3, so 3
	 * columns in one row. 7 entries go to the loop: (5-1)*2 = 8 >= 7 drops to 4, then 6 < 7 stops
	 * at 4, giving rows of 4 and 3. An empty list yields 0 columns.
	 */
	private int computeColumns(int width, int tileSize) {
		int columns = width / tileSize;
		int notSuspended = isSuspended().size();
		if (columns >= notSuspended && notSuspended<=3) {
			// we can perfectly fit all the entries in a single row
			columns = notSuspended;
		} else {
			// reduce the number of columns as long as the entries still fill at least two rows
			boolean again = true;
			while (again) {
				if ((columns-1)*2 >= notSuspended) {
					columns = columns-1;
					continue;
				} else {
					again = false;
				}
			}
		}
		return columns;
	}

	/**
	 * Measures label heights and returns the maximum.
	 */
	private int measureMaxLabelHeight() {
		// Holds the tallest label height despite its name; entries with empty names are skipped,
		// and an empty list returns 0.
		int maxWidth = 0;
		for (int i=0; i<isSuspended().size(); i++) {
			WorkbenchMenuEntry s = isSuspended().get(i);
			TextView tv = new TextView(getActivity());
			tv.setWidth(tileSize - innerPadding*2 - spacing*2);
			if (compactText) {
				tv.setTextSize(15);
			} else {
				tv.setTextSize(20);
			}
			if (s.getName().length()>0) {
				tv.setText(s.getName());
				tv.measure(unspecifiedSpec,unspecifiedSpec);
				maxWidth = Math.max(maxWidth, tv.getMeasuredHeight());
			}
		}
		return maxWidth;
	}

	/**
	 * Runs once per fragment instance, since iconsLoaded is never reset; the bundled "eldato" icon
	 * is skipped and uncached bitmaps leave maxIconSize unchanged.
	 */
	private void preloadIcons(List<WorkbenchMenuEntry> suspended) throws FileNotFoundException {
		if (!iconsLoaded) {
			AndroidApplicationProvider.getInstance().isXhighDensity();
			AndroidApplicationProvider.getInstance().isHighDensity();
			for (int i=0; i<suspended.size(); i++) {
				WorkbenchMenuEntry s = suspended.get(i);
				String iconUrl = s.getIconBase();
				if (iconUrl!=null && iconUrl.length()>0) {
					if (iconUrl.equals("eldato")) {
					} else { // fetch
						Bitmap icon = UrlBitmapCache.getBitmap(iconUrl, new Point(getIconSize(), getIconSize()));
						if (icon != null) {
							BitmapDrawable d = new BitmapDrawable(getResources(), icon);
							maxIconSize = Math.max(Math.max(d.getIntrinsicHeight(), d.getIntrinsicWidth()), maxIconSize);
						}
					}
				}
			}
			iconsLoaded = true;
		}
	}

	/**
	 * The first screen class with a configured size wins; the dp value is scaled by 1.4 before
	 * conversion, e.g. phoneIconSize 100 becomes 140 dp. With no match the activity's wide
	 * dimension is used.
	 */
	private int getIconSize() {
		return (AndroidApplicationProvider.getInstance().isSmallScreen(getActivity())
				&& (phoneIconSize != null) ? ViewStyles.dpToPx((int)(phoneIconSize*1.4f))
					: (AndroidApplicationProvider.getInstance().isMediumScreen(getActivity()) 
							&& (tabletIconSize != null) ? ViewStyles.dpToPx((int)(tabletIconSize*1.4f))
								: (AndroidApplicationProvider.getInstance().isLargeScreen(getActivity())
										&& (tvIconSize != null) ? ViewStyles.dpToPx((int)(tvIconSize*1.4f)) : WorkbenchActivity.getWideDimension())));
	}
	
	private LauncherImageController getController() {
		return (LauncherImageController)getNavigation().getViewController();
	}

	private void reload() {
		rebuildGrid();
	}

	/**
	 * Order matters: computeLayout sets tileSize, columns and labelHeight before any tile is
	 * built, and preloadIcons sets maxIconSize first. A preload IOException is only printed and
	 * the grid is still built. With 7 entries and 3 columns, rows hold 3, 3 and 1; the partial
	 * last row is added after the loop.
	 */
	private void rebuildGrid() {
		tableLayout.removeAllViews();
		CrashReporter.leaveBreadcrumb(debugInfo("1"));
		try {
			preloadIcons(isSuspended());
			
			CrashReporter.leaveBreadcrumb(debugInfo("2"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		computeLayout();
		TableRow row = null;
		CrashReporter.leaveBreadcrumb(debugInfo("3"));
		for (int i=0; i<isSuspended().size(); i++) {
			if (row==null) {
				row = new TableRow(getActivity());
				row.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			row.addView(createTile(isSuspended().get(i), i));
			// wrap to a new row?
			if ((i+1) % columns == 0) {
				tableLayout.addView(row);
				row = null;
			}
		}
		if (row!=null) {
			tableLayout.addView(row);
		}
	}

	/**
	 * Creates a grid item visualizing a workbench item.
	 * @param index position of the entry, stored as the tile's tag
	 */
	private View createTile(WorkbenchMenuEntry entry, int index) {
		// Example, taking spacing and margin as 30 px: a 300 px tile leaves 300 - 60 - 60 = 180
		// for the image, so a 32 px maxIconSize stays 32 and the height is labelHeight + 32 + 30 +
		// 60. Transparent tiles drop the margin to 0.
		int margin = spacing;
		if (transparentTiles) {
			margin = 0;
		}
		// container
		LinearLayout container = new LinearLayout(getActivity());
		container.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, 
			FrameLayout.LayoutParams.MATCH_PARENT));
		container.setGravity(Gravity.CENTER);
		container.setOrientation(LinearLayout.VERTICAL);
		
		int layoutMaxHeight = tileSize - spacing*2 - margin*2;
		int imageHeight = Math.min(maxIconSize, layoutMaxHeight);
		int height = labelHeight + imageHeight + margin + spacing*2;
		
		// outer tile
		FrameLayout outerTile = new FrameLayout(getActivity());
		outerTile.setLayoutParams(new TableRow.LayoutParams(tileSize, height));
		outerTile.setPadding(spacing, spacing, spacing, spacing);
		// The index is looked up again on click, so the entry comes from the list current at click
		// time.
		outerTile.setTag(index);
		
		// background
		View tileBackground = new View(getActivity());
		// load drawable from XML, then apply color
		GradientDrawable border = (GradientDrawable) getResources().getDrawable(R.drawable.launcher_template).mutate();
		if (backgroundColor != null) {
			border.setColor(backgroundColor);
		}
		if (transparentTiles) {
			border.setAlpha(0);
		}
		tileBackground.setBackgroundDrawable(border);
		
		ImageView image = new ImageView(getActivity());
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setPadding(0, 0, 0, 0);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageHeight, imageHeight);
		imageParams.setMargins(0, margin, 0, 0);
		imageParams.gravity = Gravity.CENTER_HORIZONTAL;
		image.setLayoutParams(imageParams);
		// image content
		try {
			loadImage(image, entry.getIconBase(), new Point(imageHeight, imageHeight));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// text
		TextView label = new TextView(getActivity());
		label.setGravity(Gravity.CENTER);
		label.setText(entry.getName());
		label.setPadding(innerPadding, 0, innerPadding, 0);
		// Labels use 15 sp when text is compact or the tile is under 200 dp wide, otherwise 20 sp.
		if (compactText || (200 > ViewStyles.pxToDp(tileSize))) {
			label.setTextSize(15);
		} else {
			label.setTextSize(20);
		}
		LinearLayout.LayoutParams labelParams = 
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		labelParams.weight = 1.0f;
		label.setLayoutParams(labelParams);
		if (textColor != null) {
			label.setTextColor(textColor);
		} else {
			label.setTextColor(0xff737373);
		}
		container.addView(image);
		container.addView(label);
		
		// The background is added first so it draws beneath the icon and label.
		outerTile.addView(tileBackground);
		outerTile.addView(container);
		
		outerTile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animatePadding(v);
				int idx = (Integer)v.getTag();
				WorkbenchMenuEntry entry = isSuspended().get(idx);
				getController().handleLauncher(entry);
			}			
		});
		return outerTile;
	}
	
	private void centerTable() {
		centerVertically();
	}
}
