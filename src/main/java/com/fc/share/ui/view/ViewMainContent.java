/*
 * Home screen body inflated into this RelativeLayout. It shows the user's head image, totals of
 * past transfers read from preferences, and buttons and tiles that open the send, receive, record,
 * invite and file-category screens. Every click goes through ContentClickListener, which wraps the
 * chosen action in a PermissionGuard and runs it from the guard's callback. The MainActivity used
 * for navigation and dialogs arrives later through setData, so clicks and
 * checkMobileNetThenConnect depend on setData having been called first.
 */
package com.fc.share.ui.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.ap.ApManager;
import com.fc.share.data.AppConfig;
import com.fc.share.permission.PermissionGuard;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.RecvFileActivity;
import com.fc.share.ui.activity.choicefile.ChoiceFileActivity;
import com.fc.share.ui.activity.connect.ConnectIosFriend;
import com.fc.share.ui.activity.navigation.InviteActivity;
import com.fc.share.ui.activity.transferrecord.TransferRecordActivity;
import com.fc.share.ui.adapter.DialogCallback;
import com.fc.share.ui.adapter.DialogController;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.fc.share.util.PrefsHelper;
import com.feiniaokc.fc.R;

import java.util.Locale;

public class ViewMainContent extends RelativeLayout {

    private LinearLayout headLayout;
    private CircularImageView headImage;
    private Button recordButton;

    private LinearLayout useInfoLayout;
    private TextView totalText;
    private TextView averageText;
    private TextView notUseText;

    private Button sendButton;
    private Button receiveButton;
    private RelativeLayout connectIosLayout;
    private RelativeLayout atyLayout;
    private ImageView atyImage;
    private ViewStub fileStub;
    private ViewStub extraStub;
    private LinearLayout appLayout;
    private LinearLayout picLayout;
    private LinearLayout videoLayout;
    private LinearLayout musicLayout;
    private LinearLayout fileLayout;

    /**
     * Null from construction until setData is called; the two-argument constructor offers no way
     * to pass it in.
     */
    private MainActivity activity;

    public ViewMainContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's views as children, so the
        // findViewById calls in initViews find them.
        inflater.inflate(R.layout.aty_main_content, this);
        initViews();
        initListeners();
    }

    private void initViews() {

        headLayout = (LinearLayout) findViewById(R.id.headLL);
        headImage = (CircularImageView) findViewById(R.id.head);

        recordButton = (Button) findViewById(R.id.record);
        useInfoLayout = (LinearLayout) findViewById(R.id.useInfor);
        totalText = (TextView) findViewById(R.id.total);
        averageText = (TextView) findViewById(R.id.average);
        notUseText = (TextView) findViewById(R.id.notUse);

        sendButton = (Button) findViewById(R.id.send);
        receiveButton = (Button) findViewById(R.id.receive);
        connectIosLayout = (RelativeLayout) findViewById(R.id.connecteIos);

        atyLayout = (RelativeLayout)findViewById(R.id.atyRL);
        atyImage = (ImageView)findViewById(R.id.aty);

        fileStub = (ViewStub)findViewById(R.id.stub1);
        extraStub = (ViewStub)findViewById(R.id.stub2);
        // A ViewStub has no content in the view tree until it is inflated, so the ll_* lookups
        // below must come after this call.
        fileStub.inflate();
        appLayout = (LinearLayout)findViewById(R.id.ll_app);
        picLayout = (LinearLayout)findViewById(R.id.ll_pic);
        videoLayout = (LinearLayout)findViewById(R.id.ll_video);
        musicLayout = (LinearLayout)findViewById(R.id.ll_music);
        fileLayout = (LinearLayout)findViewById(R.id.ll_file);
    }

    private void initListeners() {
        // Reads AppConfig.userInfo.headName directly, so userInfo must be non-null when this view
        // is constructed.
        FileUtils.setHeadImage(AppConfig.userInfo.headName, headImage);

        refreshTransferStats();
        // atyLayout itself gets no click listener; of these two views, only atyImage reacts to
        // clicks.
        atyLayout.setVisibility(VISIBLE);

        ContentClickListener clickListener = new ContentClickListener();
        headLayout.setOnClickListener(clickListener);
        recordButton.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);
        receiveButton.setOnClickListener(clickListener);
        connectIosLayout.setOnClickListener(clickListener);
        atyImage.setOnClickListener(clickListener);
        appLayout.setOnClickListener(clickListener);
        picLayout.setOnClickListener(clickListener);
        videoLayout.setOnClickListener(clickListener);
        musicLayout.setOnClickListener(clickListener);
        fileLayout.setOnClickListener(clickListener);
    }

    //打开"连接苹果"
    private void openConnectIos() {
        Bundle b = new Bundle();
        b.putString("from", "main");
        ActivityNavigator.startActivity(activity, ConnectIosFriend.class, b);
    }

    /**
     * Re-reads headName so a changed head image shows without rebuilding the view.
     */
    public void refreshHead(){
        FileUtils.setHeadImage(AppConfig.userInfo.headName, headImage);
    }

    /**
     * 更新传输记录
     */
    public void refreshTransferStats() {
        // Both totals default to 0, so when the keys are missing the not-used text is shown
        // instead of the figures.
        float tSize = PrefsHelper.getInstance().getFloat("transferAllSize", 0.0F);
        float tTime = PrefsHelper.getInstance().getFloat("transferAllTime", 0.0F);

        // Requiring both values to be positive also keeps tTime from being 0 in the division
        // below.
        if (!((tSize > 0) && (tTime > 0))) {
            useInfoLayout.setVisibility(View.GONE);
            notUseText.setVisibility(View.VISIBLE);
        } else {
            //显示总使用容量
            String sizeText;
            // Example: 512.0 gives "512.0MB", and 2048.0 gives 2048 / 1024 = "2.00GB". Formatting
            // uses the default locale, so the decimal separator can be a comma.
            if (tSize < 1024) {
                sizeText = String.format(Locale.getDefault(), "%.1f", tSize) + "MB";
            } else {
                sizeText = String.format(Locale.getDefault(), "%.2f", tSize / 1024) + "GB";
            }
            totalText.setText(sizeText);

            //显示平均值
            float avgSpeed = tSize / tTime;
            String avgText = String.format(Locale.getDefault(), "%.1f", avgSpeed) + "MB/S";
            averageText.setText(avgText);

            useInfoLayout.setVisibility(View.VISIBLE);
            notUseText.setVisibility(View.GONE);
        }
    }

    public void checkMobileNetThenConnect() {
        // The prompt is skipped when the set_share_mobilenet preference is true or mobile data is
        // off; in either case openConnectIos runs at once.
        if (!PrefsHelper.getInstance().getBoolean("set_share_mobilenet", false)) {
            if (ApManager.getInstance().isMobileNetOn()) {
                // Dialog type 1 with the close-mobile-net prompt. Positive continues to the
                // connect screen anyway, negative opens network settings, and close only dismisses
                // the dialog.
                final DialogController dialog = new DialogController(activity);
                dialog.createDialog(1, new DialogCallback() {
                    @Override
                    public void onPositive() {
                        dialog.cancelDialog();
                        openConnectIos();
                    }

                    @Override
                    public void onNegative() {
                        dialog.cancelDialog();
                        FileUtils.openNetworkSettings(activity);
                    }

                    @Override
                    public void onClose() {
                        super.onClose();
                        dialog.cancelDialog();
                    }
                });
                dialog.showCloseMobileNetPrompt();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                // Returning here leaves opening the connect screen to the dialog's positive
                // button, so the screen is not opened twice.
                return;
            }
        }
        openConnectIos();
    }

    /**
     * Maps each clicked view id to one action, builds a PermissionGuard around it and calls
     * checkPermissions. No action starts directly from the click; the guard's granted flag is
     * passed through to each helper.
     */
    class ContentClickListener implements View.OnClickListener {

        /**
         * The five open* helpers share one pattern: they start RecvFileActivity with an int "type"
         * extra, using codes 1 to 5 for the categories.
         */
        private void openFiles(boolean granted) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);//document 类型
            ActivityNavigator.startActivity(activity, RecvFileActivity.class, bundle);
        }

        private void openMusic(boolean granted) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 4);//audio类型
            ActivityNavigator.startActivity(activity, RecvFileActivity.class, bundle);
        }

        private void openVideos(boolean granted) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 5);//video 类型
            ActivityNavigator.startActivity(activity, RecvFileActivity.class, bundle);
        }

        private void openPictures(boolean granted) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 3);//图片类型
            ActivityNavigator.startActivity(activity, RecvFileActivity.class, bundle);
        }

        private void openApps(boolean granted) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 2);//app 类型
            ActivityNavigator.startActivity(activity, RecvFileActivity.class, bundle);
        }

        private void openInvite(boolean granted) {
            ActivityNavigator.startActivity(activity, InviteActivity.class, null);
        }

        /**
         * Connect, receive and head clicks are handed back to MainActivity rather than navigating
         * from this view.
         */
        private void connectIosAction(boolean granted) {
            activity.onConnectIosClick();
        }

        private void receiveAction(boolean granted) {
            activity.onReceiveClick();
        }

        private void sendAction(boolean granted) {
            Intent intent = new Intent(activity, ChoiceFileActivity.class);
            intent.putExtra("from", "main");
            ActivityNavigator.startWithIntent(activity, intent);
        }

        private void recordAction(boolean granted) {
            ActivityNavigator.startActivity(activity, TransferRecordActivity.class, null);
        }

        private void headAction(boolean granted) {
            activity.onHeadClick();
        }

        @Override
        public void onClick(View v) {
            // pg stays null for any id not listed below, so such a click does nothing.
            PermissionGuard pg = null;
            switch (v.getId()) {
                case R.id.ll_app:
                    pg = new PermissionGuard(activity, granted -> openApps(granted));
                    break;
                case R.id.ll_file:
                    pg = new PermissionGuard(activity, granted -> openFiles(granted));
                    break;
                case R.id.ll_music:
                    pg = new PermissionGuard(activity, granted -> openMusic(granted));
                    break;
                case R.id.ll_video:
                    pg = new PermissionGuard(activity, granted -> openVideos(granted));
                    break;
                case R.id.ll_pic:
                    pg = new PermissionGuard(activity, granted -> openPictures(granted));
                    break;
                case R.id.connecteIos:
                    pg = new PermissionGuard(activity, granted -> connectIosAction(granted));
                    break;
                case R.id.aty:
                    pg = new PermissionGuard(activity, granted -> openInvite(granted));
                    break;
                case R.id.headLL:
                    pg = new PermissionGuard(activity, granted -> headAction(granted));
                    break;
                case R.id.receive:
                    pg = new PermissionGuard(activity, granted -> receiveAction(granted));
                    break;
                case R.id.send:
                    pg = new PermissionGuard(activity, granted -> sendAction(granted));
                    break;
                case R.id.record:
                    pg = new PermissionGuard(activity, granted -> recordAction(granted));
                    break;
                default:
                    break;
            }
            if (pg != null) {
                pg.checkPermissions();
            }
        }

    }

    /**
     * Must be called before the first click or dialog; until then every action receives a null
     * activity.
     */
    public void setData(MainActivity activity) {
        this.activity = activity;
    }

}
