package com.client.app.core.view;

import com.app.client.core.ui.ErrorInfo;

/**
 * The view a dialog controller opens. Dialog2.open runs execute to show it, and the same view is
 * where the dialog's errors are reported.
 */
public interface DialogDefinition extends ErrorInfo {

    void execute();

}
