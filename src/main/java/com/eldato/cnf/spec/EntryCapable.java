package com.eldato.cnf.spec;

/**
 * A component that takes part in entry ordering.
 */
public interface EntryCapable {

    /**
     * The entry sequence, or -1 when none was given.
     */
    int entrySeq();
}
