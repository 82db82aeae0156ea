/*
 * Loads the current head and nick from AppConfig.userInfo and builds a row of tappable head
 * pictures from AppData.headImages. The picked head is kept in a field until save writes it out.
 * Back closes without saving and sets no result.
 */
package com.fc.share.ui.activity.navigation;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.data.AppData;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.fc.share.util.PrefsHelper;
import com.feiniaokc.fc.R;

/**
 * Account screen: the user's nick and head. Saving stores them as the start-up does (preferences
 * "nick" and "head") and in AppConfig.userInfo, then returns RESULT_OK so the main screen
 * refreshes its head and nick.
 */
public class AccountActivity extends BaseActivity implements ActionHandler {
    private ImageView headView;
    private EditText nickEdit;
    /**
     * Name of the picked head. It starts as the stored one, changes on each tap and is written
     * only by save.
     */
    private String head;

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_account);
        ((ViewTitle) findViewById(R.id.viewTitle)).initTitleRes(this, R.string.main_navigation_account);
        headView = (ImageView) findViewById(R.id.head);
        nickEdit = (EditText) findViewById(R.id.nick);
        head = AppConfig.userInfo.headName;
        FileUtils.setHeadImage(head, headView);
        nickEdit.setText(AppConfig.userInfo.nick);

        LinearLayout heads = (LinearLayout) findViewById(R.id.heads);
        // Square 48dp cells with an eighth of that as padding on each side; if 48dp is 144px, the
        // padding is 18px.
        int size = FileUtils.dp2px(this, 48);
        for (int i = 0; i < AppData.headImages.length; i++) {
            // Copied into a final variable so that each listener keeps its own picture index.
            final int index = i;
            ImageView item = new ImageView(this);
            item.setImageResource(AppData.headImages[i]);
            item.setPadding(size / 8, size / 8, size / 8, size / 8);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only changes the preview and the field; nothing is stored until save.
                    head = FileUtils.getHeadName(index);
                    FileUtils.setHeadImage(head, headView);
                }
            });
            heads.addView(item, new LinearLayout.LayoutParams(size, size));
        }
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String nick = nickEdit.getText().toString().trim();
        // A blank or whitespace-only nick is skipped and the old one kept, while the head is still
        // saved.
        if (!TextUtils.isEmpty(nick)) {
            PrefsHelper.getInstance().putString("nick", nick);
            AppConfig.userInfo.nick = nick;
        }
        PrefsHelper.getInstance().putString("head", head);
        AppConfig.userInfo.headName = head;
        // The result is set before the activity finishes, so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        onBack();
    }

    @Override
    public void onBack() {
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
