/*
 * Plain mutable holder for one chooser group; items is a raw list, so its element type is up to
 * whoever fills it.
 */
package com.fc.share.ui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A chooser group: its name, its items and whether all of them are checked.
 */
public class GroupItem {
    public String name;
    public List items = new ArrayList();
    public boolean checked;
}
