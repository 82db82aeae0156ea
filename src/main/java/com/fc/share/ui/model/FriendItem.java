/*
 * Public mutable fields; checked records whether this friend is picked.
 */
package com.fc.share.ui.model;

/**
 * A friend row in the send-to list: name, head and nickname.
 */
public class FriendItem {
    public boolean checked;
    public String name;
    public String head;
    public String nickname;
}
