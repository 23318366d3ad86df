/*
 * Starts a barcode scan through the ZXing IntentIntegrator, writes the scanned text into the
 * barcode properties of the current editor record, and saves the record. onCreate always calls
 * setupEditor first. setupEditor takes the single child of the editor dialog definition, records
 * its key and wires an EditorController. Only a fresh start, with no saved state, launches the
 * scan. onActivityResult passes a scanned value through applyScannedValue and saveScannedValue,
 * while an empty result returns to the previous view. getCurrentController and getEditableRecord
 * look things up by the recordKey set in setupEditor, so they depend on it having run.
 */
package com.eldato.android.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.app.core.ClientApplication;
import com.app.core.ClientException;
import com.app.core.format.DataTypes;
import com.app.core.format.EditableRecord;
import com.app.core.format.EditorRecord;
import com.app.core.format.PropertySet;
import com.b.app.binding.BaseController;
import com.b.app.binding.EditorController;
import com.client.app.core.control.dialog.LegacyListModel;
import com.client.app.core.control.dialog.SessionErrors;
import com.eldato.android.AlertHelper;
import com.eldato.model.ComponentKey;
import com.eldato.model.ComponentRef;
import com.eldato.model.PaneDefResult;
import com.eldato.model.PropertyDef2;
import com.eldato.model.SaveResult;
import com.eldato.android.activity.BarcodeScanActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.List;

/**
 * Scans a barcode and saves the scanned value into the barcode properties of the
 * current editor record.
 */
public class BarcodeScanActivity extends CvBaseActivity {
    /**
     * The key of the editable record's source, set in setupEditor. It stays null until setupEditor
     * runs.
     */
    private String recordKey;
    /**
     * Released and set to null in onPause, so a later pause does not release it a second time.
     */
    private MediaPlayer player;

    public static Class<?> getActivityClass() {
        return BarcodeScanActivity.class;
    }

    /**
     * Finds the editor's child controller by the stored record key.
     */
    public BaseController getCurrentController() {
        return this.getEditorViewController().getChildControllerByName(getRecordKey());
    }

    /**
     * Precondition: the utility's view controller must be a LegacyListModel, or this cast throws.
     */
    private LegacyListModel getListModel() {
        return (LegacyListModel) this.getUtil().getViewController();
    }

    private EditableRecord getEditableRecord() {
        return (EditableRecord) this.getEditorViewController().findDialog(getRecordKey());
    }

    private String getRecordKey() {
        return recordKey;
    }

    @Override
    public void handleSessionNotFound() {
        getUtil().returnToPrevious();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getUtil().returnToPrevious();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity only rebuilds the editor, so it does not launch a second scan. The
        // result of the scan already in progress still arrives through onActivityResult.
        if (savedInstanceState == null) {
            // wrap the initialization logic to prevent exceptions from killing the app //
            try {
                this.setupEditor();

                // get a barcode scanner instance //
                IntentIntegrator scanIntegrator = new IntentIntegrator(this);

                // Leaving orientation unlocked lets the scanner screen rotate with the device.
                scanIntegrator.setOrientationLocked(false);
                scanIntegrator.initiateScan();

            } catch (Throwable t) {
                AlertHelper.showError(t);
                getUtil().returnToPrevious();
            }
        } else {
            try {
                this.setupEditor();
            } catch (Throwable t) {
                AlertHelper.showError(t);
                getUtil().returnToPrevious();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null when the request code is not the integrator's, and the
        // contents are null when the scan was cancelled. Both cases go back to the previous view.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null) {
            String scannedValue = scanResult.getContents();
            saveScannedValue(scannedValue);
        } else {
            getUtil().returnToPrevious();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    @Override
    protected Runnable getBackRunnable() {
        // Closes the current view controller when back is handled. Failures are shown to the user
        // rather than thrown.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    getUtil().getViewController().close();
                } catch (Throwable t) {
                    AlertHelper.showError(t);
                }
            }
        };
    }

    ///// Begin private section /////

    private void setupEditor() throws ClientException {
        // Throws when the dialog definition does not have exactly one child. For example, zero or
        // two children both fail here, before any state is changed.
        List<ComponentRef> layoutChildrenList = this.getEditorViewController().getDialogDef().getChildren();
        if (layoutChildrenList.size() != 1) {
            throw new RuntimeException("Expected exactly one form model child.");
        }

        ComponentRef layoutChildRef = layoutChildrenList.get(0);
        EditableRecord editableRecord = new EditableRecord(layoutChildRef.getRedirection());
        // This key is what getCurrentController and getEditableRecord later use for their lookups.
        this.recordKey = ClientApplication.keyOf(editableRecord.getSource());

        PaneDefResult paneDefResult = layoutChildRef.getRedirection().getModelDetails().getPaneDefResult();
        // The pane definition is handed to the list model before the EditorController is created.
        getListModel().handleResponse(paneDefResult, getListModel().getDialogHandle());

        // create the editor controller for the new editable record
        new EditorController(this.getListModel(), editableRecord, layoutChildRef.getRedirection().getOpenEditorModelDetails());
    }

    /**
     * Replaces the editable record's data with a fresh EditorRecord over a PropertySet built from
     * the list model's navigation. It then writes the scanned value into every property that is
     * both maintainable and keyed to the barcode data type. For example, with a maintainable
     * barcode property A, a read-only barcode property B and a maintainable text property C, only
     * A receives the value.
     */
    private void applyScannedValue(String scannedValue) {
        PropertySet propertySet = new PropertySet(getListModel().getNavigation());
        EditorRecord editorRecord = new EditorRecord(propertySet, "");
        this.getEditableRecord().setRecord(editorRecord);

        // store the scanned value in every maintainable barcode property
        List<String> editorRecordProperties = propertySet.getNames();
        for (int i = 0; i < editorRecordProperties.size(); i++) {
            String propertyName = editorRecordProperties.get(i);
            PropertyDef2 propDef = propertySet.getPropertyDef(propertyName);

            if (propDef.isMaintainable()) {
                if (propDef.matchesDataDictionaryKey(DataTypes.DATA_BARCODE)) {
                    // getEditableRecord runs a fresh findDialog lookup on each call, so each match
                    // repeats the lookup.
                    this.getEditableRecord().setProperty(propertyName, scannedValue);
                }
            }
        }
    }

    /**
     * The value is applied synchronously, and then the save runs under a "Saving changes" progress
     * display. The second Runnable passed to runWithProgress returns to the previous view.
     */
    private void saveScannedValue(String scannedValue) {
        applyScannedValue(scannedValue);
        AlertHelper.runWithProgress(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The current controller's object id is used to look
                                                // up the editor's child controller. That controller
                                                // must be an EditorController; otherwise the cast
                                                // throws and the catch below handles it.
                                                ComponentKey componentKeyId = getCurrentController().getObjectId();
                                                Object controller = getEditorViewController().getChildController(componentKeyId);
                                                SaveResult result = ((EditorController) controller).save(true);
                                                // A session-expired or session-not-found error marks
                                                // a login as pending on the connection.
                                                // Independently, any exception on the result is
                                                // shown as a toast, so both can happen for one save.
                                                if ((result != null) && (SessionErrors.isSessionExpiredError(result.getException()) || SessionErrors.isSessionNotFoundError(result.getException()))) {
                                                    getAndroidApplicationProvider().getConnection().markLoginPending();
                                                }
                                                if ((result != null) && result.hasException()) {
                                                    AlertHelper.showToast(result.getException().getMessage());
                                                }
                                            } catch (Exception e) {
                                                // Any exception thrown during the save is printed,
                                                // shown, and followed by a return to the previous
                                                // view.
                                                e.printStackTrace();
                                                AlertHelper.showError(e);
                                                getUtil().returnToPrevious();
                                            }
                                        }
                                    },
                new Runnable() {
                    @Override
                    public void run() {
                        getUtil().returnToPrevious();
                    }
                },
                "Saving changes",
                AlertHelper.transferMessage);
    }
}
