/*
 * Shows a non-cancelable progress dialog over the activity and reports the outcome through the
 * ActionCallback passed to start. Type 1 moves a horizontal bar to 100 on a main-thread timer.
 * Every other type posts the user id and token to the share-config call and stores the parsed
 * reply in AppConfig.config. Both paths end in finish, which dismisses the dialog and then calls
 * onComplete or onFailed, so start must run before any result arrives.
 */
package com.fc.share.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.fc.share.data.AppConfig;
import com.google.gson.Gson;
import com.lib.http.Encryptor;
import com.lib.http.HttpClient;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * A blocking progress dialog over a start-up step. Type 1: the start-up progress, which runs to
 * 100% and completes. Type 3: loads the share settings from the server into AppConfig.config.
 * The callback is always called on the main thread, after the dialog is gone.
 */
public class LoadDialog {
    /** The server call of type 3. */
    public static final String SHARE_CONFIG_URL = "https://api.example/api/app/v1/share_config";

    private final Activity activity;
    private final int type;
    /**
     * Bound to the main looper, so every bar step and every network result hand-off runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog dialog;
    private ActionCallback callback;
    /**
     * Bar value for type 1; each run of step adds 10.
     */
    private int progress;

    public LoadDialog(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    public void start(int value, ActionCallback callback) {
        this.callback = callback;
        dialog = new ProgressDialog(activity);
        // Neither back nor an outside tap closes the dialog, so it goes away only in finish.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (type == 1) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setMessage("正在加载...");
            showDialog();
            handler.postDelayed(step, 50);
        } else {
            dialog.setMessage("正在加载...");
            showDialog();
            loadShareConfig();
        }
    }

    private void showDialog() {
        // When the activity is finishing the dialog is not shown, but the work still runs; finish
        // then skips dismiss because isShowing is false.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Runs every 50 ms, giving 10, 20, … 100; at 100 the repost stops and finish(true)
            // runs, about half a second after start.
            progress += 10;
            dialog.setProgress(progress);
            if (progress < 100) {
                handler.postDelayed(this, 50);
            } else {
                finish(true);
            }
        }
    };

    private void loadShareConfig() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("IDUser", AppConfig.userId);
        params.put("token", AppConfig.token);
        // The parameter map is encrypted before it is posted; the reply comes back to the callback
        // below.
        HttpClient.getInstance().post(activity, SHARE_CONFIG_URL, Encryptor.encrypt(params, "ENCRYPTION_KEY"), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure leads to onFailed.
                finishOnMain(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean ok = false;
                try {
                    // ok becomes true only if the status is 200, the body has a "data" object and
                    // Gson yields a config whose share is set. In every other case
                    // AppConfig.config keeps its earlier value.
                    if (response.code() == 200) {
                        JSONObject data = new JSONObject(response.body().string()).optJSONObject("data");
                        AppConfig.Config config = data == null ? null : new Gson().fromJson(data.toString(), AppConfig.Config.class);
                        if (config != null && config.share != null) {
                            AppConfig.config = config;
                            ok = true;
                        }
                    }
                } catch (Exception e) {
                    // A body that fails to parse is logged and counted as a failure instead of
                    // escaping the callback.
                    Logger.e("LoadDialog", "share config: " + e);
                } finally {
                    // Closed in every case, before the result is handed on.
                    response.close();
                }
                finishOnMain(ok);
            }
        });
    }

    private void finishOnMain(final boolean ok) {
        // The reply may arrive off the main thread; posting keeps the dialog and the callback on
        // the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                finish(ok);
            }
        });
    }

    private void finish(boolean ok) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (ok) {
            callback.onComplete();
        } else {
            callback.onFailed();
        }
    }
}
