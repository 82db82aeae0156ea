/*
 * A fixed array of four head drawables; an index outside 0 to 3 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.fc.share.data;

import com.feiniaokc.fc.R;

/**
 * Built-in data: the head pictures a user can pick, by index (see FileUtils.getHeadName).
 */
public class AppData {
    public static int[] headImages = {R.drawable.ph_head_0, R.drawable.ph_head_1, R.drawable.ph_head_2,
            R.drawable.ph_head_3};
}
