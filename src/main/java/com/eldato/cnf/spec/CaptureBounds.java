/*
 * A width and height pair read from a property list, with equality and hashing over both parts.
 * make builds one only when the list has a width entry and otherwise returns null. equals and
 * hashCode delegate to those of Width and Height.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.AssocList;
import com.eldato.cnf.util.Vector;

public class CaptureBounds extends Property {

    public final Width width;
    public final Height height;

    public CaptureBounds(Width width, Height height) {
        this.width = width;
        this.height = height;
    }

    public static CaptureBounds make(Vector<Assoc<String, Object>> props) {
        CaptureBounds result = null;
        // Only the width key is checked here. The height entry is then fetched and cast to Height
        // without its own presence check.
        if (AssocList.containsKey(Globals.WIDTH, props)) {
            Width width = (Width) AssocList.get(Globals.WIDTH, props).value();
            Height height = (Height) AssocList.get(Globals.HEIGHT, props).value();
            result = new CaptureBounds(width, height);
        } 
        return result;
    }

    @Override
    public String defaultFormatted() {
        return "CaptureBounds(" +
                "width=" + width + "," +
                "height=" + height +
                ")";
    }

    @Override
    public boolean equals(Object obj){
        boolean result = false;
        if(obj instanceof CaptureBounds){
            CaptureBounds that = (CaptureBounds)obj;
            // this.width and this.height must be non-null, and the other object's parts only need
            // to satisfy their equals.
            result =  this.width.equals(that.width) &&
                    this.height.equals(that.height);

        }
        return result;
    }

    @Override
    public int hashCode(){
        return width.hashCode() + height.hashCode();
    }
}
