package com.fc.share.ui.model;

/**
 * A picture in the chooser, by media store id.
 */
public class PictureItem {
    public long id;
    public boolean checked;
    public String groupName;
}
