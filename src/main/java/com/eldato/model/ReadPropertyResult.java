package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;
import java.util.Map;

public class ReadPropertyResult extends DialogReply {
	
	/**
	 * "dialogProperties" is read before the exception and redirection checks, so it is kept on
	 * those replies too.
	 */
	ReadPropertyResult(Session session, c_2 ws) throws b_2 {
		this.parseReply(ws);
		if(ws.i("dialogProperties")) {
			this.setDialogProperties(ValueConverter.toStringMap(ws.f("dialogProperties")));
		}
		if (isException(ws)) {
			// nop
		} else if (isRedirection(session, ws)) {
			// nop
		} else {
			// On exception or redirection replies, hasMore stays null and dataLength stays 0.
			this.setHasMore(ws.b("hasMore"));
			if(ws.i("data")) {
				this.setData( ws.h("data") );
			}
			if(ws.i("dataLength")) {
				this.setDataLength(ws.k("dataLength"));
			}
		}
	}

	/**
	 * Replaces the contents of the existing DialogProperties instead of swapping the field, so the
	 * field is never null.
	 */
	public final void setDialogProperties(Map<String, String> dialogProperties) {
		this.dialogProperties.clear();
		this.dialogProperties.putAll(dialogProperties);
	}
	public final Boolean getHasMore() {
		return hasMore;
	}
	public final void setHasMore(Boolean hasMore) {
		this.hasMore = hasMore;
	}
	public final int getDataLength() {
		return dataLength;
	}
	public final void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}
	public final String getData() {
		return data;
	}
	public final void setData(String data) {
		this.data = data;
	}

	private DialogProperties dialogProperties = new DialogProperties();
	private Boolean hasMore;
	private int dataLength;
	private String data;
}
