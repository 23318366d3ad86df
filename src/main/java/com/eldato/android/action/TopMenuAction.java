/*
 * Title-only placeholder action named Top Menu. Its null id never matches an id lookup, and
 * executing it throws.
 */
package com.eldato.android.action;

import java.util.List;

public class TopMenuAction implements Action {

	public TopMenuAction() {
	}

    @Override
    public String getId() {
		return null;
    }

	@Override
	public String getTitle() {
		return "Top Menu";
	}
	
    @Override
    public void execute(List<String> selectedRowIds, Runnable onComplete) {
        throw new RuntimeException("Not allowed");
    }

    @Override
    public String toString() {
        return this.getTitle();
    }

}
