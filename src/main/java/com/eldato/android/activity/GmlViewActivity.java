/*
 * Base for screens whose header, body and footer are built from a GML raw resource. onCreate finds
 * the three layouts and calls buildView. buildView reads and parses the resource, finalizes it
 * against the names from getPropertySpecs, then builds each section under its own qualifier set
 * with "maintenance". Each section's root view ends up tagged with a ViewContext whose bindings
 * collectBindings and findBindingsIn read. Subclasses supply the resource id, the property specs
 * and the continue and cancel handlers, which run through the ContinueAction and CancelAction
 * returned by getActions. The activity also acts as the builder's GMLViewSource, and many of those
 * callbacks do nothing.
 */
package com.eldato.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.eldato.android.FieldComponentFactory;
import com.eldato.android.action.Action;
import com.eldato.android.component.MultiSelectionSpinner;
import com.eldato.android.v2.R;
import com.eldato.android.field.FieldController;
import com.eldato.android.field.TextField2;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.model.MenuDef;
import com.eldato.model.PropertyDef2;
import com.eldato.model.FieldDef;
import com.eldato.gml.CascadingGML;
import com.eldato.gml.GMLDetailViewBuilder;
import com.eldato.gml.GMLViewBuilder;
import com.eldato.gml.GMLViewSource;
import com.eldato.gml.GmlXmlHandler;
import com.eldato.gml.QualifierSet;
import com.eldato.gml.TopGML;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a template for an activity that uses GML to define its view.
 * Subclasses must override methods to customize the view.
 *
 */
public abstract class GmlViewActivity extends CvBaseActivity implements GMLViewSource {

    /**
     * The three section containers. They are found in onCreate before buildView fills them, and
     * are null until then.
     */
    protected LinearLayout headerLayout;
    protected LinearLayout bodyLayout;
    protected LinearLayout footerLayout;

    /**
     * Set to true only by disableInputs and never cleared in this class. While true, the back
     * button and all touch input are ignored.
     */
    private boolean inputsDisabled = false;
    /**
     * Created lazily by getPropertySpecs. Its keys are the property names passed to GML
     * finalization.
     */
    private HashMap<String, GMLViewBuilder.GMLPropertySpec> propertySpecs;
    /**
     * Null when the resource is empty or unreadable, when parsing fails, or when the GML carries
     * the "ignore" qualifier. In those cases no view is built.
     */
    private TopGML gml;

    /**
     * Called at most once, through the lazy getPropertySpecs.
     */
    abstract protected HashMap<String, GMLViewBuilder.GMLPropertySpec> createPropertySpecs();

    abstract protected int getGmlResourceId();

    abstract protected void onCancel();
    abstract protected void onContinue();

    @Override
    public void handleSessionNotFound() {
        //TODO Look for a method to call back if the session times out while the user is in this view.
        cancelView();
    }

    @Override
    public void onBackPressed() {
        // allow the back button only when inputs are enabled
        if (!inputsDisabled) {
            super.onBackPressed();
        }
    }

    /**
     * Returning true reports the event as handled without passing it on to any child view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // consume touch events while inputs are disabled
        return (inputsDisabled) ? true : super.dispatchTouchEvent(ev);
    }

    /**
     * Returns the property bindings of the three sections in header, body, footer order.
     */
    protected List<GMLViewBuilder.PropertyBinding> getAllBindings() {
        List<GMLViewBuilder.PropertyBinding> bindings = collectBindings(headerLayout);
        bindings.addAll(collectBindings(bodyLayout));
        bindings.addAll(collectBindings(footerLayout));
        return bindings;
    }

    /**
     * Reads the bindings stored in the ViewContext tag of the root view and keeps only
     * PropertyBinding instances. A view without a tag yields an empty list.
     */
    protected List<GMLViewBuilder.PropertyBinding> collectBindings(View rootView) {
        List<GMLViewBuilder.PropertyBinding> bindings = new ArrayList<GMLViewBuilder.PropertyBinding>();
        GMLViewBuilder.ViewContext vc = (GMLViewBuilder.ViewContext) rootView.getTag();
        if (vc != null) {
            for (GMLViewBuilder.GMLBinding b : vc.propertyBindings) {
                if (b instanceof GMLViewBuilder.PropertyBinding) {
                    bindings.add((GMLViewBuilder.PropertyBinding)b);
                }
            }
        }
        return bindings;
    }

    protected void addPropertySpec(HashMap<String, GMLViewBuilder.GMLPropertySpec> specs, String name, String cvType, int length, boolean maintain) {
        addPropertySpec(specs, name, cvType, length, null, maintain);
    }

    /**
     * Every spec is typed "STRING" whatever cvType says. The length sets both the property length
     * and the size FieldDef. For example, addPropertySpec(specs, "CODE", "text", 10, true) gives a
     * maintainable STRING property of length 10 with no data dictionary key. Reusing a name
     * replaces the earlier spec, because this is a HashMap put.
     */
    protected void addPropertySpec(HashMap<String, GMLViewBuilder.GMLPropertySpec> specs, String name, String cvType, int length, String ddKey, boolean maintain) {
        PropertyDef2.Builder builder = new PropertyDef2.Builder(name, "STRING", maintain);
        builder.propertyLength = length;
        if (ddKey != null) {
            builder.dataDictionaryKey = ddKey;
        }
        PropertyDef2 pdef = builder.build();

        FieldDef sizeProperty = createSizeProperty(name, length);

        specs.put(name, new GMLViewBuilder.GMLPropertySpec(pdef, sizeProperty, cvType));
    }

    /**
     * Closes the view controller first and then finishes the activity.
     */
    protected void cancelView() {
        getUtil().getViewController().close();
        finish();
    }

    /**
     * setEnabled on a container does not change its children's enabled state. The touch blocking
     * in dispatchTouchEvent is what actually stops input to the fields.
     */
    protected void disableInputs() {
        inputsDisabled = true;
        headerLayout.setEnabled(false);
        bodyLayout.setEnabled(false);
        footerLayout.setEnabled(false);
    }

    /**
     * Returns the first match in header, body, footer order, or null when no section has the
     * field.
     */
    protected GMLViewBuilder.PropertyBinding findBinding(String fieldName) {
        List<GMLViewBuilder.PropertyBinding> bindings = findBindings(fieldName);
        return bindings.size() > 0 ? bindings.get(0) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When usesActionBar returns true, which is the default, the support action bar is hidden.
        if (usesActionBar()) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.gml_view);

        headerLayout = (LinearLayout) findViewById(R.id.cHeader);
        bodyLayout = (LinearLayout) findViewById(R.id.cBody);
        footerLayout = (LinearLayout) findViewById(R.id.cFooter);

        buildView();
    }

    protected FieldDef createSizeProperty(String name, int length) {
        FieldDef.FieldDefBuilder builder = new FieldDef.FieldDefBuilder(name, length);
        return builder.build();
    }

    /**
     * findBindingsIn stops at the first match in each section, so the result holds at most three
     * bindings, one per section.
     */
    protected List<GMLViewBuilder.PropertyBinding> findBindings(String fieldName) {
        List<GMLViewBuilder.PropertyBinding> bindings = findBindingsIn(headerLayout, fieldName);
        bindings.addAll(findBindingsIn(bodyLayout, fieldName));
        bindings.addAll(findBindingsIn(footerLayout, fieldName));
        return bindings;
    }

    protected List<GMLViewBuilder.PropertyBinding> findBindingsIn(View rootView, String fieldName) {
        List<GMLViewBuilder.PropertyBinding> bindings = new ArrayList<GMLViewBuilder.PropertyBinding>();
        GMLViewBuilder.ViewContext vc = (GMLViewBuilder.ViewContext) rootView.getTag();
        if (vc != null) {
            for (GMLViewBuilder.GMLBinding b : vc.propertyBindings) {
                if (b instanceof GMLViewBuilder.PropertyBinding
                        && ((GMLViewBuilder.PropertyBinding) b).getController().getFieldName().equals(fieldName)) {
                    bindings.add((GMLViewBuilder.PropertyBinding)b);
                    break;
                }
            }
        }
        return bindings;
    }

    protected boolean usesActionBar() {
        return true;
    }

    /**
     * Hook for subclasses. It runs only after a successful build, never when gml is null.
     */
    protected void onViewBuilt() {}

    ///// Begin GMLViewSource interface methods ////
    public void appendConstant(String id, String value) {
        throw new RuntimeException("Not implemented");
    }

    public void appendProperty(String fieldName, String value) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * The body is built before the header and footer. After all three are built, every TextField2
     * binding's EditText is configured from its field descriptor and actions. If loadGml leaves
     * gml null, nothing is built and onViewBuilt is not called.
     */
    private void buildView() {
        loadGml();

        if (gml != null) {
            GMLDetailViewBuilder viewBuilder = new GMLDetailViewBuilder(this, this, (String) null);
            viewBuilder.setIsMaintable(true);

            QualifierSet bodysq = new QualifierSet("body", "maintenance");
            viewBuilder.newView(bodysq, gml, null, bodyLayout, null);

            QualifierSet headersq = new QualifierSet("header", "maintenance");
            viewBuilder.newView(headersq, gml, null, headerLayout, null);

            QualifierSet footersq = new QualifierSet("footer", "maintenance");
            viewBuilder.newView(footersq, gml, null, footerLayout, null);

            List<GMLViewBuilder.PropertyBinding> bindings = getAllBindings();

            for (GMLViewBuilder.PropertyBinding binding : bindings) {
                if (binding.getController() instanceof TextField2) {
                    FieldComponentFactory.configureEditText(((TextField2)binding.getController()).getEditText(), binding.getController().getFieldDescriptor(), binding.getController().getActions());
                }
            }

            onViewBuilt();
        }
    }

    /**
     * Copies the spec keys in HashMap iteration order, which is unspecified.
     */
    private ArrayList<String> collectPropertyNames() {
        ArrayList<String> propertyNames = new ArrayList<String>();
        for (String propertyName : getPropertySpecs().keySet()) {
            propertyNames.add(propertyName);
        }
        return propertyNames;
    }

    /**
     * An empty string from a failed read skips parsing entirely. A parse or finalize exception
     * prints the stack, shows a dialog containing the stack trace text, and leaves gml null.
     */
    private void loadGml() {
        gml = null;

        String gmlStr = readGmlSource();

        if (gmlStr != null && !gmlStr.isEmpty()) {
            try {
                gml = GmlXmlHandler.parseGML(gmlStr, CascadingGML.getFormFactor(this), GmlXmlHandler.ParseType.DETAILS);

                // A GML marked "ignore" is dropped, so that screen shows no built content.
                if (gml.hasQualifier("ignore")) {
                    gml = null;
                } else {
                    gml.finalizeGML(collectPropertyNames(), CascadingGML.getOrientation(this), CascadingGML.getFormFactor(this), true, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showGmlError(Arrays.toString(e.getStackTrace()));
                gml = null;
            }
        }
    }

    /**
     * Sizes a buffer from available(), fills it with a single read, and decodes it with the
     * platform default charset. Any failure is printed and the result falls back to an empty
     * string, which loadGml treats as no GML.
     */
    private String readGmlSource() {
        String gml = "";
        InputStream is = null;

        try {
            is = getResources().openRawResource(getGmlResourceId());
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            gml = new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return gml;
    }

    private void showGmlError(String err) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so it can only be dismissed with Continue, and Continue
        // cancels the whole view.
        builder.setTitle("Internal GML Error")
                .setCancelable(false)
                .setMessage("The GML associated with this view produced an error.  Contact Examplesoft to correct this unexpected problem.  " + err)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelView();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void updateConstant(String id, String value) {
        throw new RuntimeException("Not implemented");
    }

    public void updateProperty(String fieldName, String value) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void onSelectionChanged(MultiSelectionSpinner sender, String fieldName) {

    }

    @Override
    public void onValueChanged(String fieldName, Object originalValue, Object currentValue) {

    }

    @Override
    public void onNavigate(String resource) {

    }

    @Override
    public void onError(String description) {

    }

    @Override
    public void onResponse(MenuDef menuDef) {

    }

    @Override
    public void onFocusGained(String propertyName) {

    }

    @Override
    public void onFocusLost(String propertyName) {

    }

    /**
     * The position argument is ignored, and null is passed for both the property names and the
     * reload callback. Both built-in actions ignore those arguments.
     */
    public void performAction(Action action) {
        action.execute(null, null);
    }

    public void performAction(Action action, int x) {
        action.execute(null, null);
    }

    /**
     * Builds a new list on each call, with continue first and cancel second.
     */
    public List<Action> getActions() {
        List<Action> actions = new ArrayList<Action>();
        actions.add(new ContinueAction());
        actions.add(new CancelAction());
        return actions;
    }

    public String[] getConstants() {
        return new String[0];
    }

    public AsyncImageLoader getImageLoader() {
        return null;
    }

    /**
     * The lazy creation means subclasses' createPropertySpecs is not called until the specs are
     * first needed, which happens in loadGml.
     */
    public Map<String, GMLViewBuilder.GMLPropertySpec> getPropertySpecs() {
        if (propertySpecs == null) {
            propertySpecs = createPropertySpecs();
        }
        return propertySpecs;
    }

    @Override
    public void setFocusView(FieldController field) {

    }

    /**
     * Runs the subclass's onContinue.
     */
    public class ContinueAction implements Action {
        public String getId() {
            return "#cont";
        }

        public String getTitle() {
            return "Continue";
        }

        public void execute(List<String> propertyNames, Runnable onReloadAction) {
            onContinue();
        }
    }

    /**
     * Runs the subclass's onCancel.
     */
    public class CancelAction implements Action {
        public String getId() {
            return "#cancel";
        }

        public String getTitle() {
            return "Cancel";
        }

        public void execute(List<String> propertyNames, Runnable onReloadAction) {
            onCancel();
        }
    }
}
