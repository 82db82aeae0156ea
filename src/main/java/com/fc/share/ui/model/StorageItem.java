/*
 * Plain mutable row record; selected holds whether this root is the one picked.
 */
package com.fc.share.ui.model;

/**
 * A row of the storage-root picker.
 */
public class StorageItem {
    public String name;
    public String path;
    public String showPath;
    public boolean primary;
    public boolean selected;
}
