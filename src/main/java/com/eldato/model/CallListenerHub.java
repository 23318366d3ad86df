/*
 * Lazily created single hub that forwards call start, end and status events to every registered
 * listener in registration order.
 */
package com.eldato.model;

import java.util.ArrayList;
import java.util.List;

public class CallListenerHub
{
	public static final CallListenerHub getInstance()
	{
		if (CallListenerHub.instance == null)
		{
			CallListenerHub.instance = new CallListenerHub();
		}

		return CallListenerHub.instance;
	}

    public static CallListenerHub instance;
	private List<CallListener> listeners;
	/**
	 * Starts at 1 and is incremented before each start notice, so the first notifyStart returns 2.
	 */
	private int callCount;

	protected CallListenerHub()
	{
		callCount = 1;
		this.listeners = new ArrayList<CallListener>();
	}

	/**
	 * Duplicates are kept, so a listener added twice hears each event twice.
	 */
	public void addListener(CallListener pListener)
	{
		listeners.add(pListener);
	}

	int notifyStart(CallRecord pCallRec)
	{
		callCount++;
		// A listener that throws stops the remaining listeners, and the exception reaches the
		// caller.
		for (CallListener listener : this.listeners)
		{
			listener.onStart(pCallRec);
		}
		return callCount;
	}

	void notifyEnd(CallRecord pCallRec)
	{
		for (CallListener listener : this.listeners)
		{
			listener.onEnd(pCallRec);
		}
	}

    public void notifyStatus(String pStatus)
    {
        for (CallListener listener : this.listeners)
        {
            listener.onStatus(pStatus);
        }
	}
}
