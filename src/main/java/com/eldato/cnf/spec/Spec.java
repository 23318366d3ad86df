package com.eldato.cnf.spec;

/**
 * Base of every object built from the form XML. Instances are used as HashMap keys by identity.
 */
public abstract class Spec {

    /**
     * A readable dump of the spec and its fields, used by toString.
     */
    public abstract String defaultFormatted();

    @Override
    public String toString() {
        return defaultFormatted();
    }
}
