/*
 * Holds a list of annotation strings that PropertyCodec decodes from the JSON object under
 * annotations; the no-argument constructor leaves the list null until setAnnotations is called.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.List;

public class DataAnnotation {

    private List<String> annotations;

    public DataAnnotation() {}
    
    DataAnnotation(JSONObject jsonObjectValue) throws JSONException {
        setAnnotations(PropertyCodec.jsonToStringList(jsonObjectValue.getJSONObject("annotations")));
    }

    public List<String> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<String> annotations) {
        this.annotations = annotations;
    }
}
