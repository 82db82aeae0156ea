/*
 * A message built from a JSON object with opt getters, so missing keys give an empty title and
 * content and a time of 0.
 */
package com.fc.share.data.model;

import org.json.JSONObject;

/**
 * One message: title, time in milliseconds and HTML content.
 */
public class ModelMsgItemInfor {
    public String title;
    public long time;
    public String content = "";

    public ModelMsgItemInfor(JSONObject item) {
        title = item.optString("title");
        time = item.optLong("time");
        content = item.optString("content");
    }
}
