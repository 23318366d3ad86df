/*
 * Captures a GPS fix, writes it into the one form this panel edits, saves it and closes. onCreate
 * checks that the dialog has exactly one child, derives viewKey, loads the pane definition and
 * binds an EditorController. It then either starts LocationFinder directly or first asks for
 * fine-location permission. The fix arrives through onFix, or LocationFinder.noFix() is used when
 * permission is refused. Both paths go to submitFix, which rewrites the record through applyFix
 * and hands the save and the close to AlertHelper.runWithProgress. Setup failures are shown and
 * close the panel.
 */
package com.eldato.android.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.eldato.android.AlertHelper;
import com.eldato.android.LocationFinder;
import com.eldato.android.activity.GpsPanelActivity;
import com.eldato.model.ComponentKey;
import com.eldato.model.ComponentRef;
import com.eldato.sdk.client.core.model.GeoFix;
import com.eldato.model.PaneDefResult;
import com.eldato.model.PropertyDef2;
import com.eldato.model.SaveResult;
import com.app.core.ClientApplication;
import com.app.core.format.EditableRecord;
import com.app.core.format.EditorRecord;
import com.app.core.format.PropertySet;
import com.b.app.binding.BaseController;
import com.b.app.binding.EditorController;
import com.client.app.core.control.dialog.LegacyListModel;

import java.util.List;

public class GpsPanelActivity extends CvBaseActivity implements LocationFinder.FixListener {

	public static Class<?> getActivityClass() {
		return GpsPanelActivity.class;
	}

    /**
     * Key of the form model, set in onCreate before any location is requested. getEditor and
     * getFormModel use it to find the editor and the record.
     */
    private String viewKey;

    public BaseController getEditor() {
        return getEditorViewController().getChildControllerByName(getViewKey());
    }

    private LegacyListModel getFormBinding() {
        return (LegacyListModel) getUtil().getViewController();
    }

    private EditableRecord getFormModel() {
        return (EditableRecord) getEditorViewController().findDialog(getViewKey());
    }

    private String getViewKey() {
        return viewKey;
    }    @Override
    public void handleSessionNotFound() {
        getUtil().handleClose();
    }    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getUtil().handleClose();
    }    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            List<ComponentRef> formBindings = getEditorViewController().getDialogDef().getChildren();
            // Anything other than exactly one child is rejected, so formBindings.get(0) is the
            // only form written to.
            if (formBindings.size() != 1) {
                throw new RuntimeException("Expected exactly one form model child.");
            }
            ComponentRef formBinding = formBindings.get(0);
            EditableRecord formModel = new EditableRecord(formBinding.getRedirection());
            viewKey = ClientApplication.keyOf(formModel.getSource());
            PaneDefResult paneDefResult = formBinding.getRedirection().getModelDetails()
                    .getPaneDefResult();

            getFormBinding().handleResponse(paneDefResult, getFormBinding().getDialogHandle());

            new EditorController(getFormBinding(), formModel, formBinding.getRedirection().getOpenEditorModelDetails());

            // Ready to call out for a new fix
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            } else {
                // Request code 1 is the value onRequestPermissionsResult matches. The answer
                // arrives later, so onCreate returns without a fix in this case.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        } catch (Throwable throwable) {
            AlertHelper.showError(throwable);
            getUtil().handleClose();
        }
    }

    @Override
    public void onFix(GeoFix fix) {
        // Called by LocationFinder, which receives this activity as its listener in
        // requestLocation.
        submitFix(fix);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
              // An empty grantResults array, as when the request is interrupted, counts as a
              // refusal. The form is then still saved, with LocationFinder.noFix() as its value,
              // and the panel closes.
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  requestLocation();
              } else {
                  submitFix(LocationFinder.noFix());
              }

        }
    }

    private void requestLocation() {
        // Permission is checked again, so the finder only starts when it is granted; otherwise
        // this method does nothing.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The wait comes from the dialog property "com.eldato.core.domain.GeoFix.seconds" as a
            // string. When it is absent 60 is used, and a value such as "30" gives 30. A
            // non-numeric value makes parseInt throw NumberFormatException.
            String secondsString = (String) getEditorViewController().getDialog().getProperties().get("com.eldato.core.domain.GeoFix.seconds");
            int seconds = secondsString == null ? 60 : Integer.parseInt(secondsString);
            // The activity is passed both as the context and as the FixListener, so the fix comes
            // back through onFix.
            new LocationFinder(this, this, seconds).showProgressDialog();
        }
    }

    private void applyFix(GeoFix fix) {
        PropertySet properties = new PropertySet(getFormBinding().getNavigation());
        // Clear the property values
        EditorRecord record = new EditorRecord(properties, "");
        getFormModel().setRecord(record);
        // Apply the changed geo fix values
        List<String> propNames = properties.getNames();
        for (int i = 0; i < propNames.size(); i++) {
            String matchingName = propNames.get(i);
            PropertyDef2 propDef = properties.getPropertyDef(matchingName);
            // Only maintainable properties of type GEO_FIX receive the fix; every other property
            // keeps the value of the empty record set above. A no-fix value is written the same
            // way.
            if (propDef.isMaintainable() && propDef.getType().equals("GEO_FIX")) {
                getFormModel().setProperty(matchingName, fix);
            }
        }
    }    private void submitFix(final GeoFix fix) {

        // The record is rewritten before the save is handed over, so the save below works on the
        // new values.
        applyFix(fix);

        Runnable doOnUI = new Runnable() {
            @Override
            public void run() {
                getUtil().handleClose();
            }
        };

        Runnable doInBackground = new Runnable() {
            @Override
            public void run() {
                try {

                    // The controller to save is found by the object id of the editor registered
                    // under viewKey; save(true) may return null.
                    ComponentKey objectId = getEditor().getObjectId();
                    EditorController formController = (EditorController) getEditorViewController()
                            .getChildController(objectId);
                    SaveResult response = formController.save(true);

                    // A response carrying an exception marks the cache cutoff and then shows the
                    // exception's message as a toast; a null response does neither.
                    if (response != null && response.hasException()) {
                        getAndroidApplicationProvider().markCacheCutoff();
                    }
                    if (response != null && (response.hasException())) {
                        getUtil().showToast(response.getException().getMessage());
                    }
                } catch (Exception e) {
                    // A failed save is printed and shown as an error dialog; the close is still
                    // handed over as the UI step.
                    e.printStackTrace();
                    AlertHelper.showError(e);
                }
            }
        };

        // Passes the save as the background step and the close as the UI step, under a "Saving
        // changes" progress message.
        AlertHelper.runWithProgress(doInBackground, doOnUI, "Saving changes", AlertHelper.transferMessage);
    }}
