package com.fc.share.data;

/**
 * Preference keys.
 */
public class PrefKeys {
    /** Set once the user has agreed to the first-run protocol. */
    public static final String PROTOCOL_AGREED = "protocolAgreed";
}
