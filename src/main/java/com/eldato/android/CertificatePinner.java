package com.eldato.android;

/**
 * Certificate pins a flavor gives the authorized http client: one host pattern with its
 * "sha256/..." pins.
 */
public class CertificatePinner {

    private final String hostPattern;
    private final String[] pins;

    public CertificatePinner(String hostPattern, String... pins) {
        this.hostPattern = hostPattern;
        this.pins = pins;
    }

    /**
     * Adds this host's pins to the builder.
     */
    public void pin(okhttp3.CertificatePinner.Builder builder) {
        builder.add(hostPattern, pins);
    }
}
