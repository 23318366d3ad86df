package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;
import java.util.Map;

public abstract class Response extends DialogReply {

	/**
	 * Created with the object, so getDialogProperties never returns null.
	 */
	private DialogProperties dialogProperties = new DialogProperties();

	Response() {
		super();
	}
	
	Response(c_2 jsonObject) throws b_2 {
		readFields(jsonObject);
		if(jsonObject.i("dialogProperties")) {
		  setDialogProperties(PropertyCodec.jsonToStringMap(jsonObject.f("dialogProperties")));	
		}
	}

	public DialogProperties getDialogProperties() {
		return dialogProperties;
	}
	
	/**
	 * Replaces the contents in place, so a DialogProperties reference taken earlier sees the new
	 * entries.
	 */
	public final void setDialogProperties(Map<String,String> props) {
		this.dialogProperties.clear();
		this.dialogProperties.putAll(props);
	}
	
}
