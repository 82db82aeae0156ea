package com.fc.share.ui.activity.box;

import com.fc.share.util.TaskHelper;

/**
 * Task callback that clears loading before loading the first page, so from then on onStop may
 * close the screen again.
 */
class BoxContentActivity$7 implements TaskHelper.Callback {
    final BoxContentActivity activity;

    BoxContentActivity$7(BoxContentActivity boxcontentactivity) {
        activity = boxcontentactivity;
    }

    @Override
    public void onFinish() {
        activity.loading = false;
        activity.selectPage(0);
        activity.refreshPage(0);
    }
}
