/*
 * Common state for a dialog-backed record: the source component key, mode, title, change flag, a
 * menu tree and a string property map. The DialogResponse constructor seeds this state from the
 * response. The static helpers search or flatten a MenuDef tree by action id, and findItem applies
 * the search to the root.
 */
package com.app.core.format;

import com.eldato.model.ComponentKey;
import com.eldato.model.DialogResponse;
import com.eldato.model.MenuDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordBase {

    private boolean changed = false;
    private String key;
    private MenuDef root;
    private ComponentKey source;
    private String title;
    private Map<String, String> properties = new HashMap<>();

    public RecordBase(ComponentKey key) {
        this.source = key;
    }

    public RecordBase(DialogResponse response) {
        this.source = response.getDialogHandle();
        // changed starts true when the response is open or carries model details; the key field
        // holds the dialog mode and the title takes the pane mode.
        this.setChanged(response.isOpen() || response.getModelDetails() != null);
        this.key = response.getDialogMode();
        this.title = response.getPaneMode();
    }

    /**
     * Searches depth-first in pre-order: each child is tested before its own children, the first
     * match wins, and the menu passed in is never tested itself. Its getMenuDefs() must be
     * non-null, while null child lists below it are skipped.
     */
    public static MenuDef findItemByName(MenuDef menu, String name) {

        MenuDef result = null;

        for (MenuDef child : menu.getMenuDefs()) {

            // matching action id
            if (child.getActionId() != null && child.getActionId().equals(name))
                return child;

            // recurse (depth-first)
            if (child.getMenuDefs() != null) {
                MenuDef menuDef = findItemByName(child, name);

                if (menuDef != null)
                    return menuDef;
            }

        }

        return result;

    }

    /**
     * Items with an action id are taken as leaves, and their children are not searched. Items
     * without one are replaced by their named descendants, e.g. [A(id a), G(no id, children [B(id
     * b)])] gives [A, B].
     */
    public static List<MenuDef> collectNamedItems(List<MenuDef> menuDefList) {

        List<MenuDef> result = new ArrayList<>();

        for (MenuDef child : menuDefList) {

            // has action id, add it as a leaf node
            if (child.getActionId() != null) {

                result.add(child);

            } else if (child.getMenuDefs() != null) {

                result.addAll(collectNamedItems(child.getMenuDefs()));

            }

        }

        return result;

    }

    public MenuDef findItem(String name) {

        return getRoot() != null ? findItemByName(getRoot(), name) : null;

    }

    public final ComponentKey getSource() {
        return source;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Later maps overwrite the values of keys already present.
     */
    public void addProperties(Map<String, String> attributes) {
        this.properties.putAll(attributes);
    }

    public final MenuDef getRoot() {
        return root;
    }

    public final void setRoot(MenuDef root) {
        this.root = root;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public boolean isEditorRecord() {
        return false;
    }

    /**
     * The dialog mode, e.g. "READ" or "WRITE"; it starts as the response's dialog mode.
     */
    public final String getMode() {
        return key;
    }

    public final void setMode(String mode) {
        this.key = mode;
    }

    public final boolean isChanged() {
        return changed;
    }

    public final void setChanged(boolean changed) {
        this.changed = changed;
    }

}
