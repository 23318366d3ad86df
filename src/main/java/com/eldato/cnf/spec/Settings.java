package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * Form-wide settings. refreshTimer is the auto refresh delay in seconds, null for none.
 */
public class Settings extends Property {

    public final Integer refreshTimer;

    public Settings(Integer refreshTimer) {
        this.refreshTimer = refreshTimer;
    }

    public static Settings make(Vector<Assoc<String, Object>> values) {
        return new Settings(ImportTools.getInteger("RefreshTimer", values, null));
    }

    @Override
    public String defaultFormatted() {
        return "Settings(refreshTimer=" + refreshTimer + ")";
    }
}
