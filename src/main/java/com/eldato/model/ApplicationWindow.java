package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

import java.io.Serializable;

public class ApplicationWindow extends DialogReply implements Serializable
{
	private ApplicationWindowDef applicationWindowDef;

	@SuppressWarnings("unchecked")
	ApplicationWindow(SessionContext pContext, c_2 pWsValue) throws b_2
	{
		// Common fields are read first. The window definition is parsed only when the reply is
		// neither an exception nor a redirection, and otherwise stays null.
		this.readFields(pWsValue);
		if (!this.readException(pWsValue))
		{
			if (!this.readRedirection(pContext, pWsValue))
			{
				this.setApplicationWindowDef(new ApplicationWindowDef(pWsValue.f("applicationWindowDef")));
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
