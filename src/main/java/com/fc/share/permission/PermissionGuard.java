/*
 * Checks the app's required permissions for an activity and, if any are missing, shows one
 * explanatory dialog at a time. On API 29 and up only the two storage permissions count; below
 * that READ_PHONE_STATE is also required and is checked first. From the dialog, the user either
 * re-triggers the system request through PermissionUtils or is sent to the app settings screen.
 * The listener hears only of success: either everything was already held, or a later request was
 * granted.
 */
package com.fc.share.permission;

import android.Manifest;
import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrazo.aaa.a.R;
import com.fc.share.base.BaseActivity;
import com.fc.share.ui.view.PermissionListener;
import com.fc.share.util.Logger;

import java.util.List;

public class PermissionGuard {

    private PermissionListener listener;
    private BaseActivity activity;
    private Handler handler;


    /**
     * The handler is created on the main looper but is not used by any method here.
     */
    public PermissionGuard(BaseActivity activity, PermissionListener listener) {
        this.activity = activity;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds a non-cancelable dialog whose text depends on name, and whose "open" action either
     * re-requests (openSetting false) or opens app settings (openSetting true).
     */
    private void showPermissionDialog(String name, boolean openSetting) {
        Dialog dialog;
        dialog = new Dialog(activity, R.style.tt_ss_popup_toast_anim);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int widthPixels = dm.widthPixels;
        // The dialog spans 70% of the screen width, e.g. 1080 px becomes 756 px.
        int w = (int) (widthPixels * 0.7);
        dialog.setContentView(com.feiniaokc.fc.R.layout.dialog_permission_fun);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().width = w;
        dialog.getWindow().setAttributes(dialog.getWindow().getAttributes());

        ImageView iv = dialog.findViewById(com.feiniaokc.fc.R.id.permissionIcon);
        TextView tvName = dialog.findViewById(com.feiniaokc.fc.R.id.name);
        TextView permission = dialog.findViewById(com.feiniaokc.fc.R.id.permission);
        TextView tip = dialog.findViewById(com.feiniaokc.fc.R.id.tip);
        // Any name other than READ_PHONE_STATE gets the storage text, so callers pass
        // READ_EXTERNAL_STORAGE for both storage permissions.
        if (name.equals(Manifest.permission.READ_PHONE_STATE)) {
            iv.setBackgroundResource(R.id.tt_full_comment);
            tvName.setText("请先开启“手机识别码”权限");
            permission.setText("手机识别码：使用本产品必要权限。用于标识设备。不开启，无法使用相关功能。");
        } else {
            iv.setBackgroundResource(R.id.tt_insert_ad_img);
            tvName.setText("请先开启“手机存储”权限");
            permission.setText("手机存储：使用本产品必要权限。用于读取传输文件。不开启，无法使用相关功能。");
        }
        tip.setText("我们承诺不会滥用此权限");

        TextView open = dialog.findViewById(com.feiniaokc.fc.R.id.open);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();


                // From settings there is no callback, so a later checkPermissions call (e.g. on
                // resume) must recheck the state.
                if (openSetting) {
                    PermissionUtils.openAppSettings(activity.getApplicationContext());
                } else {
                    requestPermissions();
                }

            }
        });
        TextView exit = dialog.findViewById(com.feiniaokc.fc.R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit only dismisses the dialog, and the listener is not told.
                dialog.cancel();


            }
        });
        dialog.show();

    }

    //判断权限
    private boolean hasAllPermissions() {
        // From API 29 the phone-state permission is no longer part of the required set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            return PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
                    && PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        }

    }

    /**
     * Shows at most one dialog per call. Below API 29, a missing phone-state permission returns
     * early, so storage is examined only on a later call once phone state is held.
     */
    private void checkAndRequest() {
        Logger.debug("tag", "showDialogFirst");
        //判断权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean hasStoragePermission = PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (!hasStoragePermission) {
                Logger.debug("tag", "showDialogFirst3");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The rationale check returns false both before any request and after "don't
                    // ask again". In either case the dialog leads to app settings; it leads to a
                    // system re-request only when the check returns true.
                    if (activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // WRITE drives the rationale check, but READ_EXTERNAL_STORAGE is passed
                        // only to select the storage text in the dialog.
                        showPermissionDialog(Manifest.permission.READ_EXTERNAL_STORAGE, false);
                    } else {
                        showPermissionDialog(Manifest.permission.READ_EXTERNAL_STORAGE, true);
                    }

                }
            }

        } else {
            Logger.debug("tag", "showDialogFirst1");
            boolean hasIMEIPermission = PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            if (!hasIMEIPermission) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Same rule for phone state: rationale true re-requests, false opens settings.
                    if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                        showPermissionDialog(Manifest.permission.READ_PHONE_STATE, false);
                    } else {
                        showPermissionDialog(Manifest.permission.READ_PHONE_STATE, true);
                    }
                }
                Logger.debug("tag", "showDialogFirst2");
                return;
            }

            boolean hasStoragePermission = PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (!hasStoragePermission) {
                Logger.debug("tag", "showDialogFirst3");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionDialog(Manifest.permission.READ_EXTERNAL_STORAGE, false);
                    } else {
                        showPermissionDialog(Manifest.permission.READ_EXTERNAL_STORAGE, true);
                    }

                }
            }
        }
        Logger.debug("tag", "showDialogFirst4");

    }


    /**
     * Requests the whole set for the API level in one go, not only the missing ones.
     * Already-granted entries come back granted, so onGranted fires only when every entry is
     * granted.
     */
    private void requestPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        }

        PermissionUtils.requestPermissions(activity, permissions, new PermissionCallback() {
            @Override
            public void onGranted() {
                // Only a full grant reaches the listener. Denials end silently here and are picked
                // up by the next checkPermissions.
                if(listener!=null)listener.hasGetPermission(true);
            }

            @Override
            public void onDenied(List<String> denies, boolean denyWithNeverAsk) {
            }
        });
    }

    /**
     * Entry point, safe to call repeatedly (e.g. from onResume). It either notifies the listener
     * at once or starts the dialog flow.
     */
    public void checkPermissions() {

        if (!hasAllPermissions()) {
            checkAndRequest();
        } else {
            Logger.debug("tag", "MainActivity onResume() has permission");
            if(listener!=null) listener.hasGetPermission(true);
        }
    }

}
