/*
 * List adapter that mirrors a RowSet with placeholder items, so the ListView knows how many rows
 * to draw while subclasses take the real content from the row set by position. It keeps tapped row
 * ids for single or multi selection and highlights matching rows, and it pages data in through the
 * QueryController found via the store for the row set's source. Fetches run through
 * AlertHelper.runWithProgress; the loading flag blocks overlapping fetches, and each finish
 * callback calls refreshUi to resync the placeholder count and call the load hooks.
 */
package com.eldato.android;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.core.ClientApplication;
import com.app.client.core.Messages;
import com.b.app.binding.QueryController;
import com.client.app.core.control.dialog.LegacyListModel;
import com.app.client.core.data.store.ErrorFilter;
import com.eldato.android.util.AdapterImageListener;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.ImageRequest;
import com.eldato.gml.GlobalGML;
import com.eldato.model.ColumnDef;
import com.app.core.format.Row;
import com.app.core.format.RowSet;

import java.util.ArrayList;

public class SelectableListAdapter extends ArrayAdapter<SelectableListAdapter.DummyItem> {

    /**
     * One shared instance is added over and over, so items hold no per-row data and each remove()
     * call drops a single occurrence.
     */
    protected static DummyItem placeholderItem = new DummyItem();
    /**
     * A new page is requested once fewer than this many rows remain below the current position.
     */
    private static int pageSize = 10;
    
    public static class DummyItem {
        String label = "DUMMY";
    }

    AsyncImageLoader imageLoader;
    /**
     * Ids of tapped rows in tap order; single-select mode keeps at most one.
     */
    private ArrayList<String> tapObjectIDs;
    private boolean markSelections = true;


    private RowSet dataSource;
    private ListView listView;
    private boolean loading;
    /**
     * NEVER until the first paging fetch, then FIRST or NEXT; reload always sets FIRST.
     * refreshItems reads it to choose the hook to call.
     */
    private LoadState loadState = LoadState.NEVER;

	private SelectMode selectMode = SelectMode.SINGLE_SELECT_MODE;

    protected boolean isLoading() {
        return loading;
    }

    protected void setLoading(boolean loading) {
        this.loading = loading;
    }

	public AsyncImageLoader getImageLoader()
	{  
		return this.imageLoader;
	}

    protected LoadState getLoadState() {
        return loadState;
    }

    protected void setLoadState(LoadState loadState) {
        this.loadState = loadState;
    }
    
    protected LegacyListModel getStore() {
        // Looks up the dialog model through the application connection by the key of the row set's
        // source; the result can be null, which loadMoreIfNeeded checks before paging.
        return AndroidApplicationProvider.getInstance().getConnection().findDialogByKey(ClientApplication.keyOf(dataSource.getSource()));
    }

    protected ListView getListView() {
        return listView;
    }
    
    public boolean getMarkSelections() {
        return this.markSelections;
    }

    public void setMarkSelections(boolean markSelections) {
        this.markSelections = markSelections;
    }
    
    protected RowSet getDataSource() {
        return this.dataSource;
    }


    protected QueryController getRemoteBinding() {
        // Requires a store; the child controller for the row set's source is cast to
        // QueryController.
        return (QueryController)getStore().getChildController(this.dataSource.getSource());
    }
    
    public SelectMode getSelectMode() {
    	return this.selectMode;
    }
    
    public ArrayList<String> getTapObjectIDs() {
    	return tapObjectIDs;
    }
    

    /**
     * Example, single mode: [a], tap a gives [], then tap b gives [b]. Multi mode: [a], tap b
     * gives [a, b], then tap a gives [b].
     */
    public void setTapObjectID(String objID) {
    	if (this.selectMode == SelectMode.SINGLE_SELECT_MODE) {
			if (this.tapObjectIDs.contains(objID))
				this.tapObjectIDs.remove(objID); // toggle - off
			else {
				this.tapObjectIDs.clear(); // toggle - on
				this.tapObjectIDs.add(objID);
			}
    	} else if (this.selectMode == SelectMode.MULTI_SELECT_MODE) {
    		if (this.tapObjectIDs.contains(objID))
    			this.tapObjectIDs.remove(objID); // toggle - off
    		else
    			this.tapObjectIDs.add(objID); // toggle - on
                
    	}
    }
    

    public enum LoadState { NEVER, FIRST, NEXT }

	public enum SelectMode {
		SINGLE_SELECT_MODE,
		MULTI_SELECT_MODE
	}
    

    // constructor ===========================================

    public SelectableListAdapter(Context context, RowSet dataSource, ListView target, AsyncImageLoader imageLoader) {
        // The item list starts empty; refreshItems fills it with placeholders.
        super(context, 1, 1, new ArrayList<DummyItem>());
        this.imageLoader = imageLoader;
        this.dataSource = dataSource;
        this.listView = target;
        this.tapObjectIDs = new ArrayList<String>();
    }


    // public methods ========================================

    public void refreshUi() {
        // The item count is resynced from the row set before the ListView is told to redraw.
        refreshItems(dataSource.getRowCount());
        notifyDataSetChanged();
    }
    
    public void reload() {
        reload(null, null);
    }
    
    public void reload(String message1, String message2) {
        // A reload during a running fetch is refused with a busy toast, not queued.
        if(isLoading()) {
            AlertHelper.showToast(Messages.server_currently_busy, Toast.LENGTH_SHORT);
            return;
        }

        setLoadState(LoadState.FIRST);
        setLoading(true);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetches at least 20 rows, or as many as are shown if that is more, so a
                    // reload does not shrink the list; e.g. 35 shown items refetch 35.
                    int count = Math.max(SelectableListAdapter.this.getCount(), 20);
                    getRemoteBinding().fetchPage(2, count);
                } catch (Throwable t) {
                    // The error is shown only while a binding can still be found.
                    if (getRemoteBinding() != null) {
                        AlertHelper.showError(t);
                    }
                }
            }
        };
        Runnable onFinish = new Runnable() {

            @Override
            public void run() {
                // Loading is cleared only after the refresh, so scrolling cannot start another
                // fetch while the items are being rebuilt.
                refreshUi();
                setLoading(false);
            }
        };
        // message1 picks custom progress text; message2 is used only alongside it.
        if (message1 == null) {
            AlertHelper.runWithProgress(r, onFinish);
        } else {
            AlertHelper.runWithProgress(r, onFinish, message1, message2);
        }
    }

	/* Protected Methods */

    protected SpannableStringBuilder createItemText(TextView tv, int pos, ColumnDef columnDef) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
            if (tv != null) {
                tv.setBackgroundDrawable(null);
                AlignmentUtil.applyAlignment(tv, columnDef.getPropertyDef());
            }
        // With no rows the no-data message is returned for any position, so the single placeholder
        // that refreshItems keeps shows it.
        if(getDataSource().getRowCount() == 0) {
            sb.append(Messages.no_data_);
        } else {
            try {
                Row row = (Row) getDataSource().getRows().get(pos);
                // The image request carries the loader, row set, row and column, with
                // AdapterImageListener bound to this adapter and text view, so image fields can be
                // filled asynchronously.
                CellSpanBuilder.appendFieldToView(tv, sb, row, columnDef, 
                (new ImageRequest(imageLoader, getDataSource(), row, columnDef.getPropertyDef(),
                                  new AdapterImageListener(this, tv), null)));
				return sb;
            } catch (ArrayIndexOutOfBoundsException aioobxcptn) {
				// A position past the row list gives null instead of text, so callers must handle
				// null.
				return null;
			} catch (IndexOutOfBoundsException ioobe) {
				return null;
			}
        }
		return sb;
    }
	
	protected String getObjectIdAt(int pos) {
	    String objectId = null;
	    try {
    	    // Any failure, a bad position included, gives null, which highlightIfSelected treats
    	    // as not selected.
    	    Row row = (Row) getDataSource().getRows().get(pos);
    	    if (row != null) {
    	        objectId = row.getRowId();
    	    }
	    } catch (Exception e) {
	        // anything goes wrong return null
	    }
	    return objectId;
	}

    protected boolean isLastItem(int position) {

        // True only for the final position once the row set reports no more data.
        return ((!dataSource.hasMore()) && (position == getCount()-1));
    }

    protected void loadMoreIfNeeded(int position) {

        if(ClientApplication.hasInstance()) {
            if (getStore() == null || getRemoteBinding().getContext().isSuspended() || dataSource.hasMore()) {
                // no store, a call still in progress, or nothing more to fetch
                return;
            }

            // Example: 30 rows and position 22 leave 7, below pageSize, so a page is requested;
            // position 15 leaves 14 and nothing is fetched.
            int itemsLeft = (dataSource.getRowCount() - (position + 1)); // items left to display in the list view
            if (itemsLeft < pageSize && !isLoading()) {
                // The first paging fetch counts as FIRST, so refreshItems calls onFirstLoad after
                // it.
                if (getLoadState() == LoadState.NEVER) {
                    setLoadState(LoadState.FIRST);
                } else {
                    setLoadState(LoadState.NEXT);
                }
                setLoading(true);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Requests the next page through the binding; exceptions that
                            // ErrorFilter marks ignorable are dropped without a message.
                            getRemoteBinding().navigate(1);
                        } catch (Exception e) {
                            if(!(ErrorFilter.isIgnorable(e))) {
                                AlertHelper.showError(e);

                                // reset hasMore, if no records fetched already
                                if (!dataSource.hasMore() && dataSource.getRowCount() == 0) {
                                    dataSource.setHasMore(true);
                                }
                            }
                        }
                    }
                };
                Runnable onFinish = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            refreshUi();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        } finally {
                            // Cleared in finally, so a refresh that throws cannot leave the
                            // adapter marked as loading.
                            setLoading(false);
                        }
                    }
                };
                AlertHelper.runWithProgress(r, onFinish);
            }
        }
    }

	/**
	 * Only ever sets the selected colour; the background of an unselected row is not reset here.
	 */
	protected void highlightIfSelected(int position, View rowView) {
		boolean selected = false;
		if (this.markSelections && this.getTapObjectIDs() != null) {

			String objectId = getObjectIdAt(position);
			if (objectId == null) selected = false;
			else {
				if (this.tapObjectIDs.contains(objectId))
					selected = true;
				else
					selected = false;
			}
		}
		if (selected)
			rowView.setBackgroundColor(GlobalGML.getListItemSelectedColor());
	}

    protected void onFirstLoad() {
        // hook called when the first page is shown
    }

    private void onNextLoad() {
        // called when a following page is shown
    }


    // internal methods ======================================

    protected void refreshItems(int itemCount) {

        // Hooks run before the count changes, and the load state is not reset, so a later refresh
        // calls the same hook again.
        if (getLoadState() == LoadState.FIRST) {
            onFirstLoad();
        } else if (getLoadState() == LoadState.NEXT) {
            onNextLoad();
        }

        // Example, rows 5 and no more data: itemCount becomes 6; a list of 8 items is cleared and
        // refilled to 6, a list of 3 grows to 6.
        if (!dataSource.hasMore()) {
            itemCount++;
        }

        if (!dataSource.hasMore() || getCount() != (itemCount + 1)) {
            if (getCount() > itemCount) {
                clear();
            }
        } else {
            // Reached when more data exists and the list holds exactly itemCount + 1 items; e.g. 5
            // rows and 6 items drop to 5. A lone item is kept.
            if(getCount() != 1)
                remove(placeholderItem);
        }

        // Adds placeholders up to itemCount and never leaves the list empty, so zero rows still
        // give one placeholder row.
        while (getCount() < itemCount || getCount() == 0) {
            add(placeholderItem);
        }

    }

}
