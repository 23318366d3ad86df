package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;

/**
 * Adds no fields; PaneDef reads everything.
 */
public class BarcodeScanDef extends PaneDef
{

	@SuppressWarnings("unchecked")
	BarcodeScanDef(c_2 pWsValue) throws b_2
	{
		super(pWsValue);
	}

}
