/*
 * Holds a built-in branding style: colours and placements as strings, and logo and background
 * drawable resource ids, sizes and up-scale limits as nullable Integers. It has only getters;
 * BrandedLogin reads it in place of server branding whenever a style is set, treating a null field
 * as not provided.
 */
package com.eldato.android;

public class BrandStyle
{
    /**
     * Colour strings, turned into colour ints by CellAttributes.toColor in BrandedLogin.
     */
    private String backgroundColor;
    private Integer backgroundResId;
    private String backgroundPlacement;
    private Integer bottomLogoResId;
    private Integer bottomLogoSize;
    private String bottomLogoPlacement;
    private Integer bottomLogoMaxUpScale;
    private String fontColor;
    private Integer topLogoResId;
    private Integer topLogoSize;
    private Integer topLogoMaxUpScale;

    public String getBackgroundColor()
    {
        return backgroundColor;
    }

    public Integer getBackgroundResId()
    {
        return backgroundResId;
    }

    public String getBackgroundPlacement()
    {
        return backgroundPlacement;
    }

    public Integer getBottomLogoResId()
    {
        return bottomLogoResId;
    }

    public Integer getBottomLogoMaxUpScale()
    {
        return bottomLogoMaxUpScale;
    }

    public String getBottomLogoPlacement()
    {
        return bottomLogoPlacement;
    }

    public Integer getBottomLogoSize()
    {
        return bottomLogoSize;
    }

    public String getFontColor()
    {
        return fontColor;
    }

    public Integer getTopLogoResId()
    {
        return topLogoResId;
    }

    public Integer getTopLogoSize()
    {
        return topLogoSize;
    }

    public Integer getTopLogoMaxUpScale()
    {
        return topLogoMaxUpScale;
    }

}
