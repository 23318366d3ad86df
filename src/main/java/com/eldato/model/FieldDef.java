/*
 * Describes one input field: its bound property name, entry method, hint, tool tip, display
 * length, autofill flag and attached field actions, read from a JSON object after the StyledDef
 * part. FieldDefBuilder writes the same JSON keys and passes them through the JSON constructor, so
 * built and server-sent definitions share one parsing path.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class FieldDef extends StyledDef
{
	/**
	 * Collects field settings in public members; null optional members are left out of the JSON,
	 * while presentationLength and propertyName are always written.
	 */
	public static final class FieldDefBuilder
	{
		public Boolean autoFillCapable;
		public String entryMethod;
		public String hint;
		public String toolTip;
		public String propertyName;
		public int presentationLength;

		public FieldDefBuilder(String pPropertyRef, int presentationLength)
		{
			this.propertyName = pPropertyRef;
			this.presentationLength = presentationLength;
		}

		public FieldDef build()
		{
			// Returns null, after printing the stack trace, if building or parsing the JSON
			// throws. A null propertyName is dropped, since org.json put with a null value removes
			// the key, so the built field then has no property name.
			try
			{
				JSONObject json = new JSONObject();
				if (this.autoFillCapable != null)
				{
					json.put("autoFillCapable", this.autoFillCapable);
				}
				if (this.entryMethod != null)
				{
					json.put("entryMethod", (Object) this.entryMethod);
				}
				if (this.hint != null)
				{
					json.put("hint", (Object) this.hint);
				}
				json.put("presentationLength", this.presentationLength);
				json.put("propertyName", (Object) this.propertyName);
				if (this.toolTip != null)
				{
					json.put("toolTip", (Object) this.toolTip);
				}

				return new FieldDef(json);
			}
			catch (JSONException ex)
			{
				ex.printStackTrace();
			}
			return null;
		}
	}

	private boolean autoFillCapable;
	private String entryMethod;

	private String hint;
	private int presentationLength;
	private String propertyName;
	private String toolTip;
	private List<MenuDef> fieldActions;

	/**
	 * Absent keys leave the defaults false, null or 0; fieldActions is decoded by
	 * MenuDef.MenuDefParser from a JSON object.
	 */
	@SuppressWarnings("unchecked")
	public FieldDef(JSONObject pWsValue) throws JSONException
	{
		super(pWsValue);

		if (pWsValue.has("autoFillCapable"))
		{
			this.setAutoFillCapable(pWsValue.getBoolean("autoFillCapable"));
		}
		if (pWsValue.has("entryMethod"))
		{
			this.setEntryMethod(pWsValue.getString("entryMethod"));
		}
		if (pWsValue.has("hint"))
		{
			this.setHint(pWsValue.getString("hint"));
		}
		if (pWsValue.has("presentationLength"))
		{
			this.setPresentationLength(pWsValue.getInt("presentationLength"));
		}
		if (pWsValue.has("propertyName"))
		{
			this.setPropertyName(pWsValue.getString("propertyName"));
		}
		if (pWsValue.has("toolTip"))
		{
			this.setToolTip(pWsValue.getString("toolTip"));
		}
		if (pWsValue.has("fieldActions"))
		{
			this.setFieldActions(MenuDef.MenuDefParser.parse(pWsValue.getJSONObject("fieldActions")));
		}
	}

	private void setAutoFillCapable(boolean arg)
	{
		this.autoFillCapable = arg;
	}

	/**
	 * True only for the exact entry method ENTRY_METHOD_DROP_DOWN; a null entry method yields
	 * false.
	 */
	public final boolean isDropDownEntry()
	{
		return getEntryMethod() != null && getEntryMethod().equals("ENTRY_METHOD_DROP_DOWN");
	}

	public final String getEntryMethod()
	{
		return entryMethod;
	}

	private void setEntryMethod(String entryMethod)
	{
		this.entryMethod = entryMethod;
	}

	public List<MenuDef> getFieldActions()
	{
		return fieldActions;
	}

	public void setFieldActions(List<MenuDef> fieldActions)
	{
		this.fieldActions = fieldActions;
	}

	private void setHint(String arg)
	{
		this.hint = arg;
	}

	public final int getPresentationLength()
	{
		return this.presentationLength;
	}

	private void setPresentationLength(int arg)
	{
		this.presentationLength = arg;
	}

	public String getPropertyName()
	{
		return this.propertyName;
	}

	private void setPropertyName(String arg)
	{
		this.propertyName = arg;
	}

	public final String getToolTip()
	{
		return this.toolTip;
	}

	private void setToolTip(String arg)
	{
		this.toolTip = arg;
	}

}
