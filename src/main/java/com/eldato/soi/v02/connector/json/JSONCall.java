package com.eldato.soi.v02.connector.json;

import com.eldato.android.AndroidHelper;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * One JSON call over HTTP. All instances share a fair one-permit semaphore, so only one call runs
 * at a time and waiting calls proceed in arrival order.
 */
public class JSONCall {

    public static final String ELDATO_NODE_ID = "eldatoNodeId";
    /**
     * Read on every call and loaded by reflection; it must name an IWebService with a public
     * no-argument constructor.
     */
    public static String webServiceClassName = "com.eldato.soi.v02.connector.json.WebService2";

    /**
     * Returns false when no call is active, or when the running call still holds the semaphore
     * permit. The abort flag is raised only if other calls are queued; each of them then fails
     * with "Communications aborted." once it gets the permit.
     */
    public static boolean abortWebServiceCall() {

        boolean wRequestAborted = false;
        
        synchronized(fActiveWebServiceLock) {

            if (fActiveWebService != null) {
                
                if (fBinarySemaphore.getQueueLength() > 0) {
                    // don't allow any new requests to start
                    fAbortAll = true;
                }
                
                // try to cancel the active one
                wRequestAborted = fActiveWebService.abortWebServiceCall();
                fActiveWebService = null;

                if (fBinarySemaphore.availablePermits() == 0) {
                    // a call still holds the permit, so the abort is not reported as done
                    wRequestAborted = false;
                }
            }            
        }

        return wRequestAborted;

    }

    /**
     * 0 means no activity recorded; otherwise the value is System.currentTimeMillis() at the start
     * of the last call.
     */
    public static void clearLastActivityTime() {
        fLastActivityTime = 0;
    }

    public static long getLastActivityTime() {
        return fLastActivityTime;
    }

    /**
     * Create a new instance using the supplied host url.
     * 
     * @param pHostURL The base url for the host (including scheme, host, port)
     * 
     * @param pCallPath
     *            The service path for the call.
     * 
     * @param pServiceName
     *            The service name being called.
     */
    public JSONCall(String pHostURL, String pCallPath, String pServiceName) {
    	this(pHostURL, pCallPath, pServiceName, "");
    }

    static private long fLastActivityTime = 0;

    private static boolean fAbortAll;
    private static Object fActiveWebServiceLock = new Object();
    private static IWebService fActiveWebService;

    private static int fNextId = 0;
    private static Object CLASS_LOCK = new Object();

    private static Semaphore fBinarySemaphore = new java.util.concurrent.Semaphore(1, true);

    private JSONObject fCallObject;
    private String fCallPath;
    private String fHostURL;
    private JSONObject fParams;
    private String fServerNodeId;
    private String fServiceName;
    
    /**
     * Create a new instance using the supplied host url.
     * 
     * @param pHostURL The base url for the host (including scheme, host, port)
     * @param pCallPath
     *            The service path for the call.
     * @param pServiceName
     *            The service name being called.
     * @param pServerNodeId
     *            Not used.
     */
    public JSONCall(String pHostURL, String pCallPath, String pServiceName, String pServerNodeId) {
        // The host URL is checked first, so an invalid host fails before anything else is set.
        // pServerNodeId is not stored; getServerNodeId stays null until setServerNodeId is called.
        setHostURL(pHostURL);
        setServiceName(pServiceName);
        setCallPath(pCallPath);
        setCallObject(new JSONObject());
        setParams(new JSONObject());
    }

    /**
     * Synonym for getCallObject().optString("method", null)
     * 
     * @return The name of the method to invoke via this JSON call.
     */
    public final String getMethod() {
        return getCallObject().optString("method", null);
    }

    /**
     * Synonym for getCallObject().put("method", pMethod)
     * 
     * @param pMethod
     *            The name of the method to invoke via this JSON call.
     */
    public final void setMethod(String pMethod) throws JSONException {
        getCallObject().put("method", pMethod);
    }

    /**
     * Retrieve an arbitrary parameter.
     * 
     * @param pName
     *            The name of the parameter.
     * @return The parameter.
     */
    public final Object getParam(String pName) throws JSONException {
        return getParams().get(pName);
    }

    /**
     * Set an arbitrary parameter.
     * 
     * @param pName
     *            The name of the parameter to be set.
     * @param pValue
     *            The value of the parameter to be set.
     */
    public final void setParam(String pName, Object pValue) throws JSONException {
        getParams().put(pName, pValue);
    }

    /**
     * Retrieve the host URL.
     * 
     */
    public final String getHostURL() {
        return fHostURL;
    }

    /**
     * Set the host URL
     * 
     * @param pHostURL The base url for the host.
     * 
     * @throws IllegalArgumentException
     *             If pHostURL is null or does not start with "http".
     */
    private void setHostURL(String pHostURL) {
        if(pHostURL == null) throw new IllegalArgumentException("pHostURL cannot be null.");
        // A prefix test, so both http and https URLs pass.
        if(!pHostURL.startsWith("http")) throw new IllegalArgumentException("Host URL protocol must be http or https: "+pHostURL);
        fHostURL = pHostURL;
    }

    /**
     * Retrieve the Server ID for this call if it has been defined.
     * 
     * @return The Server ID or null if it has not been defined.
     */
    public final String getServerNodeId() {
        return fServerNodeId;
    }

    /**
     * Set the Server ID for this call.
     * 
     * @param pServerNodeId
     *            The Server ID.
     */
    public final void setServerNodeId(String pServerNodeId) {
        fServerNodeId = pServerNodeId;
    }

    /**
     * Retrieve the service name targeted by this call.
     */
    public final String getServiceName() {
        return fServiceName;
    }

    /**
     * Set the service name targeted by this call.
     * 
     * @param pServiceName
     *            The service name targeted by this call.
     */
    private void setServiceName(String pServiceName) {
        fServiceName = pServiceName;
    }

    public final JSONObject perform() throws JSONException, IOException {
        // Host "H", call path "P" and service "S" give the URL "H/P/S".
        return performPrivate1(getHostURL() + "/" + getCallPath() + "/" + getServiceName());
    }

    public final JSONObject performLocateServer(String pTenantId) throws JSONException, IOException {
        // The method stays set on this call object afterwards; the URL uses the tenant id in place
        // of call path and service name.
        setMethod("locateServer");
        return performPrivate1(getHostURL() + "/" + pTenantId + "/soi-json");
    }

    /**
     * Perform the WebService call - Dispatch for processing.
     * 
     * @return The JSONObject result from the web svc call.
     * 
     * @throws JSONException
     *             If an exception is thrown while processing the call or the result.
     */
    private final JSONObject performPrivate1(String pURL) throws JSONException, IOException {

        // 2) Issue the call
        boolean wWasAquired = false;
        try {
            // Blocks until every earlier call has released the permit.
            JSONCall.fBinarySemaphore.acquire();
            wWasAquired = true;
        } catch (InterruptedException wE) {
            wE.printStackTrace();
            // Interruption while waiting is reported as JSONException; no permit is held, so
            // nothing is released.
            throw new JSONException(wE.getMessage());
        }

        try {
            // Set by abortWebServiceCall while this call was queued.
            if (JSONCall.fAbortAll) {
                throw new JSONCallException("Communications aborted.");
            }

            return performPrivate2(pURL);

        } finally {
            // The flag is cleared only once no caller is queued, so every call waiting at abort
            // time is refused first.
            int wQL = JSONCall.fBinarySemaphore.getQueueLength();
            if (wQL == 0) {
                JSONCall.fAbortAll = false;
            }

            if (wWasAquired) {
                JSONCall.fBinarySemaphore.release();
            }
        }
    }

    /**
     * Perform the WebService call - Call server, wait and process results
     * 
     * @return The JSONObject result from the web svc call.
     * 
     * @throws JSONException
     *             If an exception is thrown while processing the call or the result.
     */
    private final JSONObject performPrivate2(String pURL) throws JSONException, IOException {

        JSONCallStats wCallStat;
        String wCallString = "";
        String wServerDataString = "";
        JSONObject wCallObject;
        JSONObject wAnswer;
        int wServerDuration;

        // Recorded before validation, so even a call that fails counts as activity.
        JSONCall.fLastActivityTime = System.currentTimeMillis();

        // 1) Prepare the call (url, method, post data)
        StatusMonitor.getInstance().setLocation("JSONCall.perform-1");

        wCallObject = this.getCallObject();
        // A new id on each attempt, including one that then fails the method check; params is the
        // same object setParam fills.
        wCallObject.put("id", getNextCallId()); // for tracking only
        wCallObject.put("params", getParams());

        StatusMonitor.getInstance().setLocation("JSONCall.perform-2");

        wCallStat = null;
        wServerDuration = -1;

        try {
            {
                if (this.getMethod() == null) {
                    throw new JSONCallException("Method has not been set");
                }

                // serialize the parameters
                wCallString = wCallObject.toString();

                StatusMonitor.getInstance().setLocation("JSONCall.perform-3");
                // Stats exist only past the method check, so the finally below records nothing for
                // calls rejected earlier.
                wCallStat = new JSONCallStats(this.getMethod());

                StatusMonitor.getInstance().callBegin(wCallStat);

                // 5) Issue the call ***LONG RUNNING CALL***
                StatusMonitor.getInstance().setLocation("JSONCall.perform-4");

                // Published under the lock so abortWebServiceCall can reach and cancel the running
                // service.
                IWebService wWebService;
                synchronized (fActiveWebServiceLock) {
                    try {
                        fActiveWebService = (IWebService) Class.forName(JSONCall.webServiceClassName).newInstance();
                    } catch (Exception wE) {
                        wE.printStackTrace();
                        throw new IOException("Error instantiating web service class: " + webServiceClassName);
                    }

                    fActiveWebService.setUrl(pURL);
                    wWebService = fActiveWebService;
                }

                // Runs outside the lock so an abort can proceed while this call blocks.
                try {
                    wServerDataString = wWebService.webInvoke(wCallObject);
                } finally {
                    synchronized (fActiveWebServiceLock) {
                        fActiveWebService = null;
                    }
                }
                StatusMonitor.getInstance().setLocation("JSONCall.perform-5");

                // 6) Convert the result string to a JSON object
                try {
                    // Any reply not starting with "{", including one with leading whitespace, is
                    // rejected; parse failures surface as RuntimeException, not JSONException.
                    if (!wServerDataString.startsWith("{")) {
                        throw new JSONException(wServerDataString);
                    }
                    wAnswer = new JSONObject(wServerDataString);

                } catch (Exception wE) {
                    System.out.println("JSON construction failed.");
                    System.out.println("Result string:" + wServerDataString);

                    throw new RuntimeException(wE);
                }

                // -1 marks an unknown server duration in the stats.
                if (wAnswer.has("elapsedTime")) {
                    wServerDuration = wAnswer.getInt("elapsedTime");
                } else {
                    wServerDuration = -1;
                }

                // Connector timing fields are always overwritten with empty or -1 placeholders,
                // whatever the server sent.
                wAnswer.put("connectorCallString", "");
                wAnswer.put("connectorCallTime", -1);

                wAnswer.put("connectorResultString", "");
                wAnswer.put("connectorResultTime", -1);

                wAnswer.put("connectorElapsedTime", -1);
            }

        } finally {
            if (wCallStat != null) {
                // Inbound is the reply length and outbound the request length; inbound stays 0
                // when the call failed before a reply arrived.
                wCallStat.setComplete(wServerDuration, wServerDataString == null ? 0 : wServerDataString.length(), wCallString.length());
                StatusMonitor.getInstance().callEnd(wCallStat);
            }
        }

        StatusMonitor.getInstance().setLocation("JSONCall.perform-7");

        // Session not found or expired raises a global flag; the answer, exception included, is
        // still returned rather than thrown.
        if ((wAnswer != null) && (wAnswer.has("exception"))) {
            WSException w = new WSException((JSONObject) wAnswer.get("exception"));
            if (w.getName().equals("com.selnero.core.dialog.SessionNotFoundException") || w.getName().equals("com.selnero.core.dialog.SessionExpiredException")) {
                AndroidHelper.setSessionNotFound(true);
            }
        }

        return wAnswer;
    }

    /**
     * Retrieve the value of the JSON Object call object.
     * 
     * @return The value of the JSON Object call object.
     */
    private JSONObject getCallObject() {
        return fCallObject;
    }

    private void setCallObject(JSONObject pCallObject) {
        fCallObject = pCallObject;
    }

    private int getNextCallId() {
        // Shared counter starting at 0 across all instances; as an int it wraps to negative after
        // Integer.MAX_VALUE.
        synchronized (CLASS_LOCK) {
            return fNextId++;
        }
    }

    public final String getCallPath() {
        return fCallPath;
    }

    public final void setCallPath(String pCallPath) {
        fCallPath = pCallPath;
    }

    /**
     * Retrieve the value of the JSON Object call parameters object.
     * 
     * @return The value of the JSON Object call parameters object.
     */
    private JSONObject getParams() {
        return fParams;
    }

    /**
     * Set the value of the JSON Object call parameters object.
     * 
     * @param pParams
     *            The value of the JSON Object call parameters object.
     */
    private void setParams(JSONObject pParams) {
        fParams = pParams;
    }

}
