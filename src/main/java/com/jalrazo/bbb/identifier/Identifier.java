/*
 * Static entry points that each fetch IdentifierClient.getInstance(context) and forward the call
 * to the matching client method. This class keeps no state of its own, so every call reaches the
 * client again.
 */
package com.jalrazo.bbb.identifier;

import android.content.Context;

public class Identifier {

    public static boolean isSupported(Context context) {
        return IdentifierClient.getInstance(context).isSupported();
    }

    public static String getOaid(Context context) {
        return IdentifierClient.getInstance(context).getOaid();
    }

    public static String getVaid(Context context) {
        return IdentifierClient.getInstance(context).getVaid();
    }

    /**
     * The two key-based lookups forward to different client methods: getIdentifierFor here and
     * getIdentifierForKey below.
     */
    public static String getIdentifierFor(Context context, String key) {
        return IdentifierClient.getInstance(context).getIdentifierFor(key);
    }

    public static String getIdentifierForKey(Context context, String key) {
        return IdentifierClient.getInstance(context).getIdentifierForKey(key);
    }

}
