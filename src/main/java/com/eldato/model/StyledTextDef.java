package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

/**
 * Styled text definition; only the inherited style is read.
 */
public class StyledTextDef extends StyledDef {
	
	StyledTextDef(c_2 jsonValue) throws b_2 {
		super(jsonValue);
		
	}

}
