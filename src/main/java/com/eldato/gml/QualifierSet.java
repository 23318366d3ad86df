/*
 * Holds one to three qualifier strings and tests whether a given qualifier array contains all of
 * them.
 */
package com.eldato.gml;

public class QualifierSet {
    private String[] qualifiers;

    public QualifierSet(String q1) {
        this.qualifiers = new String[]{q1};
    }

    public QualifierSet(String q1, String q2) {
        this.qualifiers = new String[]{q1, q2};
    }

    public QualifierSet(String q1, String q2, String q3) {
        this.qualifiers = new String[]{q1, q2, q3};
    }

    /**
     * Subset test in which order and extra candidates do not matter. Example: a set of "a" and "b"
     * checked against ["b", "c", "a"] gives true, but against ["a"] gives false.
     */
    public boolean hasAllQualifiers(String[] ql) {
        String[] own = this.qualifiers;
        int ownCount = own.length;

        for(int i = 0; i < ownCount; ++i) {
            String q = own[i];
            boolean match = false;
            String[] candidates = ql;
            int candidateCount = ql.length;

            for(int j = 0; j < candidateCount; ++j) {
                String q2 = candidates[j];
                if(q2.equals(q)) {
                    match = true;
                    break;
                }
            }

            if(!match) {
                return false;
            }
        }

        return true;
    }
}
