/*
 * Controls an editor dialog described by a server redirection and picks which Android activity
 * should show it. The constructor creates an AndroidPage view and an EditorModel for the
 * redirection's dialog handle. When openView runs, newIntent asks getActivityClass, which reads
 * the form's layout and the counts and kinds of pane definitions gathered by analyzePanes, then
 * starts that activity with this controller attached as an AndControllerContext. refreshPaneDef
 * later re-fetches a single pane definition from the editor service and stores it through
 * setPaneDef.
 */
package com.eldato.android.view.controller;

import android.content.Intent;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AndroidPage;
import com.eldato.android.activity.BarcodeScanPanelActivity;
import com.eldato.android.activity.FormActivity;
import com.eldato.android.activity.GeoLocationPanelActivity;
import com.eldato.android.activity.GpsPanelActivity;
import com.eldato.android.activity.OptionsFormActivity;
import com.eldato.android.activity.TabbedDialogActivity;
import com.eldato.soi.v02.connector.json.WSDialogService;
import com.eldato.soi.v02.connector.json.WSEditorService;
import com.eldato.soi.v02.connector.json.WSFormDef;
import com.eldato.soi.v02.connector.json.WSFormModelComp;
import com.eldato.soi.v02.connector.json.WSGetPaneDefResult;
import com.eldato.soi.v02.connector.json.WSOpenModelDetails;
import com.eldato.soi.v02.connector.json.WSPaneDef;
import com.eldato.soi.v02.connector.json.WSPaneId;
import com.eldato.soi.v02.connector.json.WSRedirection;
import com.selnero.java.client.ApplicationServices;
import com.selnero.java.client.ServiceException;
import com.selnero.java.client.controller.view.AbstractDialogViewController;
import com.selnero.java.client.model.DialogModel;
import com.selnero.java.client.model.EditorModel;
import org.json.JSONException;

import java.io.IOException;
import java.util.List;

public class AndEditorViewController extends AbstractDialogViewController {

    public AndEditorViewController(WSRedirection pRedirection) {
        super(pRedirection);
        this.setView(new AndroidPage(getViewControllerHandle()));
        this.setDialogModel(new EditorModel(pRedirection.getDialogHandle()));
        // The model is marked open when the redirection says it is open or when it already carries
        // open-model details.
        boolean wSynchronous = ((pRedirection.isOpen()) || (pRedirection.getOpenModelDetails() != null));
        getEditorModel().setOpen(wSynchronous);
    }

    @Override
    public void openView() throws ServiceException {
        getAndroidApplicationProvider().getContext().startActivity(newIntent());
        return;
    }

    /**
     * Walks every child of the form model once and records which special pane kinds appear, plus
     * how many panes carry a form definition.
     */
    protected PaneAnalysis analyzePanes() throws ServiceException {
        PaneAnalysis wAnswer = new PaneAnalysis();
        int wFormDefCount = 0;

        List<WSFormModelComp> wFormModelComps = getFormModel().getChildren();
        for (WSFormModelComp wFC : wFormModelComps) {
            WSOpenModelDetails wOMD = wFC.getRedirection().getOpenModelDetails();
            WSGetPaneDefResult wPaneDefRes = wOMD.getGetPaneDefResult();
            // Each pane-def result is handed to handleWSResult with this dialog's handle before
            // its pane definition is read.
            handleWSResult(wPaneDefRes, getDialogHandle());
            WSPaneDef wPaneDef = wPaneDefRes.getPaneDef();
            if (wPaneDef.getFormDef() != null) {
                wFormDefCount++;
            }
            // These checks are exclusive per pane: a pane with a barcode scan definition is not
            // also tested for geo fix or geo location, though flags from different panes can all
            // end up true.
            if (wPaneDef.getBarcodeScanDef() != null) {
                wAnswer.hasBarcodeScan = true;

            } else if (wPaneDef.getGeoFixDef() != null) {
                wAnswer.hasGeoFix = true;

            } else if (wPaneDef.getGeoLocationDef() != null) {
                wAnswer.hasGeoLocation = true;
            }
        }
        // Only an exact count of two counts as options-form content; one or three form definitions
        // both give false.
        wAnswer.hasOptionsFormContent = (wFormDefCount == 2);
        return (wAnswer);
    }

    protected AndroidApplicationProvider getAndroidApplicationProvider() {
        return AndroidApplicationProvider.getInstance();
    }

    /**
     * Chooses the activity in a fixed priority order: options form, then geo fix, geo location,
     * barcode scan, and finally a plain form.
     */
    protected Class<?> getActivityClass() throws ServiceException {

        WSFormModelComp wFormDefComp = getFormModel().getForm();
        WSOpenModelDetails wOMD = wFormDefComp.getRedirection().getOpenModelDetails();
        WSFormDef wFormDef = wOMD.getGetPaneDefResult().getPaneDef().getFormDef();

        Class<?> wAnswer;

        PaneAnalysis wPA = analyzePanes();

        // The options-form activity needs both the OPTIONS_FORM layout and exactly two form panes;
        // a form with that layout but three form panes falls through to the checks below.
        if (wFormDef.getFormLayout().equals("OPTIONS_FORM") && wPA.hasOptionsFormContent) {
            wAnswer = OptionsFormActivity.intentClass();

        } else if (wPA.hasGeoFix) {
            // Geo fix wins over geo location and barcode scan when several kinds are present in
            // the same dialog.
            wAnswer = GpsPanelActivity.intentClass();

        } else if (wPA.hasGeoLocation) {
            wAnswer = GeoLocationPanelActivity.intentClass();

        } else if (wPA.hasBarcodeScan) {
            wAnswer = BarcodeScanPanelActivity.intentClass();

        } else {
            if (AndroidApplicationProvider.getInstance().isOsHoneycombOrGreater()) { // honeycomb 3.0 = api 11

                wAnswer = FormActivity.intentClass();

            } else {
                wAnswer = TabbedDialogActivity.intentClass();
            }
        }
        return (wAnswer);
    }

    /**
     * getDialogService and getEditorService return the same editor service, so dialog-level calls
     * and pane refreshes go to one endpoint.
     */
    @Override
    public WSDialogService getDialogService() {
        return ApplicationServices.getInstance().getEditorService();
    }

    public WSEditorService getEditorService() {
        return ApplicationServices.getInstance().getEditorService();
    }

    /**
     * The cast holds because the constructor installs an EditorModel as the dialog model.
     */
    public EditorModel getEditorModel() {
        return (EditorModel) getDialogModel();
    }

    /**
     * getActivityClass runs here, so the pane analysis happens each time an intent is built, and a
     * ServiceException from it stops the activity from starting.
     */
    protected Intent newIntent() throws ServiceException {
        Intent wI = new Intent(getAndroidApplicationProvider().getContext(), getActivityClass());
        wI.putExtra(AndAbstractViewController.VIEW_CONTROLLER_CONTEXT, new AndControllerContext(this));
        return wI;
    }

    /**
     * Fetches the pane definition for pPaneId with this dialog's handle and replaces the stored
     * one; JSON and IO failures propagate to the caller.
     */
    public final void refreshPaneDef(DialogModel pDialogModel, String pPaneId) throws JSONException, IOException {
        WSGetPaneDefResult wPDR = getEditorService().getPaneDef(getDialogHandle(), new WSPaneId(pPaneId));
        setPaneDef(pPaneId, wPDR.getPaneDef());
    }

    /**
     * Result holder for analyzePanes; all flags start false and are only ever set to true.
     */
    private class PaneAnalysis {
        public boolean hasOptionsFormContent;
        public boolean hasBarcodeScan;
        public boolean hasGeoFix;
        public boolean hasGeoLocation;
    }
}
