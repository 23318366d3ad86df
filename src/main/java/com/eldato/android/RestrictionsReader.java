/*
 * Fetches the app's managed restrictions from the system RestrictionsManager.
 */
package com.eldato.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

public class RestrictionsReader {

    /**
     * Needs API 21; the annotation only quiets lint, so callers check the version first, as
     * ManagedConfig does.
     */
    @TargetApi(21)
    public static Bundle getApplicationRestrictions(Context context) {
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        return restrictionsManager.getApplicationRestrictions();
    }
}
