/*
 * Captures one JSON call: the request, start time and a process-wide id at construction, then
 * completion time, result, sizes and elapsed times when complete runs. JsonCall creates it and
 * hands it to CallListenerHub listeners.
 */
package com.eldato.model;

import org.json.JSONObject;

import java.util.Date;

public class CallRecord
{
	/**
	 * Ids start at 1 and grow by one per record.
	 */
	private static int instanceCounter = 1;
	private long elapsedMillis;
	private Date completedAt;
	private int serverElapsed;
	private int responseSize;
	private JSONObject requestObject;
	private int id;
	private int requestSize;
	private JSONObject resultObject;
	private Date startedAt;

	public CallRecord(JSONObject pRequestObj)
	{
		this.id = instanceCounter++;
		requestObject = pRequestObj;
		startedAt = new Date();
	}

	/**
	 * Reads the method from the request, or null if it has none.
	 */
	public final String getMethod()
	{
		return requestObject.optString("method", (String) null);
	}

	public final long getElapsedMillis()
	{
		return elapsedMillis;
	}

	public final Date getCompletedAt()
	{
		return completedAt;
	}

	public final int getResponseSize()
	{
		return responseSize;
	}

	public final JSONObject getRequestObject()
	{
		return requestObject;
	}

	public final JSONObject getResultObject()
	{
		return resultObject;
	}

	public final int getRequestSize()
	{
		return requestSize;
	}

	public final int getServerElapsed()
	{
		return serverElapsed;
	}

	public final Date getStartedAt()
	{
		return startedAt;
	}

	/**
	 * elapsedMillis is wall time from construction to this call; serverElapsed is the server's own
	 * figure, -1 when not reported. Until this runs the getters return null or 0.
	 */
	final void complete(JSONObject pResultObject, int pServerElapsed, int pResponseSize, int pRequestSize)
	{
		completedAt = new Date();
		resultObject = pResultObject;
		serverElapsed = pServerElapsed;
		elapsedMillis = (new Date()).getTime() - startedAt.getTime();
		responseSize = pResponseSize;
		requestSize = pRequestSize;
	}
}
