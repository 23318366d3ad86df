/*
 * Shows the rows of a server-backed record list as a zoomable grid of thumbnails with optional
 * titles, and sends taps, long taps and menu picks to image-opening or server actions.
 * ImageAdapter builds each cell from getRecords() and asks AsyncImageLoader for a bitmap sized to
 * cellSize; each loaded bitmap can raise a row height, measuredHeight, that all cells share. Zoom
 * buttons and pinch gestures change the static zoomLevel, which is the column count, and
 * updateGridLayout then derives the cell size from the content width. updateGridLayout mostly runs
 * from a one-shot global layout listener, which is added again whenever the width or data may have
 * changed. reloadData fetches rows with ready cleared and onDataChanged shows the grid afterwards,
 * while onDestroyView drops the adapter and loader and onCreateView rebuilds them around the kept
 * contentView.
 */
package com.eldato.android.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.core.ClientException;
import com.app.core.ClientApplication;
import com.app.core.format.Row;
import com.b.app.binding.EditorController;
import com.client.app.core.control.dialog.LegacyListModel;
import org.json.JSONException;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.ObjectTracker;
import com.eldato.android.TipDialog;
import com.eldato.android.IdProvider;
import com.eldato.android.AlertHelper;
import com.eldato.android.PinchGestureDetector;
import com.eldato.android.PinchListener;
import com.eldato.android.action.Action;
import com.eldato.android.action.OpenImageAction;
import com.eldato.android.action.ServerAction;
import com.eldato.android.action.TopMenuAction;
import com.eldato.android.v2.R;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.BitmapUtils;
import com.eldato.android.util.BoundedFileCache;
import com.eldato.android.util.ImageCallback;
import com.eldato.android.util.ViewStyles;
import com.eldato.model.MenuDef;
import com.eldato.model.ResourceUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerPanel extends BaseFragment
    implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, FragmentCallbacks, PinchListener
{
    /**
     * Grid adapter that reads rows straight from getRecords() on every call, so the grid reflects
     * whatever the record list holds at the time the grid next draws or is notified.
     */
    private class ImageAdapter extends BaseAdapter
    {
        private Context context;

        public ImageAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // Any failure while counting rows gives 0, so the grid shows as empty instead of
            // throwing out of the adapter.
            try
            {
                return getRecords().getRowCount();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Title comes from the description property when the border settings name one; a
            // missing property or null value gives "", which hides the title view.
            Row row = getRecords().getRows().get(position);
            String title = getBorderSettings().getDescriptionProperty()!=null?(String) row.getValue(getBorderSettings().getDescriptionProperty()):null;
            title = title!=null?title:"";
            Object imageObj = row.getValue(getBorderSettings().getUrlProperty());
            
            LinearLayout layout;
            ImageView imageView;
            TextView textView;
            
            // The URL column may hold a plain String, which is wrapped, or a ResourceUrl; any
            // other type or null gives no URL and the cell's image is cleared below.
            final ResourceUrl imageUrl = imageObj instanceof String?new ResourceUrl((String) imageObj):imageObj instanceof ResourceUrl?(ResourceUrl)imageObj:null;
            
            if (convertView == null)
            {
                layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.WRAP_CONTENT, GridView.LayoutParams.WRAP_CONTENT));
                
                imageView = new ImageView(context);
                // Every cell uses the same two static ids, which is what lets the recycled branch
                // find its children with findViewById.
                imageView.setId(imageViewId);
                ObjectTracker.getInstance().track("ImageView (ImagePickerPanelActivity)", imageView);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                
                layout.addView(imageView);
                
                textView = new TextView(getActivity());
                textView.setId(textViewId);
                
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.bottomMargin = ViewStyles.dpToPx(12);
                
                layout.addView(textView, params);
                
                if (title.length() == 0)
                {
                    textView.setVisibility(View.GONE);
                }
                else
                {
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Recycled cells are found by the static view ids. Title visibility is set for
                // each row below.
                layout = (LinearLayout) convertView;
                
                imageView = (ImageView) layout.findViewById(imageViewId);
                textView = (TextView) layout.findViewById(textViewId);
            }
            
            if (imageUrl != null)
            {
                // The load task and callback are created for each getView call, so a recycled cell
                // gets a new request for its new row.
                final Runnable loadTask = createLoadTask(imageUrl, row.getRowId());
                final ImageView target = imageView;
                ImageCallback callback = new ImageCallback()
                {
                    
                    @Override
                    public void onLoadStart()
                    {
                        
                    }
                    
                    @Override
                    public void onLoadFinished(Bitmap bitmap)
                    {
                        applyBitmap(bitmap);
                    }

                    // Hands the loader the ImageView this request belongs to.
                    @Override
                    public Object getTag()
                    {
                        return target;
                    }
                    
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap)
                    {
                        applyBitmap(bitmap);
                    }
                    
                    // Runs for both loader callbacks. Nothing is touched once the fragment is
                    // inactive, and a null bitmap clears the image instead of leaving a previous
                    // row's picture in a recycled cell.
                    private void applyBitmap(Bitmap bitmap)
                    {
                        if (!isInactive())
                        {
                            if (bitmap == null)
                            {
                                target.setImageDrawable(null);
                            }
                            else
                            {
                                // Height is the smaller of the bitmap's own height and
                                // BitmapUtils.scaleLength for the current cell width. Since the
                                // shared height starts at WRAP_CONTENT (-2), the first bitmap
                                // always triggers a refresh: with heights 180 then 150, the first
                                // sets the row to 180 and the second leaves it at 180 without a
                                // refresh.
                                int measuredHeight = Math.min(bitmap.getHeight(), BitmapUtils.scaleLength(bitmap.getWidth(), bitmap.getHeight(), cellSize.x));
                                // A taller image also redraws the grid, so every cell gets
                                // relaid with the new shared height. The row height only ever
                                // grows until updateGridLayout resets it.
                                if (measuredHeight > ImagePickerPanel.this.measuredHeight)
                                    refreshGrid();
                                // The drawable is built from the resources of the context
                                // AndroidApplicationProvider reports as current, not from the
                                // adapter's stored context.
                                Resources res = AndroidApplicationProvider.getInstance().getCurrentContext()
                                        .getResources();
                                BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
                                target.setImageDrawable(drawable);
                                ImagePickerPanel.this.measuredHeight = Math.max(ImagePickerPanel.this.measuredHeight, measuredHeight);
                            }
                        }
                    }
                };

                // The loader is given the cell size so it can fetch or scale for the current zoom.
                imageLoader.requestBitmap(imageUrl, loadTask, callback, cellSize);
            }
            else
            {
                imageView.setImageDrawable(null);
            }
            
            textView.setText(title);
            textView.setVisibility(title.length() == 0 ? View.GONE : View.VISIBLE);
            
            // Width is the column width from updateGridLayout. Height is the shared row height, or
            // WRAP_CONTENT until a bitmap has loaded since the last layout update, so all images
            // in the grid line up at one height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellSize.x, measuredHeight);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            imageView.setLayoutParams(params);
            
            return layout;
        }
    }
    
    /**
     * Generated once when the class loads and shared by all instances and cells.
     */
    private static final int imageViewId = IdProvider.nextId();
    private static final int textViewId = IdProvider.nextId();
    
    /**
     * Builds the file cache used for full-size images; the same instance is handed to every
     * OpenImageAction this panel creates.
     */
    public static BoundedFileCache createImageCache(Context context)
    {
        return new BoundedFileCache(context, 3, "CvImageCacheFullSize");
    }
    
    /**
     * Number of grid columns. It is static, so it is shared by all panels of this type and kept
     * when the fragment is recreated in the same process. 0 is treated as 1 column when laying
     * out.
     */
    private static int zoomLevel = 3;
    
    /**
     * menuItems and actions are parallel lists: the menu item at index i runs the action at index
     * i in onMenuItemClick.
     */
    private List<MenuItem> menuItems;
    private FragmentCallbacks.MenuState listener;
    private List<ServerAction> actions;

    /**
     * Upper bound for zoomLevel, checked by canZoomIn.
     */
    private int maxZoomLevel = 5;

    private MenuItem moreMenuItem;
    private MenuItem refreshMenuItem;
    private MenuItem helpMenuItem;
    private MenuItem clearMenuItem;
    
    private View loadingView;
    private GridView gridView;
    private View zoomControls;
    private ViewGroup zoomInButton;
    private ViewGroup zoomOutButton;
    /**
     * Set when the adapter should be replaced on the next updateGridLayout; cleared there after
     * each run.
     */
    private boolean needsRelayout;
    
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private PinchGestureDetector gestureDetector;

    /**
     * Track whether each zoom button is active. onClick ignores clicks while the matching flag is
     * false, and the enable and disable helpers use the flags to animate only on a real change.
     */
    private boolean zoomInEnabled;
    private boolean zoomOutEnabled;
    /**
     * Cleared while reloadData fetches, so onDataChanged ignores change notices that arrive before
     * the fetch is done.
     */
    private boolean ready;
    
    private AsyncImageLoader imageLoader;
    /**
     * 100dp square until the first layout pass gives a real width; replaced wholesale rather than
     * mutated in updateGridLayout.
     */
    private Point cellSize = new Point(ViewStyles.dpToPx(100), ViewStyles.dpToPx(100));
    /**
     * Shared image row height. WRAP_CONTENT (-2) means no bitmap has been measured since the last
     * layout update.
     */
    private int measuredHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int imagePadding = 8;
    private BoundedFileCache imageCache;
    private Animation zoomHintAnimation;

    @Override
    public String getTitle()
    {
        return getBorderSettings() == null ? null : getBorderSettings().getTitle();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        // The new width is only known after the next layout pass, so the cell size is recomputed
        // from the one-shot layout listener rather than here.
        needsRelayout = true;
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The cache is created before the availability check so it exists even when onCreate
        // returns early.
        imageCache = createImageCache(getActivity());
        if (finishIfUnavailable())
            return;

        imageLoader = new AsyncImageLoader(getActivity(), getAppState().getSmallestDisplaySide());
        
        // Marks this pane in the app state; reloadData clears the same flag before fetching.
        getAppState().setFlag(getPaneId(), true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The content view is kept across view recreation. It must be detached from its old parent
        // before it is returned, since a view can belong to only one parent.
        if (contentView != null)
        {
            if (contentView.getParent() instanceof ViewGroup)
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            // onDestroyView nulls the loader and removes the adapter, so both are rebuilt here
            // when the view comes back.
            if (imageLoader == null)
                imageLoader = new AsyncImageLoader(getActivity(), getAppState().getSmallestDisplaySide());
            if (gridView.getAdapter() == null)
                gridView.setAdapter(new ImageAdapter(getActivity()));
        }
        else
        {
            // Loading view and grid share one frame and are switched by toggleLoadingView; the
            // zoom controls are added last so they draw above the grid.
            FrameLayout frameLayout = new FrameLayout(getActivity());
            frameLayout.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
            
            loadingView = inflater.inflate(R.layout.panel_details_loading, frameLayout, false);
            frameLayout.addView(loadingView);
            
            gridView = (GridView) inflater.inflate(R.layout.panel_image_picker_grid, frameLayout, false);
            frameLayout.addView(gridView);
            
            zoomControls = inflater.inflate(R.layout.panel_zoom_controls, frameLayout, false);
            zoomInButton = (ViewGroup) zoomControls.findViewById(R.id.button_zoom_in);
            zoomOutButton = (ViewGroup) zoomControls.findViewById(R.id.button_zoom_out);
            frameLayout.addView(zoomControls);
            
            setupViews();
            
            contentView = frameLayout;
        }
        
        return contentView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        // The adapter, the full-size cache and the loader's resources are released together; the
        // loader stays null until onCreateView makes a new one.
        clearAdapter();
        
        imageCache.clear();
        imageLoader.releaseResources();
        imageLoader = null;
        
        System.gc();
    }
    
    public enum ZoomDirection
    {
        ZOOM_IN,
        ZOOM_OUT,
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Taps that are part of a pinch are ignored so zooming does not open items.
        if (gestureDetector.isPinching() || gestureDetector.isPinching())
            return;
        
        // The list definition's name picks the tap behaviour: no name opens the action dialog,
        // "#openImage" opens the tapped image, and any other name is run as a server command for
        // the tapped row.
        final String actionId = getRecords().getDefinition().getName();
        if (actionId == null)
        {
            showActionDialog(position, false);
        }
        else if (actionId.equals("#openImage"))
        {
            if (getRecords().getRowCount() > 0)
            {
                Row row = getRecords().getRows().get(position);
                
                Action action = new OpenImageAction(getBorderSettings().getUrlProperty(), "Open", getNavigation().getViewControllerHandle(), getPaneId(), imageCache);
                List<String> idsList = new ArrayList<>();
                idsList.add(row.getRowId());
                action.execute(idsList, null);
            }
        }
        else
        {
            // The command runs under a progress dialog labelled with the matching item's label.
            // Any Throwable is printed and shown as an error rather than escaping the runnable.
            Runnable action = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        String rowId = getRecords().getRows().get(position).getRowId();
                        List<String> selectedIds = new ArrayList<>();
                        selectedIds.add(rowId);
                        ((LegacyListModel) getNavigation().getViewController()).executeCommand(getPaneId(), actionId, selectedIds);
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                        AlertHelper.showError(e);
                    }
                }
            };
            
            AlertHelper.runWithProgress(action, getRecords().findItem(actionId).getLabel(), AlertHelper.buildingMessage);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (!gestureDetector.isPinching() && getRecords().getRowCount() > 0)
            showActionDialog(position, false);
        // Always reports the long press as handled, so a long press never also fires onItemClick.
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Fixed menu items are matched first by identity; anything else is looked up by position
        // in menuItems.
        if (item == refreshMenuItem)
        {
            showTitleMessage();
            return true;
        }
        else if (item == moreMenuItem)
        {
            showMoreOptions();
            return true;
        }
        else if (item == helpMenuItem)
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setTitle("Information")
                    .setIcon(getResources().getDrawable(R.drawable.ic_dialog_info))
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                        }
                    });
            dialog.setMessage("This list supports a context menu which may be opened by long tapping on the list item.");
            dialog.create().show();
            return true;
        }
        
        // The clear item only calls OpenImageAction.showSelectImageError.
        if (item == clearMenuItem)
        {
        	OpenImageAction.showSelectImageError();
            return true;
        }
        
        int index = 0;
        for (MenuItem menuItem : menuItems)
        {
            if (item == menuItem)
            {
                // After the server action runs, createReloadRunnable lets the list reload; if the
                // item is not in menuItems the method falls through and returns false.
                actions.get(index).execute(createReloadRunnable());
                return true;
            }
            
            ++index;
        }
        
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        if (!isInactive())
        {
            // With cached data the loading view is shown and the action runs again. Otherwise the
            // grid is relaid at the next layout pass and the adapter is rebuilt there.
            if (isCached())
            {
                toggleLoadingView(loadingView);
                runAction(null, null);
            }
            else
            {
                needsRelayout = true;
                gridView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
            
            // The full-size cache is emptied on each resume and the zoom hint runs again.
            imageCache.clear();
            showZoomHint();
        }
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The event goes to the pinch detector, and returning false leaves scrolling and item
        // clicks to the grid.
        gestureDetector.onTouch(null, event);
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event)
    {
        
    }

    @Override
    public void onPinchStart(Object target, Point center, Point span)
    {
        Log.d("eldato0", "Pinch start");
    }

    @Override
    public void onPinchEnd(Object target)
    {
        Log.d("eldato0", "Pinch end");
        
        // The refresh is posted 5 ms later instead of run inside the gesture callback.
        contentView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                refreshGrid();
            }
        }, 5);
    }

    /**
     * Pinching out adds a column, and pinching in below removes one, while zoomLevel stays within
     * 1..maxZoomLevel; for example, 3 columns become 4 with smaller cells. Only zoomLevel and the
     * grid change here; the zoom buttons' enabled flags are left as they are.
     */
    @Override
    public void onZoomOut(Object target, Point center, Point span, double direction)
    {
        if (!canZoomIn())
        {
            zoomLevel += 1;
            updateGridLayout();
            refreshGrid();
        }
    }

    @Override
    public void onZoomIn(Object target, Point center, Point span, double direction)
    {
        if (!canZoomOut())
        {
            zoomLevel -= 1;
            updateGridLayout();
            refreshGrid();
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event)
    {

    }
    
    @SuppressLint("NewApi")
    @Override
    public void onClick(View v)
    {
        // Stops any view-property animation still running on the controls before the hint is shown
        // again.
        zoomControls.animate().cancel();
        
        // The zoom-in button adds a column up to maxZoomLevel. For example, at 4 of 5 it becomes
        // 5, canZoomIn turns true and the button is dimmed, while the other button is always
        // re-enabled.
        if (v.getId() == R.id.button_zoom_in && zoomInEnabled)
        {
            TipDialog.showTip("IMAGE_LIST_VIEW_ZOOM");
            
            if (!canZoomIn())
            {
                zoomLevel += 1;
                updateGridLayout();
                refreshGrid();
            }

            if (canZoomIn())
                disableZoomButton(zoomInButton, ZoomDirection.ZOOM_IN);
            
            enableZoomButton(zoomOutButton, ZoomDirection.ZOOM_OUT);
            
            showZoomHint();
        }
        else if (v.getId() == R.id.button_zoom_out && zoomOutEnabled)
        {
            TipDialog.showTip("IMAGE_LIST_VIEW_ZOOM");
            
            if (!canZoomOut())
            {
                zoomLevel -= 1;
                updateGridLayout();
                refreshGrid();
            }
                
            if (canZoomOut())
                disableZoomButton(zoomOutButton, ZoomDirection.ZOOM_OUT);

            enableZoomButton(zoomInButton, ZoomDirection.ZOOM_IN);
            
            showZoomHint();
        }
    }

    @Override
    public void reloadData(String fragmentId) throws ClientException, JSONException, IOException
    {
        // Only acts for this pane, and only while it has a view and is active.
        if (getPaneId().equals(fragmentId) && contentView != null && !isInactive())
        {
            ready = false;
            getAppState().setFlag(getPaneId(), false);
            
            getQueryDefinition().fetchPage(2, 99999999);
            // Cached thumbnails are dropped after the fetch so cells load fresh bitmaps.
            imageLoader.clearCache();
            
            ready = true;
        }
    }

    @Override
    public void onDataChanged(String fragmentId)
    {
        if (getPaneId().equals(fragmentId) && contentView != null && !isInactive() && ready)
        {
            // Shows the grid, which also registers the layout listener, and rebuilds the adapter
            // now; the listener's later run finds needsRelayout cleared and only updates sizes.
            toggleLoadingView(gridView);
            needsRelayout = true;
            updateGridLayout();
        }
    }

    @Override
    public void onOptionsMenuChanged(FragmentCallbacks.MenuState menuState)
    {
        listener = menuState;
    }
    
    @Override
    public void openMenu()
    {
        // Menu order is the open-image entry, then the server actions that are not tied to a view
        // item, then the refresh entry. The dialog lists each action's toString.
        final List<Action> ALL_ACTIONS = new ArrayList<>();
        ALL_ACTIONS.addAll(buildActions(true));
        ALL_ACTIONS.addAll(fetchActions(false));
        ALL_ACTIONS.addAll(buildActions(false));
        
        List<String> labelList = new ArrayList<>(ALL_ACTIONS.size());
        for (int i = 0; i < ALL_ACTIONS.size(); i++)
        {
            labelList.add(ALL_ACTIONS.get(i).toString());
        }
        String[] labels = new String[labelList.size()];
        labelList.toArray(labels);

        new AlertDialog.Builder(getActivity())
            .setTitle("Select an option")
            .setItems(labels, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Action action = ALL_ACTIONS.get(which);
                    List<String> idsList = new ArrayList<>();
                    // The id list holds one null entry because the menu is not tied to a row.
                    idsList.add(null);
                    action.execute(idsList, createReloadRunnable());
                }
            })
            .create().show();
    }
    
    private void toggleLoadingView(View view)
    {
        // Any view other than loadingView shows the grid. Becoming visible also re-registers the
        // layout listener, so the cell size is computed once the grid is measured.
        if (view == loadingView)
        {
            loadingView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
        else
        {
            loadingView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            gridView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }
    
    /**
     * Runnable passed to the loader with each image request; it calls
     * EditorController.uploadBinaryInChunks for the row's source, URL, URL property and row id,
     * and prints and swallows any exception, so it never throws to whatever runs it.
     */
    private Runnable createLoadTask(final ResourceUrl resourceUrl, final String rowId)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    EditorController.uploadBinaryInChunks(getRecords().getSource(), resourceUrl,
                            getBorderSettings().getUrlProperty(), rowId);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
    }
    
    /**
     * Keeps at most one entry of one kind from the pane's context actions. With forViewItem true,
     * the first "#openImage" becomes an OpenImageAction; with false, the first "#refresh" becomes
     * a refresh item. All other actions, and any duplicates, are dropped.
     */
    private List<Action> buildActions(boolean forViewItem)
    {
        List<Action> actions = new ArrayList<>();
        
        boolean hasOpenImage = false;
        boolean hasRefreshAction = false;
        
        // The source list is always the view-item context actions, whatever forViewItem is set to;
        // the flag only chooses which action id is kept.
        for (ServerAction action : fetchActions(true))
        {
            if (!forViewItem && action.getModel().getActionId().equals("#refresh"))
            {
                if (!hasRefreshAction)
                {
                    actions.add(createRefreshItem());
                    hasRefreshAction = true;
                }
            }
            else if (forViewItem && action.getModel().getActionId().equals("#openImage"))
            {
                if (!hasOpenImage)
                {
                    actions.add(new OpenImageAction(getBorderSettings().getUrlProperty(), action.getModel().getLabel(), getNavigation().getViewControllerHandle(), getPaneId(), imageCache));
                    hasOpenImage = true;
                }
            }
        }
        
        return actions;
    }
    
    /**
     * Context menu items for this pane, built from the root menu of the current records.
     */
    private List<ServerAction> fetchActions(boolean forViewItem)
    {
        MenuDef menuDef = getRecords().getRoot();
        String paneId = getPaneId();
        
        return getNavigation().buildContextMenuItems(menuDef, paneId, forViewItem);
    }
    
    private void showActionDialog(final int rowIndex, boolean chooseImage)
    {
        final TopMenuAction topMenu = new TopMenuAction();
        final List<Action> ALL_ACTIONS = new ArrayList<>();
        
        // chooseImage shows only the picker dialog's actions. Otherwise the row menu is built in
        // the same order as openMenu, with a TopMenuAction entry added when picker actions exist.
        if (chooseImage)
        {
            ALL_ACTIONS.addAll(fetchPickerActions());
        }
        else
        {
            ALL_ACTIONS.addAll(buildActions(true));
            ALL_ACTIONS.addAll(fetchActions(false));
            
            if (fetchPickerActions().size() > 0)
                ALL_ACTIONS.add(topMenu);
            
            ALL_ACTIONS.addAll(buildActions(false));
        }
        
        List<String> labelList = new ArrayList<>(ALL_ACTIONS.size());
        for (int i = 0; i < ALL_ACTIONS.size(); i++)
        {
            labelList.add(ALL_ACTIONS.get(i).toString());
        }
        String[] labels = new String[labelList.size()];
        labelList.toArray(labels);

        new AlertDialog.Builder(getActivity())
            .setTitle("Select an option")
            .setItems(labels, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Action action = ALL_ACTIONS.get(which);

                    // Picking the TopMenuAction entry opens the picker actions dialog rather than
                    // running an action. Other picks run for the chosen row, or for a single null
                    // id when rowIndex is -1.
                    if (action == topMenu)
                    {
                        showMoreOptions();
                    }
                    else
                    {
                        String rowId = rowIndex != -1 ? getRecords().getRows().get(rowIndex).getRowId() : null;
                        List<String> idsList = new ArrayList<>();
                        idsList.add(rowId);
                        action.execute(idsList, createReloadRunnable());
                    }
                }
            })
            .create().show();
    }

    @Override
    protected List<Action> getMenuItems()
    {
        List<Action> actions = new ArrayList<>();
        actions.addAll(fetchActions(true));

        return actions;
    }

    private List<ServerAction> fetchPickerActions()
    {
        // Picker actions come from the data store's dialog, keyed by the pane key
        // ClientApplication derives from the dialog's source.
        MenuDef menuDef = getDataStore().getDialog().getRoot();
        String paneId = ClientApplication.keyOf(getDataStore().getDialog().getSource());
        
        return getNavigation().buildContextMenuItems(menuDef, paneId, false);
    }

    private void setupViews()
    {
        // Wires the adapter, zoom buttons, layout listener, touch forwarding and pinch detector.
        // It must run before any handler that uses gestureDetector or zoomHintAnimation.
        ImageAdapter imageAdapter = new ImageAdapter(getActivity());
        gridView.setAdapter(imageAdapter);
        gridView.setClickable(true);
        
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        
        // Both buttons start enabled, whatever the current zoomLevel is.
        zoomInEnabled = true;
        zoomOutEnabled = true;

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                updateGridLayout();
            }
        };
        
        PinchGestureDetector.ZoomSensitivity zoomSensitivity = PinchGestureDetector.ZoomSensitivity.superCourse;
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setOnTouchListener(this);
        gestureDetector = new PinchGestureDetector(getActivity(), this, zoomSensitivity);
        zoomHintAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.panel_zoom_controls_fade_out);
    }

    /**
     * Cells are square with side contentView width divided by the column count; for example, a
     * width of 1080 at zoomLevel 3 gives 360x360 cells in 3 columns. Removing the listener first
     * makes each registration produce a single run.
     */
    private void updateGridLayout()
    {
        // Resetting the shared height lets the next bitmaps measure against the new cell width.
        measuredHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        int oldCellWidth = cellSize.x;
        
        gridView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        int zoom = zoomLevel == 0 ? 1 : zoomLevel;
        cellSize = new Point(contentView.getWidth() / zoom, contentView.getWidth() / zoom);
        gridView.setNumColumns(zoom);
        gridView.setColumnWidth(cellSize.x);
        
        // A changed cell width makes cached thumbnails the wrong size, so the loader trims its
        // memory.
        if (oldCellWidth != cellSize.x)
            imageLoader.trimMemory();
        
        // A new adapter makes the grid drop all current cells and rebuild them from the rows.
        if (needsRelayout)
        {
            ImageAdapter imageAdapter = new ImageAdapter(getActivity());
            gridView.setAdapter(imageAdapter);
        }
        
        needsRelayout = false;
    }

    private void showMoreOptions()
    {
        showActionDialog(-1, true);
    }

    private void clearAdapter()
    {
        if (gridView != null)
            gridView.setAdapter(null);
    }

    private void refreshGrid()
    {
        // Does nothing before the grid and its adapter exist or after the adapter is cleared.
        if (gridView != null && gridView.getAdapter() != null)
            ((ImageAdapter) gridView.getAdapter()).notifyDataSetChanged();
    }

    private void showZoomHint()
    {
        // The controls stay in view for 2 seconds before zoomHintAnimation plays.
        zoomHintAnimation.setStartOffset(2000);
        zoomControls.startAnimation(zoomHintAnimation);
    }
    
    @SuppressLint("NewApi")
    private void disableZoomButton(View button, ZoomDirection direction)
    {
        if (button != null)
        {
            // Fill-after keeps the button at 0.1 alpha once the fade ends. The fade plays only
            // when the flag was set, so repeated calls do not replay it, but the button is always
            // disabled.
            Animation alphaAnim= new AlphaAnimation(1f, 0.1f);
            alphaAnim.setDuration(100);
            alphaAnim.setFillAfter(true);
            
            if (direction == ZoomDirection.ZOOM_IN)
            {
                if (zoomInEnabled)
                    button.startAnimation(alphaAnim);
                
                zoomInEnabled = false;
            }
            else
            {
                if (zoomOutEnabled)
                    button.startAnimation(alphaAnim);
                
                zoomOutEnabled = false;
            }
            
            button.setEnabled(false);
            
            Log.d("Zoom", "Zoom disabled");
        }
    }

    @SuppressLint("NewApi")
    private void enableZoomButton(View button, ZoomDirection direction)
    {
        if (button != null)
        {
            // Mirror of disableZoomButton: fades back to full alpha only on a real change and
            // always enables the button.
            Animation alphaAnim = new AlphaAnimation(0.1f, 1f);
            alphaAnim.setDuration(100);
            alphaAnim.setFillAfter(true);

            if (direction == ZoomDirection.ZOOM_IN)
            {
                if (!zoomInEnabled)
                    button.startAnimation(alphaAnim);
                
                zoomInEnabled = true;
            }
            else
            {
                if (!zoomOutEnabled)
                    button.startAnimation(alphaAnim);
                
                zoomOutEnabled = true;
            }
            
            button.setEnabled(true);
        }
    }

    // True once the grid shows the maximum number of columns
    private boolean canZoomIn()
    {
        return zoomLevel >= maxZoomLevel;
    }

    // True once the grid is down to a single column
    private boolean canZoomOut()
    {
        return zoomLevel <= 1;
    }
}
