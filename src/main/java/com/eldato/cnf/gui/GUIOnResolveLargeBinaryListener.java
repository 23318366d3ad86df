package com.eldato.cnf.gui;

import com.eldato.model.ResourceUrl;

/**
 * An interface to deliver a Resource URL to a GUI element responsible for the displaying
 * of the large binary referenced therein.
 */
public interface GUIOnResolveLargeBinaryListener {
    /**
     * Receives the resource URL once it is known. The implementor displays the binary it refers
     * to.
     */
    void onResolveLargeBinary(ResourceUrl resourceUrl);
}
