package com.evmevia.rollin.interfaces;

/**
 * Adapter callbacks to pick a document for a field or download one by URL.
 */
public interface DocumentAdapterListener {

    void pickDocument(String field);

    void downloadDocument(String url);

}
