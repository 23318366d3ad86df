/*
 * Parses the reply that opens a session. When no exception is reported, it records the division,
 * the user name, optional messages and the server version, and wraps the session handle and node
 * id into a SessionContext tied to the given system context.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceResult extends DialogReply {
    
	private String currentDivision;
    private String changePasswordMessage;
    private String securityErrorMessage;
	private SessionContext sessionHandle;
	private String userName;
	private String serverVersion;

	public ServiceResult(SystemContext systemContext, JSONObject jsonObject) throws JSONException {
    	readFields(jsonObject);
    	// When readException reports an exception, every field stays null, including the session
    	// handle.
    	if(!readException(jsonObject)) {
	        setCurrentDivision(jsonObject.getString("currentDivision"));
	        // The null default makes a missing securityErrorMessage null, while a missing
	        // eldatoNodeId below becomes an empty string.
	        setSecurityErrorMessage(jsonObject.optString("securityErrorMessage", (String)null));
	        String sessHandle = jsonObject.getString("sessionHandle");
	        String eldatoNodeId = jsonObject.optString("eldatoNodeId");
	        setSessionHandle(new SessionContext(systemContext, sessHandle, eldatoNodeId));
	        setUserName(jsonObject.getString("userName"));
	        // setCallString stores the server version and setResultString stores the
	        // change-password message; opt returns null for a missing key, but a non-string value
	        // makes the cast throw ClassCastException.
	        setCallString((String) jsonObject.opt("serverVersion"));
	        setResultString((String) jsonObject.opt("changePasswordMessage"));
    	}
    }

    public final String getChangePasswordMessage() {
        return changePasswordMessage;
    }

    private void setResultString(String changePasswordMessage) {
        this.changePasswordMessage = changePasswordMessage;
    }

    private void setCurrentDivision(String currentDivision) {
        this.currentDivision = currentDivision;
    }
	
    private void setSecurityErrorMessage(String secErrMessage) {
        this.securityErrorMessage = secErrMessage;
    }
    
    public final String getServerVersion() {
        return this.serverVersion;
    }

    public final void setCallString(String callString) {
        this.serverVersion = callString;
    }

    public final SessionContext getSessionHandle() {
        return this.sessionHandle;
    }

    private void setSessionHandle(SessionContext sessionHandle) {
        this.sessionHandle = sessionHandle;
    }

    public final String getUserName() {
        return this.userName;
    }

    private void setUserName(String userName) {
        this.userName = userName;
    }
}
