package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

/**
 * Base for definitions with a style; style stays null unless the check on the "style" key passes.
 */
public abstract class StyledDef extends WsObject {
	
	private String style;

	StyledDef(c_2 jsonObject) throws b_2 {
		if(jsonObject.i("style")) {
			setStyle(jsonObject.h("style"));
		}
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}
}
