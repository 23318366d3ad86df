/*
 * Holds the top-level window settings built from one JSON object: workbenches, the initial and
 * notifications actions, vendor strings, title, help and logo addresses, and window size. Each key
 * is optional, so a value stays null, or 0 for the size fields, when its key is absent.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

public class ApplicationWindowDef implements Serializable
{
	private List<String> applicationVendors;
	private String helpUrl;
	private String logoUrl;
	private WorkbenchMenuEntry initialAction;
	private WorkbenchMenuEntry notificationsAction;
	private int windowHeight;
	private String windowTitle;
	private int windowWidth;
	private List<Workbench> workbenches;
	/**
	 * Empty definition whose fields are filled only through the setters.
	 */
	public ApplicationWindowDef()
	{
		super();
	}

	@SuppressWarnings("unchecked")
	public ApplicationWindowDef(JSONObject pWsValue) throws JSONException
	{
		super();
		// Every key is read only when present, and a present key of the wrong JSON type throws
		// JSONException from its getter. applicationVendors must be a list object tagged String,
		// or PropertyCodec.jsonToStringList throws IllegalArgumentException.
		if (pWsValue.has("workbenches"))
		{
			this.setWorkbenches(Workbench.WorkbenchList.parseList(pWsValue.getJSONObject("workbenches")));
		}
		if (pWsValue.has("initialAction"))
		{
			this.setInitialAction(new WorkbenchMenuEntry(pWsValue.getJSONObject("initialAction")));
		}
		if (pWsValue.has("notificationsAction"))
		{
			this.setNotificationsAction(new WorkbenchMenuEntry(pWsValue.getJSONObject("notificationsAction")));
		}
		if (pWsValue.has("applicationVendors"))
		{
			this.setApplicationVendors(PropertyCodec.jsonToStringList(pWsValue.getJSONObject("applicationVendors")));
		}
		if (pWsValue.has("windowTitle"))
		{
			this.setWindowTitle(pWsValue.getString("windowTitle"));
		}
		// The JSON keys spell URL in capitals, unlike the helpUrl and logoUrl fields.
		if (pWsValue.has("helpURL"))
		{
			this.setHelpUrl(pWsValue.getString("helpURL"));
		}
		if (pWsValue.has("logoURL"))
		{
			this.setLogoUrl(pWsValue.getString("logoURL"));
		}
		// Both sizes keep 0 when their keys are missing, so a missing size cannot be told apart
		// from an explicit zero.
		if (pWsValue.has("windowHeight"))
		{
			this.setWindowHeight(pWsValue.getInt("windowHeight"));
		}
		if (pWsValue.has("windowWidth"))
		{
			this.setWindowWidth(pWsValue.getInt("windowWidth"));
		}
	}

	public final void setApplicationVendors(List<String> pAppVendors)
	{
		this.applicationVendors = pAppVendors;
	}

	public final void setHelpUrl(String url)
	{
		this.helpUrl = url;
	}

	public final void setLogoUrl(String url)
	{
		this.logoUrl = url;
	}

	public final WorkbenchMenuEntry getInitialAction()
	{
		return this.initialAction;
	}

	public final void setInitialAction(WorkbenchMenuEntry pEntry)
	{
		this.initialAction = pEntry;
	}

	public final WorkbenchMenuEntry getNotificationsAction()
	{
		return this.notificationsAction;
	}

	public final void setNotificationsAction(WorkbenchMenuEntry pEntry)
	{
		this.notificationsAction = pEntry;
	}

	public void setWindowHeight(int pHeight)
	{
		this.windowHeight = pHeight;
	}

	public void setWindowTitle(String pTitle)
	{
		this.windowTitle = pTitle;
	}

	public void setWindowWidth(int pWidth)
	{
		this.windowWidth = pWidth;
	}

	public final List<Workbench> getWorkbenches()
	{
		return this.workbenches;
	}

	public final void setWorkbenches(List<Workbench> pList)
	{
		this.workbenches = pList;
	}

}
