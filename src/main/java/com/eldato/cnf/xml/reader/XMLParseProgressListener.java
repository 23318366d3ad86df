package com.eldato.cnf.xml.reader;

/**
 * Told how far a form's XML has been read, and when its stream is closed.
 */
public interface XMLParseProgressListener {

    /** Progress between 0 and 1. */
    void onXMLParseProgress(float progress);

    void onXMLParseClose();
}
