/*
 * Reuses the whole BoxPicManageActivity flow for videos by supplying AppConfig.videoManageItems as
 * the list to manage, the video manage title and file type 5.
 */
package com.fc.share.ui.activity.box;

import com.fc.share.data.AppConfig;
import com.feiniaokc.fc.R;

import java.util.List;

/** Ticks box videos (AppConfig.videoManageItems) and moves them out of the box. */
public class BoxVideoManageActivity extends BoxPicManageActivity {
    @Override
    protected List<BoxItem> manageItems() {
        return AppConfig.videoManageItems;
    }

    @Override
    protected int titleRes() {
        return R.string.box_manage_video;
    }

    @Override
    protected int fileType() {
        return 5;
    }
}
