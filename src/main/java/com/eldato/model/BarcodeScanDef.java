/*
 * Pane definition for barcode scanning that adds nothing to PaneDef's parsing.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScanDef extends PaneDef
{

	@SuppressWarnings("unchecked")
	BarcodeScanDef(JSONObject pWsValue) throws JSONException
	{
		super(pWsValue);
	}

}
