/*
 * Turns a RowSet into list rows whose views are built from GML by GMLListViewBuilder. getView
 * first picks a view in chooseView: an error row, a loading row for the last position, a no-data
 * row, or a reused or newly built row view. It then binds the row's data through the builder. A
 * recycled view is reused only when its id, derived from a name by the builder, and its
 * ViewContext tag match, and its image bindings are released first. While errorMessage is set,
 * refreshItems shrinks the list to a single placeholder item that shows the error.
 */
package com.eldato.gml;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.client.core.Messages;
import com.app.core.format.Row;
import com.app.core.format.RowSet;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AppLog;
import com.eldato.android.IdGenerator;
import com.eldato.android.SelectableListAdapter;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.ViewStyles;

public class GmlArrayAdapter<T> extends SelectableListAdapter {
    /**
     * These names become view ids through viewBuilder.getIdForName and mark the special rows so
     * chooseView can recognize them.
     */
    private static String criticalErrorIdName = "ID_CRITICAL_ERROR";

    private static String loadingIdName = "ID_LOADING";
    private static String noDataIdName = "ID_NO_DATA";
    private TopGML                gml;

    /**
     * Text size, in the TextView default unit (sp), shared by the loading and no-data messages.
     */
    private static int loadingTextSize = 22;
    private GMLViewSource viewSource;
    /**
     * When non-null, the adapter shows a single error row and skips binding and loading more.
     */
    private String errorMessage;
    private GMLListViewBuilder viewBuilder;
    private com.eldato.android.AppLog.TaggedLog                   log       = new AppLog.TaggedLog(GmlArrayAdapter.class, false);
    /**
	 * constructor
	 * @param context the context
	 * @param dataSource the rows to show
	 */
	public GmlArrayAdapter(Context context, RowSet dataSource, ListView listView, GMLViewSource viewSource, TopGML gml) {
		
		// base class
		super(context, dataSource, listView, viewSource.getImageLoader());
		
		// limit image size to the smallest side of the display

        int smallestDisplaySide = AndroidApplicationProvider.getInstance().getSmallestDisplaySide();
        // A square limit at the smallest display side keeps images within the screen in either
        // orientation.
        Point imageSize = new Point(smallestDisplaySide, smallestDisplaySide);
		getImageLoader().setImageSize(imageSize);
		getImageLoader().setBatchingEnabled(true);
		getImageLoader().setPlaceholderMode(AsyncImageLoader.PlaceholderPolicy.notInline);

		this.viewSource = viewSource;
		// The builder gets this adapter as its host. gml is assigned afterwards, but before
		// refreshUi fills the items.
		this.viewBuilder = new GMLListViewBuilder(context, this.viewSource); 
		viewBuilder.setHostingAdapter(this);
		this.gml = gml;
		
		refreshUi(); // UI refresh
	}

	public TopGML getGML() {
		return this.gml;
	}
	
	public void setGML(TopGML gml) {
		this.gml = gml;
	}
	
	public GMLListViewBuilder getGMLViewBuilder() {
		return this.viewBuilder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// determine correct view to use
		LinearLayout view = chooseView(convertView, position);

		// bind item against target view
		if (errorMessage == null) {
			// Views are recycled, so the background is reset before binding.
			view.setBackgroundColor(Color.TRANSPARENT);
			bindRow(view, position);
			// More rows are requested only outside the error state.
			loadMoreIfNeeded(position);
		}
		
		// update view if we're a focused item
		highlightIfSelected(position, view);

		return view;
	}



	/**
	 * position is not used; the item list is rebuilt from the current row count.
	 */
	public void onConfigurationChanged(int position) {
		refreshUi(); // UI refresh
	}
	
	@Override
	public void refreshUi() {
		refreshItems(getDataSource().getRowCount());
		notifyDataSetChanged();
	}
	
	@Override
	protected void refreshItems(int itemCount) {
		// In the error state, placeholderItem is added or removed until exactly one item remains,
		// whatever the row count: 5 items become 1, and 0 become 1.
		if (errorMessage == null) {
			super.refreshItems(itemCount);
		} else {
			while (getCount() > 1) {
				remove(placeholderItem);
			}
			while (getCount() < 1) {
				add(placeholderItem);
			}
			notifyDataSetChanged();
		}
	}


	
	/**
	 * bind data item against view
	 */
	private void bindRow(ViewGroup target, int itemIndex) {

		// The last position holds the loading row, which gets list-level styling instead of row
		// data.
		if (this.isLastItem(itemIndex)) {
			this.viewBuilder.styleListViewAtBind(this.gml, target, itemIndex);
		} else if (getDataSource().getRowCount() > 0) {
            try {
                Row listItem = getDataSource().getRows().get(itemIndex);
                this.viewBuilder.bindView(this.gml, target, getDataSource(), listItem, itemIndex, "body");
            } catch(IndexOutOfBoundsException e) {
                // row out of range; leave the view unbound
            }
		}
	}
	
	/**
	 * Builds the critical error row: errorMessage with an 8dp left margin, carrying the critical
	 * error id.
	 */
	private LinearLayout onNextLoad() {
   		LinearLayout loadingView = new LinearLayout(getContext());
        int id = viewBuilder.getIdForName(criticalErrorIdName);
		loadingView.setId(id);
        TextView text = new TextView(getContext());
        text.setText(errorMessage);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ViewStyles.dpToPx(8);
        loadingView.addView(text, params);
        return loadingView;
    }
	
	private LinearLayout createLoadingView() {
        LinearLayout loadingView = new LinearLayout(getContext());

		int id = viewBuilder.getIdForName(loadingIdName);
		
		loadingView.setId(id);
        // The ProgressBar is added first, so it sits left of the text in the default horizontal
        // LinearLayout.
        loadingView.addView(new ProgressBar(getContext()));
        TextView text = new TextView(getContext());
        text.setText("Loading...");
        text.setTextSize(loadingTextSize);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ViewStyles.dpToPx(8);
        loadingView.addView(text, params);
        return loadingView;
    }
	
	/**
	 * No id is set here; chooseView sets the no-data id after creation.
	 */
	private LinearLayout createNoDataView() {
        LinearLayout loadingView = new LinearLayout(getContext());
        TextView text = new TextView(getContext());
        text.setText(Messages.noData);
        text.setTextSize(loadingTextSize);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ViewStyles.dpToPx(8);
        loadingView.addView(text, params);
        return loadingView;
    }
	
	/**
	 * States are checked in priority order: error, then the last-position loading row, then empty
	 * data, then a normal row. Error and loading rows are always new views.
	 */
	private LinearLayout chooseView(View convertView, int position) {
		
		LinearLayout view;
		
		int id = 0;

        String qualifiers = viewBuilder.buildNameViaQualifiers();

		// Bindings are released even when the view ends up reused. The cast holds because every
		// branch hands out a LinearLayout.
		if (convertView != null) {
			releaseBindings((LinearLayout)convertView);
		}
			
		if (errorMessage != null) {
			// critical error state
			log.log("newValue", "GmlArrayAdapter-CriticalError view");
			view = onNextLoad();
		} else if (isLastItem(position)) {
			// loading state
			log.log("newValue", "GmlArrayAdapter-Loading view");
			view = createLoadingView();
		} else if (getDataSource().getRowCount() == 0) {
			// nodata state
			if (viewBuilder.hasQualifier("nodata", this.gml)) {
				// Reused only if it is a GML-built no-data view, recognized by id and ViewContext
				// tag. The plain no-data view has the same id but no such tag, so it is rebuilt.
				if (convertView != null && convertView.getId() == viewBuilder.getIdForName(noDataIdName) && convertView.getTag() instanceof GMLViewBuilder.ViewContext) {
					log.log("newValue", "GmlArrayAdapter-reused(nodata) view" + IdGenerator.describeIdentity(convertView));
					view = (LinearLayout)convertView;
				} else {
					view = viewBuilder.newView(new QualifierSet("nodata"), this.gml, getImageLoader());
					log.log("newValue", "GmlArrayAdapter-created(nodata) view" + IdGenerator.describeIdentity(view));
				}
			} else {
				log.log("newValue", "GmlArrayAdapter-created(nodata) view no GML" + IdGenerator.describeIdentity(null));
				view = createNoDataView();
			}
			// Set on both branches so a later call can recognize the view by id.
			id = viewBuilder.getIdForName(noDataIdName);
			view.setId(id);
		} else {
			// normal Row state
			id = viewBuilder.getIdForName(qualifiers);
			if (convertView != null && convertView.getId() == id && convertView.getTag() instanceof GMLViewBuilder.ViewContext) {
				log.log("newValue", "GmlArrayAdapter-reused view(" + position + ") " + IdGenerator.describeIdentity(convertView));
				view = (LinearLayout)convertView;
			} else {
				view = viewBuilder.newView(new QualifierSet("body"), this.gml, getImageLoader());
				log.log("newValue", "GmlArrayAdapter-created view(" + position + ") " + IdGenerator.describeIdentity(view.toString()));
			}
		}
		return view;
	}

	/**
	 * For each property binding that names a view to release, frees that child's image loader
	 * holder. A view without a ViewContext tag is left alone.
	 */
	private void releaseBindings(LinearLayout view) {
		if (view.getTag() instanceof GMLViewBuilder.ViewContext) {
			for(GMLViewBuilder.GMLBinding b : ((GMLViewBuilder.ViewContext)view.getTag()).propertyBindings) {
				if (b.viewIdForRelease() != null) {
					View child = view.findViewById(b.viewIdForRelease());
					if (child != null)
						getImageLoader().releaseHolder(child);
				}
			}
		}
	}
}
