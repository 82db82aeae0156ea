package com.fc.share.ui.model;

/**
 * A media item in the chooser, by media store id.
 */
public class ImageItem {
    public long id;
    public boolean checked;
}
