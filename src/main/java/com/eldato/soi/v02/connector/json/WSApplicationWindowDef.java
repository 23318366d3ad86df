/*
 * Holds the settings of an application window (vendors, help and logo URLs, initial launch action,
 * size, title and workbenches) and can be filled from a JSON object. Every key in that object is
 * optional; an absent key leaves its field at the Java default, null or 0. Nested values are
 * decoded by WSWorkbench.Util, WSWorkbenchLaunchAction and JSONSerializer.
 */
package com.eldato.soi.v02.connector.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class WSApplicationWindowDef implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<String> fApplicationVendors;
	private String fHelpURL;
	private WSWorkbenchLaunchAction fInitialAction;
	private String fLogoURL;
	private int fWindowHeight;
	private String fWindowTitle;
	private int fWindowWidth;
	private List<WSWorkbench> fWorkbenches;
	
	public WSApplicationWindowDef() {
		super();
	}

	/**
	 * Each key is read only when present; a present key with the wrong JSON type makes the
	 * org.json getter throw JSONException.
	 */
	public WSApplicationWindowDef(JSONObject pJSONObject) throws JSONException, IOException {
		super();
		
		if (pJSONObject.has("workbenches")) {
			JSONObject wListObject = pJSONObject.getJSONObject("workbenches");
			// "workbenches" must be a JSON object in list form, which
			// WSWorkbench.Util.toNativeList turns into the workbench list.
			setWorkbenches(WSWorkbench.Util.toNativeList(wListObject));
		}
		
		if (pJSONObject.has("initialAction")) {
			WSWorkbenchLaunchAction wInitialAction = new WSWorkbenchLaunchAction(pJSONObject.getJSONObject("initialAction"));
			setInitialAction(wInitialAction);
		}
		
		if (pJSONObject.has("applicationVendors")) {
			// The vendor list must be tagged WS_LTYPE "String", otherwise toNativeListOfString
			// throws IllegalArgumentException.
			setApplicationVendors(JSONSerializer.toNativeListOfString(pJSONObject.getJSONObject("applicationVendors")));
		}
		
		if (pJSONObject.has("windowTitle")) {
			setWindowTitle(pJSONObject.getString("windowTitle"));
		}
		
		if (pJSONObject.has("helpURL")) {
			setHelpURL(pJSONObject.getString("helpURL"));
		}
		
		if (pJSONObject.has("logoURL")) {
			setLogoURL(pJSONObject.getString("logoURL"));
		}
		
		if (pJSONObject.has("windowHeight")) {
			// Height and width are read with getInt, so when either key is absent the size stays
			// 0.
			setWindowHeight(pJSONObject.getInt("windowHeight"));
		}
		
		if (pJSONObject.has("windowWidth")) {
			setWindowWidth(pJSONObject.getInt("windowWidth"));
		}
	}
	
	public final List<String> getApplicationVendors() {
		return fApplicationVendors;
	}

	/**
	 * The caller's list reference is stored as is, so later changes to that list show through this
	 * object.
	 */
	public final void setApplicationVendors(List<String> pApplicationVendors) {
		fApplicationVendors = pApplicationVendors;
	}

	public final String getHelpURL() {
		return fHelpURL;
	}

	public final void setHelpURL(String pHelpURL) {
		fHelpURL = pHelpURL;
	}

	public final String getLogoURL() {
		return fLogoURL;
	}

	public final void setLogoURL(String pLogoURL) {
		fLogoURL = pLogoURL;
	}

	public final WSWorkbenchLaunchAction getInitialAction() {
		return fInitialAction;
	}

	public final void setInitialAction(WSWorkbenchLaunchAction pInitialAction) {
		fInitialAction = pInitialAction;
	}

	public int getWindowHeight() {
		return fWindowHeight;
	}

	public void setWindowHeight(int pWindowHeight) {
		fWindowHeight = pWindowHeight;
	}

	public String getWindowTitle() {
		return fWindowTitle;
	}

	public void setWindowTitle(String pWindowTitle) {
		fWindowTitle = pWindowTitle;
	}

	public int getWindowWidth() {
		return fWindowWidth;
	}

	public void setWindowWidth(int pWindowWidth) {
		fWindowWidth = pWindowWidth;
	}

	public final List<WSWorkbench> getWorkbenches() {
		return fWorkbenches;
	}

	public final void setWorkbenches(List<WSWorkbench> pWorkbenches) {
		fWorkbenches = pWorkbenches;
	}

	public static final long getSerialVersionUID() {
		return serialVersionUID;
	}
}
