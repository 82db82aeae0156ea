/*
 * Drives the base screen, DialogController, the event bus, the screen list and the numeric keypad
 * under Robolectric. The assertions check which callbacks a button reaches and in what order, and
 * which queued work remains afterwards. Each dialog test builds a BaseActivity, shows a dialog of
 * a numbered type with a Recorder, acts on it and idles the main looper before reading the
 * results.
 */
package com.fc.share.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.app.event.EventBus;
import com.app.event.EventListener;
import com.fc.share.ui.activity.transfermoment.TransferMomentUtil;
import com.fc.share.ui.adapter.DialogCallback;
import com.fc.share.ui.adapter.DialogController;
import com.fc.share.ui.view.KeyboardListener;
import com.fc.share.ui.view.NumKeyboard;
import com.fc.share.util.ActivityNavigator;
import com.feiniaokc.fc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Rules of the base screen, dialog buttons, the event bus and the keypad. */
@RunWith(RobolectricTestRunner.class)
public class FoundationRulesTest {

    /** Records which callback methods ran. */
    private static class Recorder extends DialogCallback {
        /**
         * Kept as a list so that assertions check the order of the calls, not just the set.
         */
        final List<String> calls = new ArrayList<String>();
        @Override public void onPositive() { calls.add("positive"); }
        @Override public void onNegative() { calls.add("negative"); }
        @Override public void onConfirm() { calls.add("confirm"); }
        @Override public void onCancel() { calls.add("cancel"); }
        @Override public void onClose() { calls.add("close"); }
        @Override public void onDismiss() { calls.add("dismiss"); }
        @Override public void onLeftClick() { calls.add("left"); }
        @Override public void onRightClick() { calls.add("right"); }
        @Override public void onSingleClick() { calls.add("single"); }
    }

    /**
     * Uses a new controller for every dialog. A buttonId of 0 means cancel through the controller
     * instead of a click. Idling afterwards lets posted callbacks run before the calls are read.
     */
    private static List<String> click(BaseActivity activity, int type, int buttonId) {
        Recorder recorder = new Recorder();
        DialogController controller = new DialogController(activity);
        controller.createDialog(type, recorder);
        controller.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (buttonId == 0) {
            controller.cancelDialog();
        } else {
            dialog.findViewById(buttonId).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return recorder.calls;
    }

    @Test
    public void dialogButtonsReachTheCallbackNamesTheScreensUse() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // left: cancel / negative; right: positive / confirm; single: confirm, positive and dismiss
        assertEquals("[left, negative, cancel]", click(activity, 1, R.id.dialog_btn_left).toString());
        // The type numbers pick which button layout each dialog has, and the ids are the buttons
        // of that layout.
        assertEquals("[right, positive, confirm]", click(activity, 15, R.id.dialog_btn_right).toString());
        assertEquals("[single, confirm, positive, dismiss]", click(activity, 3, R.id.dialog_btn).toString());
        assertEquals("[close]", click(activity, 12, R.id.dialog_btn_righttop).toString());
        // back or cancel: cancel then close
        assertEquals("[cancel, close]", click(activity, 2, 0).toString());
        // dismiss closes without reporting a cancel
        Recorder recorder = new Recorder();
        DialogController controller = new DialogController(activity);
        // Dismissing must close the dialog and call nothing on the callback.
        controller.createDialog(16, recorder);
        controller.show();
        controller.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.isShowing());
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void closingTheUpgradeDialogStopsItsFrameTimer() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        DialogController controller = new DialogController(activity);
        controller.createDialog(7, new Recorder());
        // Type 7 with a progress text starts the frame timer that this test watches.
        controller.setUpgradeProgressText("5");
        controller.show();
        controller.dismiss();
        // The real sleeps give a timer thread time to post. After the idle in between, nothing new
        // may have been queued on the main looper.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(700);
        assertTrue("no frames after the dialog closed", shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void closeEventReachesEveryScreenEvenWhenListenersLeaveDuringDelivery() {
        final List<String> got = new ArrayList<String>();
        EventListener first = new EventListener() {
            @Override
            public void onEvent(int what, int a1, int a2, Object o) {
                got.add("first " + what);
                // Each listener removes itself while the event is being delivered.
                EventBus.getInstance().unregister(this);
            }
        };
        EventListener second = new EventListener() {
            @Override
            public void onEvent(int what, int a1, int a2, Object o) {
                got.add("second " + what);
                EventBus.getInstance().unregister(this);
            }
        };
        EventBus.getInstance().register(first);
        EventBus.getInstance().register(second);
        EventBus.getInstance().post(108, 0, 0, null);
        // The first listener leaving must not make the bus skip the second one.
        assertEquals("[first 108, second 108]", got.toString());
        // Both are gone now, so a second post reaches no one and the count stays at 2.
        EventBus.getInstance().post(108, 0, 0, null);
        assertEquals(2, got.size());
    }

    @Test
    public void finishAllClosesEveryOpenScreenAndForegroundFollowsStartedScreens() {
        ActivityController<BaseActivity> a = Robolectric.buildActivity(BaseActivity.class).setup();
        ActivityController<BaseActivity> b = Robolectric.buildActivity(BaseActivity.class).setup();
        // The app counts as in the foreground while any built screen is started.
        assertTrue(TransferMomentUtil.isAppForeground(a.get(), a.get().getPackageName()));
        a.pause().stop();
        assertTrue("b is still started", TransferMomentUtil.isAppForeground(a.get(), a.get().getPackageName()));
        b.pause().stop();
        assertFalse(TransferMomentUtil.isAppForeground(a.get(), a.get().getPackageName()));
        // Asked twice so that the answer is shown not to change between calls.
        assertFalse(TransferMomentUtil.isAppForeground(a.get(), a.get().getPackageName()));

        // A null argument is accepted, and every open screen gets finished.
        ActivityNavigator.finishAll(null);
        assertTrue(a.get().isFinishing());
        assertTrue(b.get().isFinishing());
    }

    @Test
    public void keypadTapsReachTheListener() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final StringBuilder typed = new StringBuilder();
        NumKeyboard keyboard = new NumKeyboard(activity, new KeyboardListener() {
            @Override
            public void onInput(String digit) {
                typed.append(digit);
            }

            @Override
            public void onDelete() {
                // A delete is recorded as '<' so that its place among the digits shows in one
                // string.
                typed.append('<');
            }
        });
        assertFalse(keyboard.isShowing());
        keyboard.show();
        // The shown keypad is put into the activity's own view tree under the id rl.
        RelativeLayout pad = activity.findViewById(R.id.rl);
        assertNotNull(pad);
        pad.findViewById(R.id.num_7).performClick();
        pad.findViewById(R.id.num_0).performClick();
        pad.findViewById(R.id.num_back).performClick();
        // Taps on 7, 0 and delete arrive in order as "70<".
        assertEquals("70<", typed.toString());
    }
}
