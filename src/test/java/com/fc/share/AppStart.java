/*
 * Finds the launcher by querying the package manager for MAIN/LAUNCHER in the app's own package
 * and builds it with a matching explicit intent. It then advances the main looper in small steps
 * so posted work and timers run. Activities started along the way are only logged, never built.
 * The launcher's window and every dialog still showing are drawn, in order, onto one bitmap, and
 * the texts of each window are printed from its view tree.
 */
package com.fc.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start on its host: builds the launcher activity named by the manifest's MAIN/LAUNCHER
 * entry (the host creates the Application first), runs the main looper for start.seconds of app
 * time (default 5), writes target/start.png of the screen with any dialogs on top and prints the
 * visible texts. It does the host's part only: no clicks.
 * Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first match is used; with no launcher entry get(0) throws and the run fails.
        ActivityInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        // The explicit component makes the built activity's intent look like a real launch.
        launch.setComponent(new ComponentName(info.packageName, info.name));
        System.out.println("Launcher: " + info.name + " (application " + app.getClass().getName() + ")");

        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();
        long seconds = Long.getLong("start.seconds", 5);
        // Each round moves app time 100 ms, so the default 5 s is 50 rounds. The 10 ms real sleep
        // gives background threads time to post their results.
        for (long i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }

        Activity top = activity;
        Intent next;
        // Drains the queue of started intents and only prints them, so top stays the launcher
        // activity.
        while ((next = shadowOf(top).getNextStartedActivity()) != null) {
            System.out.println("Started: " + next.getComponent());
        }
        List<View> roots = new ArrayList<>();
        roots.add(top.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs already dismissed are left out of the picture.
            if (d.isShowing()) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        View screen = roots.get(0);
        // The activity's decor view sets the bitmap size; every other window is drawn onto the
        // same canvas.
        int w = screen.getWidth(), h = screen.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            // A dialog window of a different size is measured and laid out exactly at the screen
            // size, so it is drawn over the whole canvas rather than at its own size.
            if (root.getWidth() != w || root.getHeight() != h) {
                root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, w, h);
            }
            // Drawn in list order: the activity first, then dialogs in the order they were shown,
            // so later windows cover earlier ones.
            root.draw(canvas);
            System.out.println("== window " + (root == screen ? top.getClass().getName() : "dialog"));
            printTexts(root);
        }
        File out = new File("target/start.png");
        // Creates target/ if it does not exist yet.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View v) {
        // A hidden view is skipped together with all its children.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof WebView) {
            // A web view is reported by its url, since its content has no TextView to print.
            System.out.println("  [page] " + ((WebView) v).getUrl());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }
}
