package com.eldato.android.activity;

import android.support.design.widget.TabLayout;
import android.view.ViewGroup;

/**
 * Implemented by screens that expose a tab strip and the container for its content.
 */
public interface TabLayoutHost {
    TabLayout getTabLayout();
    ViewGroup getContentContainer();
}
