package com.eldato.android.component.cvTableView;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Header cell of a table column. The cell on the boundary between the fixed and the scrolled
 * columns (last is true) moves that boundary on a long press: a fixed cell lets its column
 * scroll again, a scrolled cell fixes its column.
 */
public class HeaderCell extends TextView {

    public HeaderCell(Context context, final TableViewManager tableViewManager, boolean last, final boolean fixed, String title) {
        super(context);
        setId(TableViewStyles.HEADER_VIEW_ID);
        setText(title);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        setMinHeight(TableViewStyles.MIN_HEADER_HEIGHT);
        if (last) {
            setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    tableViewManager.stepFixedColumnCount(!fixed);
                    return true;
                }
            });
        }
    }

    public void setCellTextSize(int unit, float size) {
        setTextSize(unit, size);
    }
}
