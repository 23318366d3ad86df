/*
 * Stores a width given either as an "@const/" reference or as a number with an optional "%"
 * suffix, and converts it to pixels. A constant reference is looked up again on every read through
 * the top GML's constant table for the property's current orientation, so the same property can
 * yield different widths per orientation. Parsing and resolving all write into one shared
 * sizeBuffer, so each read overwrites the result of the previous one.
 */
package com.eldato.gml;

import com.eldato.android.util.ViewStyles;

public class WidthProperty extends GMLProperty {
	private Type type;
	private Integer rawSize;
	private String constantKey;
	
	public String getConstantKey() {
		return constantKey;
	}
	
	private ComplexSize sizeBuffer = new ComplexSize();
	
	private class ComplexSize {
		public Type type;
		public Integer size;
	}
	
	public enum Type {
		discrete,
		percent
	}
	
	public WidthProperty(CascadingGML gml, String valueSpec) {
		super(gml);
		
		// The whole spec, prefix included, is kept as the key passed to getConstant.
		if (valueSpec.startsWith("@const/")) {
			constantKey = valueSpec;
		}
		else {
			ComplexSize size = parseComplexSize(valueSpec);
			this.rawSize = size.size;
			this.type = size.type;
		}
	}
	
	/**
	 * A null type defaults to discrete.
	 */
	public WidthProperty(Integer rawSize, Type type) {
		super(null);
		this.rawSize = rawSize;
		if (type == null) {
			this.type = Type.discrete;
		}
		else {
			this.type = type;
		}
	}
	
	/**
	 * Only "%" gives percent; anything else yields null, which parseComplexSize treats as
	 * discrete.
	 */
	private static Type parseType(String indicator) {
		Type type = null;
		
		if (indicator != null) {
			if (indicator.equals("%")) {
				type = Type.percent;
			}
		}
		
		return type;
	}
	
	public void adjustRawSize(Integer rawSize) {
		this.rawSize = rawSize;
	}
	
	public FieldWidthProperty asFieldWidthProperty() {
		FieldWidthProperty result;
		
		FieldWidthProperty.Type type = isPercentDefinition() ? FieldWidthProperty.Type.percent : FieldWidthProperty.Type.discrete;
		result = new FieldWidthProperty(getRawSize(), type);
		
		return result;
	}
	
	/**
	 * Percent values are truncated: 33 percent of 100 gives 33. Discrete values are converted from
	 * dp and capped at availableWidth only when it is positive, so zero means no cap.
	 */
	public Integer asPixels(int availableWidth) {
		ComplexSize size = resolveComplexSize();

		if (size.type == Type.percent) {
			return (int) (size.size * availableWidth * 0.01D);
		}
		else {
			if (availableWidth > 0) {
				return Math.min(availableWidth, ViewStyles.dpToPx(size.size));
			}
			else {
				return ViewStyles.dpToPx(size.size);
			}
		}
	}

	public Boolean isPercentDefinition() {
		ComplexSize size = resolveComplexSize();
		return size.type != null && size.type == Type.percent;
	}
	
	public Integer getRawSize() {
		return resolveComplexSize().size;
	}
	
	/**
	 * "50%" gives percent 50 and "120" gives discrete 120; the trim lets "50 %" parse, but "50% "
	 * ends in a space, is treated as discrete and fails in parseInt.
	 */
	private ComplexSize parseComplexSize(String sizeSpec) {
		if (sizeSpec.length() > 1) {
			String possibleType = sizeSpec.substring(sizeSpec.length() - 1).toLowerCase();
			this.sizeBuffer.type = parseType(possibleType);
			if (this.sizeBuffer.type == null) {
				sizeBuffer.type = Type.discrete;
			}
			else {
				sizeSpec = sizeSpec.substring(0, sizeSpec.length() - 1);
			}
		}
		else {
			sizeBuffer.type = Type.discrete;
		}
		sizeBuffer.size = Integer.parseInt(sizeSpec.trim());
		return this.sizeBuffer;
	}
	
	/**
	 * If the constant is missing, getConstant returns null and parseComplexSize throws
	 * NullPointerException.
	 */
	private ComplexSize resolveComplexSize() {
		if (this.constantKey != null) {
			String consValue = this.getGml().getTopGML().getConstant(this.getOrientation(), this.constantKey);
			parseComplexSize(consValue);
		}
		else {
			sizeBuffer.size = this.rawSize;
			sizeBuffer.type = this.type;
		}
		return this.sizeBuffer;
	}
}
