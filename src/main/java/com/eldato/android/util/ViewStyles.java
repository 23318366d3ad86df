/*
 * Converts between dp, sp and pixels using the display density of the application context. It also
 * builds bordered text-view backgrounds that switch border color on focus. The context and both
 * densities are read on first use and cached for the life of the process, so later density changes
 * are not picked up.
 */
package com.eldato.android.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

import com.eldato.android.AndroidApplicationProvider;

public class ViewStyles {

    private static final String normalStrokeColor = "#D6D6D6";
    private static final String focusStrokeColor = "#F7BB4E";
    /**
     * Size of an icon or image shown inside a list or table cell at normal (100%) zoom.
     */
    private static final int ICON_SIZE_DP = 48;

    private static Context appContext;
    private static Float density;
    private static Float scaledDensity;
    private static int headerColor;
    private static int rowColor;
    private static int accentColor;

    public static void setHeaderColor(int c) {
        headerColor = c;
    }

    public static void setRowColor(int c) {
        rowColor = c;
    }

    public static void setAccentColor(int c) {
        accentColor = c;
    }

    public static void styleTextView(TextView v, int backgroundColor) {
        StateListDrawable states = buildStateBackground(backgroundColor);
        UiUtil.setBackgroundDrawable(v, states);
    }

    public static int dpToPx(int dp) {
        // Truncates toward zero: 10dp at density 2.75 gives 27 pixels, not 28.
        return (int)(dp * getDensity());
    }

    /**
     * Cell icon size in pixels at the given zoom percent: 100 gives 48dp, 50 gives 24dp.
     */
    public static int getIconSize(int percent) {
        // Integer math rounds the dp down before conversion: 75 gives 36dp and 33 gives 15dp.
        return dpToPx(ICON_SIZE_DP * percent / 100);
    }

    public static Float dpToSp(int dp) {
        return dp * getScaledDensity();
    }

    public static int pxToDp(int px) {
        // Also truncates: 27 pixels at density 2.75 gives 9dp.
        return (int)(px / getDensity());
    }

    private static Context getAppContext() {
        if (appContext == null) {
            appContext = AndroidApplicationProvider.getInstance().getCurrentContext();
        }

        return appContext;
    }

    private static Float getDensity() {
        if (density == null) {
            density = getAppContext().getResources().getDisplayMetrics().density;
        }

        return density;
    }

    /**
     * Both states use a 2dp border and 2dp corners over the given background color; only the
     * border color differs.
     */
    private static StateListDrawable buildStateBackground(int backgroundColor) {
        StateListDrawable states = new StateListDrawable();

        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(backgroundColor);
        normalDrawable.setStroke(dpToPx(2), Color.parseColor(normalStrokeColor));
        normalDrawable.setCornerRadius(dpToPx(2));

        GradientDrawable focusDrawable = new GradientDrawable();
        focusDrawable.setColor(backgroundColor);
        focusDrawable.setStroke(dpToPx(2), Color.parseColor(focusStrokeColor));
        focusDrawable.setCornerRadius(dpToPx(2));

        // The focused state is added first because a StateListDrawable uses the first matching
        // entry, and the empty state set matches every state.
        states.addState(new int[] {android.R.attr.state_focused}, focusDrawable);
        states.addState(new int[] {}, normalDrawable);

        return states;
    }

    private static Float getScaledDensity() {
        if (scaledDensity == null) {
            scaledDensity = getAppContext().getResources().getDisplayMetrics().scaledDensity;
        }

        return scaledDensity;
    }
}
