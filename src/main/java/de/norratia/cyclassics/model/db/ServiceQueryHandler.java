/*
 * Subclasses AsyncQueryHandler without overriding anything, so it runs resolver operations on a
 * worker thread and ignores their completion callbacks.
 */
package de.norratia.cyclassics.model.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;

/**
 * ServiceQueryHandler
 */
public class ServiceQueryHandler extends AsyncQueryHandler {

    /**
     * Constructor
     *
     * @param cr - ContentResolver
     */
    public ServiceQueryHandler(ContentResolver cr) {
        super(cr);
    }

}
