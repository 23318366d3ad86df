/*
 * Shows one of two form editors from the controller's dialog definition, chosen by the IS_SETTINGS
 * intent extra. Among the dialog children whose panes carry a form definition, content mode takes
 * the second and settings mode the first. Content mode also uses that form's layout as the tab
 * title and adds a Settings action that reopens this class in settings mode. getFormChildren keeps
 * only the dialog children whose pane ids appear among the chosen form's pane references.
 * settingsMode is set before super.onCreate, so any hook reached from there sees the mode.
 */
package com.eldato.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.app.core.ClientException;
import com.eldato.android.controller.ControllerContext;
import com.eldato.android.controller.MenuController;
import com.eldato.android.v2.R;
import com.eldato.android.activity.OptionsFormActivity;
import com.eldato.model.ComponentRef;
import com.eldato.model.FormDef;
import com.eldato.model.PaneDef2;
import com.eldato.model.PaneDefResult;
import com.eldato.model.PaneRef;

import java.util.ArrayList;
import java.util.List;

public class OptionsFormActivity extends TabbedFormActivity {
    /**
     * Stays "TABS" in settings mode; content mode replaces it with the form layout when closeViews
     * runs.
     */
    private String tabName = "TABS";
    /**
     * Null until onCreate sets it; shouldShowTabs unboxes it, so calling that earlier throws
     * NullPointerException.
     */
    private Boolean settingsMode;

    public static Class getOptionsActivityClass() {
        return OptionsFormActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the exact string "TRUE" selects settings mode; a missing extra or "true" gives
        // content mode.
        String value = getActivity().getIntent().getExtras().getString("IS_SETTINGS");
        settingsMode = (value != null && value.equals("TRUE"));

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // show the settings button only outside settings mode
        if (hasRefreshAction()) {
            MenuItem settingsItem = menu.add("Settings");
            settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            settingsItem.setIcon(R.drawable.options);

            settingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The new activity receives the current view controller wrapped in a
                    // ControllerContext, plus the flag that puts it into settings mode.
                    Intent intent = new Intent(getAndroidApplicationProvider().getCurrentContext(), getOptionsActivityClass());
                    intent.putExtra("IS_SETTINGS", "TRUE");
                    intent.putExtra("com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT",
                            new ControllerContext(getUtil().getViewController()));
                    startActivity(intent);
                    return true;
                }
            });
        }

        return true;
    }

    @Override
    protected List<ComponentRef> getFormChildren() {
        ArrayList<ComponentRef> children = new ArrayList<ComponentRef>();
        // In content mode this call also sets tabName as a side effect.
        ArrayList<String> paneIds = shouldShowTabs() ? collectIds(loadSettingsEditor()) : collectIds(closeViews());
        MenuController wrapper = getEditorViewController();
        for (ComponentRef cell : getEditorViewController().getDialogDef().getChildren()) {
            try {
                PaneDefResult pdf = cell.getRedirection().getModelDetails().getPaneDefResult();
                wrapper.handleResponse(pdf, wrapper.getDialogHandle());
                String paneId = pdf.getPaneDef().getPaneId().getValue();
                if (paneIds.contains(paneId)) {
                    children.add(cell);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return children;
    }

    @Override
    protected boolean shouldCloseEditor() {
        // The editor is closed in content mode only.
        return hasRefreshAction();
    }

    @Override
    protected String getSubtitle() {
        return shouldShowTabs() ?
                "OptionsFormActivity:settings"
                : "OptionsFormActivity:content";
    }

    protected boolean hasRefreshAction() {
        return !shouldShowTabs();
    }

    protected boolean shouldShowTabs() {
        return settingsMode;
    }

    @Override
    protected String getFormTitle(FormDef formDef) {
        return tabName;
    }

    //
    // Helpers
    //

    private enum ControlSection {CONTENT, SETTINGS}

    /**
     * Converts pane references to their id strings in order, keeping duplicates.
     */
    private ArrayList<String> collectIds(FormDef closeViews) {
        ArrayList<String> ids = new ArrayList<String>();
        for (PaneRef pr : closeViews.getPaneDefRefs()) {
            ids.add(pr.getPaneRef().getValue());
        }
        return ids;
    }

    private FormDef findEditor(ControlSection targetSection) {
        // The target is an index among form-bearing panes only: 1 for content, 0 for settings.
        // With panes P1 (form), P2 (no form) and P3 (form), settings returns P1's form and content
        // returns P3's. If there are too few form panes, the result is null.
        int targetCount = (ControlSection.CONTENT == targetSection ? 1 : 0);
        int editorCount = 0;
        FormDef fd = null;
        MenuController wrapper = getEditorViewController();

        for (ComponentRef cell : getEditorViewController().getDialogDef().getChildren()) {
            PaneDefResult p = cell.getRedirection().getModelDetails().getPaneDefResult();
            try {
                // A ClientException is only logged, and the pane's form definition is still
                // examined.
                wrapper.handleResponse(p, wrapper.getDialogHandle());
            } catch (ClientException e) {
                e.printStackTrace();
            }
            PaneDef2 pd = p.getPaneDef();
            if (pd.getFormDef() != null) {
                if (editorCount == targetCount) {
                    fd = pd.getFormDef();
                    break;
                }
                editorCount++;
            }
        }

        return fd;
    }

    private FormDef closeViews() {
        FormDef fd = findEditor(ControlSection.CONTENT);
        // Requires a content form to exist; a null from findEditor throws here.
        tabName = fd.getFormLayout();
        return fd;
    }

    private FormDef loadSettingsEditor() {
        FormDef fd = findEditor(ControlSection.SETTINGS);
        return fd;
    }
}
