/*
 * Mutable holder with public fields; checked records whether the item is marked.
 */
package com.fc.share.ui.bean;

/**
 * A file row: type, name, path and size. The chooser's ui.model.FileItem is this class.
 */
public class FileItem {
    public int type;
    public String name;
    public String path;
    public long size;
    public boolean checked;
}
