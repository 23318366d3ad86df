/*
 * An immutable pairing of a data path with a BindingType, with equality and hashing over both.
 */
package com.eldato.cnf.spec;

public class Binding extends Property {

    public final String path;
    public final BindingType type;

    public Binding(String path, BindingType type) {
        this.path = path;
        this.type = type;
    }

    @Override
    public String defaultFormatted(){
        return "Binding(" +
                "type=" + type + "," +
                "path=" + path +
                ")";
    }

    @Override
    public boolean equals(Object obj){
        boolean result = false;
        if(obj instanceof Binding){
            Binding that = (Binding)obj;
            // Two null paths count as equal. type is compared with ==, so the two types match only
            // when they are the same object.
            result =  (this.path == null ? that.path == null : this.path.equals(that.path)) && this.type == that.type ;

        }
        return result;
    }

    @Override
    public int hashCode(){
        // Unlike equals, this needs both path and type to be non-null.
        return path.hashCode() + type.hashCode();
    }
}
