package com.eldato.model;

import com.b.b.b_2;
import com.b.b.c_2;
import java.util.List;

public class DataAnnotation {

    private List<String> annotations;

    /**
     * Leaves annotations null; the JSON constructor fills them from the "annotations" member.
     */
    public DataAnnotation() {}
    
    DataAnnotation(c_2 jsonObjectValue) throws b_2 {
        setAnnotations(PropertyCodec.jsonToStringList(jsonObjectValue.f("annotations")));
    }

    public List<String> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<String> annotations) {
        this.annotations = annotations;
    }
}
