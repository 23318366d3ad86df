package com.eldato.android.activity;

/**
 * Implemented by activities that can be switched into branded mode.
 *
 */
public interface BrandedMode {

    /**
     * Switches the activity into branded mode. It takes no argument, so this interface offers no
     * way back.
     */
    public void setBrandedMode();

}
