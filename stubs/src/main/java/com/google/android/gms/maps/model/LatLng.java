// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): LatLng.
package com.google.android.gms.maps.model;

/**
 * An immutable latitude/longitude pair in degrees.
 */
public final class LatLng {

    /**
     * The real class is Parcelable and can go into a Bundle or Intent; this stub is not.
     */
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // The real class clamps the latitude and wraps the longitude into [-180, 180).
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        if (-180.0 <= longitude && longitude < 180.0) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLng)) return false;
        LatLng other = (LatLng) o;
        return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)
                && Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude);
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
