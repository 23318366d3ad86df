/*
 * Classifies server errors by comparing a ServerException's name with fixed exception class names:
 * one for a missing server-side dialog model, one for an expired session and one for a session
 * that no longer exists. Each check returns false for a null error or reply. The reply-based
 * session checks are package-level and are used by Dialog2.checkResponse.
 */
package com.client.app.core.control.dialog;

import com.eldato.model.DialogReply;
import com.eldato.model.ServerException;
import com.app.core.ClientException;

public class SessionErrors {

	public static boolean isDialogModelNotFound(Exception error) {
		// Only a ClientException that carries a server response can match; any other exception
		// gives false.
		if (error instanceof ClientException && ((ClientException)error).getServerResponse() != null) {
			return isDialogModelNotFoundError(((ClientException)error).getServerResponse());
		}
		return false;
	}

	public static boolean isDialogModelNotFoundError(ServerException error) {
		if(error != null && error.getName().equals("com.eldato.soi.v02.DialogModelNotFoundException")) {
			return true;
		}
		return false;
	}

	public static boolean isDialogModelNotFoundResponse(DialogReply response) {
		if(response != null) {
			return isDialogModelNotFoundError(response.getException());
		}
		return false;
	}

	static boolean isSessionExpired(DialogReply response) {
		if(response != null && response.getException() != null && response.getException().getName().equals("com.selnero.core.dialog.SessionExpiredException")) {
			return true;
		}
		return false;
	}

	public static boolean isSessionExpiredError(ServerException error) {
		if(error != null && error.getName() != null && error.getName().equals("com.selnero.core.dialog.SessionExpiredException")) {
			return true;
		}
		return false;
	}

	static boolean isSessionNotFound(DialogReply response) {
		if(response != null && response.getException() != null && response.getException().getName().equals("com.selnero.core.dialog.SessionNotFoundException")) {
			return true;
		}
		return false;
	}

	public static boolean isSessionNotFoundError(ServerException error) {
		if(error != null && error.getName() != null && error.getName().equals("com.selnero.core.dialog.SessionNotFoundException")) {
			return true;
		}
		return false;
	}

}
