/*
 * Static factories and styling helpers that build the table's header, separator, row and text
 * cells with shared sizes, padding and theme colours from GlobalGML. Separators and header
 * placeholders get fixed ids so that isSeparator and isHeader can recognise them later.
 */
package com.eldato.android.component.cvTableView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldato.android.AlignmentUtil;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.IdProvider;
import com.eldato.model.ColumnDef;
import com.eldato.gml.GlobalGML;

public class TableViewStyles {

    /**
     * Each id is taken from IdProvider once, when the class loads.
     */
    public static final int HEADER_VIEW_ID =  IdProvider.nextId();
    public static final int SEPARATOR_VIEW_ID = IdProvider.nextId();

    /**
     * Converted once, at class load, using the current context's display metrics, so
     * AndroidApplicationProvider must already have a context. Example: 40dp at density 2.0 is
     * 80px.
     */
    public static final int MIN_HEADER_HEIGHT = dpToPx(40);
    public static final int LAST_COLUMN_PAD = dpToPx(24);

    public static enum ColumnPane { FIXED, SCROLLED };

    private static int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                AndroidApplicationProvider .getInstance().getCurrentContext().getResources().getDisplayMetrics()));
    }

    public static Drawable getHeaderBackground() {
        return GlobalGML.getListHeaderBackgroundColor();
    }

    public static int getHeaderPinchColor() {
        return GlobalGML.getListHeaderPinchColor();
    }

    public static int getHeaderTextColor() {
        return GlobalGML.getListHeaderTextColor();
    }

    public static int getTrailingPadding() {
        // A fixed pixel amount that TableViewManager adds to the last scrolled header cell so it
        // reaches past any visible width.
        return 5000;
    }

    public static boolean isSeparator(View view) { return view.getId() == SEPARATOR_VIEW_ID; }

    public static boolean isHeader(View view) { return view.getId() == HEADER_VIEW_ID; }

    public static View newSeparatorView(Context context) {
        return newSeparatorViewWithBackground(context, false);
    }

    public static View newSeparatorViewWithBackground(Context context, boolean useBackground) {
        View separator = new View(context);
        separator.setId(SEPARATOR_VIEW_ID);
        // The mask keeps the alpha byte of the ARGB colour; an alpha of zero means a fully
        // transparent separator, so the header background is drawn instead when useBackground is
        // set.
        if ((GlobalGML.getListSeparatorColor() &  0xFF000000) == 0 && useBackground) {
            separator.setBackgroundDrawable( getHeaderBackground());
        } else {
            separator.setBackgroundColor(GlobalGML.getListSeparatorColor());
        }
        // This 2px width matches the +2 per separator in TableViewManager's width sums.
        separator.setLayoutParams(new ViewGroup.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT));
        return separator;
    }

    public static TextView newHeaderView(Context context) {
        TextView headerView = newTextCell(context);
        headerView.setId(HEADER_VIEW_ID);
        headerView.setText("");
        return headerView;
    }

    public static LinearLayout newRowLayout(Context context, int height) {
        LinearLayout row = new LinearLayout(context);
        // AbsListView params because rows are placed in a ListView; the height is fixed and the
        // width wraps.
        row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, height));
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Single-line cells ellipsized at the end, 24sp text and 10px side padding; the list text
     * colour is applied only when one is set.
     */
    public static TextView newTextCell(Context context) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
        textView.setPadding(10, 0, 10, 0);
        if (GlobalGML.getListTextColor() != null) {
            textView.setTextColor(GlobalGML.getListTextColor());
        }
        return textView;
    }

    /**
     * Uses the same text size, padding and wrap-content params as newTextCell, so header and body
     * cells measure alike, but with header colours.
     */
    public static void styleHeaderCell(HeaderCell textView, ColumnDef column) {
        AlignmentUtil.applyAlignment(textView, column.getPropertyDef());
        textView.setTextColor(getHeaderTextColor());
        textView.setCellTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
        textView.setBackgroundDrawable(getHeaderBackground());
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setPadding(10, 0, 10, 0);
    }




}
