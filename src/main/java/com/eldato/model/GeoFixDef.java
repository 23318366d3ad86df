package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

/**
 * Geo fix pane definition; all parsing is left to PaneDef.
 */
public class GeoFixDef extends PaneDef {

	GeoFixDef(c_2 jsonObject) throws b_2 {
		super(jsonObject);
	}
}
