/*
 * Builds one page of messages from the server's data object: page numbers plus the items, each of
 * which ModelMsgItemInfor parses.
 */
package com.fc.share.data.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of messages as the server's "data" object gives it: Page (this page), PageNum (page
 * count) and List.
 */
public class ModelMsgListData {
    public int Page;
    public int PageNum;
    public List<ModelMsgItemInfor> List = new ArrayList<>();

    public ModelMsgListData(JSONObject data) {
        Page = data.optInt("Page");
        PageNum = data.optInt("PageNum");
        JSONArray items = data.optJSONArray("List");
        // When List is missing or is not an array, the list stays empty; a missing Page or PageNum
        // reads as 0.
        for (int i = 0; items != null && i < items.length(); i++) {
            List.add(new ModelMsgItemInfor(items.optJSONObject(i)));
        }
    }
}
