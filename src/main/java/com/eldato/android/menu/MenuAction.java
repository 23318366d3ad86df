/*
 * Menu entries: an id plus an action run on target ids.
 */
package com.eldato.android.menu;

import java.util.List;

public interface MenuAction {
	String getId();
	void perform(List<String> pTargetObjectIds, Runnable pRefreshUIRunnable);
}
