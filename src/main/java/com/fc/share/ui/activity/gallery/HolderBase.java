package com.fc.share.ui.activity.gallery;

/**
 * Base of the row holders kept in a list row's tag.
 */
public class HolderBase {
}
