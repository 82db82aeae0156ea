/*
 * Pairs a row's type code with an untyped payload; the constructor checks neither against the
 * other.
 */
package com.fc.share.ui.item;

/**
 * 传输列表的一项: 2 发送任务 3 接收任务 4 文字
 */
public class ListItem {
    public int type;
    public Object data;

    public ListItem(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
