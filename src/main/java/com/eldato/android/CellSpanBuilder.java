package com.eldato.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.app.core.ValueFormatter;
import com.app.core.format.AttributedRecord;
import com.app.core.format.CellAttributes;
import com.app.core.format.DataTypes;
import com.app.core.format.Row;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.component.cvTableView.ImgSpan;
import com.eldato.android.component.cvTableView.TableViewStyles;
import com.eldato.android.v2.R;
import com.eldato.android.util.ImageRequest;
import com.eldato.android.util.UrlBitmapCache;
import com.eldato.android.util.ViewStyles;
import com.eldato.gml.GlobalGML;
import com.eldato.model.ColumnDef;
import com.eldato.model.FieldDef;
import com.eldato.model.PropertyDef2;
import com.eldato.model.ResourceUrl;
import com.eldato.util.StringUtils;

/**
 * This class builds the complex spans needed for tables using string builder and span objects.
 */
public class CellSpanBuilder
{
	/**
	 * Computed once when the class loads.
	 */
	public static int iconSize = ViewStyles.getIconSize(100);
	/**
	 * Icons from appendImage are scaled to this height.
	 */
	private static float iconHeight = TableViewStyles.LAST_COLUMN_PAD;
	
	/**
	 * Appends the left or under icon, then either a centered image or the value, then the right
	 * icon. Here an "under" icon goes before the value, not after it.
	 */
	public static void appendField(SpannableStringBuilder ssb, AttributedRecord row, String name, Object value,
								   HtmlImageGetter htmlImageGetter, PropertyDef2 pDef, FieldDef style, ImageRequest ir, boolean fillHtml) {
		// check for left image
		boolean fillText = true;
		if(CellAttributes.isLeft(row, name) || CellAttributes.isUnder(row, name)) {
			// this is just an icon to be placed before a value
			appendImage(CellAttributes.getImageName(row, name), ssb);
			ssb.append(" ");
		}
		// check for centered image.  if set, override the text field entirely
		if(CellAttributes.isCentered(row, name)) {
			ssb.append(" ");
			appendImage(CellAttributes.getImageName(row, name), ssb);
			fillText = false;
		}

		if(fillText) {
			// get an override text if there is one
			String overrideText = CellAttributes.getOverrideText(row, name);
			// get a style so we can detect certain images
			String iStyle = null;
			if (style != null)
				iStyle = style.getStyle();
			else
				iStyle = pDef.getStyle();
			ResourceUrl image = null;
			if(value instanceof ResourceUrl) {
				image = (ResourceUrl)value;
			}
			else if(value instanceof String && ir != null) {
				// With no image request, only a ResourceUrl value can become an image.
				image = resolveImage((String) value, overrideText, ir.key, pDef, iStyle);
			}
			String str = null;
			if(image == null) {
				// trim entire thing
				str = overrideText != null ? overrideText.trim() : ((String)value).trim();
				str = StringUtils.normalizeLineEndings(str);
			}
			if(str != null || image != null) {
				if(image != null) {
					// An image needs a non-null image request here.
					Drawable drawable = ir.loader.loadDrawable(image, ir.callback, ir.listener, ir.sizes);
					if(drawable != null) {
						ImageSpan span = new ImageSpan(drawable);
						int start = ssb.length();
						// The three spaces are placeholder characters that the ImageSpan draws
						// over.
						ssb.append("   ");
						ssb.setSpan(span, start, ssb.length(), 0);
					}
				}
				else {
					int start = ssb.length();
					if(fillHtml) {
						// Only HTML that contains <img> needs the image getter.
						if(str.contains("<img"))
							ssb.append(Html.fromHtml(str, htmlImageGetter, null));
						else
							ssb.append(Html.fromHtml(str));
					}
					else {
						ssb.append(str);
					}
					// Attribute spans cover only the value text, not the icons around it.
					applySpans(start, ssb.length(), row, name, ssb);
				}
			}
		}
		if(CellAttributes.isRight(row, name)) {
			// this is just an icon to be placed after a value
			ssb.append(" ");
			appendImage(CellAttributes.getImageName(row, name), ssb);
		}
	}	
	
	/**
	 * Appends the field value to the span builder.  From position to end will be the value range.
	 */
	public static void appendFieldToView(TextView parent, SpannableStringBuilder ssb, Row row, ColumnDef colDef, ImageRequest ir) {
		String name = colDef.getName();
		PropertyDef2 pDef = colDef.getPropertyDef();
		// Both start at 0, so if nothing is appended the empty range makes applySpansToView do
		// nothing.
		int start=0, end=0;
		// check for left image
		boolean fillText = true;
		if(CellAttributes.isLeft(row, name)) {
			// this is just an icon to be placed before a value
			appendImage(CellAttributes.getImageName(row, name), ssb);
			ssb.append(" ");
		}
		// check for centered image.  if set, override the text field entirely
		if(CellAttributes.isCentered(row, name)) {
			start = ssb.length();
			ssb.append(" ");
			appendImage(CellAttributes.getImageName(row, name), ssb);
			ssb.append(" ");
			end = ssb.length();
			fillText = false;
		}

		if(fillText) {
			String value = ValueFormatter.format(row.getValue(name), pDef, false);
			// get an override text is there is one
			String overrideText = CellAttributes.getOverrideText(row, name);
			// trim entire thing
			String str = overrideText != null ? overrideText.trim() : value.trim();
			str = StringUtils.normalizeLineEndings(str);
			// The image request must be non-null in this method.
			ResourceUrl image = resolveImage(value, overrideText, ir.key, pDef, pDef.getStyle());
			if(str != null || image != null) {
				if(image != null) {
					Drawable drawable = ir.loader.loadDrawable(image, ir.callback, ir.listener, ViewStyles.getIconSize(100));
					if(drawable != null) {
						ImageSpan span = new ImageSpan(drawable);
						start = ssb.length();
						ssb.append("   ");
						end = ssb.length();
						ssb.setSpan(span, start, end, 0);
					}
				}
				else {
					// pad it (so it looks better)
					start = ssb.length();
					// The pad spaces sit inside start..end, so colors and styles cover them as
					// well.
					ssb.append(" ");
					// if it's html, honor it as such
					boolean fillHtml = colDef != null && colDef.getPropertyDef() != null &&
						colDef.getPropertyDef().matchesDataDictionaryKey(DataTypes.DATA_HTML);
					if(fillHtml) {
						if(str.contains("<img")) {
							ssb.append(Html.fromHtml(str, new HtmlImageGetter(parent), null));
						}
						else {
							ssb.append(Html.fromHtml(str));
						}
					}
					else {
						ssb.append(str);
					}
					ssb.append(" ");
					end = ssb.length();
				}
			}
		}
		// With a TextView, the background color is set on the view instead of a span.
		applySpansToView(parent, start, end, row, name, ssb);
		// In this method an "under" icon goes after the value.
		if(CellAttributes.isRight(row, name) || CellAttributes.isUnder(row, name)) {
			// this is just an icon to be placed after a value
			ssb.append(" ");
			appendImage(CellAttributes.getImageName(row, name), ssb);
		}
		
		// Replaces any background set by applySpansToView with the icon image, tinted by the cell
		// background color.
		if(CellAttributes.isStretchUnder(row, name)) {
			Point pt = new Point(WorkbenchActivity.getNarrowDimension(), WorkbenchActivity.getNarrowDimension());
			Bitmap unstretched = UrlBitmapCache.getBitmap(CellAttributes.getImageName(row, name), pt);
			if(unstretched != null) {
				Bitmap stretched = tintBitmap(parent, row, colDef, unstretched);
				parent.setBackgroundDrawable(new BitmapDrawable(stretched));
			}
		}
	}
	
	private static Bitmap tintBitmap(TextView parent, Row row, ColumnDef colDef, Bitmap unstretched) {
		Integer backgroundColor = CellAttributes.getBackgroundColor(row, colDef.getName());
		Bitmap result = unstretched;
		if(backgroundColor != null) {
			// The color is drawn first and the image on top, so transparent pixels show the color.
			// The size and config match the source bitmap.
			Bitmap tinted = Bitmap.createBitmap(unstretched.getWidth(), unstretched.getHeight(), unstretched.getConfig());
			Canvas canvas = new Canvas(tinted);
			canvas.drawColor(backgroundColor);
			canvas.drawBitmap(unstretched, 0, 0, null);
			result = tinted;
		}
		return result;
	}
	
	public static void appendFieldWithLabel(TextView parent, SpannableStringBuilder ssb, Row row, ColumnDef colDef, int maxSize, boolean iconsOnOwnLine, boolean addLabel, boolean addPad, ImageRequest ir) {
		String name = colDef.getName();
		PropertyDef2 pDef = colDef.getPropertyDef();
		// add text label
		if(addLabel && !colDef.getHeading().isEmpty()) {
			int start = ssb.length();
			ssb.append(" " +colDef.getHeading() + ": ");
			int end= ssb.length();
			if(start < end) {
				ssb.setSpan(new ForegroundColorSpan(GlobalGML.getListLabelTextColor()), start, end, 0);
			}
		}
		// check for left image
		boolean fillText = true;
		if(CellAttributes.isLeft(row, name) || CellAttributes.isUnder(row, name)) {
			// Adds a single space separator only when no label, pad or own-line layout already
			// separates the icon.
			if(!addLabel && !addPad && !iconsOnOwnLine) {
				ssb.append(" ");
			}
			// this is just an icon to be placed before a value or under it
			appendImage(CellAttributes.getImageName(row, name), ssb);
			if(addPad) {
				ssb.append(" ");
			}
		}
		// check for centered image.  if set, override the text field entirely
		if(CellAttributes.isCentered(row, name)) {
			ssb.append(" ");
			appendImage(CellAttributes.getImageName(row, name), ssb);
			ssb.append(" ");
			fillText = false;
		}

		if(fillText) {
			String value = ValueFormatter.format(row.getValue(name), pDef, false);
			// get an override text is there is one
			String overrideText = CellAttributes.getOverrideText(row, name);
			// trim entire thing
			String str = overrideText != null ? overrideText.trim() : value.trim();
			str = StringUtils.normalizeLineEndings(str);
			ResourceUrl image = resolveImage(value, overrideText, ir.key, pDef, pDef.getStyle());
			if(str != null || image != null) {
				if(image != null) {
					Drawable drawable = ir.loader.loadDrawable(image, ir.callback, ir.listener, ViewStyles.getIconSize(100));
					if(drawable != null) {
						ImageSpan span = new ImageSpan(drawable);
						int start = ssb.length();
						ssb.append("   ");
						ssb.setSpan(span, start, ssb.length(), 0);
					}
				}
				else {
					// prepend pad before it
					int start = ssb.length();
					ssb.append(" ");
					// if it's html, honor it as such
					boolean fillHtml = colDef != null && colDef.getPropertyDef() != null &&
						colDef.getPropertyDef().matchesDataDictionaryKey(DataTypes.DATA_HTML);
					if(fillHtml) {
						if(str.contains("<img")) {
							ssb.append(Html.fromHtml(str, new HtmlImageGetter(parent), null));
						}
						else {
							ssb.append(Html.fromHtml(str));
						}
					}
					else {
						ssb.append(str);
					}
					ssb.append(" ");
					// A null view puts any background color into a span rather than on the
					// TextView.
					applySpansToView(null, start, ssb.length(), row, name, ssb);
				}
			}
		}
		if(CellAttributes.isRight(row, name)) {
			// this is just an icon to be placed after a value
			if(addPad) {
				ssb.append(" ");
			}
			appendImage(CellAttributes.getImageName(row, name), ssb);
			ssb.append(" ");
		}
	}

	public static void appendImage(String iconUrl, SpannableStringBuilder ssb) {
		if(iconUrl != null) {
			Point pt = new Point(WorkbenchActivity.getNarrowDimension(), WorkbenchActivity.getNarrowDimension());
			Bitmap bitmap = UrlBitmapCache.getBitmap(iconUrl, pt);
            int start=ssb.length();
			// The placeholder is appended even when the bitmap is missing, so the placeholder star
			// can fill it.
			ssb.append("   ");
            int end=ssb.length();
			if(bitmap != null) {
				BitmapDrawable bmd = new BitmapDrawable(bitmap);
				int pxWidth = bmd.getIntrinsicWidth();
				int pxHeight = bmd.getIntrinsicHeight();
				// scale to the icon height, keeping the aspect ratio
				bmd.setBounds(0, 0, (int) ((double) iconHeight / pxHeight * pxWidth), (int) iconHeight);
				ImgSpan span = new ImgSpan(bmd, 0);
				ssb.setSpan(span, start, end, 0);
			}
			else {
				// fall back to a placeholder star
				Resources res = AndroidApplicationProvider.getInstance().getCurrentContext().getResources();
				Drawable dr = res.getDrawable(R.drawable.greystar);
				// The star is a fixed 16x16 pixels, whatever iconHeight is.
				dr.setBounds(0, 0, 16, 16);
				ssb.setSpan(new ImgSpan(dr, 0), start, end, 0);
			}
		}
	}
	
	/**
	 * Appends spans through the range based on the attributes, for example, bold, underline or color.
	 */
	public static void applySpans(int start, int end, AttributedRecord row, String name, SpannableStringBuilder ssb) {
		// An empty or inverted range adds no spans.
		if(start < end) {
			Integer foreColor = CellAttributes.getForegroundColor(row, name);
			if(foreColor != null) {
				ssb.setSpan(new ForegroundColorSpan(foreColor), start, end, 0);
			}
			Integer backColor = CellAttributes.getBackgroundColor(row, name);
			if(backColor != null) {
				ssb.setSpan(new BackgroundColorSpan(backColor), start, end, 0);
			}
			if(CellAttributes.isBold(row, name)) {
				ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
			}
			if(CellAttributes.isItalic(row, name)) {
				ssb.setSpan(new StyleSpan(Typeface.ITALIC), start, end, 0);
			}
			if(CellAttributes.isUnderlined(row, name)) {
				ssb.setSpan(new UnderlineSpan(), start, end, 0);
			}
		}
	}	
	
	/**
	 * Appends spans to the text view through the range based on the attributes, for example, bold, underline or color.
	 */
	public static void applySpansToView(TextView tv, int start, int end, Row row, String name, SpannableStringBuilder ssb) {
		// An empty or inverted range changes nothing, including the view background.
		if(start < end) {
			Integer foreColor = CellAttributes.getForegroundColor(row, name);
			if(foreColor != null) {
				ssb.setSpan(new ForegroundColorSpan(foreColor), start, end, 0);
			}
			Integer backColor = CellAttributes.getBackgroundColor(row, name);
			if(backColor != null) {
				if(tv != null)
					tv.setBackgroundColor(backColor);
				else
					ssb.setSpan(new BackgroundColorSpan(backColor), start, end, 0);
			}
			if(CellAttributes.isBold(row, name)) {
				ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
			}
			if(CellAttributes.isItalic(row, name)) {
				ssb.setSpan(new StyleSpan(Typeface.ITALIC), start, end, 0);
			}
			if(CellAttributes.isUnderlined(row, name)) {
				ssb.setSpan(new UnderlineSpan(), start, end, 0);
			}
		}
	}
	
	/**
	 * Returns the appropriate image or null for a piece of data based on the attributes.
	 */
	private static ResourceUrl resolveImage(String psValue, String overrideValue, ResourceUrl image, PropertyDef2 pDef, String iStyle) {
		// Precedence: a media-style override, then the given image, then a media-style value. Text
		// becomes a URL only for URL properties styled as inline media or image/video.
		boolean mediaStyle = false;
		if(pDef != null && pDef.matchesDataDictionaryKey(DataTypes.DATA_URL)) {
			// urls with an inline media or image/video style are media
			mediaStyle = DataTypes.INLINE_MEDIA.equals(iStyle) || DataTypes.IMAGE_VIDEO.equals(iStyle);
		}
		
		ResourceUrl result;
		if(mediaStyle && overrideValue != null && !overrideValue.isEmpty())
			// we got a media string override
			result = new ResourceUrl(overrideValue);
		else if(image != null)
			result = image;
		else if(mediaStyle && psValue != null && !psValue.isEmpty())
		{
			// we got a media string value
			result = new ResourceUrl(psValue);
		}
		else
			result = null;
		return result;
	}	
}
