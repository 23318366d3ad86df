/*
 * Searches a criteria tree depth first for the first RelationshipQueryCriteria, descending through
 * And, Or, Not and composite nodes, and returns null when the tree holds none.
 */
package com.eldato.core.qexpr;

public abstract class QueryCriteriaInspector {

    public static RelationshipQueryCriteria getRelationshipQueryCriteria(QueryCriteria pCriteria) {

        RelationshipQueryCriteria wAnswer = null;

        if (pCriteria == null) {
            return null;
        }
        if (pCriteria instanceof RelationshipQueryCriteria) {
            wAnswer = (RelationshipQueryCriteria) pCriteria;
        } else if (pCriteria instanceof AndCriteriaExpr) {
            wAnswer = getRelationshipQueryCriteria(((AndCriteriaExpr) pCriteria).getCriteria1());
            if (wAnswer == null) {
                wAnswer = getRelationshipQueryCriteria(((AndCriteriaExpr) pCriteria).getCriteria2());
            }
        } else if (pCriteria instanceof CompositeQueryCriteria) {
            // Elements are tried in list order and the loop stops at the first match; an empty
            // list leaves the answer null.
            for (QueryCriteriaElem wElem : ((CompositeQueryCriteria) pCriteria).getQueryCriteriaElems()) {
                wAnswer = getRelationshipQueryCriteria(wElem.getCriteria());
                if (wAnswer != null) {
                    break;
                }
            }
        } else if (pCriteria instanceof NotCriteriaExpr) {
            wAnswer = getRelationshipQueryCriteria(((NotCriteriaExpr) pCriteria).getCriteria());
        } else if (pCriteria instanceof OrCriteriaExpr) {
            wAnswer = getRelationshipQueryCriteria(((OrCriteriaExpr) pCriteria).getCriteria1());
            if (wAnswer == null) {
                wAnswer = getRelationshipQueryCriteria(((OrCriteriaExpr) pCriteria).getCriteria2());
            }
        }
        
        // Stays null for any criteria whose type none of the branches above handles.
        return wAnswer;
    }

}
