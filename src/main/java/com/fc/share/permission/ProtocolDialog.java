/*
 * Runs the first-launch consent flow. showProtocol checks a persisted "agreed" flag: if it is
 * unset, it shows a consent dialog; if it is set, it goes straight to the permission check.
 * Agreeing stores the flag and requests the required permissions. Declining finishes the activity
 * and kills the process. The permission outcome, granted or not, goes to ResultCallback as a
 * single boolean. The required set is the same as in PermissionGuard: storage only on API 29 and
 * up, plus READ_PHONE_STATE below that.
 */
package com.fc.share.permission;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrazo.aaa.a.R;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.PrefKeys;
import com.fc.share.ui.activity.navigation.UserProtocolActivity;
import com.fc.share.ui.view.MyScrollView;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.Logger;
import com.fc.share.util.PrefsHelper;

import java.util.List;

public class ProtocolDialog {
    /**
     * Receives true only when every required permission is held or was granted; any denial gives
     * false.
     */
    public interface ResultCallback{
        void onResult(boolean granted);
    }
    private Handler handler;
    private BaseActivity activity;
    /**
     * Stored by showProtocol; no method here reads it.
     */
    private boolean forced;
    private ResultCallback callback;
    public ProtocolDialog(BaseActivity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback=callback;
        handler = new Handler(Looper.getMainLooper());
    }
    /**
     * Turns two ranges of text into tappable links that open UserProtocolActivity with "type" 1 or
     * 2. protocolStrArr holds four offsets, start/end for the first link and then start/end for
     * the second, e.g. {0,6,7,13}.
     */
    public static void applyProtocolLinks(final android.app.Activity activity, TextView protocolTV, String text, int[] protocolStrArr) {

        SpannableString spannableString=new SpannableString(text);
        ClickableSpan userAgreementSpan=new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Bundle bundle=new Bundle();
                bundle.putInt("type",1);
                ActivityNavigator.startActivity(activity, UserProtocolActivity.class,bundle);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor(""));
            }
        };

        ClickableSpan privacyPolicySpan=new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Bundle bundle=new Bundle();
                bundle.putInt("type",2);
                ActivityNavigator.startActivity(activity,UserProtocolActivity.class,bundle);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor(""));
            }
        };

        // Each start must not exceed its end, and both must lie within text. EXCLUSIVE_EXCLUSIVE
        // keeps the link from growing when text is inserted at its edges.
        spannableString.setSpan(userAgreementSpan, protocolStrArr[0],protocolStrArr[1] , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacyPolicySpan, protocolStrArr[2], protocolStrArr[3], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolTV.setText(spannableString);
        // Without LinkMovementMethod, taps on the ClickableSpans are not delivered.
        protocolTV.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Phone state is required only below API 29, matching the list built in requestPermissions.
     */
    private boolean hasAllPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return PermissionUtils.hasPermission(activity.getApplicationContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    &&PermissionUtils.hasPermission(activity.getApplicationContext(),Manifest.permission.READ_EXTERNAL_STORAGE);
        }else{
            return PermissionUtils.hasPermission(activity.getApplicationContext(),Manifest.permission.READ_PHONE_STATE)
                    &&PermissionUtils.hasPermission(activity.getApplicationContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    &&PermissionUtils.hasPermission(activity.getApplicationContext(),Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }
    /**
     * Unlike PermissionGuard, both outcomes reach the callback, so the caller can react to a
     * denial.
     */
    private void requestPermissions(){
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        }else{
            permissions = new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        }

        PermissionUtils.requestPermissions(activity, permissions, new PermissionCallback() {
            @Override
            public void onGranted() {
                if(callback!=null) callback.onResult(true);
            }

            @Override
            public void onDenied(List<String> denies, boolean denyWithNeverAsk) {
                if(callback!=null)callback.onResult(false);
            }
        });
    }
    /**
     * Skips the system prompt when everything is already held, and reports true immediately.
     */
    public void checkPermissions() {
        if (!hasAllPermissions()) {
            requestPermissions();
        } else {
            Logger.debug("tag", "MainActivity onResume() has permission");
            if(callback!=null) callback.onResult(true);
        }
    }
    /**
     * On every launch after agreement this goes straight to checkPermissions, so the dialog
     * appears until the user taps agree once.
     */
    public void showProtocol(boolean forced) {
        this.forced = forced;

        boolean flag = PrefsHelper.getInstance().getBoolean(PrefKeys.PROTOCOL_AGREED,false);
        Log.e("tag", "flag:" + (flag?"true":"false"));
        if (!flag) {

            final Dialog dialog;
            dialog = new Dialog(activity, R.style.tt_ss_popup_toast_anim);
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int widthPixels = dm.widthPixels;
            // The dialog spans 70% of the screen width, e.g. 720 px becomes 504 px.
            int w = (int) (widthPixels * 0.7);
            dialog.setContentView(com.feiniaokc.fc.R.layout.dialog_protocol);
            TextView label = dialog.findViewById(com.feiniaokc.fc.R.id.label);
            TextView protocol = dialog.findViewById(com.feiniaokc.fc.R.id.protocol);
            applyProtocolLinks(activity, protocol, "", new int[]{});
            TextView explanation = dialog.findViewById(com.feiniaokc.fc.R.id.explanation);
            // From API 29 the phone-identifier row is hidden, because that permission is no longer
            // requested there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                explanation.setText("为了确保任务正常进行并实时获得收益。我们会申请“存储权限”，稍后申请权限时，请选择“允许”。");
                LinearLayout imeiLL = dialog.findViewById(com.feiniaokc.fc.R.id.imeiLL);
                imeiLL.setVisibility(View.GONE);
            }else {
                explanation.setText("为了确保任务正常进行并实时获得收益。我们会申请“手机识别码”及“存储权限”，稍后申请权限时，请选择“允许”。");
            }
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().getAttributes().width = w;
            dialog.getWindow().setAttributes(dialog.getWindow().getAttributes());
            LinearLayout tipLL = dialog.findViewById(com.feiniaokc.fc.R.id.tipLL);
            // INVISIBLE keeps the tip row's space in the layout, unlike GONE.
            tipLL.setVisibility(View.INVISIBLE);
            TextView agreeTV = dialog.findViewById(com.feiniaokc.fc.R.id.agreeTV);
            agreeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Agreement is saved before the permission request, so a later denial still
                    // skips the dialog next time and goes to checkPermissions.
                    PrefsHelper.getInstance().putBoolean(PrefKeys.PROTOCOL_AGREED,true);

                    dialog.cancel();
                    requestPermissions();

                }
            });
            TextView notagreeTV = dialog.findViewById(com.feiniaokc.fc.R.id.notagreeTV);
            notagreeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    activity.finish();
                    // Killing the process after finish() ends the app completely instead of
                    // returning to an earlier activity.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });

            final MyScrollView scrollView = dialog.findViewById(com.feiniaokc.fc.R.id.scrollView);
            final LinearLayout layout = dialog.findViewById(com.feiniaokc.fc.R.id.svRoot);
            final ImageView mask = dialog.findViewById(com.feiniaokc.fc.R.id.mask);
            // Fades the mask as the user scrolls: alpha = 1 - scrollY / scrollRange. With a range
            // of 400, scrollY 100 gives 0.75 and scrollY 400 gives 0.
            scrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {
                @Override
                public void onScroll(int scrollY) {
                    // Until the delayed measurement runs, scrollRange is 0, so scrolls leave the
                    // mask unchanged and avoid dividing by zero. Content no taller than the scroll
                    // view also keeps the range at 0 or below.
                    if(scrollRange>0){
                        float scale =1.0f-scrollY*1.0f/ scrollRange;
                        mask.setAlpha(scale);
                    }
                }
            });
            dialog.show();
            // The 500 ms delay gives the shown dialog time to lay out, so the content height and
            // viewport height are real values and not 0.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    scrollRange = layout.getMeasuredHeight() - scrollView.getHeight();
                    Logger.debug("tag","MyScrollView height:"+scrollView.getHeight()+",content heith:"+layout.getMeasuredHeight());
                }
            },500);

        } else {
            checkPermissions();
        }
    }
    /**
     * Written by the delayed runnable on the main looper and read by the scroll listener. It stays
     * 0 until that runnable has run.
     */
    private int scrollRange;
}
