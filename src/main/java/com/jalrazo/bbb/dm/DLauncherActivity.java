package com.jalrazo.bbb.dm;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrazo.bbb.bb.appinfo.AppInfoProvider;

/**
 * Launcher that shows the app's icon, name and description. Its setContentView call also adds the
 * inherited ad overlay.
 */
public class DLauncherActivity extends DInsertSplashActivity {

    protected void initContent() {
        throw new AbstractMethodError();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInfoProvider appInfoProvider = new AppInfoProvider(this);
        // The layout needs views with the android icon, text1 and text2 ids, or findViewById
        // returns null and the setters below throw.
        View view = View.inflate(this, getIdentifier("aaa_activity_launcher", "layout"), null);
        ImageView icon = view.findViewById(android.R.id.icon);
        TextView nameView = view.findViewById(android.R.id.text1);
        TextView descriptionView = view.findViewById(android.R.id.text2);
        icon.setImageDrawable(appInfoProvider.getIcon(getPackageName()));
        nameView.setText(appInfoProvider.getAppName(getPackageName()));
        descriptionView.setText(appInfoProvider.getDescription(getPackageName()));
        setContentView(view);
    }


}
