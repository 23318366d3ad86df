/*
 * Adapts a RowSet to a list in which each row shows its first sort-order column on line one and
 * further columns, with labels and images, on line two. A shared visibleCount limits how many
 * columns a row shows. changeZoom moves that limit, and tapping a row's arrow expands only that
 * row to every column, with the state tracked by position in expandedRows. getView takes a
 * recycled or inflated layout, applies alternating backgrounds and binds the text through
 * bindListItem. It then lets the superclass highlight the selection and load more rows, and the
 * last position shows a loading indicator instead of data.
 */
package com.eldato.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.core.format.CellAttributes;
import com.app.core.format.Row;
import com.app.core.format.RowSet;
import com.eldato.android.v2.R;
import com.eldato.android.util.AdapterImageListener;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.ImageRequest;
import com.eldato.android.util.ViewStyles;
import com.eldato.model.ColumnDef;
import com.eldato.gml.GlobalGML;
import com.eldato.gml.StringProperty;

import java.util.ArrayList;

public class ZoomableListAdapter extends SelectableListAdapter {
    /**
     * Direction of the arrow's spin when a row toggles.
     */
    private enum RotationDirection {CLOCKWISE, COUNTER_CLOCKWISE}

    /**
     * Both flags are set true in the constructor and are passed to CellSpanBuilder for each
     * column.
     */
    private boolean showLabels;
    private boolean showSeparators;


    /**
     * Row background colors; they are applied only when exactly two are given.
     */
    private StringProperty[] columns;
    private LayoutInflater inflater;
    private Drawable arrowDownDrawable;
    private Drawable arrowUpDrawable;
    /**
     * Expanded flag per list position, padded with false entries by isExpanded on demand.
     */
    private ArrayList<Boolean> expandedRows;
    /**
     * Number of sort-order columns a collapsed row shows, counting the column on line one.
     */
    private int visibleCount;
    /**
     * Count of sort-order columns taken at construction and not updated afterwards.
     */
    private int recordCount;

    public ZoomableListAdapter(Context context, RowSet data, ListView listView, AsyncImageLoader imageLoader, int visibleCount) {
        super(context, data, listView, imageLoader);
        recordCount = data.getSortOrder().size();
        // -1 shows all columns, and larger requests are capped. Example: with 5 columns, a request
        // of 8 gives 5.
        this.visibleCount = visibleCount == -1 ? recordCount : Math.min(visibleCount, recordCount);
        showLabels = true;
        showSeparators = true;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        expandedRows = new ArrayList<Boolean>();
        Bitmap arrowDownBitMap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.arrow_down_float);
        arrowDownDrawable = new BitmapDrawable(arrowDownBitMap);
        Bitmap arrowUpBitMap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.arrow_up_float);
        arrowUpDrawable = new BitmapDrawable(arrowUpBitMap);
        refreshUi();
    }

    public void setColumns(StringProperty[] columns) {
        this.columns = columns;
    }

    private int getVisibleCountFor(int position) {
        // An expanded row shows every column; any other row uses the shared limit.
        return isExpanded(position) ? recordCount : visibleCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = getItemView(convertView, position);
        ImageView actionImage = (ImageView) v.findViewById(R.id.cActionImage);
        // Set from the stored state on every bind, because a recycled view may still show another
        // row's arrow.
        actionImage.setImageDrawable(isExpanded(position) ? arrowDownDrawable : arrowUpDrawable);

        //Don't load record data if canZoom is false because it should be loading like a normal list
        if (canZoom()) {
            bindListItem(v, position);
        }
        highlightIfSelected(position, v);
        loadMoreIfNeeded(position);
        return v;
    }

    public void onDataChanged(int dataIndex) {
        refreshUi();
    }

    @Override
    public void refreshUi() {
        refreshItems(getDataSource().getRowCount());
        notifyDataSetChanged();
    }

    public void changeZoom(int zoomChange) {
        if (canZoom()) {
            // Example: with visibleCount 3, a zoomChange of -5 gives max(0, -2) = 0. With 5
            // columns, +10 gives 13, which clampVisibleCount cuts to 5.
            visibleCount = Math.max(0, visibleCount + zoomChange);
        } else {
            visibleCount = 0;
        }
        visibleCount = clampVisibleCount(visibleCount);
        // Rebinds every row with the new limit.
        notifyDataSetChanged();
    }

    /**
     * Binds the text lines and the loading indicator of a list item.
     */
    private void bindListItem(View view, int position) {
        TextView textView1 = (TextView) view.findViewById(R.id.cListItemL1);
        TextView textView2 = (TextView) view.findViewById(R.id.cListItemL2);

        View loadingProgress = view.findViewById(R.id.cLoadingProgress);
        TextView loadingProgressText = (TextView) view.findViewById(R.id.cLoadingProgressText);

        // The superclass decides the last position, and that position is drawn as the loading row.
        boolean isLastItem = isLastItem(position);

        if (isLastItem) {

            textView1.setVisibility(View.GONE);
            textView2.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
            loadingProgressText.setVisibility(View.VISIBLE);

            if (GlobalGML.getListTextColor() != null) {
                loadingProgressText.setTextColor(GlobalGML.getListTextColor());
            }

        } else {
            if (GlobalGML.getListTextColor() != null) {
                textView1.setTextColor(GlobalGML.getListTextColor());
                textView2.setTextColor(GlobalGML.getListTextColor());
            }

            textView1.setVisibility(View.VISIBLE);
            CharSequence text1 = buildL1Text(textView1, position);
            textView1.setText(text1);

            if (hasMoreColumns(position)) {
                textView2.setVisibility(View.VISIBLE);
                textView2.setText(buildL2Text(textView2, position));
            } else {
                textView2.setVisibility(View.GONE);
            }

            loadingProgress.setVisibility(View.GONE);
            loadingProgressText.setVisibility(View.GONE);
        }
        // The arrow and its indent appear only on data rows that have columns beyond the collapsed
        // limit.
        if (!isLastItem && (this.recordCount > this.visibleCount)) {
            expandItemLayout(view);
        } else {
            collapseItemLayout(view);
        }
    }

    private SpannableStringBuilder buildL1Text(TextView textView, int position) {
        // Line one always shows sort-order column 0.
        return createItemText(textView, position, getDataSource().getSortOrder().get(0));
    }

    private SpannableStringBuilder buildL2Text(TextView textView, int position) {
        // With no rows there is nothing to build, so line two gets null.
        return getDataSource().getRowCount() == 0 ? null : buildRowText(textView, position);
    }

    /**
     * An IndexOutOfBoundsException from the row lookup yields null instead of propagating.
     */
    private SpannableStringBuilder buildRowText(TextView textView, int row) {
        Row item = null;
        try {
            item = getDataSource().getRows().get(row);
        } catch (IndexOutOfBoundsException ae) {
            return null;
        }

        SpannableStringBuilder hiddenColumns = new SpannableStringBuilder();
        boolean isFirstHiddenCol = true;
        int limit = getVisibleCountFor(row);
        // Starts at column 1 because column 0 is on line one. Example: a limit of 3 appends
        // columns 1 and 2, separated by a newline when showSeparators is on.
        for (int i = 1; i < limit; i++) {

            if (!isFirstHiddenCol && showSeparators) {
                hiddenColumns.append("\n");
            }

            ColumnDef columnDef = getDataSource().getSortOrder().get(i);

            // Each column gets its own ImageRequest, with an AdapterImageListener tied to this
            // adapter and this TextView.
            final ImageRequest imageRequest = new ImageRequest(imageLoader, getDataSource(), item, columnDef.getPropertyDef(), new AdapterImageListener(this, textView), null);

            CellSpanBuilder.appendFieldWithLabel(textView, hiddenColumns, item, columnDef, i, isFirstHiddenCol, showLabels, showSeparators, imageRequest);

            isFirstHiddenCol = false;
        }
        return hiddenColumns;
    }

    private class ActionClickListener implements View.OnClickListener {
        /**
         * Captured at bind time. getColumnLayout sets a fresh listener on every bind where the
         * arrow shows, so a recycled view points at its new position.
         */
        int position;

        ActionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            ImageView mActionImage = (ImageView) ((ViewGroup) v.getParent()).findViewById(R.id.cActionImage);
            RelativeLayout item = (RelativeLayout) v.getParent();

            if (canZoom()) {
                if (isExpanded(position)) {
                    collapseRow(position, mActionImage);
                } else {
                    expandRow(position, mActionImage);
                }
                // Rebinds only this item, so its second line grows or shrinks without refreshing
                // the whole list.
                bindListItem(item, position);
            }
        }
    }

    //true regardless
    private boolean canZoom() {
        return true;
    }

    private boolean isExpanded(int position) {
        // Pads with false up to this position, so setExpanded can be called for it afterwards.
        if (expandedRows.size() < position + 1) {
            for (int i = expandedRows.size(); i < position + 1; i++) {
                expandedRows.add(false);
            }
        }
        return expandedRows.get(position);
    }

    private void setExpanded(int position, boolean isExpanded) {
        // Needs a prior isExpanded call for this position, because ArrayList.set throws beyond the
        // current size.
        expandedRows.set(position, isExpanded);
    }

    private View getItemView(View convertView, int position) {
        View view;
        if (canZoom()) {
            view = getColumnLayout(convertView, position);
        } else {
            view = getRegionLayout(convertView, position);
        }
        // With exactly two colors, even positions use the first and odd positions the second. Any
        // other count sets the background to 0.
        if (columns != null && columns.length == 2) {
            // Alternate row colors
            if (position % 2 == 0) {
                view.setBackgroundColor(parseIntValue(columns[0]));
            } else {
                view.setBackgroundColor(parseIntValue(columns[1]));
            }
        } else {
            view.setBackgroundColor(0);
        }
        return view;
    }

    private View getColumnLayout(View convertView, int position) {
        RelativeLayout mRootLayout;
        // Reuses convertView only when it is the column layout. Before reuse, both text views are
        // passed to the image loader's releaseHolder.
        if (convertView != null && convertView.getId() == R.id.cListItemColumn) {
            mRootLayout = (RelativeLayout) convertView;
            TextView l1Holder = (TextView) mRootLayout.findViewById(R.id.cListItemL1);
            getImageLoader().releaseHolder(l1Holder);
            TextView l2Holder = (TextView) mRootLayout.findViewById(R.id.cListItemL2);
            getImageLoader().releaseHolder(l2Holder);
        } else {
            mRootLayout = (RelativeLayout) inflater.inflate(R.layout.list_item_column, null);
        }

        // Only rows whose columns exceed the collapsed limit get the tap listener and the visible
        // arrow.
        if (this.recordCount > this.visibleCount) {
            View mActionClickable = mRootLayout.findViewById(R.id.cActionClickable);
            mActionClickable.setOnClickListener(new ActionClickListener(position));
            expandItemLayout(mRootLayout);
        } else {
            collapseItemLayout(mRootLayout);
        }
        return mRootLayout;
    }

    private View getRegionLayout(View convertView, int position) {
        RelativeLayout mRootLayout;
        // Same reuse rule as getColumnLayout, keyed on the region layout id.
        if (convertView != null && convertView.getId() == R.id.cListItemRegion) {
            mRootLayout = (RelativeLayout) convertView;
        } else {
            mRootLayout = (RelativeLayout) inflater.inflate(R.layout.list_item_region, null);
        }

        View mActionImage = mRootLayout.findViewById(R.id.cActionImage);

        if (this.recordCount > this.visibleCount) {
            View mActionClickable = mRootLayout.findViewById(R.id.cActionClickable);
            mActionClickable.setOnClickListener(new ActionClickListener(position));
            mActionImage.setVisibility(View.VISIBLE);
        } else {
            mActionImage.setVisibility(View.GONE);
        }

        return mRootLayout;
    }

    private int clampVisibleCount(int visibleCount) {
        int maximum = getDataSource().getSortOrder().size();
        // -1 means the full column count; other values are capped at it.
        return visibleCount != -1 ? Math.min(visibleCount, maximum) : maximum;
    }

    
    private void animateRotation(ImageView imageView, RotationDirection direction) {
        int toDegrees = 0;
        if (direction != RotationDirection.COUNTER_CLOCKWISE) {
            toDegrees = 360;
        }

        // Spins around the image centre from 180 degrees to 0 for counter-clockwise or to 360 for
        // clockwise, over 250 ms.
        RotateAnimation anim = new RotateAnimation(180, toDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        anim.setDuration(250);
        imageView.setAnimation(anim);
    }

    private void collapseRow(int mPosition, ImageView mActionImage) {
        setExpanded(mPosition, false);
        // The up arrow marks a collapsed row and the down arrow an expanded one, matching getView.
        mActionImage.setImageDrawable(arrowUpDrawable);
        animateRotation(mActionImage, RotationDirection.COUNTER_CLOCKWISE);
    }

    private void expandRow(int mPosition, ImageView mActionImage) {
        setExpanded(mPosition, true);
        mActionImage.setImageDrawable(arrowDownDrawable);
        animateRotation(mActionImage, RotationDirection.CLOCKWISE);
    }

    private void collapseItemLayout(View item) {
        View mActionImage = item.findViewById(R.id.cActionImage);
        TextView mTextView = (TextView) item.findViewById(R.id.cListItemL1);

        mActionImage.setVisibility(View.GONE);
        // Removes the left padding that expandItemLayout adds, keeping the other three sides.
        mTextView.setPadding(0, mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom());

    }

    private void expandItemLayout(View item) {
        View mActionImage = item.findViewById(R.id.cActionImage);
        TextView mTextView = (TextView) item.findViewById(R.id.cListItemL1);

        mActionImage.setVisibility(View.VISIBLE);
        // Left padding of 6 dp, converted to pixels by ViewStyles.
        mTextView.setPadding(ViewStyles.dpToPx(6), mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom());
    }

    private boolean hasMoreColumns(int row) {
        // More than one visible column means line two has something to show.
        return getVisibleCountFor(row) > 1;
    }

    private Integer parseIntValue(StringProperty stringProperty) {
        // A null property gives a null color.
        return stringProperty != null ? CellAttributes.toColor(stringProperty.getValue()) : null;
    }


    public boolean onNextLoad() {
        Log.d("zoom", "Current size: " + Integer.toString(visibleCount));
        // True when rows show only their first column.
        return visibleCount == 1;
    }

    public boolean isMaximumZoom() {
        Log.d("zoom", "Current size: " + Integer.toString(visibleCount) + " Max size: " + Integer.toString(getDataSource().getSortOrder().size()));
        // True when the limit equals the current number of sort-order columns.
        return visibleCount == getDataSource().getSortOrder().size();
    }
}
