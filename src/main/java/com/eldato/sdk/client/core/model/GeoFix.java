package com.eldato.sdk.client.core.model;

import com.eldato.model.DecimalKey;

import java.math.BigDecimal;

/**
 * A location fix of the device. The accuracy is kept as the value and the provider as the
 * description, so the fix is sent as a GeoFix property "latitude:longitude:accuracy:provider".
 */
public class GeoFix extends DecimalKey {

    public GeoFix() {
        super();
    }

    public final void setAccuracy(BigDecimal accuracy) {
        setValue(accuracy);
    }

    public final void setProvider(String provider) {
        setDescription(provider);
    }

}
