/*
 * Holds a raw query expression together with a type tag such as sql or xasl, both fixed by the
 * constructor because the setters are private, and renders them as criteria text.
 */
package com.eldato.core.qexpr;

public class NativeCriteriaExpr extends QueryCriteria {

    public static final String TYPE_SQL = "sql";
    public static final String TYPE_UNKNOWN = "unknown";
    public static final String TYPE_XASL = "xasl";

    public NativeCriteriaExpr(String pType, String pExpr) {
        super();
        setType(pType);
        setExpr(pExpr);
    }
    
    private String fExpr;

    public final String getExpr() {
        return fExpr;
    }

    private void setExpr(String pExpr) {
        fExpr = pExpr;
    }
    
    private String fType;

    public final String getType() {
        return fType;
    }

    private void setType(String pType) {
        fType = pType;
    }
    

    @Override
    public final String toExprString() {
        // Puts the expression inside double quotes as given, so type sql with expression a=1
        // renders as *NATIVE_CRITERIA(sql,"a=1").
        return "*NATIVE_CRITERIA(" + getType() + ",\"" + getExpr() + "\")";
    }
}
