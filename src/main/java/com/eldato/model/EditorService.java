/*
 * Client-side proxy for the editor service, used through one shared instance. Each method builds a
 * call with newRequestFor for the given component key, names the remote method and always sends
 * the key's WSDialogHandle JSON as dialogHandle. It then adds its own parameters, runs the call
 * with perform and wraps the reply in a result type, usually bound to the key's session. Records
 * passed as pendingWrites or editorRecord go through EditorRecord.toJsonObject, so only their
 * changed properties are sent.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;
import java.io.IOException;
import java.util.Map;

public class EditorService extends ServiceBase {

    /**
     * Created eagerly when the class loads, and the constructor is private, so callers reach it
     * through getInstance.
     */
    private static final EditorService instance =
        new EditorService("EditorService");

    private EditorService(String name) {
        super(name);
    }

    public static final EditorService getInstance() {
        return instance;
    }

    public final EditorPane changePaneMode(ComponentKey componentKey, String paneMode)
        throws JSONException, IOException {
        JsonCall call = newRequestFor(componentKey);
        call.setMethod("changePaneMode");
        call.setParam("dialogHandle", componentKey.toJsonObject());
        call.setParam("paneMode", paneMode);
        // The reply becomes an EditorPane without any session, and its record definition stays
        // null when the reply carries an exception.
        JSONObject jsonResultValue = call.perform();
        return new EditorPane(jsonResultValue);
    }

    public ObjectListResult getAvailableValues(ComponentKey componenttKey, String propertyName, EditorRecord pendingWrites)
        throws JSONException, IOException {
        JsonCall call = newRequestFor(componenttKey);
        call.setMethod("getAvailableValues");
        call.setParam("dialogHandle", componenttKey.toJsonObject());
        call.setParam("propertyName", propertyName);
        // pendingWrites must not be null here, because unlike performAction this method
        // substitutes no placeholder.
        call.setParam("pendingWrites", pendingWrites.toJsonObject());
        JSONObject jsonResultValue = call.perform();
        return new ObjectListResult(componenttKey.getSessionHandle(),jsonResultValue);
    }

    public PropertyDef handlePropertyChange(SessionContext sessionHandle,
        ComponentKey componentKey, String propertyName, Property propertyValue,
        EditorRecord pendingWrites) throws JSONException, IOException {
        JsonCall call = newRequestFor(componentKey);
        call.setMethod("handlePropertyChange");
        call.setParam("dialogHandle", componentKey.toJsonObject());
        call.setParam("propertyName", propertyName);
        // Only the "value" member of the property's JSON form is sent; the cast fails if that form
        // is not a JSONObject.
        call.setParam("propertyValue", ((JSONObject)propertyValue.toJsonObject()).get("value"));
        call.setParam("pendingWrites", pendingWrites.toJsonObject());
        JSONObject jsonResultValue = call.perform();
        // The PropertyDef result is built with the separately passed sessionHandle rather than
        // componentKey.getSessionHandle().
        return new PropertyDef(sessionHandle, jsonResultValue);
    }

    public final EditorModelResult open(ComponentKey componentKey)
        throws JSONException, IOException {
        JsonCall call = newRequestFor(componentKey);
        call.setMethod("open");
        call.setParam("dialogHandle", componentKey.toJsonObject());
        JSONObject jsonResultValue = call.perform();
        return new EditorModelResult(componentKey.getSessionHandle(), jsonResultValue);
    }

    public final EditorModelResult openWithCompositionPlan(ComponentKey componentKey, String compositionPlan)
        throws JSONException, IOException {
        JsonCall call = newRequestFor(componentKey);
        // This variant goes out under the remote method name open4 and adds a composition plan to
        // the open request.
        call.setMethod("open4");
        call.setParam("dialogHandle", componentKey.toJsonObject());
        call.setParam("compositionPlan", compositionPlan);
        JSONObject jsonResultValue = call.perform();
        return new EditorModelResult(componentKey.getSessionHandle(), jsonResultValue);
    }

    public ActionResult performAction(ComponentKey componentKey, String actionId,
        EditorRecord pendingWrites) throws JSONException, IOException {
    	
    	// Without pending writes a placeholder record is sent
    	EditorRecord theRecord = (pendingWrites == null) ? new EditorRecord("UNKNOWN") : pendingWrites;
    	
        JsonCall call = newRequestFor(componentKey);
        call.setMethod("performAction");
        call.setParam("dialogHandle", componentKey.toJsonObject());
        call.setParam("actionId", actionId);
        // The placeholder has no original properties, so it sends the id UNKNOWN with empty names
        // and properties lists.
        call.setParam("pendingWrites", theRecord.toJsonObject());
        JSONObject jsonResultValue = call.perform();
        return new ActionResult(componentKey.getSessionHandle(), jsonResultValue);
    }

    public final EditorResult2 read(ComponentKey componentKey)
        throws JSONException, IOException {
        JsonCall call = newRequestFor(componentKey);
        // read differs from open only in the remote method name and in the result type it builds.
        call.setMethod("read");
        call.setParam("dialogHandle", componentKey.toJsonObject());
        JSONObject jsonResultValue = call.perform();
        return new EditorResult2(componentKey.getSessionHandle(), jsonResultValue);
    }

    public final ReadPropertyResult readProperty(ComponentKey componentKey,
        String propertyName, int readSeq, int readLength)
        throws JSONException, IOException {
        JsonCall call = newRequestFor(componentKey);
        call.setMethod("readProperty");
        call.setParam("dialogHandle", componentKey.toJsonObject());
        call.setParam("propertyName", propertyName);
        // readSeq and readLength are passed through as plain integers, with no range check on this
        // side.
        call.setParam("readSeq", readSeq);
        call.setParam("readLength", readLength);
        JSONObject jsonResultValue = call.perform();
        return new ReadPropertyResult(componentKey.getSessionHandle(), jsonResultValue);
    }

    public final SaveResult write(ComponentKey componentKey, EditorRecord editorRecord)
        throws JSONException, IOException {
        JsonCall call = newRequestFor(componentKey);
        call.setMethod("write");
        call.setParam("dialogHandle", componentKey.toJsonObject());
        call.setParam("editorRecord", editorRecord.toJsonObject());
        JSONObject jsonResultValue = call.perform();
        return new SaveResult(componentKey.getSessionHandle(), jsonResultValue);
    }
    
    public final SaveResult writeWithSettings(ComponentKey componentKey, EditorRecord editorRecord, Map<String,String> settings)
        throws JSONException, IOException {
        JsonCall call = newRequestFor(componentKey);
        // Same as write, but under the remote name write2 and with the settings map encoded by
        // PropertyCodec.
        call.setMethod("write2");
        call.setParam("dialogHandle", componentKey.toJsonObject());
        call.setParam("editorRecord", editorRecord.toJsonObject());
        call.setParam("settings", PropertyCodec.stringMapToJson(settings));
        JSONObject jsonResultValue = call.perform();
        return new SaveResult(componentKey.getSessionHandle(), jsonResultValue);
    }

    public final DialogResponse2 writeProperty(ComponentKey componentKey,
        String propertyName, String data, Boolean append)
        throws JSONException, IOException {
        JsonCall call = newRequestFor(componentKey);
        call.setMethod("writeProperty");
        call.setParam("dialogHandle", componentKey.toJsonObject());
        call.setParam("propertyName", propertyName);
        call.setParam("data", data);
        // append is a boxed Boolean and is handed to setParam as given.
        call.setParam("append", append);
        JSONObject jsonResultValue = call.perform();
        return new DialogResponse2(componentKey.getSessionHandle(), jsonResultValue);
    }
}
