/*
 * A content observer that, on every change notification, asks its IdentifierClient to re-query the
 * identifier with the type and key fixed at construction.
 */
package com.jalrazo.bbb.identifier;

import android.database.ContentObserver;
import android.util.Log;

public class IdentifierObserver extends ContentObserver {
    public IdentifierObserver(IdentifierClient idClient, int type, String key) {
        // Passing no Handler means onChange is delivered on whatever thread dispatches the
        // notification, not the main thread.
        super(null);
        this.client = idClient;
        this.type = type;
        this.key = key;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Without a client the change is only logged, not queried.
        if (this.client != null) {
            this.client.queryId(this.type, this.key);
        } else {
            Log.e(tag, "mIdentifierIdClient is null");
        }
    }

    private static final String tag = "VMS_IDLG_SDK_Observer";
    private IdentifierClient client;
    private int type;
    private String key;
}
