/*
 * Provides tenant branding for the login screen on top of ResourceCache, with a second source:
 * when a BrandStyle is set, most getters answer from the style alone and ignore the server JSON,
 * and a style also makes hasSession true. Without a style, values come from the tenant's branding
 * JSON and image URLs are served as cached bitmaps, which BrandedLauncher also reuses. The static
 * helpers size a logo ImageView from the screen size, a percentage of its height and an optional
 * up-scale limit.
 */
package com.eldato.android;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Display;
import android.widget.ImageView;

import com.app.core.ClientApplication;
import com.app.core.format.CellAttributes;
import org.json.JSONObject;
import com.eldato.android.v2.R;

public class BrandedLogin extends ResourceCache
{
	private static BrandedLogin instance;

	/**
	 * Same three image URL keys as BrandedLauncher.
	 */
	public static final String[] brandingKeys = new String[] {"topLogoURL", "bottomLogoURL", "backgroundURL"};

	public static BrandedLogin getInstance() {
		if (instance == null) {
			instance = new BrandedLogin();
		}
		return instance;
	}

	/**
	 * Create an offline instance that falls back to the flavor's built-in style
	 * when no session is available for the tenant.
	 */
	public static BrandedLogin createWithStyle(String tenantId)
	{
		// A fresh, non-singleton instance in offline mode; the style is attached only when no
		// session data exists for the tenant, so existing server branding wins over the built-in
		// style.
		BrandedLogin instance = new BrandedLogin();
		instance.setOfflineMode(true);
		if (!instance.hasSession(tenantId))
			instance.setStyle(FlavorProvider.getInstance().createNavigator());
		return instance;
	}

	private BrandStyle style;

	/**
	 * Returns a scale factor from a percentage limit: desired 300 and actual 200 give 150 percent,
	 * so a limit of 120 yields 1.2 and a limit of 200 yields 1.5. A limit of 100 or less, or an
	 * actual size of 0, gives 1.0; the percentage is truncated to an int.
	 */
	private static double computeScale(int desired, int actual, int maxUpScale) {
		double result = 1.0D;
		if ((maxUpScale > 100) && (actual > 0)) {
			int scale = (int)((double) desired / actual * 100.0D);
			if (scale > maxUpScale) {
				result = maxUpScale / 100.0D;
			} else {
				result = scale / 100.0D;
			}
		}
		return result;
	}

	public static void fitImageToView(Activity context, ImageView iv, int percentHeight, Integer maxUpScale, int maxHeight, String tenantId) {
		Display display = AndroidApplicationProvider.getInstance().getDisplay(context);
		// getOrientation's value is subtracted from the display height before the percentage is
		// applied.
		double height = display.getHeight() - AndroidApplicationProvider.getInstance().getOrientation();
		double width = display.getWidth();

		height = Math.min(maxHeight, height * (percentHeight / 100.0D));

		int actualHeight = 0;
		// The drawable's intrinsic size is treated as dp and converted to pixels; without a
		// drawable both stay 0.
		int actualWidth = 0;
		Drawable imgDraw = iv.getDrawable();
		if (imgDraw != null)
		{
			actualHeight = dpToPx(context, imgDraw.getIntrinsicHeight());
			actualWidth = dpToPx(context, imgDraw.getIntrinsicWidth());
		}
		// For a landscape-shaped image the height is also capped at the height the image has when
		// stretched to the display width.
		if (actualHeight < actualWidth)
			height = Math.min(width / actualWidth * actualHeight, height);

		int padding = dpToPx(context, 15);
		int newHeight;
		int newWidth;
		// Example at density 2: a display 600 wide and 1000 tall after the subtraction,
		// percentHeight 30, maxHeight 400 and a 200×100 dp image give height 300 and actual
		// 400×200 px; with maxUpScale 150 the scale is 1.5, so 600×300, and the width clamp then
		// cuts 600 to 540 while the height stays 300.
		if ((height > actualHeight) && (maxUpScale != null)) {
			double scale = computeScale((int)height, actualHeight, maxUpScale);
			newHeight = (int) (actualHeight * scale);
			newWidth = (int) (actualWidth * scale);
		} else {
			// Without up-scaling the image only shrinks: height to the target, width by the same
			// ratio, capped at the display width.
			newHeight = (int) Math.min(height, actualHeight);
			newWidth = (int) Math.min(width, actualWidth * ((double) newHeight / actualHeight));
		}
		// Final clamps keep 15 dp of padding on each side, against both maxHeight and the display
		// width; they do not keep the aspect ratio.
		if (newHeight > maxHeight - padding * 2)
			newHeight = maxHeight - padding * 2;
		if (newWidth > width - padding * 2)
			newWidth = (int) width - padding * 2;

		iv.getLayoutParams().width = newWidth;
		iv.getLayoutParams().height = newHeight;
	}

	public static int dpToPx(Activity context, int dp)
	{
		// Density-scaled and truncated: 15 dp at density 2 gives 30 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Same check as BrandedLauncher.hasBrandingImages but through this class's style-aware
	 * getters.
	 */
	public boolean hasBranding(Activity context, String tenantId)
	{
		boolean result = true;
		if (result && hasTopLogo(context, tenantId) && !"none".equals(readValue(tenantId,"topLogoURL")))
			result = getTopLogoDrawable(context, tenantId, 1, 1) != null;
		if (result && hasBottomLogo(context, tenantId) && !"none".equals(readValue(tenantId,"bottomLogoURL")))
			result = getBottomLogoDrawable(context, tenantId, 1, 1) != null;
		if (result && hasBackground(context, tenantId) && !"none".equals(readValue(tenantId,"backgroundURL")))
			result = getBackgroundDrawable(context, tenantId, 1, 1) != null;
		return result;
	}

	public Drawable getBackgroundDrawable(Activity context, String tenantId, int width, int height)
	{
		// With a style, only its resource id counts: a null id returns null without looking at
		// server values.
		if (getStyle() != null)
		{
			Integer res = getStyle().getBackgroundResId();
			if (res != null)
				return context.getResources().getDrawable(res);
		}
		else
		{
			String backgroundUrl = (String) readValue(tenantId,"backgroundURL");
			if (backgroundUrl != null)
			{
				if (backgroundUrl.equals("none"))
					return null;
				else if (backgroundUrl.equals("default"))
					return context.getResources().getDrawable(R.drawable.background_default);

				String logoKey = findKeyByValue(tenantId,backgroundUrl);
				// Density divisor as in BrandedLauncher: a quarter of the requested size on
				// extra-high density, half on high.
				int divisor = 1;
				if (AndroidApplicationProvider.getInstance().isXhighDensity())
				{
					divisor = 4;
				}
				else if (AndroidApplicationProvider.getInstance().isHighDensity())
				{
					divisor = 2;
				}
				return loadBitmap(context, tenantId, logoKey, width / divisor, height / divisor);
			}
		}
		return null;
	}

	public boolean hasBackground(Activity context, String tenantId)
	{
		boolean result = false;
		if (getStyle() != null)
			result = getStyle().getBackgroundResId() != null;
		else
			result = readValue(tenantId,"backgroundURL") != null;
		return result;
	}

	public Integer getBackgroundColor(Activity context, String tenantId)
	{
		Integer result = null;
		if (getStyle() != null)
		{
			if (getStyle().getBackgroundColor() != null)
				result = CellAttributes.toColor(getStyle().getBackgroundColor());
		}
		else
		{
			result = readInteger(context, tenantId,"backgroundColor") ;
		}
		return result;
	}

	public String getBackgroundPlacement(Activity context, String tenantId)
	{
		String result = null;
		if (getStyle() != null)
		{
			if (getStyle().getBackgroundPlacement() != null)
				result = getStyle().getBackgroundPlacement();
		}
		else
		{
			result = (String) readValue(tenantId,"backgroundPlacement");
		}
		return result;
	}

	public BrandStyle getStyle()
	{
		return style;
	}

	protected void setStyle(BrandStyle style) {
		this.style = style;
	}

	public Drawable getBottomLogoDrawable(Activity context, String tenantId, int width, int height)
	{
		if (getStyle() != null)
		{
			Integer res = getStyle().getBottomLogoResId();
			if (res != null)
				return context.getResources().getDrawable(res);
		}
		else
		{
			String logoUrl = (String) readValue(tenantId,"bottomLogoURL");
			if ((logoUrl != null) && (!logoUrl.equals("none")))
			{
				String logoKey = findKeyByValue(tenantId,logoUrl);
				return loadBitmap(context, tenantId, logoKey, width, height);
			}
		}
		return null;
	}

	public boolean hasBottomLogo(Activity context, String tenantId)
	{
		// Parsed as (style set and has an id) ? true : server key set, so a style without a bottom
		// logo id still reports the server value.
		return (getStyle() != null) && (getStyle().getBottomLogoResId() != null) ? true : readValue(tenantId,"bottomLogoURL") != null;
	}

	public String getBottomLogoPlacement(Activity context, String tenantId)
	{
		String result = null;
		if (getStyle() != null)
		{
			if (getStyle().getBottomLogoPlacement() != null)
				result = getStyle().getBottomLogoPlacement();
		}
		else
		{
			result = (String) readValue(tenantId,"bottomLogoPlacement");
		}
		return result;
	}

	public Integer getBottomLogoMaxUpScale(Activity context, String tenantId)
	{
		Integer result = null;
		if (getStyle() != null)
		{
			if (getStyle().getBottomLogoMaxUpScale() != null)
				result = getStyle().getBottomLogoMaxUpScale();
		}
		else
		{
			result = (Integer) readValue(tenantId,"bottomLogoMaxUpScale");
		}
		return result;
	}

	public Integer getBottomLogoSize(Activity context, String tenantId)
	{
		Integer result = null;
		if (getStyle() != null)
		{
			if (getStyle().getBottomLogoSize() != null)
				result = getStyle().getBottomLogoSize();
		}
		else
		{
			result = (Integer) readValue(tenantId,"bottomLogoSize");
		}
		return result;
	}

	public Integer getCredentialsVStart(Activity context, String tenantId)
	{
		// Read from the server value only, even when a style is set.
		return (Integer)readValue(tenantId,"credentialsVStart");
	}

	public Integer getFontColor(Activity context, String tenantId)
	{
		Integer result = null;
		if (getStyle() != null)
		{
			if (getStyle().getFontColor() != null)
				result = CellAttributes.toColor(getStyle().getFontColor());
		}
		else
		{
			result = readInteger(context, tenantId,"fontColor");
		}
		return result;
	}

	public Drawable getTopLogoDrawable(Activity context, String tenantId, int width, int height)
	{
		if (getStyle() != null)
		{
			Integer res = getStyle().getTopLogoResId();
			if (res != null)
				return context.getResources().getDrawable(res);
		}
		else
		{
			String logoUrl = (String) readValue(tenantId,"topLogoURL");
			if ((logoUrl != null) && (!logoUrl.equals("none")))
			{
				String logoKey = findKeyByValue(tenantId,logoUrl);
				return loadBitmap(context, tenantId, logoKey, width, height);
			}
		}
		return null;
	}

	@Override
	public boolean hasSession(String sessionId)
	{
		// A style alone counts as a session, whatever the cache holds.
		return (getStyle() != null) || super.hasSession(sessionId);
	}

	public boolean hasTopLogo(Activity context, String tenantId)
	{
		return (getStyle() != null) && (getStyle().getTopLogoResId() != null) ? true : readValue(tenantId,"topLogoURL") != null;
	}

	/**
	 * A tenant with branding of its own (or a built-in style) shows no default top logo, even when
	 * it sets no top logo.
	 */
	public boolean hidesDefaultTopLogo(String tenantId)
	{
		return hasSession(tenantId);
	}

	public Integer getTopLogoMaxUpScale(Activity context, String tenantId)
	{
		Integer result = null;
		if (getStyle() != null)
		{
			if (getStyle().getTopLogoMaxUpScale() != null)
				result = getStyle().getTopLogoMaxUpScale();
		}
		else
		{
			result = (Integer) readValue(tenantId,"topLogoMaxUpScale");
		}
		return result;
	}

	public Integer getTopLogoSize(Activity context, String tenantId)
	{
		Integer result = null;
		if (getStyle() != null)
		{
			if (getStyle().getTopLogoSize() != null)
				result = getStyle().getTopLogoSize();
		}
		else
		{
			result = (Integer) readValue(tenantId,"topLogoSize");
		}
		return result;
	}

	@Override
	public void clearSession()
	{
		// Leaves the style in place, so an instance from createWithStyle still reports a session
		// after clearing.
		super.clearSession();
	}

	@Override
	protected String getCacheDirectory()
	{
		return "BrandedLogin-";
	}

	@Override
	protected String[] getCacheKeys()
	{
		return brandingKeys;
	}

	@Override
	protected JSONObject fetchSession(String sessionId, ClientApplication.ConfigScope configScope)
	{
		// Login branding comes from loadBranding; BrandedLauncher uses loadLauncherBranding.
		return ClientApplication.getInstance().loadBranding(sessionId, configScope);
	}
}
