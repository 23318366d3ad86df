/*
 * Controller for an editable record that works through the session editor service: it opens the
 * record once, reads and refreshes it, switches pane modes, sends property changes and saves
 * edits. Binary properties move in 256000-byte chunks as base64 text. uploadBinaryInChunks writes
 * them into a local cache file, and uploadChangedBinaries sends them back before each save. Cache
 * file names are built under the static binaryCachePath and documentCachePath, which must be
 * assigned before any chunk transfer or save. Every server response goes to the context's
 * handleResponse before the record is updated.
 */
package com.b.app.binding;

import android.util.Base64;

import com.app.core.ClientApplication;
import com.app.core.ClientException;
import com.app.core.ServiceLocator;
import com.app.core.format.EditableRecord;
import com.app.core.format.EditorRecord;
import com.app.core.format.PropertySet;
import com.client.app.core.control.dialog.LegacyListModel;
import org.json.JSONException;
import com.eldato.android.StorageDirs;
import com.eldato.android.util.HttpClients;
import com.eldato.model.ComponentKey;
import com.eldato.model.EditorResult;
import com.eldato.model.EditorResult2;
import com.eldato.model.MenuDef;
import com.eldato.model.MenuDefList;
import com.eldato.model.ObjectListResult;
import com.eldato.model.Property;
import com.eldato.model.PropertyDef;
import com.eldato.model.QueryService;
import com.eldato.model.ReadPropertyResult;
import com.eldato.model.EditorPane;
import com.eldato.model.ResourceUrl;
import com.eldato.model.SaveResult;
import com.eldato.model.EditorService;
import com.eldato.model.DialogResponse2;
import java.util.Arrays;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class EditorController extends BaseController {

    /**
     * Root directories for cached files; ensureDirectories throws a RuntimeException while either
     * one is null.
     */
    public static String documentCachePath;
    public static String binaryCachePath;

    public EditorController(LegacyListModel context, EditableRecord editableRecord)  {
        super(context, editableRecord);
    }

    /**
     * Menu definitions delivered with the open result are handed to the context, and the first
     * one, if any, becomes the record's root menu.
     */
    public EditorController(LegacyListModel context, EditableRecord editableRecord, EditorResult editorResult) throws ClientException {
        super(context, editableRecord);
        MenuDefList newMenuDefs = editorResult.getMenuDefsResult();
        if (newMenuDefs != null) {
            getContext().handleResponse(newMenuDefs, getObjectId());
            if (newMenuDefs.getMenuDefs().size() != 0)
                getEditableRecord().setRoot((MenuDef) newMenuDefs.getMenuDefs().get(0));
        }
    }

    public EditableRecord getEditableRecord() {
        return (EditableRecord) getModel();
    }

    private static void ensureDirectories() {
        if (binaryCachePath == null || documentCachePath == null)
            throw new RuntimeException("Large binary paths have not been set");
        StorageDirs.ensureDirectory(new File(binaryCachePath));
        StorageDirs.ensureDirectory(new File(documentCachePath));
    }

    public static String binaryFilePath(ComponentKey componentKey, String filePrefix, String propertyName) {
        return buildFilePath(binaryCachePath, componentKey, filePrefix, propertyName);
    }

    public static String documentFilePath(ComponentKey componentKey, String filePrefix, String propertyName) {
        return buildFilePath(documentCachePath, componentKey, filePrefix, propertyName);
    }

    /**
     * Joins the trimmed prefix, the property name and the handle value with underscores. Prefix "
     * logo ", property image and handle value 42 give logo_image_42 under cachePath, and a null
     * prefix gives image_42. The parent directory is created if it is missing.
     */
    private static String buildFilePath(String cachePath, ComponentKey componentKey, String filePrefix, String propertyName) {
        File file = new File(cachePath, filePrefix(filePrefix) + propertyName + idSuffix(componentKey));
        StorageDirs.ensureDirectory(file.getParentFile());
        return file.getAbsolutePath();
    }

    private static String filePrefix(String filePrefix) {
        return filePrefix != null ? (filePrefix.trim() + "_") : "";
    }

    public static String idSuffix(ComponentKey componentKey) {
        return "_" + componentKey.getHandleValue();
    }

    /**
     * Sends the object id, the property name and the current edits in update form, and returns the
     * server's list of available values.
     */
    public ObjectListResult fetchBinary(String propertyName) throws JSONException, IOException {
        EditorService sessionService = ServiceLocator.getInstance().getSessionService();
        return sessionService.getAvailableValues(getObjectId(), propertyName, getEditableRecord().getEdits().toUpdate());
    }

    /**
     * On a server exception the error is shown in the context's view and the mode stays unchanged.
     * Otherwise the pane response is applied, the mode is stored, and the record is re-read and
     * replaced by the fresh read.
     */
    public EditorPane openRecordDetails(String name ) throws ClientException, JSONException, IOException {
        ensureLoaded();
        EditorService sessionService = ServiceLocator.getInstance().getSessionService();
        EditorPane result = sessionService.changePaneMode(getObjectId(), name);
        if (result.getException() != null) {
            getAppContext().showError(result.getException(), getContext().getView());
        } else {
            getContext().handleResponse(result, getObjectId());
            getEditableRecord().setMode(name);
            EditorResult2 editorResult = sessionService.read(getObjectId());
            getContext().handleResponse(editorResult, getObjectId());
            getEditableRecord().setRecord(new EditorRecord(editorResult.getEditorRecord(), editorResult.getEditorRecordDef()));
        }
        return result;
    }


    public void ensureLoaded() throws ClientException, JSONException, IOException {
        // The model's changed flag marks that open has already been sent, so later calls skip the
        // request.
        if (!getModel().isChanged()) {
            EditorService service = ServiceLocator.getInstance().getSessionService();
            getContext().handleResponse(service.open(getObjectId()), getObjectId());
            getEditableRecord().setChanged(true);
        }
    }

    /**
     * Copies every property that holds a value in the given record onto the editable record; null
     * does nothing. refresh uses this to put back the values captured before the reload.
     */
    private void copyFilterValues(EditorRecord filters) {
        if (filters != null) {
            for (String name : filters.getPropertyDefs().getNames()) {
                if (filters.hasValue(name))
                    getEditableRecord().setProperty(name, filters.getValue(name));
            }
        }
    }

    /**
     * Sends the method name as a property change, with parameter as its value, together with the
     * current workbench and any pending edits. Side effects returned by the server are merged into
     * the record through applyRecord.
     */
    public final PropertyDef invokeOperation(ComponentKey targetId, String methodName, Object parameter) throws ClientException, JSONException, IOException {
        EditorRecord currentRecord = getEditableRecord().getEdits();
        Property selection = new Property(methodName, parameter);
        PropertyDef result = ServiceLocator.getInstance().getSessionService().handlePropertyChange(ClientApplication.getInstance().getCurrentWorkbench(),
                targetId, methodName, selection, currentRecord == null ? null : currentRecord.toUpdate());
        getContext().handleResponse(result, targetId);
        if (result.getSideEffects() != null) {
            EditorRecord updatedRecord = new EditorRecord(result.getSideEffects().getEditorRecord(), result.getSideEffects().getEditorRecordDef());
            getEditableRecord().applyRecord(updatedRecord, true);
        }
        return result;
    }

    public void refresh() throws ClientException, JSONException, IOException {
        ensureLoaded();
        EditorService service = ServiceLocator.getInstance().getSessionService();
        // Captured before setRecord replaces the record, so copyFilterValues can reapply these
        // pre-refresh values onto the fresh data.
        EditorRecord currentRecord = getEditableRecord().getEdits();
        EditorResult2 editorResult = service.read(getEditableRecord().getSource());
        getContext().handleResponse(editorResult, getObjectId());
        EditorRecord newRecord = new EditorRecord(editorResult.getEditorRecord(), editorResult.getEditorRecordDef());
        getEditableRecord().setRecord(newRecord);
        copyFilterValues(currentRecord);
    }

    public void uploadBinary(ResourceUrl resource, String propertyName) throws JSONException, IOException {
        uploadBinaryInChunks(getObjectId(), resource, propertyName, null);
    }

    // reads the property in base64-encoded chunks into the local binary cache file
    public static void uploadBinaryInChunks(ComponentKey objectId, ResourceUrl resource, String propertyName, String filePrefix) throws JSONException, IOException {
        // Throws if the cache paths are unset, before any request is made.
        ensureDirectories();
        EditorService service = ServiceLocator.getInstance().getSessionService();
        QueryService brandingService = ServiceLocator.getInstance().getBrandingService();
        int chunkSize = 256000;
        String url = binaryFilePath(objectId, filePrefix, propertyName);
        File localFile = new File(url);
        // Chunks are appended to the file, so any file left from an earlier transfer is removed
        // first.
        if (localFile.exists()) {
            StorageDirs.deleteFile(localFile);
        }
        FileOutputStream localFileStream = null;
        boolean isLocalFileStreamOpen = false;
        int i = 0;
        boolean hasMore;
        try {
            do {
                ReadPropertyResult result;
                // A null prefix reads from the session service; a non-null prefix reads through
                // the branding service with that prefix.
                if (filePrefix == null)
                    result = service.readProperty(objectId, propertyName, i++, chunkSize);
                else
                    result = brandingService.readProperty(objectId, propertyName, filePrefix,  i++, chunkSize);
                // The chunk index i counts requests from 0. A server exception becomes an
                // IOException, and an empty chunk ends the loop whatever hasMore would say.
                if (result.getException() != null)
                    throw new IOException(result.getException().getMessage());
                if (result.getDataLength() <= 0)
                    break;
                // The file is opened lazily, so a property that returns no data leaves no file
                // behind.
                if (localFileStream == null) {
                    localFileStream =  new FileOutputStream (localFile, true);
                }
                byte[] chunk = Base64.decode(result.getData(), 0);
                localFileStream.write(chunk, 0, chunk.length);
                isLocalFileStreamOpen = true;
                hasMore = result.getHasMore();
            }  while (hasMore);
        } finally {
            // The flag is set only after a successful write, so the resource points at the local
            // file only when at least one chunk was stored. Otherwise any open stream is closed
            // and the resource is marked modified instead.
            if (isLocalFileStreamOpen)  {
                try {
                    localFileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                resource.setUrl(url);
            } else {
                if (localFileStream != null) {
                    try {
                        localFileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                 resource.markModified();
            }
        }
    }

    public SaveResult save(boolean bypassAlert) throws ClientException, JSONException, IOException {
        return saveWithOptions(bypassAlert, null);
    }

    /**
     * Edits are captured in update form before binaries are sent. Options are used only when given
     * and isVersionAtLeast(1, 3, 280) holds; otherwise they are dropped. Server exceptions are not
     * thrown here but returned in the result.
     */
    public SaveResult saveWithOptions(boolean bypassAlert, Map<String,String> options) throws ClientException, JSONException, IOException {
        SaveResult result;
        EditorService service = ServiceLocator.getInstance().getSessionService();
        ensureLoaded();
        com.eldato.model.EditorRecord changes = getEditableRecord().getEdits().toUpdate();
        uploadChangedBinaries(service, getEditableRecord());
        if (options != null && ClientApplication.getInstance().isVersionAtLeast(1, 3, 280)) {
            result = service.writeWithSettings(getObjectId(), changes, options);
        } else {
            result = service.write(getObjectId(), changes);
        }
        if (result.getException() == null) {
            getContext().handleResponse(result, getObjectId());
            // Only a result that carries both a record and its definition replaces the record,
            // clears cached binaries and returns to READ mode.
            if (result.getEditorRecord() != null && result.getEditorRecordDef() != null) {
                getEditableRecord().setRecord(new EditorRecord(result.getEditorRecord(), result.getEditorRecordDef()));
                clearCachedBinaries();
                getEditableRecord().setMode("READ");
            }
            // bypassAlert flips the context's suspended flag rather than setting it to a fixed
            // value.
            if (bypassAlert) {
                boolean isChanged = getContext().isSuspended();
                getContext().setSuspended(!isChanged);
            }
        }
        return result;
    }

    /**
     * Deletes both the document and the binary cache files, unprefixed, for every binary-reference
     * property in the current record's definitions.
     */
    private void clearCachedBinaries() {
        PropertySet propertySet = getEditableRecord().getRecord().getPropertyDefs();
        for (String propertyName : propertySet.getNames()) {
            if (propertySet.getPropertyDef(propertyName).isBinaryRef()) {
                File documentFile = new File(documentFilePath(getObjectId(), null, propertyName));
                if (documentFile.exists())
                    StorageDirs.deleteFile(documentFile);
                File binaryFile = new File(binaryFilePath(getObjectId(), null, propertyName));
                if (binaryFile.exists())
                    StorageDirs.deleteFile(binaryFile);
            }
        }
    }

    private void uploadChangedBinaries(EditorService service, EditableRecord editableRecord) throws JSONException, IOException {
        ensureDirectories();
        PropertySet propertySet = getEditableRecord().getRecord().getPropertyDefs();
        for (String propertyName : propertySet.getNames()) {
            if (propertySet.getPropertyDef(propertyName).isBinaryRef()) {
                ResourceUrl resourceUrl = (ResourceUrl) editableRecord.getEdits().getValue(propertyName);
                // A property counts as cleared when the stored record has a value, the edit value
                // is null, and the edits hold an explicit entry for it. A property with a null
                // edit value that is not cleared is skipped.
                boolean isCleared = (ResourceUrl) editableRecord.getRecord().getValue(propertyName) != null && resourceUrl == null && editableRecord.getEdits().hasValue(propertyName);
                if (isCleared || resourceUrl != null) {
                    if (isCleared) {
                        String data = "";
                        // Clearing is sent as empty data with append set to false.
                        DialogResponse2 writeResult = service.writeProperty(getObjectId(), propertyName, data, false);
                        if (writeResult.getException() != null) {
                            throw new IOException(writeResult.getException().getMessage());
                        }
                    } else {
                        java.net.URL url = new java.net.URL(resourceUrl.getUrl());
                        HttpClients.HttpResponse response = HttpClients.openStream(url);
                        int chunkSize = 256000;
                        String data;
                        int i = 0;
                        byte[] chunk = new byte[chunkSize];
                        try {
                        // Each buffer read, which may be shorter than 256000 bytes, is trimmed to
                        // cnt and base64-encoded without line breaks. The first write replaces the
                        // value and later writes append. A zero-byte stream sends nothing.
                        for (int cnt; (cnt = response.getStream().read(chunk)) != -1; i++) {
                            data = Base64.encodeToString(Arrays.copyOf(chunk, cnt), Base64.NO_WRAP);
                            DialogResponse2 writeResult = service.writeProperty(getObjectId(), propertyName, data, i != 0);
                            if (writeResult.getException() != null) {
                                throw new IOException(writeResult.getException().getMessage());
                            }
                        }
                        } finally {
                        // Closed even when a write fails and the IOException propagates.
                        response.close();
                        }
                    }
                }
            }
        }
    }
}
