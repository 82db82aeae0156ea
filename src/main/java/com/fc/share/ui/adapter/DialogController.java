/*
 * Builds and drives one dialog at a time for a BaseActivity. createDialog picks a layout from an
 * integer type, wraps the caller's callback in a ButtonClickListener and lets setupButtons attach
 * it to that layout's buttons; type 7 also starts a frame timer. The show* presets then fill
 * title, content and buttons through the small set* helpers, each of which looks its view up in
 * the current dialog and skips the work while no dialog exists. List presets install adapters that
 * the selection getters read back later, and show() hands the stored callback to the dialog before
 * displaying it.
 */
package com.fc.share.ui.adapter;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.ui.bean.FileItem;
import com.fc.share.ui.model.FriendItem;
import com.fc.share.ui.model.StorageItem;
import com.fc.share.util.FileUtils;
import com.feiniaokc.fc.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 *  对话框控制器
 */
public class DialogController {
    private BaseActivity activity;
    private CustomDialog dialog;
    /**
     * Created only by showListDialog; updateTitleAndList calls notifyDataSetChanged on it, so that
     * method needs showListDialog to have run first.
     */
    private SelectableListAdapter listAdapter;
    private ChoiceFriendsAdapter friendsAdapter;
    private StorePathAdapter storePathAdapter;
    private Resources resources;
    /**
     * Receives message -1 from the type 7 frame timer when the upgrade progress tag still reads
     * "0.0"; may stay null, in which case the timer only stops.
     */
    private Handler resultHandler;
    /**
     * Set by showListDialog as the number of 63 dp rows that fit in the list's height cap; stays 0
     * until then.
     */
    private int maxRows = 0;                        // 列表中显示的最大行数

    private ButtonClickListener clickListener;      // 按钮点击监听器
    /**
     * Passed to the list adapters built in the show*List methods and handed to the dialog in
     * show().
     */
    private DialogCallback listener;                // 回调接口

    // 动画相关成员
    private int[] frameIds;                         //动画资源ID数组
    /**
     * Reset to 0 by layoutForType for type 7 and advanced on each timer tick; it is also the
     * message code sent to frameHandler.
     */
    private int frameIndex;                         // 当前动画帧索引
    /**
     * Counts timer ticks since the type 7 layout was chosen; the stall check begins once it passes
     * 33.
     */
    private int elapsedTicks;                       // 记录定时器执行次数
    /**
     * Kept so that starting a new type 7 timer can cancel the one before it.
     */
    private Timer frameTimer;                       // 当前type 7对话框的动画定时器

    // 动画状态处理器
    private Handler frameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler runs on the Looper of the thread that built this controller,
            // so the view change happens there and not on the Timer thread; msg.what is the frame
            // index and selects the entry in frameIds.
            super.handleMessage(msg);
            // 显示对应资源图片
            ((ImageView)dialog.findViewById(R.id.dialog_picc)).setBackgroundResource(frameIds[msg.what]);
        }
    };

    /**
     * Keeps the activity for creating dialogs and for the isFinishing check in show(); strings are
     * formatted from the application's Resources.
     */
    public DialogController(BaseActivity activity) {
        this.activity = activity;
        resources = activity.getApplicationContext().getResources();
    }

    /**
     * 设置TextView自动换行
     * @return 处理后的字符串
     */
    private String wrapText(TextView textView){
        // Inserts a line break wherever the measured width would pass the content width. Example
        // with maxWidth 100 and every character 30 wide: "abcd" gives a 30, b 60, c 90, then d
        // reaches 120, so a break is added, and the result is "abc\nd".
        String text = textView.getText().toString();
        StringBuilder newText = new StringBuilder();
        Paint paint = textView.getPaint();
        // Content width excludes padding. It is only meaningful after layout, which is why this
        // runs from WrapTextListener.
        float maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        // Dropping CR makes CRLF input split the same as LF. split also discards trailing empty
        // strings, so text ending in "\n" yields no empty last entry.
        String temp[] = text.replaceAll("\r", "").split("\n");
        for (String lineText:temp) {
            float lineWidth = paint.measureText(lineText);
            // A line that fits is copied whole without measuring each character.
            if(lineWidth <= maxWidth) {
                newText.append(lineText);
            }else{
                lineWidth = 0f;
                for (int i = 0;i != lineText.length(); i++) {
                    char charText = lineText.charAt(i);
                    lineWidth += paint.measureText(String.valueOf(charText));
                    if(lineWidth <= maxWidth) {
                        newText.append(charText);
                    }else{
                        newText.append("\n");
                        // Stepping i back makes the loop measure the character that did not fit
                        // again, this time as the first character of the new line, starting from
                        // width 0.
                        i--;
                        lineWidth = 0f;
                    }
                }
            }
            // Every source line is closed with a break here, including the last one.
            newText.append("\n");
        }
        // Removes the break added after the last line unless the input ended with one. "ab"
        // becomes "ab\n" and then "ab"; "ab\n" splits to ["ab"] and keeps "ab\n". Empty text
        // becomes "\n" and then "".
        if(!text.endsWith("\n")) {
            newText.deleteCharAt(newText.length()-1);
        }
        return newText.toString();
    }

    // 绑定按钮监听器（根据对话框类型选择控件）
    private void bindButtonListeners(int type) {
        // The argument is a button-set code chosen by setupButtons, not the dialog type. Every
        // button gets the same clickListener, so createDialog must have built it first.
        if (type == 1) {
            // 类型1的单按钮
            TextView singleBtn = (TextView) dialog.findViewById(R.id.dialog_btn);
            singleBtn.setOnClickListener(clickListener);
        } else if (type == 2) {
            // 类型2的双按钮（左右）
            TextView leftBtn = (TextView) dialog.findViewById(R.id.dialog_btn_left);
            TextView rightBtn = (TextView) dialog.findViewById(R.id.dialog_btn_right);
            leftBtn.setOnClickListener(clickListener);
            rightBtn.setOnClickListener(clickListener);
        } else if (type == 3) {
            // 类型3不绑定任何按钮
        } else if (type == 4) {
            // 类型4的双按钮
            TextView btn = (TextView) dialog.findViewById(R.id.dialog_btn);
            btn.setOnClickListener(clickListener);
            TextView btnRightTop = (TextView) dialog.findViewById(R.id.dialog_btn_righttop);
            btnRightTop.setOnClickListener(clickListener);
        }
    }

    // 根据对话框类型返回对应的布局资源ID

    private int layoutForType(int type) {
        // Unknown types fall back to dialog_normal. Besides returning the layout, type 7 resets
        // the animation state; createDialog calls this before setupButtons starts the timer that
        // reads that state.
        int layoutId;
        switch (type) {
            case 1:
                layoutId = R.layout.dialog_normal;
                break;
            case 2:
                layoutId = R.layout.dialog_onebtn;
                break;
            case 3:
                layoutId = R.layout.dialog_notitle_onebtn;
                break;
            case 4:
                layoutId = R.layout.dialog_notitle_twobtn;
                break;
            case 10:
                layoutId = R.layout.dialog_listview_1;
                break;
            case 11:
                layoutId = R.layout.dialog_listview_2;
                break;
            case 12:
                layoutId = R.layout.dialog_manager_file;
                break;
            case 13:
                layoutId = R.layout.dialog_delete_file;
                break;
            case 14:
                layoutId = R.layout.dialog_loading;
                break;
            case 15:
                layoutId = R.layout.dialog_edit_two_btn;
                break;
            case 16:
                layoutId = R.layout.dialog_notitle_txt_pic_onebtn;
                break;
            case 17:
                layoutId = R.layout.dialog_sd_auth;
                break;
            case 7:
                layoutId = R.layout.dialog_pic_nobtn;
                // 初始化动画资源
                frameIds = new int[]{R.id.tt_video_title, R.id.tt_video_top_layout};
                frameIndex = 0;
                elapsedTicks = 0;
                break;
            default:
                layoutId = R.layout.dialog_normal;
        }
        return layoutId;
    }

    // 根据type绑定按钮监听器
    private void setupButtons(int type) {
        // Maps a dialog type to a button set. For example, type 15 binds the left and right
        // buttons through set 2, and type 12 binds the single and top-right buttons through set 4.
        // Types 13, 14 and unknown types bind nothing.
        switch (type) {
            case 1:
            case 4:
            case 15:
            case 17:
                bindButtonListeners(2);
                break;
            case 2:
            case 3:
            case 10:
            case 16:
                bindButtonListeners(1);
                break;
            case 11:
                bindButtonListeners(3);
                break;
            case 12:
                bindButtonListeners(4);
                break;
            case 7:
                // Type 7 starts the frame timer instead of binding buttons; the dialog must
                // already exist because the timer registers a dismiss listener on it.
                startFrameTimer();
                break;
        }
    }

    /**
     *  带动画切换的定时器
     */
    private void startFrameTimer() {
        // The Timer runs its task on its own background thread, starting at once and repeating
        // every 300 ms. Frame changes reach the UI only through frameHandler. A previous type 7
        // dialog's timer stops here, and each timer stops when its dialog closes.
        if (frameTimer != null) {
            frameTimer.cancel();
        }
        // The local copy is what the dismiss listener captures, so closing this dialog cancels
        // this timer even after frameTimer points to a newer one.
        final Timer timer = frameTimer = new Timer();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                timer.cancel();
            }
        });
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs every 300 ms with the first run at 0 ms. elapsedTicks first exceeds 33 on
                // the 34th run, 33 × 300 = 9900 ms after start.
                elapsedTicks += 1;
                frameIndex += 1;
                // 循环动画帧序列
                if(frameIndex >= frameIds.length) {
                    frameIndex = 0;
                }
                frameHandler.sendEmptyMessage(frameIndex);
                // 执行超过33次后检查进度是否仍为"0.0"
                if(elapsedTicks > 33) {
                    // The tag is written by setUpgradeProgressText. While it stays "0.0" past tick
                    // 33, the stall branch fires. If the tag differs, the check repeats on every
                    // later tick.
                    boolean isZero = ((TextView)dialog.findViewById(R.id.dialog_content)).getTag().toString().equals("0.0");
                    if(isZero){
                        // Inside the TimerTask this is TimerTask.cancel, which stops only this
                        // task from running again; the Timer itself is cancelled when the dialog
                        // is dismissed.
                        cancel();
                        if(resultHandler != null) {
                            resultHandler.sendEmptyMessage(-1);
                        }
                    }
                }
            }
        }, 0, 300);
    }


    // 获取文本输入框的EditText
    public EditText getEditText(){
        // Returns null before createDialog; the cast assumes the current layout holds a
        // dialog_edit view.
        if(dialog != null) {
            return (EditText) dialog.findViewById(R.id.dialog_edit);
        }
        return null;
    }

    // 根据错误码显示对应的错误提示
    public void showErrorCode(int errorCode){
        // Fills the warning preset. String.valueOf turns a code such as -3 into "-3", which is
        // inserted into the format resource's placeholder.
        setTitleRes(R.string.dialog_title_warm);
        setContentText(String.format(resources.getString(R.string.um_umeng_key),String.valueOf(errorCode)));
        setSingleButtonTextRes(R.string.tt_reward_feedback);
    }

    // 创建并配置对话框，并绑定按钮监听器
    public void createDialog(int type, DialogCallback callback) {
        listener = callback;    // 保存回调接口，后续show()时重新设置给Dialog
        // Chosen before the dialog is built. For type 7 this also resets the frame counters that
        // the timer started below will read.
        int layoutId = layoutForType(type);
        // A single listener wraps the callback for every button of the new dialog.
        clickListener = new ButtonClickListener(callback);

        // Each call builds a new dialog and replaces the reference, so all later helpers act only
        // on the newest one.
        dialog = new CustomDialog(activity,R.style.AaaPermission_Widget_Progress_Wait, layoutId);
        
        // 设置点击弹窗外部内容是否取消弹窗为false
        dialog.setCanceledOnTouchOutside(false);
        
        // 根据type设置按钮监听器
        setupButtons(type);
    }

    
    // 更新进度条和百分比显示
    public void updateProgress(int progress, String progressText) {
        // Shows the same value twice, on the bar and as text: 45 sets the bar to 45 and the label
        // to "45%". The layout must contain the progress, percent and percentDetail views.
        if(dialog != null) {
            ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress);
            progressBar.setProgress(progress);
            TextView percent = (TextView) dialog.findViewById(R.id.percent);
            percent.setText(progress + "%");
            TextView percentDetail = (TextView) dialog.findViewById(R.id.percentDetail);
            percentDetail.setText(progressText);
        }
    }

    // 设置用于接收结果消息的Handler
    public void setResultHandler(Handler handler) {
        // Pass null to stop stall reports; the timer checks for null before sending.
        resultHandler = handler;
    }

    /**
     *  显示授权提示弹窗（不能关闭，必须点击按钮）
     * @param appName 提示内容的格式化参数
     */
    public void showPermissionRequest(String appName) {
        // Content goes through Html.fromHtml with appName substituted. Cancelling is then turned
        // off both generally and on outside touch, leaving the two buttons to close it.
        setContentHtml(String.format(resources.getString(R.string.tt_unlike), appName));
        setTitle("授权提示");
        setLeftButtonText("忽略");
        setRightButtonText("去授权");
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * 更新列表标题并刷新列表数据
     * @param title 标题文本
     * @param rowCount 当前列表行数
     */
    public void updateTitleAndList(String title, int rowCount) {
        // When rowCount equals maxRows, the list height changes from the fixed cap to
        // WRAP_CONTENT, then the adapter refreshes. Example: with maxRows 6 and rowCount 6, the
        // list becomes wrap-content.
        if(dialog != null) {
            setTitle(title);
            ListView listView = (ListView) dialog.findViewById(R.id.dialog_listView);
            // 列表行数等于最大行数时改为自适应高度
            if(rowCount == maxRows) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    // 显示文件列表对话框（带标题）
    public void showListDialog(String title, List<FileItem> items) {
        setTitle(title);
        setSingleButtonTextRes(R.string.tt_tip);
        if(dialog != null) {
            ListView listView = (ListView) dialog.findViewById(R.id.dialog_listView);
            // 设置列表最大高度
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
            // Cap is screen height minus 240 dp, and a row counts as 63 dp. If dp2px gives 720 and
            // 189 px on a 1920 px screen, then maxH is 1200 and maxRows is 1200 / 189 = 6 by
            // integer division. Seven items get the 1200 px cap, and six or fewer wrap.
            int maxH = AppConfig.screenHeight - FileUtils.dp2px(activity,240.0f);
            maxRows = maxH / FileUtils.dp2px(activity,63.0f);
            // 设置列表高度，如果列表项数量超过最大行数，则显示最大高度，否则显示自适应高度
            params.height = (items.size() <= maxRows ? LinearLayout.LayoutParams.WRAP_CONTENT : maxH);
            listView.setLayoutParams(params);
            // The adapter gets the callback stored by createDialog, so createDialog must run
            // before this.
            listAdapter = new SelectableListAdapter(activity.getApplicationContext(), items, listener);
            listView.setAdapter(listAdapter);
        }
    }

    /**
     * 显示可选的好友文件列表
     * @param items 文件项列表
     */
    public void showFileList(List<FriendItem> items) {
        // Unlike most presets, this one lets both back and outside touch dismiss it.
        setTitleRes(R.string.dialog_title_sendFileToFriend);
        setSingleButtonTextRes(R.string.tt_splash_backup_ad_btn);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        if(dialog != null) {
            ListView listView = (ListView) dialog.findViewById(R.id.dialog_listView);
            // Stored so that getSelectedItems can read the chosen names after the user picks.
            friendsAdapter = new ChoiceFriendsAdapter(activity.getApplicationContext(), items);
            listView.setAdapter(friendsAdapter);
        }
    }

    
    public void showContinuePrompt(boolean wifi) {
        
        // The wifi flag only chooses which content string appears; buttons are the same either
        // way.
        setContentTextRes(wifi ? R.string.tt_video_continue_play : R.string.tt_video_bytesize_MB);
        setContentGravity(Gravity.CENTER);
        setLeftButtonTextRes(R.string.tt_open_landing_page_app_name);
        setRightButtonTextRes(R.string.tt_tip);
    }

    /**
     * 显示字符串列表
     * @param items 要显示的字符串数组
     */
    public void showStringList(String[] items) {
        if(dialog != null) {
            ListView listView = (ListView) dialog.findViewById(R.id.dialog_listView);
            // This adapter is not stored, so the only way to react to a choice is the callback
            // passed in.
            listView.setAdapter(new QuestionAdapter(activity.getApplicationContext(), items, listener));
        }
    }

    
    /**
     * Returns "" without a dialog, whereas getEditText returns null in that case.
     */
    public String getInputText() {
        if(dialog != null) {
            EditText inputEdit = (EditText) dialog.findViewById(R.id.dialog_edit);
            return inputEdit.getText().toString();
        }
        return "";
    }

    
    public void setContentGravity(int gravity) {
        if(dialog != null) {
            TextView contentView = (TextView) dialog.findViewById(R.id.dialog_content);
            contentView.setGravity(gravity);
        }
    }

    // 显示消息提示
    public void showMessage(String message) {
        // Text goes through setContentText, so it is re-wrapped after layout. Back can dismiss the
        // dialog, but an outside touch cannot.
        setContentText(message);
        setRightButtonTextRes(R.string.tt_tip);
        setLeftButtonTextRes(R.string.tt_open_landing_page_app_name);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        setLeftButtonTextColor(resources.getColor(R.dimen.notification_right_side_padding_top));
    }

    /**
     * 显示存储路径列表
     * @param items 存储项列表
     */
    public void showStorePathList(List<StorageItem> items) {
        // Stored so that getSelectedItem can return the chosen storage entry later.
        setTitleRes(R.string.dialog_title_storePath);
        setSingleButtonTextRes(R.string.tt_permission_denied);
        if(dialog != null) {
            ListView listView = (ListView) dialog.findViewById(R.id.dialog_listView);
            storePathAdapter = new StorePathAdapter(activity.getApplicationContext(), items);
            listView.setAdapter(storePathAdapter);
        }
    }

    // 显示自定义列表
    public void showToggleList(boolean isEnabled) {
        if(dialog != null) {
            ListView listView = (ListView) dialog.findViewById(R.id.dialog_listView);
            // The toggle state is given to a fresh adapter on each call, together with the stored
            // callback.
            listView.setAdapter(new ToggleListAdapter(activity.getApplicationContext(), isEnabled, listener));
        }
    }

    // 显示暂停状态提示
    public void showPausedDownload() {
        // A single-button preset; back can dismiss it, an outside touch cannot.
        setContentTextRes(R.string.tt_appdownloader_notification_pausing);
        setSingleButtonTextRes(R.string.tt_open_landing_page_app_name);
        setSingleButtonBackground(R.id.tt_video_traffic_continue_play_tv);
        setButtonTextColor(resources.getColor(R.dimen.subtitle_shadow_radius));
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    
    public void setRightButtonBackground(int resId) {
        if(dialog != null) {
            TextView rightBtn = (TextView) dialog.findViewById(R.id.dialog_btn_right);
            rightBtn.setBackgroundResource(resId);
        }
    }

    
    public void showDialPrompt(String number) {
        setContentHtml(String.format(resources.getString(R.string.tt_video_dial_phone), number));
        setContentGravity(Gravity.CENTER);
        setLeftButtonTextRes(R.string.tt_open_landing_page_app_name);
        setRightButtonTextRes(R.string.tt_tip);
    }

    
    public void setCanceledOnTouchOutside(boolean canceled) {
        if(dialog != null) {
            dialog.setCanceledOnTouchOutside(canceled);
        }
    }

    // 显示更新提示
    public void showUpdatePrompt() {
        setTitleRes(R.string.dialog_title_free_update);
        setContentTextRes(R.string.tt_video_dial_replay);
        setRightButtonTextRes(R.string.tt_request_permission_descript_location);
        setLeftButtonTextRes(R.string.tt_request_permission_descript_read_phone_state);
    }

    
    public void setSingleButtonBackground(int resId) {
        if(dialog != null) {
            TextView singleBtn = (TextView) dialog.findViewById(R.id.dialog_btn);
            singleBtn.setBackgroundResource(resId);
        }
    }

    
    public void showRetryPrompt(String retryText) {
        setContentText(String.format(resources.getString(R.string.tt_video_retry_des_txt), retryText));
        setContentGravity(Gravity.CENTER);
        setLeftButtonTextRes(R.string.tt_open_landing_page_app_name);
        setRightButtonTextRes(R.string.tt_tip);
    }

    
    public void setCancelable(boolean cancelable) {
        if(dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    
    /**
     * As an ARGB color int, -1 is 0xFFFFFFFF, which is opaque white text on the single button.
     */
    public void showMobileDataWarning() {
        setTitleRes(R.string.dialog_title_warm);
        setContentTextRes(R.string.tt_video_mobile_go_detail);
        setSingleButtonBackground(R.id.tt_video_traffic_tip_layout_viewStub);
        setButtonTextColor(-1);
        setSingleButtonTextRes(R.string.tt_tip);
        setContentGravity(Gravity.CENTER);
    }

    
    public void setLeftButtonTextColor(int color) {
        if(dialog != null) {
            TextView leftBtn = (TextView) dialog.findViewById(R.id.dialog_btn_left);
            leftBtn.setTextColor(color);
        }
    }

    
    public void setTitle(String title) {
        if(dialog != null) {
            TextView titleView = (TextView) dialog.findViewById(R.id.dialog_title);
            titleView.setText(title);
        }
    }

    // 显示登录限制提示
    public void showLoginRestricted() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setTitleRes(R.string.dialog_title_login_restricted);
        setContentTextRes(R.string.tt_will_play);
        setSingleButtonTextRes(R.string.tt_request_permission_descript_external_storage);
    }

    
    public void setRightButtonTextColor(int color) {
        if(dialog != null) {
            TextView rightBtn = (TextView) dialog.findViewById(R.id.dialog_btn_right);
            rightBtn.setTextColor(color);
        }
    }

    /**
     * 更新升级进度文本
     * @param progressText 进度百分比文本（如 "45"）
     */
    public void setUpgradeProgressText(String progressText) {
        // The tag keeps the raw value for the timer's stall check, and the visible text adds a
        // prefix and "%". For example, "45" displays "正在升级，请稍后...45%" with tag "45". Only a tag
        // equal to "0.0" counts as no progress.
        String displayText = "正在升级，请稍后..." + progressText + "%";
        if(dialog != null) {
            TextView contentView = (TextView) dialog.findViewById(R.id.dialog_content);
            contentView.setTag(progressText);
            contentView.setText(displayText);
        }
    }

    
    /**
     * Neither back nor outside touch closes it; long content scrolls within a height cap set by
     * setContentScrollable.
     */
    public void showForceUpdate() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setTitleRes(R.string.dialog_title_forceupdate);
        setSingleButtonTextRes(R.string.tt_splash_skip_tv_text);
        setButtonTextColor(activity.getResources().getColor(R.color.white));
        setSingleButtonBackground(R.id.tt_video_traffic_tip_layout_viewStub);
        setContentGravity(Gravity.CENTER_VERTICAL);
        setContentScrollable();
    }

    
    public void setButtonTextColor(int color) {
        if(dialog != null) {
            TextView singleBtn = (TextView) dialog.findViewById(R.id.dialog_btn);
            singleBtn.setTextColor(color);
        }
    }

    
    /**
     * On API 16 and above, a one-shot layout listener re-wraps the text once its width is known,
     * because removeOnGlobalLayoutListener needs that level. Below API 16 the text stays as set.
     * Each call adds its own listener.
     */
    public void setContentText(String text) {
        if(dialog != null) {
            TextView contentView = (TextView) dialog.findViewById(R.id.dialog_content);
            contentView.setText(text);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                contentView.getViewTreeObserver().addOnGlobalLayoutListener(new WrapTextListener());
            }
        }
    }

    // 显示普通更新对话框
    public void showNormalUpdate() {
        setTitleRes(R.string.dialog_title_normalupdate);
        setLeftButtonTextRes(R.string.tt_open_landing_page_app_name);
        setLeftButtonTextColor(activity.getResources().getColor(R.dimen.notification_right_side_padding_top));
        setRightButtonTextRes(R.string.tt_splash_skip_tv_text);
        setRightButtonBackground(R.id.tt_video_traffic_tip_tv);
        setRightButtonTextColor(activity.getResources().getColor(R.color.white));
        setContentGravity(Gravity.CENTER_VERTICAL);
        setContentScrollable();
    }

    
    public void setTitleRes(int titleResId) {
        if(dialog != null) {
            TextView titleView = (TextView) dialog.findViewById(R.id.dialog_title);
            titleView.setText(titleResId);
        }
    }

    
    /**
     * Not passed through WrapTextListener, so the styled spans from fromHtml are kept.
     */
    public void setContentHtml(String html) {
        if(dialog != null) {
            TextView contentView = (TextView) dialog.findViewById(R.id.dialog_content);
            contentView.setText(Html.fromHtml(html));
        }
    }

    // 显示 WiFi 提示
    public void showWifiWarning() {
        setTitleRes(R.string.dialog_title_notWiFi);
        setContentTextRes(R.string.dialog_content_wifi);
        setLeftButtonTextRes(R.string.tt_open_landing_page_app_name);
        setRightButtonTextRes(R.string.tt_playable_btn_play);
        setRightButtonBackground(R.id.tv_app_detail);
        setLeftButtonTextColor(activity.getResources().getColor(R.dimen.notification_right_side_padding_top));
        setRightButtonTextColor(activity.getResources().getColor(R.dimen.notification_right_side_padding_top));
    }

    
    public void setContentTextColor(int color) {
        if(dialog != null) {
            TextView contentView = (TextView) dialog.findViewById(R.id.dialog_content);
            contentView.setTextColor(color);
        }
    }

    
    public void setLeftButtonText(String text) {
        if(dialog != null) {
            TextView leftBtn = (TextView) dialog.findViewById(R.id.dialog_btn_left);
            leftBtn.setText(text);
        }
    }

    // 显示关闭移动数据连接的提示
    public void showCloseMobileNetPrompt() {
        setTitleRes(R.string.dialog_title_closeMobileNet);
        setContentTextRes(R.string.tt_video_download_apk);
        setContentGravity(Gravity.START);
        setLeftButtonTextRes(R.string.tt_reward_screen_skip_tx);
        setRightButtonTextRes(R.string.tt_splash_click_bar_text);
    }

    
    /**
     * Resource text is not re-wrapped; only setContentText registers WrapTextListener.
     */
    public void setContentTextRes(int resId) {
        if(dialog != null) {
            TextView contentView = (TextView) dialog.findViewById(R.id.dialog_content);
            contentView.setText(resId);
        }
    }

    
    public void setRightButtonText(String text) {
        if(dialog != null) {
            TextView rightBtn = (TextView) dialog.findViewById(R.id.dialog_btn_right);
            rightBtn.setText(text);
        }
    }

    // 显示蓝牙开启提示
    public void showBluetoothPrompt() {
        setTitleRes(R.string.dialog_title_openBluetooth);
        setContentTextRes(R.string.dialog_content_openBluetooth);
        setLeftButtonTextRes(R.string.tt_open_landing_page_app_name);
        setRightButtonTextRes(R.string.tt_tip);
    }

    
    public void setLeftButtonTextRes(int resId) {
        if(dialog != null) {
            TextView leftBtn = (TextView) dialog.findViewById(R.id.dialog_btn_left);
            leftBtn.setText(resId);
        }
    }

    
    public void setSingleButtonText(String text) {
        if(dialog != null) {
            TextView singleBtn = (TextView) dialog.findViewById(R.id.dialog_btn);
            singleBtn.setText(text);
        }
    }

    
    public void showDeleteConfirm() {
        setContentText("确定删除已选文件？");
        setContentGravity(Gravity.CENTER);
        setLeftButtonTextRes(R.string.tt_open_landing_page_app_name);
        setRightButtonTextRes(R.string.tt_tip);
    }

    
    public void setRightButtonTextRes(int resId) {
        if(dialog != null) {
            TextView rightBtn = (TextView) dialog.findViewById(R.id.dialog_btn_right);
            rightBtn.setText(resId);
        }
    }

    
    /**
     * Null until showFileList has installed friendsAdapter.
     */
    public List<String> getSelectedItems() {
        return friendsAdapter != null ? friendsAdapter.getSelectedNames() : null;
    }

    
    public void setSingleButtonTextRes(int resId) {
        if(dialog != null) {
            TextView singleBtn = (TextView) dialog.findViewById(R.id.dialog_btn);
            singleBtn.setText(resId);
        }
    }

    // 获取用户选中的存储项（单选）
    public StorageItem getSelectedItem() {
        // Null until showStorePathList has installed storePathAdapter.
        return storePathAdapter != null ? storePathAdapter.getSelectedItem() : null;
    }

    // 启动动画播放
    public void startAnimation() {
        if(dialog != null) {
            // Assumes the anim view's background is an AnimationDrawable. It is stopped first when
            // already running, so start() plays from the first frame again.
            AnimationDrawable anim = (AnimationDrawable)((ImageView) dialog.findViewById(R.id.anim)).getBackground();
            if(anim.isRunning()) {
                anim.stop();
            }
            anim.start();
        }
    }

    // 停止动画播放
    public void stopAnimation() {
        if(dialog != null) {
            AnimationDrawable anim = (AnimationDrawable)((ImageView) dialog.findViewById(R.id.anim)).getBackground();
            if(anim.isRunning()) {
                anim.stop();
            }
        }
    }

    // 重置进度条和文本为初始状态
    public void resetProgress() {
        if(dialog != null) {
            ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progress);
            pb.setProgress(0);
            TextView percent = (TextView) dialog.findViewById(R.id.percent);
            percent.setText("");
            TextView percentDetail = (TextView) dialog.findViewById(R.id.percentDetail);
            percentDetail.setText("");
        }
    }

    
    /**
     * Performs the same steps as resetProgress, leaving the bar at 0 and both labels empty.
     */
    public void clearProgress() {
        if(dialog != null) {
            ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progress);
            pb.setProgress(0);
            TextView percent = (TextView) dialog.findViewById(R.id.percent);
            percent.setText("");
            TextView percentDetail = (TextView) dialog.findViewById(R.id.percentDetail);
            percentDetail.setText("");
        }
    }

    // 显示对话框（如果 Activity 未结束）
    public void show() {
        // The callback is attached here, at show time. A controller reused across createDialog
        // calls shows with the callback from the latest call.
        if(dialog != null && !activity.isFinishing()) {
            dialog.setCallback(listener);
            dialog.show();
        }
    }

    // 判断对话框是否正在显示
    public boolean isShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }

    
    public void cancelDialog() {
        if(dialog != null) {
            // Dialog.cancel also dismisses, so the type 7 dismiss listener stops the frame timer
            // here too.
            dialog.cancel();
        }
    }

    // Closes the dialog without reporting a cancel to the callback.
    public void dismiss() {
        if(dialog != null) {
            // Dismissal fires the listener set in startFrameTimer, ending a type 7 timer.
            dialog.dismiss();
        }
    }

    
    public void setContentScrollable() {
        if(dialog != null) {
            TextView contentView = (TextView) dialog.findViewById(R.id.dialog_content);
            // 设置文本内容可滚动，最大高度为屏幕高度减去200dp
            if(AppConfig.screenHeight > 0) {
                // Skipped while screenHeight is not positive. For example, a 1920 px screen where
                // 200 dp is 600 px gives a cap of 1320 px; longer text scrolls through
                // ScrollingMovementMethod.
                contentView.setMaxHeight(AppConfig.screenHeight - FileUtils.dp2px(activity.getApplicationContext(),200.0f));
            }
            contentView.setMovementMethod(new ScrollingMovementMethod());
        }
    }
    
    /** 文本自动换行监听器 */
    private class WrapTextListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // The listener removes itself before setting text, because the new text causes another
            // layout that would otherwise wrap again. An empty result leaves the current text
            // untouched.
            TextView contentView = (TextView) dialog.findViewById(R.id.dialog_content);
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            String wrappedText = wrapText(contentView);
            if(!TextUtils.isEmpty(wrappedText)) {
                contentView.setText(wrappedText);
            }
        }
    }

}
