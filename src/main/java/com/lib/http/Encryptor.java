/*
 * Builds a request body from a parameter map as a JSON string; a null map gives an empty object,
 * "{}".
 */
package com.lib.http;

import org.json.JSONObject;

import java.util.Map;

/**
 * Request body encoding: the parameters as one JSON object (a null value becomes "").
 */
public class Encryptor {
    public static String encrypt(Map<String, String> params, String key) {
        JSONObject json = new JSONObject();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                try {
                    // String.valueOf turns a null key into the text "null" instead of failing.
                    json.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : e.getValue());
                } catch (Exception ignored) {
                    // a key JSON can't hold is left out
                }
            }
        }
        return json.toString();
    }
}
