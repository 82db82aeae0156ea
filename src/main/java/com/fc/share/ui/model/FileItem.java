package com.fc.share.ui.model;

/**
 * The chooser's app/file item: the same thing as ui.bean.FileItem.
 */
public class FileItem extends com.fc.share.ui.bean.FileItem {
}
