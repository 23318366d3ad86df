/*
 * Menu action backed by a plain Runnable, run synchronously on the caller's thread and followed by
 * the optional refresh callback; target ids are ignored.
 */
package com.eldato.android.menu;

import java.util.List;

public class RunnableMenuAction implements MenuAction {
	private String fId;
	private Runnable fRunnable;
	private String fTitle;
	public RunnableMenuAction(String pId, Runnable pRunnable, String pTitle) {
		fId = pId;
		fRunnable = pRunnable;
		fTitle = pTitle;
	}
	@Override
	public String getId() {
		return fId;
	}
	@Override
	public void perform(List<String> pIgnoredTargetObjectIds, Runnable pRefreshUIRunnable) {
		fRunnable.run();
		if (pRefreshUIRunnable != null) {
			pRefreshUIRunnable.run();
		}
	}
	@Override
	public String toString() {
		return fTitle;
	}
}
