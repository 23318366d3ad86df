package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

public class BasicProperty extends StyledDef {

	/**
	 * Adds no fields; all parsing happens in the StyledDef constructor.
	 */
	BasicProperty(c_2 noValue) throws b_2 {
		super(noValue);
	}

}
