package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

import java.io.Serializable;
import java.util.List;

/**
 * Window settings read from the server reply. Every field is optional, and a missing key leaves
 * null or 0.
 */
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
	 * Leaves every field null or 0.
	 */
	public ApplicationWindowDef()
	{
		super();
	}

	@SuppressWarnings("unchecked")
	public ApplicationWindowDef(c_2 pWsValue) throws b_2
	{
		super();
		if (pWsValue.i("workbenches"))
		{
			// Parsed by Workbench.WorkbenchList.
			this.setWorkbenches(Workbench.WorkbenchList.parseList(pWsValue.f("workbenches")));
		}
		if (pWsValue.i("initialAction"))
		{
			this.setInitialAction(new WorkbenchMenuEntry(pWsValue.f("initialAction")));
		}
		if (pWsValue.i("notificationsAction"))
		{
			this.setNotificationsAction(new WorkbenchMenuEntry(pWsValue.f("notificationsAction")));
		}
		if (pWsValue.i("applicationVendors"))
		{
			// Must be a "String"-tagged list, or PropertyCodec throws IllegalArgumentException.
			this.setApplicationVendors(PropertyCodec.jsonToStringList(pWsValue.f("applicationVendors")));
		}
		if (pWsValue.i("windowTitle"))
		{
			this.setWindowTitle(pWsValue.h("windowTitle"));
		}
		// The JSON keys spell "URL" in capitals, unlike the setter names.
		if (pWsValue.i("helpURL"))
		{
			this.setHelpUrl(pWsValue.h("helpURL"));
		}
		if (pWsValue.i("logoURL"))
		{
			this.setLogoUrl(pWsValue.h("logoURL"));
		}
		if (pWsValue.i("windowHeight"))
		{
			this.setWindowHeight(pWsValue.d("windowHeight"));
		}
		if (pWsValue.i("windowWidth"))
		{
			this.setWindowWidth(pWsValue.d("windowWidth"));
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
