/*
 * Pairs a color string with an alpha between 0 and 1 inclusive, which CellAttributes converts into
 * a single color number.
 */
package com.eldato.gml;

import com.app.core.format.CellAttributes;

public class ColorProperty extends StringProperty{

	private float alpha;

	public ColorProperty(CascadingGML creator, String value, float anAlpha) {
		super(creator, value);
		if(anAlpha < 0 || anAlpha > 1)
			throw new RuntimeException("Alpha mustbe >= 0 or <= 1");
		alpha = anAlpha;
	}

	public float getAlpha() {
		return alpha;
	}
	public int toColorNumber(){
		return CellAttributes.toColorWithAlpha(getValue(), alpha);
	}
}
