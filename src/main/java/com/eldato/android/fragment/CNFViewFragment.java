/*
 * Shows a native form inside a fragment and answers the form's data-source calls by reading and
 * writing the current record, where pending edits take priority over stored values. Loading runs
 * in two steps, each keyed by the pane id. First reloadData refreshes the definition and creates
 * or updates the controller. Then onDataChanged attaches the form, loads its data and sets focus.
 * The edit, save and cancel buttons, menu items, form buttons and a hardware-key broadcast all
 * lead into the same save, cancel and server-action paths. An optional timer fetches the data
 * again after the form's configured delay and is cancelled on pause and on stop.
 */
package com.eldato.android.fragment;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.app.core.ClientApplication;
import com.app.core.ClientException;
import com.app.core.ValueComparator;
import com.app.core.ValueFormatter;
import com.b.app.binding.EditorController;
import com.app.core.format.CellAttributes;
import com.app.core.format.DataTypes;
import com.app.core.format.EditableRecord;
import com.app.core.format.RecordBase;
import org.json.JSONException;
import com.eldato.android.AlertHelper;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AppLog;
import com.eldato.android.ObjectTracker;
import com.eldato.android.PlistSpinnerAdapter;
import com.eldato.android.StorageDirs;
import com.eldato.android.ValueParser;
import com.eldato.android.action.Action;
import com.eldato.android.action.ServerAction;
import com.eldato.android.activity.ActivityDialogController;
import com.eldato.android.activity.CaptureSignatureActivity;
import com.eldato.android.component.DisplayValue;
import com.eldato.android.v2.R;
import com.eldato.android.field.ImageOptionsDialog;
import com.eldato.android.field.SpinnerItems;
import com.eldato.android.util.BitmapUtils;
import com.eldato.android.util.ImageCacheManager;
import com.eldato.model.ComponentKey;
import com.eldato.model.ComponentRef;
import com.eldato.model.DialogProperties;
import com.eldato.model.MenuDef;
import com.eldato.model.PropertyDef2;
import com.eldato.model.PropertyBag;
import com.eldato.model.ResourceUrl;
import com.eldato.model.SaveResult;
import com.eldato.util.StringUtils;
import com.eldato.cnf.CNFAnnotations;
import com.eldato.cnf.CNFCanvasView;
import com.eldato.cnf.CNFController;
import com.eldato.cnf.CNFFrameView;
import com.eldato.cnf.CvBinding;
import com.eldato.cnf.SignatureWatcher;
import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.gui.GUIComponentFactory;
import com.eldato.cnf.gui.GUIForm;
import com.eldato.cnf.gui.GUIImage;
import com.eldato.cnf.gui.GUISignatureCapture;
import com.eldato.cnf.gui.GUIValueHolder;
import com.eldato.cnf.gui.GUIValuePicker;
import com.eldato.cnf.spec.Binding;
import com.eldato.cnf.spec.CaptureBounds;
import com.eldato.cnf.spec.Color;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.DataSource;
import com.eldato.cnf.spec.Form;
import com.eldato.cnf.spec.FormMode;
import com.eldato.cnf.spec.Image;
import com.eldato.cnf.spec.MetaValue;
import com.eldato.cnf.spec.Settings;
import com.eldato.cnf.spec.SignatureCapture;
import com.eldato.cnf.util.Continuation;
import com.eldato.cnf.util.Vector;
import com.eldato.cnf.xml.reader.XMLParseProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A fragment that shows a native form and acts as its data source.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CNFViewFragment extends BaseFragment
        implements MenuItem.OnMenuItemClickListener, DataSource, XMLParseProgressListener {

    /**
     * One-shot task run by refreshTimer after the form's refresh delay; it runs on the timer's own
     * thread, not the UI thread, so errors are printed and passed to the alert helper rather than
     * thrown.
     */
    public class AutoRefreshTask extends TimerTask {
        @Override
        public void run() {
            try {
                logger.log("AutoRefreshTask.run", "calling refresh data");
                // Any exception here is caught below, so a failed fetch never kills the timer
                // thread's caller.
                fetchData();
            } catch (Exception ex) {
                ex.printStackTrace();
                AlertHelper.showError(ex);
            }
        }
    }

    /**
     * Told about every lock and release of the cursor; onCreateView registers the frame view as
     * the only listener.
     */
    public interface CursorChangeListener {
        void onCursorChange(CursorState state);
    }

    /**
     * Cursor lock state shared with the frame view, which reads it through the listener callback.
     * The constructor is private, so only the enclosing fragment creates an instance.
     */
    public static class CursorState {
        private enum LockState {
            LOCKED, RELEASED
        }

        private LockState state = LockState.RELEASED;
        private int lockedRow;
        private int currentRow;
        private int currentCol;

        /**
         * Position captured at lock time; release resets both to Integer.MIN_VALUE as a "nothing
         * saved" marker.
         */
        private int savedRow;
        private int savedCol;

        private CursorChangeListener listener;

        private CursorState() {
        }

        public boolean isLocked() {
            return state == LockState.LOCKED;
        }

        public int getLockedRow() {
            return lockedRow;
        }

        public int getCurrentRow() {
            return currentRow;
        }

        public int getCurrentCol() {
            return currentCol;
        }

        public void setListener(CursorChangeListener l) {
            this.listener = l;
        }

        private void notifyListener() {
            if (listener != null) {
                listener.onCursorChange(this);
            }
        }

        /**
         * Moves to LOCKED and sets the locked row, the saved position and the current position
         * together, then notifies the listener once. For example, lock(4, 2, 7) leaves lockedRow
         * 4, current and saved row 2, column 7.
         */
        void lock(int lockRow, int row, int col) {
            state = LockState.LOCKED;

            lockedRow = lockRow;

            savedRow = row;
            savedCol = col;

            currentRow = row;
            currentCol = col;
            notifyListener();
        }

        /**
         * Only the state and saved position change here; lockedRow and the current position keep
         * their last values, so readers should check isLocked first.
         */
        public void release() {
            state = LockState.RELEASED;
            savedRow = Integer.MIN_VALUE;
            savedCol = Integer.MIN_VALUE;
            notifyListener();
        }
    }

    private static AppLog.TaggedLog logger = new AppLog.TaggedLog(CNFViewFragment.class, false);

    /**
     * Returns the "formsURL" entry of the given properties, or null when the map is null or has no
     * such key.
     */
    public static String extractFormsUrl(Map<String, String> props){
        String ret;
        if (props != null){
            ret = props.get("formsURL");
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Set by setFormsUrl or, when still null at view creation, read from the activity's intent
     * extras; on an auto-refresh reload it is replaced from the dialog properties.
     */
    private String formsUrl;

    /**
     * False while reloadData is refreshing the definition; onDataChanged does nothing with the
     * form until this is true again.
     */
    private boolean formLoaded;

    private CursorState cursor = new CursorState();

    private Button editButton;
    private Button saveButton;
    private Button cancelButton;

    /**
     * Id suffix of the object being shown, set on each active reload; onDestroy deletes stored
     * files whose names end with it.
     */
    private String formKey;

    private ProgressDialog loadingDialog;
    private CNFController controller;

    private CNFFrameView frameView;

    private LinearLayout footerLayout;
    private RelativeLayout controlsLayout;
    private MenuItem refreshMenuItem;

    /**
     * Parallel lists filled together by buildMenu: the item at index i triggers the action at
     * index i.
     */
    private List<MenuItem> menuItems;
    private List<ServerAction> menuActions;

    /**
     * Last menu state handed over by onOptionsMenuChanged; onCreate rebuilds the menu from it when
     * present.
     */
    private FragmentCallbacks.MenuState savedState;

    private BroadcastReceiver yellowKeyReceiver;
    private IntentFilter receiverFilter;

    private Timer refreshTimer;

    /**
     * Written by the first runnable of saveChanges and read by the second to decide what to
     * report; null means the save gave no result or failed.
     */
    private SaveResult saveResult;

    /**
     * Set once the first focus request with keyboard has been posted; later data changes only
     * focus the controls layout and hide the keyboard.
     */
    private boolean focusRequested;

    /**
     * Starts true and tracks onStart/onStop, so isSuspended is true until the fragment has
     * started.
     */
    private boolean stopped = true;

    /**
     * Action to run after the next save completes; set by saveThenRun and cleared at the end of
     * every save attempt, whether it succeeded or not.
     */
    private ServerAction pendingAction;

    /**
     * Marks that the pending action ran after a save, so the save's own error is not shown on top
     * of it; reset once the save has been reported.
     */
    private boolean changesSaved;

    public void setFormsUrl(String url) {
        this.formsUrl = url;
    }

    private GUIComponentFactory getGuiComponentFactory() {
        return controller.getGUIComponentFactory();
    }

    /**
     * Looks up the property definition for a component's binding path. It returns null when the
     * component has no binding path or the fragment is inactive, so callers must handle null.
     */
    public PropertyDef2 getBindingMeta(Component component) {
        PropertyDef2 bindingMeta = null;
        if (GUIComponent.hasBindingPath(component) && !isInactive()) {
            String path = CvBinding.pathFromBinding(component.binding);
            bindingMeta = getRecord().getRecord().getPropertyDefs().getPropertyDef(path);
        }

        return bindingMeta;
    }

    /**
     * Same lookup for a raw binding; returns null for a null binding, an inactive fragment, or a
     * path with no definition.
     */
    public PropertyDef2 getBindingMeta(Binding binding) {
        PropertyDef2 bindingMeta = null;
        if (!isInactive() && binding != null) {
            String path = CvBinding.pathFromBinding(binding);
            bindingMeta = getRecord().getRecord().getPropertyDefs().getPropertyDef(path);
        }

        return bindingMeta;
    }

    @Override
    public String getTitle() {
        return getPaneSettings() == null ? null : getPaneSettings().getTitle();
    }

    public boolean isSuspended() {
        return stopped;
    }

    /**
     * Writable only when the record is in "WRITE" mode and the pane settings allow editing; both
     * the button layout and every read-only answer depend on this.
     */
    public boolean isMaintenanceMode() {
        return getRecord().getMode().equals("WRITE")
                && getPaneSettings().isEditable();
    }

    public void addControl(View control) {
        controlsLayout.addView(control);
    }

    /**
     * Starts the signature activity for a capture component and wires its result back into the
     * record. Save and cancel are hidden while capturing, and both listener callbacks restore them
     * through updateButtonVisibility.
     */
    public void showSignatureCapture(final SignatureCapture capture) {
        Integer noColor = null;
        SignatureWatcher.OnSignatureCompleteListener listener = new SignatureWatcher.OnSignatureCompleteListener() {
            @Override
            public void onSignatureCancel() {
                updateButtonVisibility();
            }

            @Override
            public void onSignatureSave(Bitmap bitmap) {
                updateButtonVisibility();
                String path = capture.binding.path;
                String filePath = getAttachmentPath(path);
                BitmapUtils.saveJpeg(bitmap, filePath);
                ResourceUrl signature = new ResourceUrl(new PropertyBag());
                signature.setUrl(filePath);
                setValue(signature, capture.id, capture.binding);
                ((GUISignatureCapture) getGuiComponentFactory().get(capture)).setValue(signature);
            }
        };

        // The capture spec's bounds replace the 800 by 600 default size limit only when they are
        // present.
        GUISignatureCapture gCapture = (GUISignatureCapture) getGuiComponentFactory().get(capture);
        CaptureBounds bounds = gCapture.signatureCapture().captureBounds;
        Point maxSize = new Point(800, 600);
        if (bounds != null) {
            maxSize.x = (int) bounds.width.richNum.value;
            maxSize.y = (int) bounds.height.richNum.value;
        }

        Color lineColor = gCapture.signatureCapture().lineColor;
        // Spec colours become fully opaque ARGB ints; for example red 0, green 0, blue 255 gives
        // 0xFF0000FF. A missing colour is passed as a null extra.
        Integer lineArgb = lineColor != null
                ? Integer.valueOf(android.graphics.Color.argb(255, (int) lineColor.red, (int) lineColor.green,
                (int) lineColor.blue)) : null;
        Color backgroundColor = gCapture.signatureCapture().backgroundColor;
        Integer backgroundArgb = backgroundColor != null
                ? Integer.valueOf(android.graphics.Color.argb(255, (int) backgroundColor.red,
                (int) backgroundColor.green, (int) backgroundColor.blue)) : noColor;

        saveButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        // The listener goes on the shared watcher before the activity starts, so the result of the
        // capture screen can reach this fragment.
        SignatureWatcher.getInstance().setOnSignatureCompleteListener(listener);
        Intent intent = new Intent(getActivity(), CaptureSignatureActivity.getCaptureActivity());
        // Aspect ratio as height divided by width; a 300 wide by 150 high capture sends 0.5.
        intent.putExtra("SIGNATURE_SIZE_RATIO",
                (float) gCapture.signatureCapture().height() / (float) gCapture.signatureCapture().width());
        intent.putExtra("SIGNATURE_MAX_SIZE", maxSize);
        intent.putExtra("SIGNATURE_LINE_COLOR", lineArgb);
        intent.putExtra("SIGNATURE_BACK_COLOR", backgroundArgb);
        getActivity().startActivity(intent);
    }

    public void clearControls() {
        controlsLayout.removeAllViews();
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * A property with an uncommitted edit is read from the edit set; otherwise the stored record
     * value is returned.
     */
    private Object lookupValue(String bindingPath) {
        return getRecord().isPropertyChanged(bindingPath) ? getRecord().getEdits().getValue(bindingPath) : getRecord()
                .getRecord().getValue(bindingPath);
    }

    /**
     * Path for a binary file of this object's binding, built by the editor controller from the
     * object id and binding path.
     */
    public String getAttachmentPath(String path) {
        return EditorController.binaryFilePath(getDefinition().getObjectId(), null, path);
    }

    /**
     * Hides the footer while the cursor is locked; showFooter undoes both steps.
     */
    public void lockCursor(int row, int col, int width) {
        footerLayout.setVisibility(View.GONE);
        cursor.lock(row, col, width);
    }

    public void invalidateControl(View view) {
        frameView.invalidateView(view);
    }

    @Override
    public void onOptionsMenuChanged(FragmentCallbacks.MenuState state) {
        this.savedState = state;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        frameView.onMyConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered with the object tracker before any other setup.
        ObjectTracker.getInstance().track("CNFViewFragment", this);

        super.onCreate(savedInstanceState);
        // With no navigation, or a closed one, the hosting activity is finished; the receiver
        // below is still created either way.
        if (getNavigation() == null || getNavigation().isClosed()) {
            getActivity().finish();
        } else {

            if (savedState != null) {
                buildMenu(savedState.menu, savedState.showMenu);
            }

            // The pane flag is set only on a fresh creation, not when the fragment is restored
            // from saved state.
            if (savedInstanceState == null) {
                getAppState().setFlag(getPaneId(), true);
            }
        }

        // On the hardware yellow-key broadcast, saves the current object, but only while in
        // maintenance mode; registered in onResume and removed in onPause.
        this.yellowKeyReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("sonim receiver", "broadcast recieved: " + intent.getAction());
                if ("com.sonim.intent.action.YELLOW_KEY_DOWN".equals(intent.getAction())) {
                    if (isMaintenanceMode()) {
                        // Save everything
                        Log.d("sonim receiver", "yellow down, in maintenance mode, performing save");
                        saveChanges(getDefinition().getObjectId(), false);
                    }
                }
            }
        };

        this.receiverFilter = new IntentFilter();
        this.receiverFilter.addAction("com.sonim.intent.action.YELLOW_KEY_DOWN");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept across view recreations. It is detached from its old parent first
        // because a view with a parent cannot be added to another one.
        if (contentView != null) {
            if (contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        } else {
            View root = inflater.inflate(R.layout.panel_cnf, container,
                    false);

            root.setPadding(getPaddingLeft(), getPaddingTop(),
                    getPaddingRight(), getPaddingBottom());

            frameView = (CNFFrameView) root.findViewById(R.id.cCNFView);
            FrameLayout layoutLayer = (FrameLayout) root.findViewById(R.id.cLayout);
            controlsLayout = (RelativeLayout) root.findViewById(R.id.cControls);
            CNFCanvasView canvasLayer = (CNFCanvasView) root.findViewById(R.id.cCanvas);

            // The frame view receives the layout, controls and canvas layers and this fragment,
            // and also becomes the cursor listener, so it learns of every lock and release.
            frameView.initLayouts(layoutLayer, controlsLayout, canvasLayer, this);

            cursor.setListener(frameView);
            footerLayout = (LinearLayout) root
                    .findViewById(R.id.cFooter);

            if (this.formsUrl == null) {
                this.formsUrl = getActivity().getIntent().getExtras().getString("com.eldato.android.fragment.FORMS_URL");
            }

            // The loading dialog stays up until XML parsing closes, data is attached, or a reload
            // fails.
            showLoadingDialog();

            editButton = (Button) root.findViewById(R.id.cEditButton);
            saveButton = (Button) root.findViewById(R.id.cSaveButton);
            cancelButton = (Button) root.findViewById(R.id.cCancelButton);

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEditClicked();
                }

            });

            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    saveChanges(getDefinition().getObjectId(), false);
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cancelEdit();
                }
            });

            contentView = root;

        }
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the form from the frame view first, then dismisses the dialog, removes this
        // form's stored files and empties the shared image cache.
        frameView.setForm(null);

        dismissLoading();

        StorageDirs.deleteFilesEndingWith(getActivity(), this.formKey);

        ImageCacheManager.getInstance().clear();
    }

    /**
     * The refresh item only shows the title message. Any other item is matched by identity against
     * menuItems, and the action at the same index runs. Unknown items return false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean ret = false;
        if (item == refreshMenuItem) {
            showTitleMessage();
            ret = true;
        } else {
            int i = 0;
            for (final MenuItem actionItem : this.menuItems) {
                if (item == actionItem) {
                    menuActions.get(i).execute(createRefreshRunnable(false));
                    ret = true;
                    break;
                }
                i++;
            }
        }
        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is cancelled and the receiver removed here, matching the registration in
        // onResume.
        cancelAutoRefresh();

        getActivity().unregisterReceiver(yellowKeyReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().registerReceiver(yellowKeyReceiver, receiverFilter);

        // When the base reports cached content, the form is cleared and runAction is called with
        // null arguments; otherwise data is refreshed and any error is shown rather than thrown.
        if (isCached()) {
            frameView.setForm(null);
            runAction((String) null, (String) null);
        } else {
            try {
                refreshData();
            } catch (Exception e) {
                e.printStackTrace();
                AlertHelper.showError(e);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // frameView may be null if the view has not been created yet.
        if (frameView != null) {
            frameView.start();
        }
        this.stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        frameView.stop();
        this.stopped = true;
        cancelAutoRefresh();
    }

    /**
     * Parse progress arrives as a fraction and is scaled to the dialog's 0 to 100 range; 0.375
     * shows as 37.
     */
    @Override
    public void onXMLParseProgress(float progress) {
        if (loadingDialog != null) {
            loadingDialog.setProgress((int) (progress * 100));
        }
    }

    @Override
    public void onXMLParseClose() {
        dismissLoading();
    }

    /**
     * Presave actions in maintenance mode go through saveThenRun, so they run only after the save.
     * Every other action runs at once and refreshes the data when it completes. A null action is
     * ignored.
     */
    public void runServerAction(final ServerAction action) {
        if (action != null) {
            if (isMaintenanceMode()
                    && action.getModel().isPresave()) {
                saveThenRun(action);
            } else {
                action.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            refreshData();
                        } catch (Throwable e) {
                            AlertHelper.showError(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the record details in the given mode under a progress indicator, then refreshes the
     * data; failures in either step are printed and shown.
     */
    private void runEditAction(final String actionId) {
        AlertHelper.runWithProgress(new Runnable() {

            @Override
            public void run() {
                try {
                    getFormDefinition().openRecordDetails(actionId);
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertHelper.showError(e);
                }
            }
        }, new Runnable() {

            @Override
            public void run() {
                try {
                    refreshData();
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertHelper.showError(e);
                }
            }
        }, "Edit", AlertHelper.transferMessage);
    }

    /**
     * Builds the image menu from the spec and the current value. "Take Photo" is always offered.
     * "Import Image" is added when picking is allowed. "Delete Image", and "Annotate Image" when
     * annotations are allowed, are added only when an image exists. With picking allowed and no
     * image there are two labels.
     */
    public void showImageOptions(final Image imageS) {

        final GUIImage gImage = (GUIImage) getGuiComponentFactory().get(imageS);

        final ResourceUrl imageUrl = (ResourceUrl) value(imageS.id, imageS.binding);
        List<String> options = new ArrayList<String>();
        options.add("Take Photo");
        if (imageS.allowPickOptions) {
            options.add("Import Image");

        }
        if (imageUrl != null) {
            options.add("Delete Image");
            if (imageS.allowAnnotations) {
                options.add("Annotate Image");
            }
        }
        final String[] labels = options.toArray(new String[0]);

        ImageOptionsDialog dialog = new ImageOptionsDialog(
                labels,
                imageUrl,
                getRecord().getSource(),
                getRecord().getRecord().getRecordName(),
                imageS.binding.path) {
            // A chosen image is stored in the record and shown in the component before the main
            // activity is started.
            @Override
            public void onImageSet(ResourceUrl image) {

                setValue(image, imageS.id, imageS.binding);
                gImage.setValue(image);
                AndroidApplicationProvider.startMainActivity();
            }

        };

        // Capture bounds, when present, set the dialog's image size.
        CaptureBounds bounds = gImage.image().captureBounds;
        if (bounds != null) {
            dialog.setSize((int) bounds.width.richNum.value,
                    (int) bounds.height.richNum.value);
        }

        dialog.show2();
    }

    /**
     * Shows a list dialog of allowed values for the bound property. The binding path must have a
     * property definition, since its name is used to load the items.
     */
    public void showValuePicker(final String id, final Binding binding,
                                final GUIValuePicker picker) {
        String path = binding.path;
        final PropertyDef2 bindingMeta = getRecord().getRecord().getPropertyDefs()
                .getPropertyDef(path);
        String rawPath = bindingMeta.getName();

        final PlistSpinnerAdapter adapter = new PlistSpinnerAdapter(getActivity(),
                android.R.layout.simple_list_item_1);
        // Items load asynchronously into the adapter, so the dialog can open before the list is
        // complete.
        SpinnerItems.loadItemsAsync(adapter, getRecord(), rawPath, bindingMeta);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose a value");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // A null item is ignored; otherwise the value goes to the record and the picker
                // before the server call.
                DisplayValue item = (DisplayValue) adapter.getItem(which);

                if (item != null) {
                    setValue(item.getValue(), id, binding);
                    picker.setValue(item.getValue());
                    try {
                        // The pick is sent to the server, and the data is refreshed only when the
                        // server names a refresh target. Failures here are printed and shown.
                        if (getFormDefinition().invokeOperation(getRecord().getSource(), binding.path, item.getValue()).getSideEffects() != null) {
                            refreshData();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertHelper.showError(e);
                    }

                }

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Works only for this pane's token and once a view exists, and only while active. It refreshes
     * the form definition and then either creates the controller on the first load or, on later
     * loads with auto-refresh, updates its forms URL from the dialog properties.
     */
    @Override
    public void reloadData(String suspendToken) throws ClientException,
            JSONException, IOException {
        if (getPaneId().equals(suspendToken) && contentView != null) {

            boolean inactive = isInactive();
            try {
                if (!inactive) {

                    this.formKey = EditorController
                            .idSuffix(getDefinition().getObjectId());

                    // Cleared before the refresh and set again after it, so a data-change callback
                    // during a failed reload leaves the form alone.
                    this.formLoaded = false;

                    getAppState().setFlag(getPaneId(), false);

                    getFormDefinition().refresh();

                    if (this.controller == null) {
                        this.controller = new CNFController(this, formsUrl,
                                this);
                        frameView.setController(this.controller);
                    } else {
                        if (hasAutoRefresh()) {
                            logger.log("refreshData", "AutoRefresh of Form");
                            Map<String, String> submitProperties = getDataStore().getDialog().getProperties();
                            formsUrl = submitProperties.get("formsURL");
                            this.controller.updateFormURL(formsUrl);
                        }
                    }
                    this.formLoaded = true;
                }
            } catch (Exception e) {
                dismissLoading();
                throw e;
            }
        }
    }

    /**
     * Second loading step, run only for this pane's token, with a view and an active fragment,
     * after reloadData has completed. It attaches the form, sets the buttons and loads the data
     * with the configured focus property.
     */
    @Override
    public void onDataChanged(String suspendToken) {
        if (getPaneId().equals(suspendToken) && contentView != null
                && !isInactive()) {
            logger.log("refreshUi", "Matching handle");
            if (this.formLoaded) {
                final GUIForm guiForm = controller.getGUIForm();
                if (guiForm != null) {
                    frameView.setForm(guiForm);
                    updateButtonVisibility();

                    final GUIValueHolder holder = controller.loadFormData(getPaneSettings().getFocusPropertyName());

                    dismissLoading();

                    // Each data change schedules one more one-shot refresh on the shared timer.
                    if (hasAutoRefresh()) {
                        scheduleAutoRefresh();
                    }

                    // The first focus target gets focus with the keyboard after 200 ms on the
                    // navigation handler. Later calls, or a load with no target, focus the
                    // controls layout and hide the keyboard instead.
                    if (!focusRequested && holder != null) {
                        focusRequested = true;
                        Runnable runnable = new Runnable() {

                            @Override
                            public void run() {
                                holder.requestFocusWithKeyboard();
                            }
                        };

                        getNavigation().getHandler().postDelayed(runnable, 200);
                    } else {
                        Runnable runnable = new Runnable() {

                            @Override
                            public void run() {
                                controlsLayout.requestFocus();
                                hideKeyboard();

                            }
                        };

                        contentView.post(runnable);
                    }
                }
            }
        }

    }

    public void showFooter() {
        footerLayout.setVisibility(View.VISIBLE);
        cursor.release();
    }

    public void saveAttachment(ResourceUrl attach, String filePath)
            throws JSONException, IOException {
        getFormDefinition().uploadBinary(attach, filePath);
    }

    @Override
    public void suspend() {
        if (frameView != null) {
            frameView.stop();
        }
    }

    /**
     * Rebuilds the menu lists from scratch when active, then adds at most one refresh item with
     * its icon; an inactive fragment leaves the menu and lists unchanged.
     */
    private void buildMenu(Menu menu, boolean includeToolbar) {
        if (!isInactive()) {
            // build server menus
            menuItems = new ArrayList<MenuItem>();
            menuActions = new ArrayList<ServerAction>();

            List<ServerAction> actions = getAvailableActions(false,
                    includeToolbar);
            for (ServerAction action : actions) {
                MenuItem menuItem = menu.add(action.toString());
                menuItem.setOnMenuItemClickListener(this);
                menuItems.add(menuItem);
                menuActions.add(action);
            }

            List<Action> refreshActions = getRefreshActions();
            for (Action action : refreshActions) {
                if (action.getId().equals("#refresh")) {
                    refreshMenuItem = menu.add(action.toString());
                    refreshMenuItem.setIcon(getResources().getDrawable(
                            R.drawable.ic_menu_refresh));
                    refreshMenuItem.setOnMenuItemClickListener(this);
                }
            }
        }
    }

    /**
     * Pulses the view's padding from 0 up to 10% of its smaller layout dimension and back. A 120
     * by 80 view reaches 8 px over 250 ms and returns in another 250 ms. A negative layout size
     * such as MATCH_PARENT gives a maximum padding of 0.
     */
    private void animateButtonClick(final View v) {
        int height = v.getLayoutParams().height;
        int width = v.getLayoutParams().width;
        int maxPad = (int) (.1f * Math.min(height, width));

        ValueAnimator paddingAnim = ValueAnimator.ofInt(0, maxPad);
        paddingAnim.setDuration(250);
        paddingAnim.setRepeatCount(1);
        paddingAnim.setRepeatMode(ValueAnimator.REVERSE);

        paddingAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onAnimationUpdate(ValueAnimator animation) {

                Integer value = (Integer) animation.getAnimatedValue();
                v.setPadding(value, value, value, value);
                controlsLayout.invalidate();
                controlsLayout.requestLayout();

                logger.log("animateButtonClick", "Animating pad: " + value);
            }
        });
        paddingAnim.start();
    }

    /**
     * Handles a form button whose binding path carries the action-name prefix. Built-in ids are
     * handled locally, with "#cancel" and "#close" both cancelling the edit. Any other id is
     * matched against server actions built from the record's root menu definitions, and the first
     * action with an equal id is run. No match does nothing.
     */
    public void handleButtonAction(com.eldato.cnf.spec.Button button,
                                   View view) {
        animateButtonClick(view);
        // Drops the first 21 characters, the length of the prefix, so "eldato:action:name:#save"
        // gives "#save". The binding path is assumed to start with this prefix.
        String actionId = button.binding.path.substring("eldato:action:name:"
                .length());
        if (actionId.equals("#refresh")) {
            showTitleMessage();
        } else if (actionId.equals("#save")) {
            saveChanges(getDefinition().getObjectId(), false);
        } else if (actionId.equals("#cancel")) {
            cancelEdit();
        } else if (actionId.equals("#close")) {
            cancelEdit();
        }else {
            List<ServerAction> actions = new ArrayList<ServerAction>();
            List<MenuDef> items = RecordBase.collectNamedItems(getRecord().getRoot().getMenuDefs());
            for (MenuDef item : items) {
                actions.add(new ServerAction(item, getDataStore().getDialogId(), getPaneId()));
            }
            ServerAction match = null;
            for (ServerAction action : actions) {
                if (action.getModel().getActionId() != null && action.getModel().getActionId().equals(actionId)) {
                    match = action;
                    break;
                }
            }
            if (match != null) {
                runServerAction(match);
            }
        }
    }

    /**
     * When active, suspends the frame view, resets the edit session and closes the navigation.
     * These steps are queued on the UI thread because saves can call this from their save
     * runnable.
     */
    private void cancelEdit() {
        if (!isInactive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    suspend();
                    getNavigation().getEditSession().resetEditor();
                    getNavigation().close();
                }

            });
        }
    }

    /**
     * Returns at most one action: the first available action whose id is "#refresh".
     */
    private List<Action> getRefreshActions() {
        List<Action> ret = new ArrayList<Action>();

        boolean foundUse = false;
        List<ServerAction> serverActions = getAvailableActions(true, true);
        for (ServerAction serverAction : serverActions) {
            if (serverAction.getModel().getActionId().equals("#refresh")
                    && !foundUse) {
                ret.add(serverAction);
                foundUse = true;
            }
        }
        return ret;
    }

    private List<ServerAction> getAvailableActions(boolean refresh,
                                                   boolean includeToolbar) {
        // Context menu items come from the dialog's root menu, keyed by the dialog source, with
        // the refresh flag passed through.
        MenuDef menu = getDataStore().getDialog().getRoot();
        String contextId = ClientApplication.keyOf(getDataStore().getDialog()
                .getSource());
        return getNavigation().buildContextMenuItems(menu, contextId,
                refresh);
    }

    /**
     * Scans the dialog's child components and returns the handle of the first editable record in
     * "WRITE" mode, or null when none is being maintained.
     */
    private ComponentKey findWriteAction() {
        ComponentKey maintainable = null;
        for (ComponentRef componentRef : getDataStore().getDialogDef().getChildren()) {
            maintainable = componentRef.getRedirection().getDialogHandle();
            RecordBase component = getDataStore().findDialogByKey(maintainable);
            if (component instanceof EditableRecord) {
                EditableRecord detailsModel = (EditableRecord) component;
                if (detailsModel.getMode() != null
                        && detailsModel.getMode().equals("WRITE")) {
                    return maintainable;
                }
            }
        }
        return null;
    }

    /**
     * Asks whether to commit another tab's maintenance; "Continue" saves that key and then reopens
     * editing, while "Cancel" does nothing.
     */
    private void confirmSaveChanges(final ComponentKey maintainable) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle("Confirmation")
                .setIcon(getResources().getDrawable(R.drawable.ic_dialog_info))
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveChanges(maintainable, true);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        dialogBuilder
                .setMessage("Another tab has maintenance activity.  Would you like to commit those changes?");
        dialogBuilder.create().show();
    }

    private void showMaintenanceInfo() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle("Information")
                .setIcon(getResources().getDrawable(R.drawable.ic_dialog_info))
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialogBuilder
                .setMessage("Another tab has maintenance activity.  You must visit that tab and save or cancel.");
        dialogBuilder.create().show();
    }

    /**
     * With no component in write mode, editing opens here. If the writing tab's context is
     * suspended, the user is told to finish there. Otherwise the user is offered the chance to
     * save that tab first.
     */
    private void onEditClicked() {
        ComponentKey contextId = findWriteAction();
        if (contextId == null) {
            runEditAction("WRITE");
        } else if (((EditorController) getDataStore().getChildController(contextId)).getContext().isSuspended()) {
            showMaintenanceInfo();
        } else {
            confirmSaveChanges(contextId);
        }
    }

    /**
     * Saves through the child controller for the key. The first runnable saves and then either
     * runs the pending action or marks the cache and optionally reopens editing. The second
     * reports the outcome and refreshes or closes.
     */
    private void saveChanges(final ComponentKey key, final boolean edit) {
        boolean sameTab = key.equals(getDefinition().getObjectId());
        AlertHelper.runWithProgress(
                new Runnable() {
                    @Override
                    public void run() {
                        saveResult = null;
                        try {
                            EditorController controller = (EditorController) getDataStore().getChildController(key);
                            HashMap<String, String> map = new HashMap<String, String>();
                            // A queued action's id is sent with the save as the follow-up action.
                            if (pendingAction != null) {
                                DialogProperties.setFollowupAction(map, pendingAction.getId());
                            }
                            saveResult = controller.saveWithOptions(false, map);

                            if (saveResult != null) {
                                controller.getContext().checkResponse(saveResult);
                                //Handle any action that may have been specified
                                if (pendingAction != null && !isInactive()) {
                                    pendingAction.execute(createRefreshRunnable(false));
                                    changesSaved = true;
                                    if (DialogProperties.isRequestDestroy(saveResult.getDialogProperties())){
                                        cancelEdit();
                                    }
                                } else {
                                    getAppState().markCacheCutoff();
                                    getAppState().setFlag(getPaneId(), false);
                                    if (edit && !isInactive()) {
                                        getFormDefinition().openRecordDetails(
                                                "WRITE");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AlertHelper.showError(e);
                        }
                        // Cleared even after a failure, so a queued action never runs on a later,
                        // unrelated save.
                        pendingAction = null;
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // A null result is reported as a generic failure. A result that has errors
                        // has its error shown unless a queued action already ran.
                        if (saveResult == null) {
                            AlertHelper.showAlert("Error", "Unexpected failure occured");

                        } else {
                            // An active, non-modal pane refreshes and shows any save error through
                            // the application. Otherwise the navigation closes and the error
                            // message goes to the dialog controller.
                            if (!isInactive() && !getNavigation().isModal()) {
                                try {
                                    refreshData();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    AlertHelper.showError(e);
                                }
                                if (saveResult.hasException() && !changesSaved) {
                                    try {
                                        ClientApplication.getInstance().showError(saveResult.getException(), null);
                                    } catch (Exception e) {
                                        AlertHelper.showError(e);
                                    }
                                }
                            } else {
                                getNavigation().close();

                                if (saveResult.hasException() && !changesSaved) {
                                    ActivityDialogController.showMessage(saveResult.getException().getMessage());
                                }
                            }
                        }
                        // Reset after every report so the next save starts without the
                        // suppression.
                        changesSaved = false;
                    }
                }, "Saving changes", AlertHelper.transferMessage);
    }

    /**
     * Posted to the view's queue and skipped when the fragment has no context, such as after
     * detaching.
     */
    private void hideKeyboard() {
        Runnable hideKeyboard = new Runnable() {

            @Override
            public void run() {
                Context context = getContext();
                if (context != null) {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
                }
            }
        };

        contentView.post(hideKeyboard);
    }

    /**
     * Maintenance mode hides edit and shows save and cancel unless the form asks to hide them.
     * Outside maintenance, save and cancel are hidden and edit follows the pane's editable
     * setting.
     */
    private void updateButtonVisibility() {
        if (isMaintenanceMode()) {
            if (((Form) controller.getGUIForm().component).hideSaveCancelButtons) {
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            } else {
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            }
            editButton.setVisibility(View.GONE);
        } else {
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            // Only show edit button if the pane settings allow it
            if (getPaneSettings().isEditable()) {
                editButton.setVisibility(View.VISIBLE);
            } else {
                editButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Auto-refresh is on only when the attached form has settings with a refresh timer value; this
     * requires a loaded form.
     */
    private boolean hasAutoRefresh() {
        Settings settings = ((Form) controller.getGUIForm().component).settings;
        return settings != null && settings.refreshTimer != null;
    }

    /**
     * A cancelled Timer cannot schedule new tasks, so cancelAutoRefresh drops it and a new one is
     * created here when needed. The configured value is in seconds: 30 schedules the task after
     * 30000 ms.
     */
    private void scheduleAutoRefresh() {
        if (this.refreshTimer == null) {
            this.refreshTimer = new Timer();
            logger.log("autoRefreshTimerSetup", "Timer created");
        }
        int timeOut = ((Form) controller.getGUIForm().component).settings.refreshTimer;
        this.refreshTimer.schedule(new AutoRefreshTask(), timeOut * 1000);
        logger.log("autoRefreshTimerSetup", "Timer scheduled: " + timeOut);

    }

    private void cancelAutoRefresh() {
        if (this.refreshTimer != null) {
            logger.log("autoRefreshTimerTeardown", "Timer destroyed");
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }

    /**
     * Builds the completion run after actions and follow-ups. With fromAction true it first sets
     * this pane's flag; in either case it shows the title message only when the flag is set.
     */
    private Runnable createRefreshRunnable(final boolean fromAction) {
        final CNFViewFragment self = this;
        return new Runnable() {
            @Override
            public void run() {
                if (fromAction) {
                    getAppState().setFlag(getPaneId(), true);
                }
                boolean isActiveTab = getAppState().isFlagSet(getPaneId());
                if (isActiveTab) {
                    self.showTitleMessage();
                }
            }
        };
    }

    /**
     * The action must be stored before the save starts, because the save reads it to set the
     * follow-up and run it afterwards.
     */
    public void saveThenRun(ServerAction action) {
        this.pendingAction = action;
        saveChanges(getDefinition().getObjectId(), false);
    }

    /**
     * A modal horizontal bar from 0 to 100, fed by onXMLParseProgress.
     */
    private void showLoadingDialog() {
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setTitle("Native Form");
        loadingDialog.setMessage("Loading...");
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        loadingDialog.setProgress(0);
        loadingDialog.setMax(100);
        loadingDialog.show();
    }

    /**
     * Combines the record's row attributes, used as defaults, with the cell attributes for this
     * binding's path to give background and foreground colours; either set may be null.
     */
    @Override
    public CNFAnnotations annotations(String id, Binding binding) {

        String path = CvBinding.pathFromBinding(binding);
        CellAttributes defaultCellAttrs = getRecord().getRecord().getRowAttributes();

        // A record without property annotations has no cell attributes at all.
        CellAttributes cellAttrs = getRecord().getRecord().getCellAttributes() == null ? null : (CellAttributes) getRecord().getRecord().getCellAttributes().get(path);

        CNFAnnotations annotations = new CNFAnnotations();
        annotations.backgroundColor = CellAttributes.getBackgroundColor(defaultCellAttrs, cellAttrs);
        annotations.foregroundColor = CellAttributes.getForegroundColor(defaultCellAttrs, cellAttrs);
        return annotations;
    }

    /**
     * The synchronous and continuation forms below throw for every call, so form components must
     * not rely on available values, metadata, parsing or side effects from this source.
     */
    @Override
    public Vector<Object> availableValues(String id, Binding binding) {
        throw new RuntimeException("availableValues not supported via this call");
    }

    @Override
    public void availableValues(String id, Binding binding, Continuation<Vector<Object>> completion) {
        throw new RuntimeException("availableValues not supported via this call");
    }

    /**
     * A null value gives "" when the property is unknown; otherwise it is plain toString. For a
     * known property the value formatter is used instead, with the short format in edit mode.
     * Constant bindings are looked up by the path taken from the binding.
     */
    @Override
    public String format(Object value, FormMode formMode, String id, Binding binding) {

        String str = value == null ? "" : value.toString();
        String boundStrValue = str;
        String path = binding.path;
        String actualPath = CvBinding.hasConstant(binding) ? CvBinding
                .pathFromBinding(binding) : path;

        PropertyDef2 propDef = getRecord().getRecord().getPropertyDefs().getPropertyDef(actualPath);
        if (propDef != null) {
            boolean shortFormat = formMode == FormMode.Edit;
            boundStrValue = ValueFormatter.format(value, propDef, shortFormat);
        }

        return boundStrValue;
    }

    @Override
    public void format(Object value, FormMode formMode, String id, Binding binding,
                       Continuation<String> completion) {
        throw new RuntimeException("Continuations are not supported for this request");
    }

    /**
     * Read-only whenever the pane is not in maintenance mode.
     */
    @Override
    public boolean isReadOnly() {
        return !isMaintenanceMode();
    }

    @Override
    public void isReadOnly(Continuation<Boolean> completion) {
        throw new RuntimeException("Continuations are not supported for this request");
    }

    /**
     * A field is writable only in maintenance mode with a binding path whose property is
     * maintainable; a null path or unknown property stays read-only.
     */
    @Override
    public boolean isReadOnly(String id, Binding binding) {
        boolean isRO = true;

        boolean readOnly = isReadOnly();
        if (!readOnly) {
            String path = CvBinding.pathFromBinding(binding);
            if (path != null) {
                PropertyDef2 propDef = getRecord().getRecord().getPropertyDefs().getPropertyDef(path);
                if (propDef != null && propDef.isMaintainable()) {
                    isRO = false;
                }
            }
        } else {
            isRO = readOnly;
        }

        return isRO;
    }

    @Override
    public void isReadOnly(String id, Binding binding, Continuation<Boolean> completion) {
        throw new RuntimeException("Continuations are not supported for this request");
    }

    @Override
    public MetaValue metaValue(String id, Binding binding) {
        throw new RuntimeException("This call is not supported (metaValue)");
    }

    @Override
    public void metaValue(String id, Binding binding, Continuation<MetaValue> completion) {
        throw new RuntimeException("Continuations are not supported for this request");
    }

    @Override
    public Object parse(String id, String str, Binding binding) {
        throw new RuntimeException("parse not supported for this request");
    }

    @Override
    public void parse(String id, String str, Binding binding, Continuation<Object> completion) {
        throw new RuntimeException("Continuations are not supported for this request");
    }

    /**
     * Bindings with a constant act like check boxes, and the value must be a Boolean. True writes
     * the constant to the path, and false writes nothing. Other text values are parsed with the
     * property definition, while non-text values are stored as given. Errors are shown, not
     * thrown.
     */
    @Override
    public void setValue(Object value, String id, Binding binding) {
        try {
            CvBinding actualBinding = CvBinding.fromBinding(binding,
                    getBindingMeta(binding));
            PropertyDef2 bindingMeta = getBindingMeta(actualBinding);

            if (CvBinding.hasConstant(binding)) {
                if ((Boolean) value) {
                    Object constant = actualBinding.constant;
                    getRecord().setProperty(actualBinding.path, constant);
                }
            } else {
                Object parsedValue = (value instanceof String) || (value instanceof SpannableStringBuilder) ? ValueParser
                        .parseValue(value.toString(), bindingMeta)
                        : value;
                getRecord().setProperty(actualBinding.path, parsedValue);
            }
        } catch (Exception e) {
            AlertHelper.showError(e);
        }
    }

    @Override
    public void setValue(Object value, String id, Binding binding, Continuation<Void> completion) {
        throw new RuntimeException("Continuations are not supported for this request");
    }

    @Override
    public com.eldato.cnf.util.Map<String, Object> sideEffects(Object value, String id, Binding binding) {
        throw new RuntimeException("Side effects are not supported");
    }

    @Override
    public void sideEffects(Object value, String id, Binding binding,
                            Continuation<com.eldato.cnf.util.Map<String, Object>> completion) {
        throw new RuntimeException("Side effects are not supported");
    }

    /**
     * For a constant binding it returns a Boolean saying whether the current value equals the
     * constant. Otherwise it returns the current value, with line endings normalized for text
     * blocks. The cast is unchecked, so callers must ask for the matching type.
     */
    @Override
    public <T> T value(String id, Binding binding) {
        Object value = null;
        PropertyDef2 bindingMeta = getBindingMeta(binding);
        if (CvBinding.hasConstant(binding)) {
            CvBinding actualBinding = CvBinding.fromBinding(binding, bindingMeta);
            Object lookedUpValue = lookupValue(actualBinding.path);
            value = ValueComparator.isEqual(actualBinding.constant, lookedUpValue);
        } else {
            value = lookupValue(binding.path);
            if (bindingMeta != null && value instanceof String
                    && bindingMeta.matchesDataDictionaryKey(DataTypes.DATA_TEXT_BLOCK)) {
                value = StringUtils.normalizeLineEndings((String) value);
            }
        }
        return (T) value;
    }

    @Override
    public <T> void value(String id, Binding binding, Continuation<T> completion) {
        throw new RuntimeException("Continuations are not supported for this request");
    }
}
