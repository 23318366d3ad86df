package com.app.client.core.ui;

/**
 * The view an error is reported against (ErrorReporter.showError); every DialogDefinition is one.
 */
public interface ErrorInfo {

}
