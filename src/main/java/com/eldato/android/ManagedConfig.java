/*
 * Reads managed app configuration keys, loading the restriction Bundle once per process and
 * reusing it for every getter.
 */
package com.eldato.android;

import android.content.Context;
import android.os.Bundle;

public class ManagedConfig {

    private static Bundle restrictions;

    private static Bundle loadRestrictions(Context context) {
        // Before Lollipop the Bundle is empty, so each getter returns null; nothing in this class
        // clears the cache to reload it.
        if (restrictions == null) {
            if (AndroidApplicationProvider.isLollipop()) {
                restrictions = RestrictionsReader.getApplicationRestrictions(context);
            } else {
                restrictions = new Bundle();
            }
        }
        return restrictions;
    }

    public static String getDefaultUserId(Context context) {
        return loadRestrictions(context).getString("defaultUserID");
    }

    public static String getMdmKey(Context context) {
        return loadRestrictions(context).getString("mdmKey");
    }

    public static String getTenantId(Context context) {
        return loadRestrictions(context).getString("tenantID");
    }
}
