/*
 * Provides tenant branding for the launcher page on top of ResourceCache: each getter reads one
 * key of the tenant's launcher branding JSON, fetched through loadLauncherBranding, and the three
 * image URL keys are served as cached bitmaps. An image URL that BrandedLogin's cache also holds
 * is loaded through BrandedLogin instead of this cache. The class is a lazily created singleton.
 */
package com.eldato.android;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.app.core.ClientApplication;
import org.json.JSONObject;
import com.eldato.android.v2.R;

/**
 * Branding for the launcher page.
 */
public class BrandedLauncher extends ResourceCache
{
    /**
     * The three keys whose values are image URLs; this cache reports them through getCacheKeys.
     */
    public static final String[] brandingKeys = new String[] {"topLogoURL", "bottomLogoURL", "backgroundURL"};

    private static BrandedLauncher instance;

    public static BrandedLauncher getInstance()
    {
        // Created on first use without locking, so first use should happen on a single thread.
        if (instance == null)
        {
            instance = new BrandedLauncher();
        }
        return instance;
    }

    private Drawable backgroundDrawable;
    private Drawable bottomLogoDrawable;
    private Drawable topLogoDrawable;

    /**
     * Each configured image other than "none" must load at a 1×1 size; the first failure skips the
     * remaining checks and returns false, while unconfigured images and "none" count as present.
     */
    public boolean hasBrandingImages(Activity context, String tenantId)
    {
        boolean result = true; // all the images have been successfully fetched
        if (result && hasTopLogo(context, tenantId) && !"none".equals(readValue(tenantId,"topLogoURL")))
            result = getTopLogoDrawable(context, tenantId,1, 1) != null;
        if (result && hasBottomLogo(context, tenantId) && !"none".equals(readValue(tenantId,"bottomLogoURL")))
            result = getBottomLogoDrawable(context, tenantId, 1, 1) != null;
        if (result && hasBackground(context, tenantId) && !"none".equals(readValue(tenantId,"backgroundURL")))
            result = getBackgroundDrawable(context, tenantId, 1, 1) != null;
        return result;
    }

    public Drawable getBackgroundDrawable(Activity context, String tenantId, int width, int height)
    {
        if (backgroundDrawable == null)
        {
            // The value is cast to String, so a non-string JSON value here throws
            // ClassCastException.
            String backgroundUrl = (String) readValue(tenantId,"backgroundURL");
            if (backgroundUrl != null)
            {
                // Special values: "none" means no background and "default" gives the bundled
                // background_default drawable; only other values are treated as URLs.
                if (backgroundUrl.equals("none"))
                    return null;
                else if (backgroundUrl.equals("default"))
                    return context.getResources().getDrawable(R.drawable.background_default);
                // Only the background is downscaled by density: a 1080×1920 request becomes
                // 270×480 on an extra-high-density screen and 540×960 on a high-density one; the
                // extra-high check comes first.
                int divisor = 1; // default: no downscaling
                if (AndroidApplicationProvider.getInstance().isXhighDensity())
                    divisor = 4;
                else if (AndroidApplicationProvider.getInstance().isHighDensity())
                    divisor = 2;

                BrandedLogin brandingHelper = BrandedLogin.getInstance();
                String logoKey = brandingHelper.findKeyByValue(tenantId,backgroundUrl);
                if (logoKey != null)
                {
                    // Delegate to BrandedLogin for images shared between the 2 helpers.
                    return brandingHelper.loadBitmap(context, tenantId,
                            logoKey, width / divisor, height / divisor);
                }
                // Not held by BrandedLogin, so the key comes from this cache.
                logoKey = findKeyByValue(tenantId,backgroundUrl);
                return loadBitmap(context, tenantId,
                        logoKey, width / divisor, height / divisor);
            }
        }

        return null;
    }

    public boolean hasBackground(Activity context, String tenantId)
    {
        return readValue(tenantId,"backgroundURL") != null;
    }

    public Float getBackgroundAlpha(Activity context, String tenantId)
    {
        // Null when unset; otherwise the stored Double narrowed to float, e.g. 0.5 becomes 0.5f.
        Double alpha = (Double) readValue(tenantId,"backgroundAlpha");
        return (alpha == null ? null : alpha.floatValue());
    }

    public Integer getBackgroundColor(Activity context, String tenantId)
    {
        return readInteger(context, tenantId,"backgroundColor") ;
    }

    public String getBackgroundPlacement(Activity context, String tenantId)
    {
        return (String) readValue(tenantId,"backgroundPlacement");
    }

    public Drawable getBottomLogoDrawable(Activity context, String tenantId, int width, int height)
    {
        if (bottomLogoDrawable == null)
        {
            // Unlike the background, logos have no "default" value and are loaded at the requested
            // size without density scaling.
            String logoUrl = (String) readValue(tenantId,"bottomLogoURL");
            if (logoUrl != null && !logoUrl.equals("none"))
            {
                BrandedLogin brandingHelper = BrandedLogin.getInstance();
                String logoKey = brandingHelper.findKeyByValue(tenantId,logoUrl);
                if (logoKey != null)
                {
                    // Delegate to BrandedLogin for images shared between the 2 helpers.
                    return brandingHelper.loadBitmap(context, tenantId, logoKey, width, height);
                }
                logoKey = findKeyByValue(tenantId, logoUrl);
                return loadBitmap(context, tenantId, logoKey, width, height);
            }
        }

        return null;
    }

    public boolean hasBottomLogo(Activity context, String tenantId)
    {
        // True whenever the key is set at all, including "none"; hasBrandingImages and the
        // drawable getter handle "none" themselves.
        return readValue(tenantId,"bottomLogoURL") != null;
    }

    public String getBottomLogoPlacement(Activity context, String tenantId)
    {
        return (String) readValue(tenantId,"bottomLogoPlacement");
    }

    public Integer getBottomLogoMaxUpScale(Activity context, String tenantId)
    {
        return (Integer) readValue(tenantId,"bottomLogoMaxUpScale");
    }

    public Integer getBottomLogoSize(Activity context, String tenantId)
    {
        return (Integer) readValue(tenantId,"bottomLogoSize");
    }

    public Integer getFontColor(Activity context, String tenantId)
    {
        return readInteger(context, tenantId,"fontColor");
    }

    public boolean isImageTile(Activity context, String tenantId)
    {
        // Compared case-insensitively, so "TRUE" counts; null or any other text means not tiled.
        String value = (String) readValue(tenantId,"imageIsTile");
        return (value == null ? false : value.toLowerCase().equals("true"));
    }

    public Float getTileAlpha(Activity context, String tenantId)
    {
        Double alpha = (Double) readValue(tenantId,"tileAlpha");
        return (alpha == null ? null : alpha.floatValue());
    }

    public Integer getTileColor(Activity context, String tenantId)
    {
        return readInteger(context, tenantId,"tileColor");
    }

    /**
     * Small, medium and large tile sizes are three separate keys, each cast straight to Integer.
     */
    public Integer getTileSizeS(Activity context, String tenantId)
    {
        return (Integer) readValue(tenantId,"tileSizeS");
    }

    public Integer getTileSizeM(Activity context, String tenantId)
    {
        return (Integer) readValue(tenantId,"tileSizeM");
    }

    public Integer getTileSizeL(Activity context, String tenantId)
    {
        return (Integer) readValue(tenantId,"tileSizeL");
    }

    public Drawable getTopLogoDrawable(Activity context, String tenantId, int width, int height)
    {
        if (topLogoDrawable == null)
        {
            // Same lookup order as the bottom logo: BrandedLogin's cache first, then this one.
            String logoUrl = (String) readValue(tenantId,"topLogoURL");
            if (logoUrl != null && !logoUrl.equals("none"))
            {
                BrandedLogin brandingHelper = BrandedLogin.getInstance();
                String logoKey = brandingHelper.findKeyByValue(tenantId,logoUrl);
                if (logoKey != null)
                {
                    // Delegate to BrandedLogin for images shared between the 2 helpers.
                    return brandingHelper.loadBitmap(context, tenantId, logoKey, width, height);
                }
                logoKey = findKeyByValue(tenantId,logoUrl);
                return loadBitmap(context, tenantId,
                        logoKey, width, height);
            }
        }
        return null;
    }

    public boolean hasTopLogo(Activity context, String tenantId)
    {
        return readValue(tenantId,"topLogoURL") != null;
    }

    public String getTopLogoPlacement(Activity context, String tenantId)
    {
        return (String) readValue(tenantId,"topLogoPlacement");
    }

    public Integer getTopLogoMaxUpScale(Activity context, String tenantId)
    {
        return (Integer) readValue(tenantId,"topLogoMaxUpScale");
    }

    public Integer getTopLogoSize(Activity context, String tenantId)
    {
        return (Integer) readValue(tenantId,"topLogoSize");
    }
    @Override
    public boolean hasSession(String sessionId)
    {
        // True when loadSession returns data for the id; unlike BrandedLogin, no built-in style
        // counts.
        return loadSession(sessionId) != null;
    }

    @Override
    public void clearSession()
    {
        // The three drawable fields are reset along with the cached session data.
        super.clearSession();
        backgroundDrawable = null;
        bottomLogoDrawable = null;
        topLogoDrawable = null;
    }

    @Override
    protected String getCacheDirectory()
    {
        // Name prefix keeping this cache apart from BrandedLogin's, which uses "BrandedLogin-".
        return "BrandedLauncher-";
    }

    @Override
    protected String[] getCacheKeys()
    {
        return brandingKeys;
    }

    @Override
    protected JSONObject fetchSession(String sessionId, ClientApplication.ConfigScope configScope)
    {
        // Asks the application for launcher branding; BrandedLogin's version asks for login
        // branding via loadBranding.
        return ClientApplication.getInstance().loadLauncherBranding(sessionId, configScope);
    }
}
