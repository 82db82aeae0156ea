/*
 * Answers identifier queries with nothing: the service is reported as unsupported, every id getter
 * returns null, and queryId returns without doing anything. getInstance ignores its context and
 * hands out one shared instance.
 */
package com.jalrazo.bbb.identifier;

import android.content.Context;

/**
 * Stand-in for the device's identifier (OAID/VAID) service, which neither this app nor its host
 * provides: it reports the service as unsupported and has no identifiers.
 */
public class IdentifierClient {
    private static IdentifierClient instance;

    public static synchronized IdentifierClient getInstance(Context context) {
        if (instance == null) {
            instance = new IdentifierClient();
        }
        return instance;
    }

    public boolean isSupported() {
        return false;
    }

    public String getOaid() {
        return null;
    }

    public String getVaid() {
        return null;
    }

    public String getIdentifierFor(String key) {
        return null;
    }

    public String getIdentifierForKey(String key) {
        return null;
    }

    /**
     * Does nothing, so no answer ever follows a query.
     */
    public void queryId(int type, String key) {
    }
}
