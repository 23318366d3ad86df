package com.eldato.android.component;

/**
 * A view that holds an edit not yet committed, and is told when another field's value changed so
 * it can commit that edit before it loses focus.
 */
public interface PendingChangeAware {

	public void onPendingChangeActivity();
}
