/*
 * Writes a map location into the one form this panel edits, saves it and closes, without showing
 * any input of its own. onCreate checks that the dialog has exactly one child and derives viewKey
 * from it. It then loads that child's pane definition, binds an EditorController, reads the point
 * last tapped on MapFragment and passes it to submitLocation. submitLocation first rewrites the
 * record through applyLocation, then hands the save and the close to AlertHelper.runWithProgress.
 * A failure during setup is shown and also closes the panel.
 */
package com.eldato.android.activity;

import android.os.Bundle;

import com.eldato.android.AlertHelper;
import com.eldato.android.fragment.MapFragment;
import com.eldato.android.activity.GeoLocationPanelActivity;
import com.eldato.model.ComponentKey;
import com.eldato.model.ComponentRef;
import com.eldato.model.GeoPoint;
import com.eldato.model.PaneDefResult;
import com.eldato.model.PropertyDef2;
import com.eldato.model.SaveResult;
import com.google.android.gms.maps.model.LatLng;
import com.app.core.ClientApplication;
import com.app.core.format.EditableRecord;
import com.app.core.format.EditorRecord;
import com.app.core.format.PropertySet;
import com.b.app.binding.BaseController;
import com.b.app.binding.EditorController;
import com.client.app.core.control.dialog.LegacyListModel;

import java.util.List;

public class GeoLocationPanelActivity extends CvBaseActivity {

	public static Class<?> getActivityClass() {
		return GeoLocationPanelActivity.class;
	}

    /**
     * Key of the form model, set in onCreate. getEditor and getFormModel both look up their target
     * by it, so they depend on it being set first.
     */
    private String viewKey;

    public BaseController getEditor() {
        return getEditorViewController().getChildControllerByName(getViewKey());
    }

    @Override
    protected Runnable getBackRunnable() {
        // Closes the view controller; an error from close is shown rather than thrown.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    getUtil().getViewController().close();
                } catch (Throwable throwable) {
                    AlertHelper.showError(throwable);
                }
            }
        };
    }

    @Override
    protected Runnable getBackRunnableUi() {
        return null;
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
    }    private void applyLocation(GeoPoint geoPoint) {

        // Property names and definitions come from the binding's navigation, not from the record
        // being replaced.
        PropertySet properties = new PropertySet(getFormBinding().getNavigation());

        // Clear the property values
        EditorRecord record = new EditorRecord(properties, "");
        getFormModel().setRecord(record);

        // Apply the changed geo location values
        List<String> propNames = properties.getNames();

        for (int i = 0; i < propNames.size(); i++) {

            String matchingName = propNames.get(i);
            PropertyDef2 propDef = properties.getPropertyDef(matchingName);
            // Only maintainable properties of type GEO_LOCATION receive the point; every other
            // property keeps the value of the empty record set above. geoPoint is null when no
            // point was tapped, and it is then passed unchanged.
            if (propDef.isMaintainable() && propDef.getType().equals("GEO_LOCATION")) {
                getFormModel().setProperty(matchingName, geoPoint);
            }
        }
    }    private void submitLocation(final GeoPoint geoPoint) {

        // The record is rewritten before the save is handed over, so the save below works on the
        // new values.
        applyLocation(geoPoint);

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
                    SaveResult result = formController.save(true);

                    // A result carrying an exception marks the cache cutoff and then shows the
                    // exception's message as a toast; a null result does neither.
                    if (result != null && result.hasException()) {
                        getAndroidApplicationProvider().markCacheCutoff();
                    }
                    if (result != null && (result.hasException())) {
                        getUtil().showToast(result.getException().getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertHelper.showError(e);
                }
            }
        };

        // Passes the save as the background step and the close as the UI step, under a "Saving
        // changes" progress message.
        AlertHelper.runWithProgress(doInBackground, doOnUI, "Saving changes", AlertHelper.transferMessage);
    }    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The panel is closed after the default back handling has run.
        getUtil().handleClose();
    }    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            List<ComponentRef> bindings = getEditorViewController().getDialogDef().getChildren();
            // Anything other than exactly one child is rejected, so bindings.get(0) is the only
            // form this panel writes to.
            if (bindings.size() != 1) {
                throw new RuntimeException("Expected exactly one form model child.");
            }

            ComponentRef binding = bindings.get(0);
            EditableRecord record = new EditableRecord(binding.getRedirection());
            // viewKey has to be set here, before submitLocation, because applyLocation and the
            // save find the form and its editor by this key.
            viewKey = ClientApplication.keyOf(record.getSource());
            PaneDefResult result = binding.getRedirection().getModelDetails()
                    .getPaneDefResult();

            getFormBinding().handleResponse(result, getFormBinding().getDialogHandle());
            // The new controller is not kept in a field; the save later fetches one through
            // getEditorViewController().getChildController.
            new EditorController(getFormBinding(),
                    record,
                    binding.getRedirection().getOpenEditorModelDetails());

            // determine location
            GeoPoint geoLocation = null;
            // Without a tapped point geoLocation stays null, and submitLocation still runs with
            // it.
            if (MapFragment.getLastTappedPoint() != null) {
                LatLng location = MapFragment.getLastTappedPoint().getLocation();
                // Latitude and longitude are joined with a colon, for example a tap at 51.5, -0.12
                // gives "51.5:-0.12".
                geoLocation = new GeoPoint(location.latitude + ":" + location.longitude);
            }

            submitLocation(geoLocation);
        } catch (Throwable throwable) {
            AlertHelper.showError(throwable);
            getUtil().handleClose();
        }
    }}
