/*
 * Callback for call start and end records and for status messages.
 */
package com.eldato.model;

public interface CallListener
{
	public void onStart(CallRecord pCallRec);

	public void onEnd(CallRecord pCallRec);

    public void onStatus(String message);
}
