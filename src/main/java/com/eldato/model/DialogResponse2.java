package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;
import java.util.Map;

/**
 * Class which holds a server reply carrying dialog properties
 * */
public class DialogResponse2 extends DialogReply {

	/**
	 * Never null. setDialogProperties replaces the contents in place, so references held elsewhere
	 * see the new values.
	 */
	private DialogProperties dialogProperties = new DialogProperties();

	/**
	 * No exception or redirection is read here.
	 */
	DialogResponse2(SessionContext sessionContext, c_2 noValue) throws b_2 {
		this.readFields(noValue);

		if (noValue.i("dialogProperties")) {
			this.setDialogProperties(PropertyCodec.jsonToStringMap(noValue.f("dialogProperties")));
		}
	}

	public final void setDialogProperties(Map<String, String> pValue) {
		this.dialogProperties.clear();
		this.dialogProperties.putAll(pValue);
	}

}
