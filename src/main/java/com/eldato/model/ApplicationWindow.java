/*
 * Parses a server reply into an application window definition, after the inherited reply fields
 * have been checked for an exception or a redirection.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class ApplicationWindow extends DialogReply implements Serializable
{
	private ApplicationWindowDef applicationWindowDef;

	@SuppressWarnings("unchecked")
	ApplicationWindow(SessionContext pContext, JSONObject pWsValue) throws JSONException
	{
		this.readFields(pWsValue);
		if (!this.readException(pWsValue))
		{
			if (!this.readRedirection(pContext, pWsValue))
			{
				// The definition is parsed only when both readException and readRedirection return
				// false, so it stays null for exception or redirection replies; a missing
				// applicationWindowDef key then throws JSONException.
				this.setApplicationWindowDef(new ApplicationWindowDef(pWsValue.getJSONObject("applicationWindowDef")));
			}
		}
	}

	public ApplicationWindowDef getApplicationWindowDef()
	{
		return this.applicationWindowDef;
	}

	public void setApplicationWindowDef(ApplicationWindowDef pWindowDef)
	{
		this.applicationWindowDef = pWindowDef;
	}

}
