package com.eldato.gml;

import android.graphics.Point;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.app.core.format.DataTypes;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.util.ViewStyles;
import com.eldato.model.PropertyDef2;

import java.util.HashMap;

/**
 * Stores the width of a field and converts it to pixels.
 * The width is given in dp, as a percentage (50%), as *meta, as *min,
 * or as a reference to a constant (@const/...).
 */
public class FieldWidthProperty extends GMLProperty {

	/**
	 * Indicates the type of this size.
	 */
	public static enum Type {
		discrete,
		percent,
		meta,
		min
	}
	
	/**
	 * DEFAULT is a *min width, so asPixels throws for it; check isMinDefinition before converting.
	 */
	public static final FieldWidthProperty DEFAULT = new FieldWidthProperty(0, Type.min);
	
	/**
	 * Measured (base width, per-character width) pairs keyed by text size in pixels, then by
	 * character count; getSizeFor returns null on a miss.
	 */
	public static class CacheByCount {
		private SparseArray<SparseArray<Point>> pointsByTextSize = new SparseArray<SparseArray<Point>>();

		public Point getSizeFor(int length, int textSize) {
			SparseArray<Point> pointsByLength = pointsByTextSize.get(textSize);
			if (pointsByLength == null) {
				return null;
			} else {
				return pointsByLength.get(length);
			}
		}

		public void putSizeFor(int length, int textSize, Point sizePt) {			
			SparseArray<Point> pointsByLength = pointsByTextSize.get(textSize);
			if (pointsByLength == null) {
				pointsByLength = new SparseArray<Point>();
				pointsByTextSize.put(textSize, pointsByLength);
			}
			pointsByLength.put(length, sizePt);
		}		
	}	
	
	public static class CacheBySample {
		private SparseArray<HashMap<String,Integer>> sizesByTextSize = new SparseArray<HashMap<String,Integer>>();

		/**
		 * A miss on the text size creates and stores an empty map for it, so even a lookup grows
		 * the cache.
		 */
		public Integer getSizeFor(String sample, int textSize) {
			HashMap<String,Integer> sizesBySample = sizesByTextSize.get(textSize);
			if (sizesBySample == null) {
				sizesBySample = new HashMap<String,Integer>();
				sizesByTextSize.put(textSize, sizesBySample);
			}
			return sizesBySample.get(sample);
		}

		public void putSizeFor(String sample, int textSize, int pixelWidth) {			
			HashMap<String,Integer> sizesBySample = sizesByTextSize.get(textSize);
			if (sizesBySample == null) {				
				sizesBySample = new HashMap<String,Integer>();
				sizesByTextSize.put(textSize, sizesBySample);
			}
			sizesBySample.put(sample, pixelWidth);
		}		
	}
		
	public static class ComplexSize {
		public Integer size;
		public Type type;		
	}
	
	/**
	 * These caches are static, shared by every field and never cleared; keys are text size
	 * truncated to whole pixels.
	 */
	private static CacheByCount plainSizeCache = new CacheByCount();
	/**
	 * Numeric fields use a separate cache because their samples are digits plus currency marks,
	 * not letters.
	 */
	private static CacheByCount sampleSizeCache = new CacheByCount();
	private static CacheBySample textSizeCache = new CacheBySample();
	private static CacheBySample editTextSizeCache = new CacheBySample();
	private static CacheByCount editPlainSizeCache = new CacheByCount();
	private static CacheByCount editSampleSizeCache = new CacheByCount();
	private static EditText measureEditText;
	private static TextView measureTextView;
	
	private Integer rawSize;
	private Type sizeType;
	/**
	 * One mutable instance reused on every resolve, so a ComplexSize returned from here changes on
	 * the next call and must not be kept.
	 */
	private ComplexSize complexSize = new ComplexSize();
	private String constantKey;

	public String getConstantKey() {
		return constantKey;
	}
	
	public FieldWidthProperty(CascadingGML gml, String value) {
		super(gml);
		if (value.startsWith("@const/")) {
			this.constantKey = value;
		} else {
			ComplexSize complexSize = parseComplexSize(value);
			this.rawSize = complexSize.size;
			this.sizeType = complexSize.type;
		}
	}	
	
	/**
	 * A null type becomes discrete; no gml is set, so this form cannot hold a constant key.
	 */
	public FieldWidthProperty(Integer size, Type sizeType) {
		super(null);
		this.rawSize = size;
		if (sizeType == null) {
			this.sizeType = Type.discrete;
		} else {
			this.sizeType = sizeType;
		}
	}
	
    private static int measureTextWidth(String txt, TextView sourceView) {
    	// The cast truncates, so for example 14.2px and 14.7px share the cache key 14.
    	int textSize = (int) sourceView.getTextSize();
    	
    	CacheBySample cache = (sourceView instanceof EditText) ? editTextSizeCache : textSizeCache;
    	Integer cachedSize = cache.getSizeFor(txt, textSize);
    	if (cachedSize == null) {
    		int width = measureStringWidth(txt, textSize, sourceView);
    		
    		cachedSize = width;
    		cache.putSizeFor(txt, textSize, cachedSize);
    		
    		return width;
    	} else {
    		return cachedSize;
    	}
    }

    /**
     * Width in pixels of a field holding the given number of characters, at the text size of the source view.
     * @param length number of characters of the field
     * @param includeCurrency whether the field is numeric
     * @param sourceView view whose text size is used
     * @return width in pixels
     */
    private static int measureCountWidth(int length, boolean includeCurrency, TextView sourceView) {    	
    	int textSize = (int) sourceView.getTextSize();
    	
    	Point cachedMeasurement = cacheFor(includeCurrency, sourceView).getSizeFor(length, textSize);
    	if (cachedMeasurement == null) {    	
    		cachedMeasurement = measureSampleSize(length, includeCurrency, textSize, sourceView);
    		
    		cacheFor(includeCurrency, sourceView).putSizeFor(length, textSize, cachedMeasurement);
    	}
		// Example: base 20, per-character 8, length 5 gives 20 + 8*5 = 60 pixels; length is capped
		// at 10000 in the product.
		return cachedMeasurement.x + cachedMeasurement.y*Math.min(length,10000);
	}

	private static void ensureMeasureViews() {
		if (measureEditText == null) {
			// these are only used for measurement and so
			// can be constants
			measureEditText = new EditText(AndroidApplicationProvider.getInstance().getCurrentContext().getApplicationContext());
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			measureEditText.setLayoutParams(params);

			measureTextView = new TextView(AndroidApplicationProvider.getInstance().getCurrentContext().getApplicationContext());
			ViewGroup.LayoutParams textTextParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			measureTextView.setLayoutParams(textTextParams);				
		}
	}
	
	private static CacheByCount cacheFor(boolean includeCurrency, View asView) {
		if (asView instanceof EditText) {
			return includeCurrency ? editSampleSizeCache : editPlainSizeCache;
		}
		return cacheFor(includeCurrency);
	}

	private static CacheByCount cacheFor(boolean includeCurrency) {
		if (includeCurrency) {
			return sampleSizeCache;
		} else {
			return plainSizeCache;
		}
	}

	/**
	  * 1.  Get the base size when no characters are shown (simply "").
	  * 2.  If includeCurrency, the minimum size is the size of "$.-" plus one comma for each of length%3.
	  *     Otherwise the minimum size is the base size.
	  * 3.  Get the size of a single character from a ten character sample, less the base size.
	  * @return x: the minimum size, y: the size of a single character
	  */
	private static Point measureSampleSize(int length, boolean includeCurrency, 
			int textSize, View asView) {   			
		
		Point size = null;
		
		ensureMeasureViews();
		// the EditText is used for edit fields, the TextView for all other views
		TextView renderer;
		if (asView instanceof EditText) {
			renderer = measureEditText;
		} else {
			renderer = measureTextView;			
		}
		
		// Measuring with no text gives the view's own width, such as padding, which is subtracted
		// from the samples below.
		renderer.setText("");
		
		renderer.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		// measure(0, 0) passes unspecified specs, so the view takes its natural width for the
		// current text.
		renderer.measure(0, 0);
		
		int emptySize = renderer.getMeasuredWidth();
		int minimumSize = emptySize;
		
		if (includeCurrency) {				
			renderer.setText("$.-");
			
			// add a comma for each of length%3
			for (int i = 0; i < length%3; i++){
				renderer.setText(renderer.getText() + ",");
			}

			renderer.measure(0, 0);
			
			// The two emptySize terms cancel, so the minimum is the full measured width, padding
			// included.
			minimumSize = renderer.getMeasuredWidth() - emptySize + emptySize;
		}

		// ten characters, divided by 10 below
		if (includeCurrency) {
			// Digits for numbers and the wide W for text, so the per-character width tends to be
			// an upper bound.
			renderer.setText("9999999999");				
		} else {
			renderer.setText("WWWWWWWWWW");
		}
		
		renderer.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		renderer.measure(0, 0);
		
		// Integer division truncates; for example a measured 130 with an empty width of 30 gives
		// 10 per character.
		int minimumCharacterMeasure = (renderer.getMeasuredWidth() - emptySize) / 10;
		
		size = new Point(minimumSize, minimumCharacterMeasure);

		return size;
	}

	private static int measureStringWidth(String txt, int textSize, View asView) {  		
		
		ensureMeasureViews();
		// the EditText is used for edit fields, the TextView for all other views
		TextView renderer;
		if (asView instanceof EditText) {
			renderer = measureEditText;
		} else {
			renderer = measureTextView;			
		}
		
		renderer.setText(txt);
		
		renderer.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		renderer.measure(0, 0);
		
		return renderer.getMeasuredWidth();
	}
	
	private static Type parseSizeType(String size) {
		Type sizeType = Type.discrete;
		
		if (size != null) {
			// *meta and *min match after trimming, but % must be the very last character of the
			// untrimmed string.
			if (size.trim().equals("*meta")) {
				sizeType = Type.meta;
			} else if (size.trim().equals("*min")) {
				sizeType = Type.min;
			} else if (size.endsWith("%")) {
				sizeType = Type.percent;
			}
		}
		
		return sizeType;
	}
	
	public void adjustRawSize(Integer newSize) {
		// Has no effect on a constant-backed width, since resolveComplexSize then reads the
		// constant instead.
		this.rawSize = newSize;
	}
	
	public Integer asPixels(PropertyDef2 propertyDef, View asView) {
		ComplexSize complexSize = resolveComplexSize();

		Integer pixelSize = 0;
		// A percent width returns 0 here; the percentage is read through getRawSize.
		if (complexSize.type == Type.percent) {
			// percentages are not converted to pixels here
		} else if (complexSize.type == Type.discrete) {
			pixelSize = ViewStyles.dpToPx(complexSize.size);
		} else if (complexSize.type == Type.meta) {
			// Date and time types use a sample string; otherwise the presentation length wins over
			// the property length, and with neither the view's current width is used.
			if (asView instanceof TextView && propertyDef != null) {
				int measuredLength = 0;
				String sample = sampleTextFor(propertyDef);
				if (sample != null) {
					measuredLength = measureTextWidth(sample, (TextView) asView);
				} else {
					int includeLength = 0;
					if (propertyDef.getPresLength() > 0) {
						includeLength = propertyDef.getPresLength();
					} else {
						includeLength = propertyDef.getPropertyLength();					
					}
					if (includeLength > 0) {
						measuredLength = measureCountWidth(includeLength, propertyDef.isNumeric(), 
								(TextView) asView);
					} else {
						measuredLength = asView.getMeasuredWidth();						
					}
				}
				// The result is never narrower than the view's current measured width.
				pixelSize = Math.max(measuredLength, asView.getMeasuredWidth());				
			} else {
				pixelSize = asView.getMeasuredWidth();
			}
		} else if (complexSize.type == Type.min) {
			throw new RuntimeException("asPixels not applicable if type is *min.  Please contact support as this is a program failure.");
		}
		
		return  pixelSize;
	}
		
	public Boolean isMetaDefinition() {
		ComplexSize complexSize = resolveComplexSize();

		return  complexSize.type == Type.meta;
	}
	
	public Boolean isMinDefinition() {
		ComplexSize complexSize = resolveComplexSize();

		return  complexSize.type == Type.min;
	}
	
	public Boolean isPercentDefinition() {
		ComplexSize complexSize = resolveComplexSize();

		return  complexSize.type == Type.percent;
	}
	
	/**
	 * @return raw size, to be read together with the size type; 0 for *meta and *min
	 */
	public Integer getRawSize() {
		ComplexSize complexSize = resolveComplexSize();

		return complexSize.size;
	}
	
	private ComplexSize parseComplexSize(String size) {		
		// A one-character value is always discrete, so "5" is 5 dp; *meta and *min parse as size 0
		// and "50%" as 50.
		if (size.length() > 1) {
			complexSize.type = FieldWidthProperty.parseSizeType(size);
			
			if (complexSize.type == Type.percent) {
				size = size.substring(0, size.length() - 1);
			} else if (complexSize.type == Type.meta || 
					complexSize.type == Type.min) {
				size = "0";
			}
		} else {
			complexSize.type = Type.discrete;
		}
		complexSize.size = Integer.parseInt(size.trim());

		return complexSize;
	}

	private ComplexSize resolveComplexSize() {
		if (constantKey != null) {
			// The constant is looked up on every call with the current orientation, so an
			// orientation change takes effect without rebuilding the property.
			parseComplexSize(getGml().getTopGML().getConstant(getOrientation(), constantKey));
		} else {
			complexSize.size = rawSize;
			complexSize.type = sizeType;
		}
		
		return complexSize;
	}

	/**
	 * Returns null for every type other than date, time and date-time, which sends asPixels to the
	 * character-count measurement.
	 */
	private String sampleTextFor(PropertyDef2 propertyDef) {
		String sample = null;
		if (propertyDef.matchesDataDictionaryKey(DataTypes.DATA_DATE)) {
			sample = "Jan 99, 9999";
		} else if (propertyDef.matchesDataDictionaryKey(DataTypes.DATA_TIME)) {
			sample = "99:99 AM";
		} else if (propertyDef.matchesDataDictionaryKey(DataTypes.DATA_DATE_TIME)) {
			sample = "Jan 99, 9999 99:99 AM";
		} 
		return sample;
	}
}
