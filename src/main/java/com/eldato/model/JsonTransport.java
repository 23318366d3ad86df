package com.eldato.model;

import org.json.JSONObject;
import java.io.IOException;

/**
 * Interface for a transport mechanism to send Json to a server and get a Json
 * response back.
 */
public interface JsonTransport {

	/**
	 * Convenience method to cancel in progress calls.
	 * 
	 * @return true if the call was cancelled, false otherwise
	 */
	public boolean cancel();

    /**
     * Convenience method to set the cookie header in a transport.
     * @param cookieHeader the cookie header
     */
    public void setCookieHeader(String cookieHeader);

	/**
	 * Sends a request with JavaScript Object Notation (JSON) transport
	 * data and returns the JavaScript Object Notation (JSON) reply string
	 * 
	 * @param noValue
	 *            The WS_OTYPE object (may be null)
	 * @return the server's reply as a JavaScript Object Notation (JSON) string
	 * @throws IOException
	 *             if there was a transport error
	 */
	public String sendRequest(JSONObject noValue) throws IOException;
}
