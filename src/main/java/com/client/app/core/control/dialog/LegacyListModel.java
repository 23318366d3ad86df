/*
 * Extends Dialog2 with the state of a server-side dialog: the response context naming its handle,
 * a record model, form and navigation definitions, child controllers keyed by handle string, and
 * named pane bindings. Opening runs ensureOpen, which fetches the form unless the model is already
 * marked loaded, and then applyDefaultSort. Commands go through executeCommand, which lets
 * callService pick a service. Every reply passes handleResponse, which checks it and merges the
 * returned properties into the models. Closing runs the server close on a runner before the base
 * close.
 */
package com.client.app.core.control.dialog;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.util.UiUtil;
import com.eldato.model.ActionResult;
import com.eldato.model.ComponentKey;
import com.eldato.model.ComponentRef;
import com.eldato.model.DialogProperties;
import com.eldato.model.DialogReply;
import com.eldato.model.DialogResponse;
import com.eldato.model.EditorModelResult;
import com.eldato.model.EditorRecordDef;
import com.eldato.model.EditorService;
import com.eldato.model.FormModel;
import com.eldato.model.MenuDef;
import com.eldato.model.MenuDefList;
import com.eldato.model.EditorResult;
import com.eldato.model.OpenMode;
import com.eldato.model.PaneDef2;
import com.eldato.model.PaneId;
import com.eldato.model.Response;
import com.eldato.model.ServiceBase;
import com.eldato.model.SessionResponse;
import com.app.core.ClientApplication;
import com.app.core.ClientException;
import com.app.core.ServiceLocator;
import com.b.app.binding.BaseController;
import com.app.core.format.EditableRecord;
import com.app.core.format.EditorRecord;
import com.app.core.format.RecordBase;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Base class for controllers of server-side dialogs and their child controllers.
 */
public abstract class LegacyListModel extends Dialog2 {
    /**
     * Pane bindings by name; values are stored as Object and cast to PaneDef2 on read.
     */
    private Hashtable<String, Object> attributes;
    private DialogResponse context;
    private EditorRecordDef navigation;
    private RecordBase dialog;
    private FormModel dialogDef;
    private boolean suspended = false;
    /**
     * Set by the first close and never cleared here, so later close calls return at once.
     */
    private boolean started = false;

    /**
     * Child controllers keyed by the string ClientApplication.keyOf gives for their handle, which
     * lets findDialog and handleResponse reach a child's model from a key.
     */
    private Hashtable<String, BaseController> childControllers;

    public LegacyListModel(DialogResponse context) {
        // The Dialog2 id is the handle value as text; for example, handle 42 gives id "42".
        super(String.valueOf(context.getDialogHandle().getHandleValue()));
        setContext(context);
        this.childControllers = new Hashtable<String, BaseController>();
        this.attributes = new Hashtable<String, Object>();
    }

    private static boolean synchronous = false;

    public static boolean isSynchronous() {
        return synchronous;
    }

    public static void setSynchronous(boolean mode) {
        synchronous = mode;
    }

    @Override
    public void close() {
        // Only the first call proceeds, because started is set before any work is done.
        if (this.isStarted()) {
            return;
        }
        this.markStarted();
        // With a login pending, no server call is made and the base close runs directly.
        final boolean isLoginPending = getSession().isLoginPending();
        if (!isLoginPending) {
            final LegacyListModel controller = this;
            Runnable delegate = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The server close is sent only when neither this model nor any child is
                        // marked destroyed; after onError has marked the model on a
                        // model-not-found reply, the call is skipped.
                        if (!canClose()) {
                            SessionResponse response = getService().close(getDialogHandle());
                            checkResponse(response);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        getConnection().reportError(ex);
                    } finally {
                        // The base close, with listener notification and the workbench switch,
                        // runs whether the server call succeeded, failed or was skipped.
                        controller.closeBase();
                    }
                }
            };
            if (isSynchronous()) {
                getConnection().runInBackground(delegate);
            } else {
                getConnection().runWithMessage(delegate, this.getTitle(), "closing");
            }
            getDialog().setChanged(false);
        } else {
            super.close();
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Passing true takes the full close with its server call; false runs only the base close,
     * skipping both the server and the started guard.
     */
    public void closeNotifying(boolean ignored) {
        if (ignored) {
            close();
        } else {
            super.close();
        }
    }

    public abstract ServiceBase getService();

    public ComponentKey getDialogHandle() {
        return getContext().getDialogHandle();
    }

    public RecordBase getDialog() {
        return this.dialog;
    }

    /**
     * Resolves a key string to this dialog's model when it matches the own handle, otherwise to a
     * registered child's model, and returns null when neither matches.
     */
    public RecordBase findDialog(String pKey) {
        if (ClientApplication.keyOf(getDialogHandle()).equals(pKey)) {
            return getDialog();
        }

        BaseController controller = getChildControllerByName(pKey);
        if (controller != null) {
            return controller.getModel();
        }
        return null;
    }

    public RecordBase findDialogByKey(ComponentKey pKey) {
        return findDialog(ClientApplication.keyOf(pKey));
    }

    protected void setDialog(RecordBase dialog) {
        this.dialog = dialog;
    }

    public FormModel getDialogDef() {
        return dialogDef;
    }

    public void setDialogDef(FormModel dialogDef) {
        this.dialogDef = dialogDef;
    }

    public final BaseController getChildController(ComponentKey key) {
        return getChildControllerByName(ClientApplication.keyOf(key));
    }

    public final BaseController getChildControllerByName(String name) {
        return getChildControllers().get(name);
    }

    /**
     * Scans the form's child references for one whose redirection targets the given handle value;
     * a null key or no match gives null. The form definition must already be set by ensureOpen.
     */
    public final ComponentRef findRecordDef(ComponentKey key) {
        if (key != null) {
            for (ComponentRef ref : getDialogDef().getChildren()) {
                if (ref.getRedirection() != null && ref.getRedirection().getDialogHandle().getHandleValue() == key.getHandleValue())
                    return ref;
            }
        }
        return null;
    }

    public EditorRecordDef getNavigation() {
        return this.navigation;
    }

    public void setNavigation(EditorRecordDef navigation) {
        this.navigation = navigation;
    }

    public final PaneDef2 getBinding(String name) {
        return (PaneDef2) getBindings().get(name);
    }

    public final void setBinding(String name, PaneDef2 binding) {
        getBindings().put(name, binding);
    }

    public DialogResponse getContext() {
        return this.context;
    }

    private void setContext(DialogResponse value) {
        this.context = value;
    }

    /**
     * Returns true as soon as this model or any child model carries the destroyed property; the
     * loop stops at the first destroyed child.
     */
    public final boolean canClose() {
        boolean destroyed = DialogProperties.isDestroyed(this.dialog.getProperties());
        if (!destroyed) {
            for (BaseController controller : getChildControllers().values()) {
                destroyed = DialogProperties.isDestroyed(controller.getModel().getProperties());
                if (destroyed) {
                    break;
                }
            }
        }
        return destroyed;
    }

    public boolean isSuspended() {
        return this.suspended;
    }

    public void setSuspended(boolean pSuspended) {
        this.suspended = pSuspended;
    }

    public final void putChild(ComponentKey nameKey, BaseController child) {
        putChildByName(ClientApplication.keyOf(nameKey), child);
    }

    public final void putChildByName(String name, BaseController child) {
        getChildControllers().put(name, child);
    }

    public final void putBindingByKey(PaneId nameKey, PaneDef2 binding) {
        putBindingByName(ClientApplication.nameOf(nameKey), binding);
    }

    public final void putBindingByName(String name, PaneDef2 binding) {
        getBindings().put(name, binding);
    }

    @Override
    public String getTitle() {
        String title = super.getTitle();
        if (getDialogDef() != null && getDialogDef().getForm() != null)
            title = getDialogDef().getForm().getTitle();
        return title;
    }

    public void handleResponse(DialogReply reply, ComponentKey key) throws ClientException {
        // checkResponse runs first, so a reply it rejects leaves the models unchanged.
        checkResponse(reply);
        // Only Response replies carry dialog properties; they go to this model and, when a child
        // is registered under the key, to that child's model too.
        if (reply instanceof Response) {
            Response response = (Response) reply;
            getDialog().addProperties(response.getDialogProperties());
            BaseController controller = getChildController(key);
            if (controller != null) {
                controller.getModel().addProperties(response.getDialogProperties());
            }
        }
    }

    @Override
    public void open() throws ClientException, JSONException, IOException {
        // ensureOpen always returns true, so the default sort is applied on every open before the
        // view executes.
        if (ensureOpen()) {
            applyDefaultSort();
        }
        super.open();
    }

    public void executeCommand(String pDialogKey, String pCommand, List<String> pScreenPath) throws ClientException, JSONException, IOException {
        // When UiUtil.isAllowed is false, the command is dropped without any call.
        if (UiUtil.isAllowed()) {
            ActionResult result = callService(pDialogKey, pCommand, pScreenPath);
            handleResponse(result, getDialogHandle());
            // Records whether the reply already took the user somewhere else; this decides below
            // whether a refresh must start the main activity.
            boolean handled = false;
            if (result.getSessionData() != null) {
                getSession().applySession(result.getSessionData());
                handled = true;
            } else if (result.getValue() instanceof String) {
                String briefcaseName = (String) result.getValue();
                AndroidApplicationProvider.getInstance().openWorkbench(briefcaseName);
                handled = true;
            }
            // A redirection opens the page it names; a noop redirection opens nothing.
            if (result.getRedirection() != null && getSession().openDialogFor(result.getRedirection()) != null) {
                handled = true;
            }
            // Both refresh kinds mark the cache cutoff, but the main activity starts only when
            // nothing else was opened; for example, a global refresh together with a redirection
            // that opened a dialog only marks the cutoff.
            if (result.getDialogProperties().isGlobalRefresh()) {
                AndroidApplicationProvider.getInstance().markCacheCutoff();
                if (!handled)
                    AndroidApplicationProvider.startMainActivity();
            } else if (result.getDialogProperties().isLocalRefresh()) {
                AndroidApplicationProvider.getInstance().markCacheCutoff();
                if (!handled)
                    AndroidApplicationProvider.startMainActivity();
            }
        }
    }

    public void executeCommandByKey(ComponentKey pDialogKey, String pCommand, ArrayList<String> pScreenPath) throws ClientException, JSONException, IOException {
        executeCommand(ClientApplication.keyOf(pDialogKey), pCommand, pScreenPath);
    }

    protected boolean ensureOpen() throws ClientException, JSONException, IOException {
        // A model not yet marked loaded is opened recursively on the server, and the reply
        // supplies the form and navigation; the cast assumes the service is an EditorService.
        if (!getDialog().isChanged()) {
            EditorModelResult result = ((EditorService) getService()).openWithCompositionPlan(getDialogHandle(), OpenMode.RECURSIVE_OPEN.name());
            handleResponse(result, getDialogHandle());
            getDialog().setChanged(true);
            setDialogDef(result.getFormModel());
            setNavigation(result.getEditorRecordDef());
        } else {
            // Otherwise the form comes from the context, and an editor record also takes its
            // navigation from the context's editor model details when present.
            if (getDialog().isEditorRecord() && getContext().getOpenEditorModelDetails() != null) {
                setNavigation(getContext().getOpenEditorModelDetails().getEditorModelResult().getEditorRecordDef());
            }
            setDialogDef(getContext().getFormModel());
        }
        return true;
    }

    protected boolean applyDefaultSort() throws ClientException {
        if (getDialogDef() != null) {
            // Reads the menu definitions embedded in the form's redirection and makes the first
            // one the model's root; an empty list leaves the root unchanged.
            EditorResult subContext = getDialogDef().getForm().getRedirection().getOpenEditorModelDetails();
            if (subContext != null) {
                MenuDefList result = subContext.getMenuDefsResult();
                handleResponse(result, getDialogHandle());
                if (result.getMenuDefs().size() > 0) {
                    getDialog().setRoot((MenuDef) result.getMenuDefs().get(0));
                }
            }
        }
        return true;
    }

    protected ActionResult callService(String pKey, String pCommand, List<String> pScreenPath) throws JSONException, IOException {
        ActionResult answer = null;
        // The key is resolved with findDialog. An editor record sends its pending edits, or null
        // when there are none, to the session service; any other record goes to the branding
        // service with a copy of the screen path.
        RecordBase target = findDialog(pKey);
        if (target.isEditorRecord()) {
            EditorRecord rec = ((EditableRecord) target).getEdits();
            answer = ServiceLocator.getInstance().getSessionService().performAction(target.getSource(), pCommand, rec != null ? rec.toUpdate() : null);
        } else {
            answer = ServiceLocator.getInstance().getBrandingService().performAction(target.getSource(), pCommand, new ArrayList<>(pScreenPath));
        }
        return answer;
    }

    /**
     * The model no longer counts as loaded, so the next ensureOpen fetches it again.
     */
    @Override
    public void reload() {
        if (getDialog() != null) {
            getDialog().setChanged(false);
        }
        super.reload();
    }

    protected void markStarted() {
        this.started = true;
    }

    @Override
    protected void onError(DialogReply reply) {
        // Marking the properties destroyed makes canClose true, so a later close skips the server
        // call; with no properties, nothing is marked.
        Map<String, String> props = getDialog().getProperties();
        if (props != null) {
            DialogProperties.markDestroyed(props);
        }
    }

    protected void closeBase() {
        // Gives the close runner access to Dialog2.close, bypassing this class's override and its
        // guard.
        super.close();
    }

    private Hashtable<String, BaseController> getChildControllers() {
        return this.childControllers;
    }

    private Hashtable<String, Object> getBindings() {
        return this.attributes;
    }

}
