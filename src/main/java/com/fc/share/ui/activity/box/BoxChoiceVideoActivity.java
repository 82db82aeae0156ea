/*
 * Runs the picture chooser's flow against the video media store and the box's video folder, with
 * video-frame thumbnails. There is no gallery preview: tapping a thumbnail only toggles the tick.
 */
package com.fc.share.ui.activity.box;

import android.net.Uri;
import android.provider.MediaStore;

import com.feiniaokc.fc.R;

/** Chooses videos on the device and moves the ticked ones into the box. */
public class BoxChoiceVideoActivity extends BoxChoicePicActivity {
    @Override
    protected Uri mediaUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected String boxDir() {
        return BoxFiles.getVideoDir();
    }

    @Override
    protected int titleRes() {
        return R.string.box_choice_video;
    }

    @Override
    protected int fileType() {
        return 5;
    }

    /** A tap on the icon ticks the row, as a tap on the row does. */
    @Override
    protected void preview(int position) {
        checked[position] = !checked[position];
        refresh();
    }
}
