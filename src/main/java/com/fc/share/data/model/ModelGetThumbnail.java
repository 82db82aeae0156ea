/*
 * Plain request data for a thumbnail: a type, the file url and a fileType flag.
 */
package com.fc.share.data.model;

/**
 * 向 :2828 请求缩略图
 */
public class ModelGetThumbnail {
    public int type;
    public String url;
    //1:直接发送原文件
    public int fileType;
}
