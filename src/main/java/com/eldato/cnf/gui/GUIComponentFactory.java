/*
 * Builds the GUI wrapper tree for a form spec and keeps the lookup tables the wrappers rely on
 * later. These map spec to wrapper, component id to spec, and radio group name to its checkboxes.
 * Each spec becomes a wrapper through a reflective call to the static make of the GUI class named
 * "GUI" plus the spec's simple class name. Spec classes without such a class are logged and
 * skipped together with their subtree. The tree is built depth first, and each wrapper is
 * registered before its children are created.
 */
package com.eldato.cnf.gui;

import android.util.Log;

import com.eldato.cnf.spec.CheckBox;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.Container;
import com.eldato.cnf.spec.Form;
import com.eldato.cnf.spec.NativeFormsException;
import com.eldato.cnf.spec.Spec;
import com.eldato.cnf.spec.StringTools;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GUIComponentFactory {

    /**
     * Keyed by component id; a later component with the same id replaces the earlier entry.
     */
    private HashMap<String, Component> componentsById = new HashMap<String, Component>();
    /**
     * Filled as soon as each wrapper exists, so children's make methods can already look up their
     * parent and top form.
     */
    private HashMap<Spec, GUIComponent> componentsBySpec = new HashMap<Spec, GUIComponent>();

    /**
     * Each group lists its checkboxes in the order they were built.
     */
    private HashMap<String, List<CheckBox>> radioGroups = new HashMap<String, List<CheckBox>>();

    /**
     * HashMap.keySet returns a view backed by the map, so later registrations show up in it.
     */
    public Set<String> getComponentIDSet() {
        return this.componentsById.keySet();
    }

    public GUIComponent get(Spec spec) {
        return this.componentsBySpec.get(spec);
    }

    public Component getComponent(String id) {
        return this.componentsById.get(id);
    }

    public List<CheckBox> getRadioGroup(String name) { return this.radioGroups.get(name); }

    public GUIForm makeForm(Form form, GUIViewDelegate viewDelegate) {
        return (GUIForm)this.buildTree(form, viewDelegate);
    }

    private <T extends GUIComponent> T buildTree(Spec gsSelf, GUIViewDelegate viewDelegate) {

        // A null result means no GUI class exists for this spec; then neither the spec nor any of
        // its children get wrappers.
        GUIComponent gThis = this.createComponent(gsSelf, viewDelegate);
        if (gThis != null) {
            this.componentsBySpec.put(gsSelf, gThis);
            if (gsSelf instanceof Container) {
                Container gContainer = (Container)gsSelf;
                for (Component child : gContainer.children) {
                    this.buildTree(child,viewDelegate);
                }
            }
        }
        return (T)gThis;
    }

    private <T extends GUIComponent> T createComponent(Spec spec, GUIViewDelegate viewDelegate) {

        GUIComponent component = null;

        // A spec class CheckBox resolves to com.eldato.cnf.gui.GUICheckBox.
        String unqualName = StringTools.unqualifiedName(spec.getClass());
        String className = "GUI" + unqualName;

        String fullyQualifiedName = GUIComponent.GUI_PACKAGE_NAME + "." + className;

        // each spec class is served by the static make(Spec, GUIViewDelegate) of its GUI counterpart, looked up by name
        try {

            Method s = Class.forName(fullyQualifiedName).getMethod(
                    "make",
                    Spec.class,
                    GUIViewDelegate.class);

            // make is static, so no receiver is passed.
            component = (GUIComponent) s.invoke(null, spec, viewDelegate);
        }
        catch (ClassNotFoundException ignoreMe){
            // Only a missing GUI class is tolerated. Any other failure is wrapped in
            // NativeFormsException, including a missing make method or an exception thrown inside
            // make.
            Log.i("ELDATO","Skipping unimplemented class: " + unqualName);
        }
        catch (Exception err) {
            throw new NativeFormsException(err);
        }


        // Ids and radio group membership are recorded even when no wrapper was created for the
        // spec.
        if (spec instanceof Component) {

            Component component1 = (Component)spec;
            this.componentsById.put(component1.id, component1);

            // A checkbox with a null radioGroup joins no group; the first member of a name creates
            // that name's list.
            if ((spec instanceof CheckBox)  && ((CheckBox)spec).radioGroup != null) {
                List<CheckBox> group = this.getRadioGroup(((CheckBox)spec).radioGroup);
                if (group == null) {
                    group = new ArrayList<CheckBox>();
                    this.radioGroups.put(((CheckBox)spec).radioGroup, group);
                }
                group.add((CheckBox)spec);
            }
        }

        return (T)component;
    }

}
