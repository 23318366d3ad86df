package com.eldato.android.field;

import android.view.View;

/**
 * Interface providing a getView() method for classes containing a View which can be used to manipulate
 * or retrieve values from a field or widget
 */
public interface HasView {

    /**
     * Returns the view this controller reads its value from and writes it to.
     */
    public View getView();

}
