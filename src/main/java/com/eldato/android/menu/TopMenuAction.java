/*
 * Placeholder entry labelled Top Menu with a null id; performing it always throws a
 * RuntimeException.
 */
package com.eldato.android.menu;

import java.util.List;

public class TopMenuAction implements MenuAction {
	@Override
	public String getId() {
		return null;
	}
	@Override
	public void perform(List<String> pIgnoredTargetObjectIds, Runnable pRefreshUIRunnable) {
		throw new RuntimeException("Not allowed");
	}
	@Override
	public String toString() {
		return "Top Menu";
	}
}
