/*
 * A DialogDefinition whose execute does nothing; the message given to the constructor is only
 * stored.
 */
package com.eldato.android;

import com.client.app.core.view.DialogDefinition;

public class NoOpCallback implements DialogDefinition {
    private String message;
    public NoOpCallback(String message) {
        this.message = message;
    }

    @Override
    public void execute() {
    }
}
