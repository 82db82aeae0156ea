/*
 * Turns an org.json object into a typed object by passing its text through Gson.
 */
package com.fc.share.transfer.util;

import com.google.gson.Gson;

import org.json.JSONObject;

public class JsonConverter {

    //解析失败返回 null
    public static <T> T fromJson(JSONObject object, Class<T> cls) {
        // Any exception is caught and yields null, including the NullPointerException a null
        // object causes.
        try {
            return new Gson().fromJson(object.toString(), cls);
        } catch (Exception e) {
            return null;
        }
    }
}
