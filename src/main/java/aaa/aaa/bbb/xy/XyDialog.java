/*
 * Shows a full-screen dialog that the user cannot cancel. Its WebView displays an HTML file from
 * the app's assets, and the dialog closes only when the user accepts. onCreate sizes the window,
 * inflates a layout found by resource name and passes it to onViewCreated. onViewCreated sets up
 * the WebView and one of two button layouts, chosen by the xy_mode string resource. Accepting
 * commits false under key into the preferences file also named key, dismisses the dialog and
 * forwards the click to the listener given through setOnClickListener, if there is one. XyUtil
 * reads that same flag to decide whether to show the dialog again.
 */
package aaa.aaa.bbb.xy;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class XyDialog extends Dialog {

    private final String fileName;
    /**
     * Used both as the preferences file name and as the boolean entry inside that file.
     */
    private final String key;
    /**
     * Read only when a button is clicked, so it may be set before or after show; when it is null,
     * accepting just closes the dialog.
     */
    private View.OnClickListener listener;

    public XyDialog(Context context, String fileName, String key) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Together with setCanceledOnTouchOutside in onCreate, this blocks the back key and
        // outside touches, leaving the accept button as the only way to close the dialog.
        setCancelable(false);
        this.fileName = fileName;
        this.key = key;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Stretch the window over the whole screen instead of wrapping the content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        View v = onCreateView();
        setContentView(v);
        onViewCreated(v);
    }

    public View onCreateView() {
        // The layout is looked up by name in the host app's package at run time, so the app must
        // ship a layout called xy_user_dialog whose views carry framework ids such as
        // android:id/content, android:id/checkbox and android:id/button1.
        int id = getContext().getResources().getIdentifier("xy_user_dialog", "layout", getContext().getPackageName());
        return View.inflate(getContext(), id, null);
    }

    public void onViewCreated(View v) {
        WebView w = (WebView) v.findViewById(android.R.id.content);

        w.setSaveEnabled(true);
        w.setHorizontalScrollBarEnabled(true);
        w.setVerticalScrollBarEnabled(true);
        WebSettings settings = w.getSettings();
        settings.setDomStorageEnabled(true);
        w.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // JavaScript, windows opened by script and DOM storage are all enabled for the loaded
        // page.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        w.loadUrl("file:///android_asset/" + fileName);


        // Mode "1" (the default when the string resource is missing) requires ticking the checkbox first
        String mode = "1";
        int identifier = v.getResources().getIdentifier("xy_mode", "string", v.getContext().getPackageName());
        if (identifier > 0) {
            mode = v.getResources().getString(identifier);
        }

        // Any other value, e.g. "0", takes the two-button branch with no checkbox.
        if ("1".equals(mode)) {
            v.findViewById(android.R.id.icon1).setVisibility(View.VISIBLE);
            v.findViewById(android.R.id.icon2).setVisibility(View.GONE);

            CheckBox box = (CheckBox) v.findViewById(android.R.id.checkbox);
            final View btnOk = v.findViewById(android.R.id.button1);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The accept button is usable only while the box is checked.
                    btnOk.setEnabled(isChecked);
                    btnOk.setBackgroundColor(isChecked ? 0xFF3CD194 : 0xFF666666);
                }
            });

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit writes synchronously, so the flag is stored before the dialog closes
                    // and the listener runs; the listener receives the clicked button view.
                    getContext().getSharedPreferences(key, Context.MODE_PRIVATE).edit().putBoolean(key, false).commit();
                    dismiss();
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
            // setChecked(false) fires the change listener only when the state actually changes,
            // and the box may already be unchecked, so the disabled state is applied explicitly.
            box.setChecked(false);
            btnOk.setEnabled(false);
            btnOk.setBackgroundColor(0xFF666666);

        } else {
            v.findViewById(android.R.id.icon1).setVisibility(View.GONE);
            v.findViewById(android.R.id.icon2).setVisibility(View.VISIBLE);

            // Both buttons accept in the same way, so either one stores the flag and closes the
            // dialog.
            View.OnClickListener acceptListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().getSharedPreferences(key, Context.MODE_PRIVATE).edit().putBoolean(key, false).commit();

                    dismiss();
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            };
            View btn2 = v.findViewById(android.R.id.button2);
            View btn3 = v.findViewById(android.R.id.button3);
            btn2.setOnClickListener(acceptListener);
            btn3.setOnClickListener(acceptListener);

        }


    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}
