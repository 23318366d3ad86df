/*
 * Callback Dialog2.close invokes on every registered listener while closing.
 */
package com.client.app.core.control.dialog;

public interface ControllerListener {
    void onControllerClosing();
}
