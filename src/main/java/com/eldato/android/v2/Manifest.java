/*
 * Exposes the app's map-receiving permission name as a string constant.
 */
package com.eldato.android.v2;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.eldato.android.v2.permission.MAPS_RECEIVE";
    }
}
