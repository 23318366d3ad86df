/*
 * Sends one JSON request to a server over HttpJsonTransport and returns the parsed JSON reply,
 * running at most one call at a time across the process. perform and performRaw differ only in
 * target address; both go through performSerialized, which holds a fair single-permit semaphore,
 * then performCall, which stamps an id and params, reports progress to CallListenerHub, registers
 * the transport so cancel can reach it, and parses the reply. The static fields activeRequest,
 * aborted and abortActive are shared by every instance.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;
import com.eldato.android.AlertHelper;

import java.io.IOException;
import java.util.concurrent.Semaphore;

public class JsonCall
{
	/**
	 * Guards activeRequest between cancel and performCall.
	 */
	private final static Object activeLock = new Object();
	private static JsonTransport activeRequest;
	/**
	 * Set by cancel when calls are waiting for the permit, so each waiting call throws
	 * CommunicationAbortedException once it gets in; cleared by a call that releases while nobody
	 * is waiting.
	 */
	private static boolean aborted;
	/**
	 * Time in milliseconds when the most recent call started, or 0 after resetLastCallTime.
	 */
	private static long abortActive = 0;
	/**
	 * Shared source of request ids, starting at 0 and guarded by idLock.
	 */
	private static int idCounter = 0;
    /**
     * One permit, granted in arrival order, serializes all calls.
     */
    private static Semaphore callSemaphore = new Semaphore(1, true);

	private static Object idLock = new Object();
	private boolean omitParams; // when set, the request is sent without a JSON body
	private String sessionId;
	private JSONObject requestObject;
	private JSONObject paramsObject;
	private String hostUrl;
	private String tenantId;
	private String clientId;

	/**
	 * Raw-call constructor with no tenant or session; omitParams is set, so the method check is
	 * skipped.
	 */
	public JsonCall(String pHostURL)
	{
		omitParams = true;
		setHostUrl(pHostURL);
		setRequest(new JSONObject());
		setParams(new JSONObject());
	}

	/**
	 * Session constructor; omitParams stays false, so setMethod must be called before perform.
	 */
	public JsonCall(String pHostURL, String pTenantId, String pSessionId)
	{
		setHostUrl(pHostURL);
		setSessionId(pSessionId);
		setTenantId(pTenantId);
		setRequest(new JSONObject());
		setParams(new JSONObject());
	}

	/**
	 * Cancels the running call if any and returns what the transport's cancel reports, or false
	 * when no call is active. Clearing activeRequest here means a second cancel before the next
	 * call starts returns false.
	 */
	public static boolean cancel()
	{
		boolean result = false;

		synchronized (JsonCall.activeLock)
		{
			if (JsonCall.activeRequest != null)
			{
                if (JsonCall.callSemaphore.getQueueLength() > 0)
                {
                    aborted = true;
                }

				result = JsonCall.activeRequest.cancel();

                JsonCall.activeRequest = null;
			}
		}

		return result;

	}

    public static void resetLastCallTime()
    {
        abortActive = 0;
    }

	public static long getLastCallTime()
	{
		return abortActive;
	}

	public final String getTenantId()
	{
		return this.tenantId;
	}

	public final void setTenantId(String pTenantId)
	{
		this.tenantId = pTenantId;
	}

	public final String getMethod()
	{
		return getRequest().optString("method", (String) null);
	}

	public final void setMethod(String pMethod) throws JSONException
	{
		getRequest().put("method", (Object) pMethod);
	}

	public final void setParam(String pName, Object pValue) throws JSONException
	{
		getParams().put(pName, pValue);
	}

	public final String getHostUrl()
	{
		return hostUrl;
	}

	/**
	 * Accepts only strings beginning with http, which admits both http and https; anything else,
	 * or null, throws IllegalArgumentException.
	 */
	private void setHostUrl(String pHostURL)
	{
		if (pHostURL == null)
		{
			throw new IllegalArgumentException("pHostURL cannot be null.");
		}

		if (!pHostURL.startsWith("http"))
		{
			throw new IllegalArgumentException("Host URL protocol must be http or https: " + pHostURL);
		}

		hostUrl = pHostURL;
	}

	public final void setClientId(String pClientId)
	{
		this.clientId = pClientId;
	}

	public final String getSessionId()
	{
		return this.sessionId;
	}

	private void setSessionId(String pSessionId)
	{
		this.sessionId = pSessionId;
	}

	public final JSONObject perform() throws JSONException, IOException
	{
		return performSerialized(getHostUrl() + "/" + getTenantId() + "/" + getSessionId());
	}

	/**
	 * Posts to the host address exactly as given.
	 */
	public final JSONObject performRaw() throws JSONException, IOException
	{
		return performSerialized(getHostUrl());
	}

	/**
	 * The permit is held for the whole call. An interrupted wait throws JSONException before the try, so
	 * release only runs after a successful acquire.
	 */
	private final JSONObject performSerialized(final String hostURL) throws JSONException, IOException
	{
        try
        {
            // The permit is taken before aborted is checked, so a call that was waiting when
            // cancel ran sees the flag.
            callSemaphore.acquire();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            throw new JSONException(e.getMessage());
        }

        try
        {
            if (aborted)
            {
                throw new CommunicationAbortedException("Communications aborted.");
            }
            return this.performCall(hostURL);
        }
        finally
        {
            // Only a releaser that leaves no waiters clears aborted, so every call queued at
            // cancel time is rejected before the flag resets.
            if (callSemaphore.getQueueLength() == 0)
            {
                aborted = false;
            }

            callSemaphore.release();
        }

	}

	/**
	 * Performs one request; the caller must hold the semaphore permit.
	 */
	private final JSONObject performCall(final String hostURL) throws JSONException, IOException
	{
        JSONObject result = null;
        // Recorded first, so getLastCallTime reflects this attempt even when it fails.
        abortActive = System.currentTimeMillis();

        CallListenerHub.getInstance().notifyStatus("JSONCall.perform-1");

        JSONObject request = getRequest();
        // Each attempt gets a fresh id, and params replaces any earlier value, so the same
        // JsonCall can be performed again.
        request.put("id", nextId());
        request.put("params",  getParams());

        CallListenerHub.getInstance().notifyStatus("JSONCall.perform-2");
        String responseString = "";

        CallRecord callRecord = null;
        String requestString = "";

        int serverElapsed = -1;

        try
        {
            // Only session calls need a method, since raw calls send no body.
            if (this.getMethod() == null && !this.omitParams)
            {
                throw new CommunicationAbortedException("Method has not been set");
            }

            requestString = request.toString();

            CallListenerHub.getInstance().notifyStatus("JSONCall.perform-3");
            // The record is created after the method check, so a rejected call sends no start or
            // end notices.
            callRecord = new CallRecord(this.getRequest());

            CallListenerHub.getInstance().notifyStart(callRecord);

            CallListenerHub.getInstance().notifyStatus("JSONCall.perform-4");


            JsonTransport transport = new HttpJsonTransport();
            // The transport is published and given cookies under activeLock, so cancel sees either
            // no transport or a ready one.
            synchronized (JsonCall.activeLock)
            {
                activeRequest = transport;
                transport.setCookieHeader(hostURL);
            }

            try
            {
                responseString = transport.sendRequest(this.omitParams ? null : request);
            }
            finally
            {
                // Cleared in finally so a failed send does not leave a stale transport for cancel.
                synchronized (JsonCall.activeLock)
                {
                    activeRequest = null;
                }
            }

            CallListenerHub.getInstance().notifyStatus("JSONCall.perform-5");

            try
            {
                // A body not starting with a brace is treated as error text; it and any parse
                // failure reach the caller as RuntimeException wrapping the cause, after the text
                // is printed.
                if (!responseString.startsWith("{"))
                {
                    throw new JSONException(responseString);
                }
                else
                {
                    result = new JSONObject(responseString);
                }
            }
            catch (Exception ex)
            {
                System.out.println("JSON construction failed.");
                System.out.println("Result string:" + responseString);
                throw new RuntimeException(ex);
            }

            // elapsed time reported in the response, -1 when absent
            if (result.has("elapsedTime"))
            {
                serverElapsed = result.getInt("elapsedTime");
            }
            else
            {
                serverElapsed = -1;
            }
            // Connector fields are set to empty strings and -1 on every parsed reply, overwriting
            // any the server sent.
            result.put("connectorCallString", (Object) "");
            result.put("connectorCallTime", -1);
            result.put("connectorResultString", (Object) "");
            result.put("connectorResultTime", -1);
            result.put("connectorElapsedTime", -1);
        }
        finally
        {
            // Runs even when sending or parsing throws, so listeners get an end notice with a null
            // result and the sizes known so far; responseString is still empty if the send failed.
            if (callRecord != null)
            {
                callRecord.complete(result, serverElapsed,
                        (responseString == null) ? 0 : responseString.length(), requestString.length());
                CallListenerHub.getInstance().notifyEnd(callRecord);

            }
        }

        CallListenerHub.getInstance().notifyStatus("JSONCall.perform-7");

        if (result != null)
        {
            // Session-not-found and session-expired exceptions from the server turn on
            // AlertHelper.setBusy; the reply is still returned unchanged.
            if (result.has("exception"))
            {
                ServerException serverException = new ServerException((JSONObject) result.get("exception"));
                if (serverException.getName().equals("com.selnero.core.dialog.SessionNotFoundException")
                        || serverException.getName().equals("com.selnero.core.dialog.SessionExpiredException"))
                {
                    AlertHelper.setBusy(true);
                }
            }
        }

        return result;
    }

	private JSONObject getRequest()
	{
		return requestObject;
	}

	private void setRequest(JSONObject pRequestObject)
	{
		requestObject = pRequestObject;
	}

	/**
	 * Ids are unique across instances within the process until the int counter wraps.
	 */
	private int nextId()
	{
		synchronized (JsonCall.idLock)
		{
			return JsonCall.idCounter++;
		}
	}

	private JSONObject getParams()
	{
		return this.paramsObject;
	}

	private void setParams(JSONObject pParamsObject)
	{
		this.paramsObject = pParamsObject;
	}
}
