package com.fc.share.base;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.fc.share.ui.adapter.CustomDialog;
import com.fc.share.ui.model.FileItem;
import com.fc.share.ui.model.GroupItem;
import com.fc.share.ui.model.ImageItem;
import com.fc.share.ui.model.PictureItem;
import com.fc.share.ui.model.VideoItem;
import com.fc.share.ui.view.LoadingOverlay;
import com.fc.share.util.ActivityNavigator;
import com.feiniaokc.fc.R;

/**
 * Base of every screen. onCreate registers the activity for ActivityNavigator.finishAll and calls
 * the content hooks; subclasses override the one they use.
 */
public class BaseActivity extends Activity {

    private LoadingOverlay loadingOverlay;
    private CustomDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityNavigator.register(this);
        initContent();
        initLayout();
        initContentView();
    }

    @Override
    protected void onDestroy() {
        ActivityNavigator.unregister(this);
        hideLoadingDialog();
        super.onDestroy();
    }

    protected void initContent() {
    }

    protected void initLayout() {
    }

    protected void initContentView() {
    }

    public void showLoading() {
        if (loadingOverlay == null) {
            loadingOverlay = new LoadingOverlay(this);
        }
        loadingOverlay.show();
    }

    public void hideLoading() {
        if (loadingOverlay != null) {
            loadingOverlay.hide();
        }
    }

    /** A blocking loading dialog (the dialog_loading animation) until hideLoadingDialog. */
    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new CustomDialog(this, R.style.AaaPermission_Widget_Progress_Wait, R.layout.dialog_loading);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        if (!isFinishing()) {
            Drawable anim = loadingDialog.findViewById(R.id.anim).getBackground();
            if (anim instanceof AnimationDrawable) {
                ((AnimationDrawable) anim).start();
            }
            loadingDialog.show();
        }
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    // File chooser hooks, overridden by the chooser screen.
    public void addChoice(FileItem item) {
    }

    public void addChoice(PictureItem item) {
    }

    public void addChoice(ImageItem item) {
    }

    public void addChoice(VideoItem item) {
    }

    public void removeChoice(FileItem item) {
    }

    public void removeChoice(PictureItem item, String groupName) {
    }

    public void removeChoice(ImageItem item) {
    }

    public void removeChoice(VideoItem item) {
    }

    public void onChoiceChanged(int viewMode) {
    }

    public void previewPicture(GroupItem group, int index) {
    }
}
