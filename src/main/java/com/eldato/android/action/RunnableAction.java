/*
 * Wraps a Runnable as a menu action with a fixed id and title. By default it runs under a progress
 * indicator, and setImmediate(true) runs it directly on the caller's thread.
 */
package com.eldato.android.action;

import com.eldato.android.AlertHelper;

import java.util.List;

public class RunnableAction implements Action {

    private String id;
    private Runnable action;
    private String title;
    /**
     * False unless setImmediate is called, so new instances take the progress path.
     */
    private boolean immediate;

    public RunnableAction(String id, Runnable action, String title) {
        this.id = id;
        this.action = action;
        this.title = title;
    }
    
    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }
    
    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    @Override
    public void execute(List<String> selectedRowIds, Runnable onComplete) {
        if (immediate) {
            action.run();
            if (onComplete != null) {
                onComplete.run();
            }
        } else {
            AlertHelper.runWithProgress(action, onComplete, this.getTitle(), AlertHelper.buildingMessage);
        }
    }

    @Override
    public String toString() {
        return this.title;
    }
}
