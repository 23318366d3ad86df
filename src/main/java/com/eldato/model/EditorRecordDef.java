package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

/**
 * Editor record definition; all parsing happens in PropertyDefsDef.
 */
public class EditorRecordDef extends PropertyDefsDef {

	EditorRecordDef(final c_2 jsonObject) throws b_2 {
		super(jsonObject);
	}
	
}
