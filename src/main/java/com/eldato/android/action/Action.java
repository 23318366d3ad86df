/*
 * Contract for menu entries: each supplies an id and a title, and runs against selected row ids
 * before a completion callback.
 */
package com.eldato.android.action;

import java.util.List;

public interface Action {
	
	public static class ActionLookup {
		/**
		 * Returns the first action in list order whose non-null id equals actionId. A null
		 * actionId or no match gives null.
		 */
		public static Action findById(String actionId, List<Action> actions) {
			if (actionId != null) {
				for (Action action : actions) {
					if (action.getId() != null && action.getId().equals(actionId)) {
						return action;
					}
				}
			}
			return null;
		}
	}

	public String getId();

	public String getTitle();

	public void execute(List<String> selectedRowIds, Runnable onComplete);
}
