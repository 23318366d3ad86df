/*
 * Singleton that issues the session calls to the server. Calls made before a session exists start
 * from a bare host URL. Those that return a ServiceResult then build a SystemContext from that URL
 * and the protocol name and pass it, together with the reply, to ServiceResult. Calls for an
 * existing session build the request from the SessionContext and send its sessionHandle. Methods
 * that take an auth token send it as apiKey only when it is non-blank. Each reply is wrapped in
 * the matching result type.
 */
package com.eldato.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.IOException;
import java.util.List;

/**
 * Builds and performs the session related calls to the server.
 */
public class SessionService extends AbstractJsonService {

	/**
	 * Created when the class loads, so the logger level system property is read by the base
	 * constructor at that point.
	 */
	private static final SessionService INSTANCE = new SessionService("SessionService");

	public static SessionService getInstance() {
		return INSTANCE;
	}

	private SessionService(String pServiceName) {
		super(pServiceName);
	}

	public final ChallengeResponse changePasswordWithChallenge(SessionContext sessionContext,
			String oldPassword, String newPassword, List<Challenge> challenges, String authToken)
			throws JSONException, IOException {

		// The session context supplies the host, call path and client id, but the handle must
		// still be sent as an explicit parameter.
		final JsonCall jsonCall = this.newContextRequest(sessionContext);
		jsonCall.setMethod("changePasswordWithChallenge");
		jsonCall.setParam("sessionHandle", sessionContext.getSessionHandle());
		jsonCall.setParam("oldPassword", oldPassword);
		jsonCall.setParam("newPassword", newPassword);

		// Null challenges leave the parameter out, while an empty list is still encoded and sent.
		if (challenges != null) {
			jsonCall.setParam("challenges", PropertyCodec.challengeListToJson(challenges));
		}
		// A blank token, such as three spaces, is treated like null, and no apiKey is sent.
		if (authToken != null && !authToken.trim().isEmpty()) {
			jsonCall.setParam("apiKey", authToken);
		}
		final JSONObject noValue = jsonCall.perform();

		return new ChallengeResponse(noValue);
	}

	public final ServiceResult changePasswordAndCreateSession(final String hostUrl, String clientType,
			String tenantId, String userId, String existingPassword, String newPassword, String authToken)
			throws JSONException, IOException {

		final JsonCall jsonCall = this.newRequest(hostUrl);
		jsonCall.setMethod("changePasswordAndCreateSessionDirectly");
		jsonCall.setParam("clientType", clientType);

		jsonCall.setParam("tenantId", tenantId);
		jsonCall.setParam("userId", userId);
		jsonCall.setParam("existingPassword", existingPassword);
		jsonCall.setParam("newPassword", newPassword);

		if (authToken != null && !authToken.trim().isEmpty()) {
			jsonCall.setParam("apiKey", authToken);
		}
		final JSONObject noValue = jsonCall.perform();

		// The SystemContext is built only after the call returns, from the same host URL and the
		// protocol name used as the call path. A host that does not start with http makes this
		// constructor throw IllegalArgumentException.
		final SystemContext systemContext = new SystemContext(hostUrl,
				AbstractJsonService.getProtocolName());

		return new ServiceResult(systemContext, noValue);
	}

	public final ServiceResult createSessionWithPassword(final String hostUrl, String clientType,
			String profileToken, String password, String authToken) throws JSONException, IOException {

		// Passes a null clientId, so the call keeps whatever client id JsonCall starts with.
		return createSession(hostUrl, clientType, profileToken, password, null, authToken);
	}

	public final ServiceResult createSession(final String hostUrl, String clientType,
			final String profileToken, String password, final String clientId, String authToken)
			throws JSONException, IOException {

		final JsonCall jsonCall = this.newRequest(hostUrl);
		// A non-null clientId replaces the call's client id. The password is likewise optional and
		// is left out when null.
		if (clientId != null) {
			jsonCall.setClientId(clientId);
		}
		jsonCall.setMethod("createSession");
		jsonCall.setParam("clientType", clientType);
		jsonCall.setParam("profileToken", profileToken);
		if (password != null) {
			jsonCall.setParam("password", password);
		}
		if (authToken != null && !authToken.trim().isEmpty()) {
			jsonCall.setParam("apiKey", authToken);
		}
		final JSONObject noValue = jsonCall.perform();

		final SystemContext systemContext = new SystemContext(hostUrl,
				AbstractJsonService.getProtocolName());

		return new ServiceResult(systemContext, noValue);
	}

	public final ServiceResult createSessionWithChallenge(final String hostUrl, String clientType,
			String tenantId, String userId, String password, String answer, String authToken)
			throws JSONException, IOException {

		final JsonCall jsonCall = this.newRequest(hostUrl);

		// Sends the challenge answer together with tenant, user and password in a single call, and
		// the reply becomes a ServiceResult like the other create calls.
		jsonCall.setMethod("createSessionWithChallengeDirectly");
		jsonCall.setParam("clientType", clientType);

		jsonCall.setParam("tenantId", tenantId);
		jsonCall.setParam("userId", userId);
		jsonCall.setParam("password", password);
		jsonCall.setParam("challengeAnswer", answer);

		if (authToken != null && !authToken.trim().isEmpty()) {
			jsonCall.setParam("apiKey", authToken);
		}
		final JSONObject noValue = jsonCall.perform();
		final SystemContext systemContext = new SystemContext(hostUrl,
				AbstractJsonService.getProtocolName());

		return new ServiceResult(systemContext, noValue);
	}

	public final SessionResponse deleteSession(SessionContext sessionContext) throws JSONException,
			IOException {

		// Sends no apiKey. The reply is read as a SessionResponse, which holds only the common
		// fields plus any exception or redirection.
		final JsonCall jsonCall = this.newContextRequest(sessionContext);
		jsonCall.setMethod("deleteSession");
		jsonCall.setParam("sessionHandle", sessionContext.getSessionHandle());
		final JSONObject noValue = jsonCall.perform();

		return new SessionResponse(sessionContext, noValue);

	}

	/**
	 * Starts from a bare host URL like the create calls, but builds no SystemContext and returns a
	 * ChallengeResponse.
	 */
	public final ChallengeResponse forgotPassword(final String hostUrl, String clientType, String tenantId,
			String userId, List<Challenge> challenges, String authToken) throws JSONException,
			IOException {

		final JsonCall jsonCall = this.newRequest(hostUrl);
		jsonCall.setMethod("forgotPassword");

		jsonCall.setParam("tenantId", tenantId);
		jsonCall.setParam("userId", userId);
		jsonCall.setParam("clientType", clientType);

		if (challenges != null) {
			jsonCall.setParam("challenges", PropertyCodec.challengeListToJson(challenges));
		}
		if (authToken != null && !authToken.trim().isEmpty()) {
			jsonCall.setParam("apiKey", authToken);
		}
		final JSONObject noValue = jsonCall.perform();

		return new ChallengeResponse(noValue);

	}

	public final StringListResult getSessionListProperty(SessionContext sessionContext, String propertyName)
			throws JSONException, IOException {

		// The reply is wrapped in a StringListResult with the same session context.
		final JsonCall jsonCall = this.newContextRequest(sessionContext);
		jsonCall.setMethod("getSessionListProperty");
		jsonCall.setParam("sessionHandle", sessionContext.getSessionHandle());
		jsonCall.setParam("propertyName", propertyName);
		final JSONObject noValue = jsonCall.perform();

		return new StringListResult(sessionContext, noValue);

	}

	public final SessionResponse setSessionListProperty(SessionContext sessionContext, String propertyName,
			List<String> listProperty) throws JSONException, IOException {

		final JsonCall jsonCall = this.newContextRequest(sessionContext);
		jsonCall.setMethod("setSessionListProperty");
		jsonCall.setParam("sessionHandle", sessionContext.getSessionHandle());
		jsonCall.setParam("propertyName", propertyName);
		// The list is sent as a JSONArray in its own order.
		jsonCall.setParam("listProperty", new JSONArray(listProperty));

		final JSONObject noValue = jsonCall.perform();

		return new SessionResponse(sessionContext, noValue);

	}

}
