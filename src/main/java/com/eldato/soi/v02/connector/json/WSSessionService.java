/*
 * Builds and sends named session-service calls over JSON. Each public method gets a fresh call
 * object for a host URL or an existing session handle, sets the method name and its parameters,
 * performs it, and wraps the returned JSON in a typed result. Session-creating calls pair the
 * result with a system context built from the host URL and this service's call path. Calls on an
 * existing session pass the handle to the result instead. loginAndCreateSession chains the login
 * service with createSession, trimming the redirected server path first and turning any returned
 * exception into a SecurityException.
 */
package com.eldato.soi.v02.connector.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

public class WSSessionService extends WSService {

	/**
	 * Eagerly built sole instance; the constructor is private, so getInstance is the only way to
	 * reach this service.
	 */
	static private final WSSessionService fInstance = new WSSessionService("SessionService");;

	private WSSessionService(String pServiceName) {
		super(pServiceName);
	}

	static public final WSSessionService getInstance() {
		return fInstance;
	}

	/**
	 * The existing password is optional here and is sent only when non-null, whereas the direct
	 * variant always sets it. The result is paired with a context made from the same host URL and
	 * the call path.
	 */
	public final WSCreateSessionResult changePasswordAndCreateSession(String pHostURL, String pClientType, String pProfileToken, String pExistingPassword, String pNewPassword)
			throws JSONException, IOException {
		JSONCall wJSONCall = getNewJSONCall(pHostURL);
		wJSONCall.setMethod("changePasswordAndCreateSession");
		wJSONCall.setParam("clientType", pClientType);
		wJSONCall.setParam("profileToken", pProfileToken);
		if (pExistingPassword != null)
			wJSONCall.setParam("existingPassword", pExistingPassword);
		wJSONCall.setParam("newPassword", pNewPassword);
		JSONObject wResultObject = wJSONCall.perform();
		WSSystemContext wSystemContext = new WSSystemContext(pHostURL, getCallPath());
		return new WSCreateSessionResult(wSystemContext, wResultObject);
	}

	/**
	 * Identifies the user by tenant and user id rather than a profile token. Every parameter,
	 * existingPassword included, is passed to setParam whatever its value.
	 */
	public final WSCreateSessionResult changePasswordAndCreateSessionDirectly(String pHostURL, String pClientType, String pTenantId, String pUserId,
			String pExistingPassword, String pNewPassword) throws JSONException, IOException {
		JSONCall wJSONCall = getNewJSONCall(pHostURL);
		wJSONCall.setMethod("changePasswordAndCreateSessionDirectly");
		wJSONCall.setParam("clientType", pClientType);
		wJSONCall.setParam("tenantId", pTenantId);
		wJSONCall.setParam("userId", pUserId);
		wJSONCall.setParam("existingPassword", pExistingPassword);
		wJSONCall.setParam("newPassword", pNewPassword);
		JSONObject wResultObject = wJSONCall.perform();
		WSSystemContext wSystemContext = new WSSystemContext(pHostURL, getCallPath());
		return new WSCreateSessionResult(wSystemContext, wResultObject);
	}

	/**
	 * Delegates with a null node id, so setServerNodeId is never called on this path.
	 */
	public final WSCreateSessionResult createSession(String pHostURL, String pClientType, String pProfileToken, String pPassword) throws JSONException, IOException {
		return createSession(pHostURL, pClientType, pProfileToken, pPassword, null);
	}

	/**
	 * Both the node id and the password are optional. A null node id skips setServerNodeId, and a
	 * null password sends no password parameter. loginAndCreateSession relies on this to open a
	 * session from a profile token alone.
	 */
	public final WSCreateSessionResult createSession(String pHostURL, String pClientType, String pProfileToken, String pPassword, String pExplicitNodeId) throws JSONException,
			IOException {
		JSONCall wJSONCall = getNewJSONCall(pHostURL);
		if (pExplicitNodeId != null)
			wJSONCall.setServerNodeId(pExplicitNodeId);
		wJSONCall.setMethod("createSession");
		wJSONCall.setParam("clientType", pClientType);
		wJSONCall.setParam("profileToken", pProfileToken);
		if (pPassword != null)
			wJSONCall.setParam("password", pPassword);
		JSONObject wResultObject = wJSONCall.perform();
		WSSystemContext wSystemContext = new WSSystemContext(pHostURL, getCallPath());
		return new WSCreateSessionResult(wSystemContext, wResultObject);
	}

	/**
	 * Password-based counterpart of the token call: tenant, user id and password are always sent,
	 * and there is no node-id option.
	 */
	public final WSCreateSessionResult createSessionDirectly(String pHostURL, String pClientType, String pTenantId, String pUserId, String pPassword) throws JSONException,
			IOException {
		JSONCall wJSONCall = getNewJSONCall(pHostURL);
		wJSONCall.setMethod("createSessionDirectly");
		wJSONCall.setParam("clientType", pClientType);
		wJSONCall.setParam("tenantId", pTenantId);
		wJSONCall.setParam("userId", pUserId);
		wJSONCall.setParam("password", pPassword);
		JSONObject wResultObject = wJSONCall.perform();
		WSSystemContext wSystemContext = new WSSystemContext(pHostURL, getCallPath());
		return new WSCreateSessionResult(wSystemContext, wResultObject);
	}

	/**
	 * Same parameters as createSessionDirectly plus challengeAnswer, sent under its own method
	 * name.
	 */
	public final WSCreateSessionResult createSessionWithChallengeDirectly(String pHostURL, String pClientType, String pTenantId, String pUserId, String pPassword,
			String pChallengeAnswer) throws JSONException, IOException {
		JSONCall wJSONCall = getNewJSONCall(pHostURL);
		wJSONCall.setMethod("createSessionWithChallengeDirectly");
		wJSONCall.setParam("clientType", pClientType);
		wJSONCall.setParam("tenantId", pTenantId);
		wJSONCall.setParam("userId", pUserId);
		wJSONCall.setParam("password", pPassword);
		wJSONCall.setParam("challengeAnswer", pChallengeAnswer);
		JSONObject wResultObject = wJSONCall.perform();
		WSSystemContext wSystemContext = new WSSystemContext(pHostURL, getCallPath());
		return new WSCreateSessionResult(wSystemContext, wResultObject);
	}

	/**
	 * Calls on an existing session build the call from the handle instead of a URL and send the
	 * handle's value as sessionHandle. The result keeps the handle, not a system context.
	 */
	public final WSVoidResult deleteSession(WSSessionHandle pSessionHandle) throws JSONException, IOException {
		JSONCall wJSONCall = getNewJSONCall(pSessionHandle);
		wJSONCall.setMethod("deleteSession");
		wJSONCall.setParam("sessionHandle", pSessionHandle.getValue());
		JSONObject wResultObject = wJSONCall.perform();
		return new WSVoidResult(pSessionHandle, wResultObject);
	}

	/**
	 * Sends the handle value together with client type, user id and tenant id exactly as given.
	 */
	public final WSGetSessionCountResult getSessionCount(WSSessionHandle pSessionHandle, String pClientType, String pUserId, String pTenantId) throws JSONException, IOException {
		JSONCall wJSONCall = getNewJSONCall(pSessionHandle);
		wJSONCall.setMethod("getSessionCount");
		wJSONCall.setParam("sessionHandle", pSessionHandle.getValue());
		wJSONCall.setParam("clientType", pClientType);
		wJSONCall.setParam("userId", pUserId);
		wJSONCall.setParam("tenantId", pTenantId);
		JSONObject wResultObject = wJSONCall.perform();
		return new WSGetSessionCountResult(pSessionHandle, wResultObject);
	}

	public final WSGetSessionListPropertyResult getSessionListProperty(WSSessionHandle pSessionHandle, String pPropertyName) throws JSONException, IOException {
		JSONCall wJSONCall = getNewJSONCall(pSessionHandle);
		wJSONCall.setMethod("getSessionListProperty");
		wJSONCall.setParam("sessionHandle", pSessionHandle.getValue());
		wJSONCall.setParam("propertyName", pPropertyName);
		JSONObject wResultObject = wJSONCall.perform();
		return new WSGetSessionListPropertyResult(pSessionHandle, wResultObject);
	}

	/**
	 * The list itself, not a joined string, is passed as the listProperty parameter.
	 */
	public final WSVoidResult setSessionListProperty(WSSessionHandle pSessionHandle, String pPropertyName, List<String> pListProperty) throws JSONException, IOException {
		JSONCall wJSONCall = getNewJSONCall(pSessionHandle);
		wJSONCall.setMethod("setSessionListProperty");
		wJSONCall.setParam("sessionHandle", pSessionHandle.getValue());
		wJSONCall.setParam("propertyName", pPropertyName);
		wJSONCall.setParam("listProperty", pListProperty);
		JSONObject wResultObject = wJSONCall.perform();
		return new WSVoidResult(pSessionHandle, wResultObject);
	}

	public final WSGetSessionPropertyResult getSessionProperty(WSSessionHandle pSessionHandle, String pPropertyName) throws JSONException, IOException {
		JSONCall wJSONCall = getNewJSONCall(pSessionHandle);
		wJSONCall.setMethod("getSessionProperty");
		wJSONCall.setParam("sessionHandle", pSessionHandle.getValue());
		wJSONCall.setParam("propertyName", pPropertyName);
		JSONObject wResultObject = wJSONCall.perform();
		return new WSGetSessionPropertyResult(pSessionHandle, wResultObject);
	}

	/**
	 * Single-value counterpart of setSessionListProperty, sending the value under the property
	 * key.
	 */
	public WSVoidResult setSessionProperty(WSSessionHandle pSessionHandle, String pPropertyName, String pProperty) throws JSONException, IOException {
		JSONCall wJSONCall = getNewJSONCall(pSessionHandle);
		wJSONCall.setMethod("setSessionProperty");
		wJSONCall.setParam("sessionHandle", pSessionHandle.getValue());
		wJSONCall.setParam("propertyName", pPropertyName);
		wJSONCall.setParam("property", pProperty);
		JSONObject wResultObject = wJSONCall.perform();
		return new WSVoidResult(pSessionHandle, wResultObject);
	}

	/**
	 * Delegates with a null node id, so the created session is not pinned to a server node.
	 */
	public final WSSessionHandle loginAndCreateSession(String pLoginURL, String pClientType, String pTenantId, String pUserId, String pPassword, String pClientVersion) throws JSONException,
			IOException {
		return loginAndCreateSession(pLoginURL, pClientType, pTenantId, pUserId, pPassword, pClientVersion, null);
	}

	/**
	 * The login step yields a redirection holding a server path and a profile token. createSession
	 * then runs against the trimmed path with that token and a null password. If either step
	 * returns an exception result, a SecurityException carrying its message is thrown. On success
	 * only the session handle is returned.
	 */
	public final WSSessionHandle loginAndCreateSession(String pLoginURL, String pClientType, String pTenantId, String pUserId, String pPassword, String pClientVersion, String pExplicitNodeId)
			throws JSONException, IOException {
		WSLoginResult wLoginResult = WSLoginService.getInstance().login(pLoginURL, pClientType, pTenantId, pUserId, pPassword, pClientVersion);
		if (wLoginResult.isException())
			throw new SecurityException(wLoginResult.getException().getMessage());
		WSServerRedirection wLoginRedirection = wLoginResult.getServerRedirection();

		// Cut the redirection path at the first client-specific segment
		String[] wHack = { "/www", "/flex", "/html" };
		// Trimming happens before createSession, so the session call goes to the base server path
		// rather than the client-specific one.
		String wServerPath = fixHack(wLoginRedirection.getServerPath(), wHack);
		WSCreateSessionResult wCreateSessionResult = createSession(wServerPath, pClientType, wLoginRedirection.getProfileToken(), null, pExplicitNodeId);
		if (wCreateSessionResult.isException())
			throw new SecurityException(wCreateSessionResult.getException().getMessage());
		return wCreateSessionResult.getSessionHandle();
	}

	/**
	 * Returns the path cut just before the first marker, in array order, that occurs anywhere in
	 * it. A null path passes through, and a path with no marker comes back unchanged. Markers are
	 * tried in array order, not by position: for /app/flex/x/www the /www check comes first and
	 * matches, giving /app/flex/x.
	 */
	private String fixHack(String pServerPath, String[] wIssues) {
		if (pServerPath != null) {
			for (int wI1 = 0; wI1 < wIssues.length; wI1++) {
				String wHack = wIssues[wI1];
				int wI2 = pServerPath.indexOf(wHack);
				if (wI2 > -1) {
					pServerPath = pServerPath.substring(0, wI2);
					// Stop at the first marker found, so at most one cut is made.
					break;
				}
			}
		}
		return pServerPath;
	}

}
