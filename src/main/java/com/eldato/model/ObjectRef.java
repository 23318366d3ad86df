/*
 * Parses a reference of the form type:id into its two parts and writes it back in the same form.
 */
package com.eldato.model;

public class ObjectRef
{
	private String objectId;
	private String objectType;

	/**
	 * Splits at the first colon. "Customer:42" gives type Customer and id 42; ":42" and "42" both
	 * give a null type and id 42; "Customer:" gives an empty id.
	 */
	public ObjectRef(String pObjectRefStr)
	{
		int separatorIndex = pObjectRefStr.indexOf(':');
		setObjectType((separatorIndex <= 0) ? null : pObjectRefStr.substring(0, separatorIndex));
		int idSegIndex = separatorIndex + 1;
		if (idSegIndex < pObjectRefStr.length())
		{
			setObjectId(pObjectRefStr.substring(idSegIndex));
		}
		else
		{
			setObjectId("");
		}
	}

	public boolean equals(Object pObjectRef)
	{
		boolean result = false;
		if (pObjectRef instanceof ObjectRef)
		{
			ObjectRef objRef = (ObjectRef) pObjectRef;

			if (this.getObjectType() != null && objRef.getObjectType() != null)
			{
				result = this.getObjectType().equals(objRef.getObjectType());
			}
			else if (this.getObjectType() == objRef.getObjectType())
			{
				result = true;
			}
		}

		return result;
	}

	public final String getObjectId()
	{
		return objectId;
	}

	private void setObjectId(String pObjectId)
	{
		this.objectId = pObjectId;
	}

	public final String getObjectType()
	{
		return objectType;
	}

	private void setObjectType(String pObjectType)
	{
		this.objectType = pObjectType;
	}

	/**
	 * A null type prints as nothing, so a reference parsed from "42" prints as ":42".
	 */
	public String toString()
	{
		return "" + ((getObjectType() == null) ? "" : getObjectType()) + ":" + getObjectId();
	}

}
