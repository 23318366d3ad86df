package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;
import com.eldato.android.AlertHelper;

import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * Runs one request at a time: every instance shares one fair permit, and cancel() reaches
 * whichever call is in flight.
 */
public class JsonCall
{
	private final static Object activeLock = new Object();
	/**
	 * Written and cleared only under activeLock, so cancel() and performCall() see the same
	 * transport.
	 */
	private static JsonTransport activeRequest;
	/**
	 * Set by cancel() only when other calls are waiting for the permit. Those waiting calls then
	 * throw CommunicationAbortedException instead of sending.
	 */
	private static boolean aborted;
	/**
	 * Start time in milliseconds of the most recent call, or 0 after resetLastCallTime().
	 */
	private static long abortActive = 0;
	/**
	 * Shared by all instances; the first id handed out is 0.
	 */
	private static int idCounter = 0;
    private static Semaphore callSemaphore = new Semaphore(1, true);

	private static Object idLock = new Object();
	private boolean omitParams; // when set, the request is sent without a JSON body
	private String sessionId;
	private c_2 requestObject;
	private c_2 paramsObject;
	private String hostUrl;
	private String tenantId;
	private String clientId;

	/**
	 * Raw-call constructor: no tenant or session, and omitParams makes the body null and a method
	 * optional.
	 */
	public JsonCall(String pHostURL)
	{
		omitParams = true;
		setHostUrl(pHostURL);
		setRequest(new c_2());
		setParams(new c_2());
	}

	/**
	 * omitParams stays false, so a method must be set before perform().
	 */
	public JsonCall(String pHostURL, String pTenantId, String pSessionId)
	{
		setHostUrl(pHostURL);
		setSessionId(pSessionId);
		setTenantId(pTenantId);
		setRequest(new c_2());
		setParams(new c_2());
	}

	/**
	 * Returns the transport's result, or false when nothing is in flight. Waiting calls are
	 * flagged only if some exist, so cancelling a lone call does not fail the next one.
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

                // Cleared here so a second cancel() finds nothing to cancel.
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
		return getRequest().a("method", (String) null);
	}

	public final void setMethod(String pMethod) throws b_2
	{
		getRequest().a("method", (Object) pMethod);
	}

	public final void setParam(String pName, Object pValue) throws b_2
	{
		getParams().a(pName, pValue);
	}

	public final String getHostUrl()
	{
		return hostUrl;
	}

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

	public final c_2 perform() throws b_2, IOException
	{
		return performSerialized(getHostUrl() + "/" + getTenantId() + "/" + getSessionId());
	}

	public final c_2 performRaw() throws b_2, IOException
	{
		return performSerialized(getHostUrl());
	}

	/**
	 * The permit is held for the whole call. An interrupted wait throws b_2 before the try, so
	 * release only runs after a successful acquire.
	 */
	private final c_2 performSerialized(final String hostURL) throws b_2, IOException
	{
        try
        {
            callSemaphore.acquire();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            throw new b_2(e.getMessage());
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
            // Reset only when nobody is waiting, so every call queued at cancel time still sees
            // the flag.
            if (callSemaphore.getQueueLength() == 0)
            {
                aborted = false;
            }

            callSemaphore.release();
        }

	}

	private final c_2 performCall(final String hostURL) throws b_2, IOException
	{
        c_2 result = null;
        abortActive = System.currentTimeMillis();

        CallListenerHub.getInstance().notifyStatus("JSONCall.perform-1");

        c_2 request = getRequest();
        // A new id is drawn on every perform, even when the same JsonCall is performed again.
        request.b("id", nextId());
        request.a("params",  getParams());

        CallListenerHub.getInstance().notifyStatus("JSONCall.perform-2");
        String responseString = "";

        CallRecord callRecord = null;
        String requestString = "";

        int serverElapsed = -1;

        try
        {
            // Fails before any CallRecord exists, so no start or end notification is sent.
            if (this.getMethod() == null && !this.omitParams)
            {
                throw new CommunicationAbortedException("Method has not been set");
            }

            // Captured before sending so the request size is still recorded if the send fails.
            requestString = request.toString();

            CallListenerHub.getInstance().notifyStatus("JSONCall.perform-3");
            callRecord = new CallRecord(this.getRequest());

            CallListenerHub.getInstance().notifyStart(callRecord);

            CallListenerHub.getInstance().notifyStatus("JSONCall.perform-4");


            // Published under the lock so cancel() can reach the transport while sendRequest
            // blocks.
            synchronized (JsonCall.activeLock)
            {
                activeRequest = new HttpJsonTransport();
                activeRequest.setCookieHeader(hostURL);
            }

            // Sent outside the lock; holding it would make cancel() wait for the response.
            responseString = activeRequest.sendRequest(this.omitParams ? null : request);
            synchronized (JsonCall.activeLock)
            {
                activeRequest = null;
            }

            CallListenerHub.getInstance().notifyStatus("JSONCall.perform-5");

            try
            {
                // Text not starting with "{" and parse failures both surface as RuntimeException
                // wrapping the cause.
                if (!responseString.startsWith("{"))
                {
                    throw new b_2(responseString);
                }
                else
                {
                    result = new c_2(responseString);
                }
            }
            catch (Exception ex)
            {
                System.out.println("JSON construction failed.");
                System.out.println("Result string:" + responseString);
                throw new RuntimeException(ex);
            }

            // elapsed time reported in the response, -1 when absent
            if (result.i("elapsedTime"))
            {
                serverElapsed = result.d("elapsedTime");
            }
            else
            {
                serverElapsed = -1;
            }
            result.a("connectorCallString", (Object) "");
            result.b("connectorCallTime", -1);
            result.a("connectorResultString", (Object) "");
            result.b("connectorResultTime", -1);
            result.b("connectorElapsedTime", -1);
        }
        finally
        {
            // The end notification fires on failure too, with a null result.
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
            // Session-not-found and session-expired replies set the busy state, and the result is
            // still returned.
            if (result.i("exception"))
            {
                ServerException serverException = new ServerException((c_2) result.a("exception"));
                if (serverException.getName().equals("com.selnero.core.dialog.SessionNotFoundException")
                        || serverException.getName().equals("com.selnero.core.dialog.SessionExpiredException"))
                {
                    AlertHelper.setBusy(true);
                }
            }
        }

        return result;
    }

	private c_2 getRequest()
	{
		return requestObject;
	}

	private void setRequest(c_2 pRequestObject)
	{
		requestObject = pRequestObject;
	}

	/**
	 * Separate from activeLock, so allocating an id never waits on cancel().
	 */
	private int nextId()
	{
		synchronized (JsonCall.idLock)
		{
			return JsonCall.idCounter++;
		}
	}

	private c_2 getParams()
	{
		return this.paramsObject;
	}

	private void setParams(c_2 pParamsObject)
	{
		this.paramsObject = pParamsObject;
	}
}
