package com.eldato.android.component.cvTableView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * One pane of the table's rows. Its touches also go, through the TableViewManager, to the other
 * pane's list, so both scroll together. While disabled (during a column resize) it does not
 * scroll; touch listeners still see the events.
 */
public class LinkedListView extends ListView {

    /**
     * "FIXED" or "SCROLLED".
     */
    private String type;
    private TableViewManager tableViewManager;
    private boolean cvEnabled = true;

    public LinkedListView(Context context) {
        super(context);
    }

    public LinkedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTableViewManager(TableViewManager tableViewManager) {
        this.tableViewManager = tableViewManager;
        tableViewManager.onAttachListView(this);
    }

    public void setCvEnabled(boolean enabled) {
        this.cvEnabled = enabled;
    }

    /**
     * This list handles the event first, so its own touch listener sees it before the peer's.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        if (tableViewManager != null) {
            tableViewManager.forwardTouchToPeer(this, ev);
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return cvEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !cvEnabled || super.onTouchEvent(ev);
    }
}
