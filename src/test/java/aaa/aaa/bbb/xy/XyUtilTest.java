/*
 * Checks XyUtil's agreement dialogs under Robolectric. Acceptance is seeded directly in shared
 * preferences. Dialogs are counted through ShadowDialog. The callback is passed as this object
 * plus a method name, and every run of that method adds one to calls.
 */
package aaa.aaa.bbb.xy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** How the agreement flags pick dialogs and when the callback runs. */
@RunWith(RobolectricTestRunner.class)
public class XyUtilTest {
    public int calls;

    /**
     * Named by the string "next" in the calls below, so a rename must change those strings too.
     */
    private void next() {
        calls++;
    }

    private void accept(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // Both the preference file and the key are name + ".key", and the stored value false is
        // what these tests treat as accepted. commit() writes synchronously, so XyUtil sees the
        // value at once.
        app.getSharedPreferences(name + ".key", 0).edit().putBoolean(name + ".key", false).commit();
    }

    @Test
    public void acceptedAgreementsRunTheCallbackAtOnce() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        accept("yhxy");
        accept("yszc");
        // Both agreements are already accepted, so flags "1,0" show no dialog and the callback
        // runs at once, exactly once.
        XyUtil.showXyDialogFlagCallback(a, "0", "1,0", this, "next");
        assertEquals(1, calls);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void lastFlagCarriesTheCallbackAndUnknownFlagsShowNothing() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Nothing is accepted yet, so each of the two flags opens its own dialog.
        XyUtil.showXyDialogFlagCallback(a, "0", "1,0", this, "next");
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        Dialog top = ShadowDialog.getLatestDialog();
        ((CheckBox) top.findViewById(android.R.id.checkbox)).setChecked(true);
        top.findViewById(android.R.id.button1).performClick();
        assertEquals("the privacy dialog on top has no callback", 0, calls);
        Dialog first = ShadowDialog.getShownDialogs().get(0);
        // The confirm button stays disabled until the checkbox is ticked.
        assertTrue(!first.findViewById(android.R.id.button1).isEnabled());
        ((CheckBox) first.findViewById(android.R.id.checkbox)).setChecked(true);
        first.findViewById(android.R.id.button1).performClick();
        assertEquals(1, calls);

        // An unknown last flag, 5, shows nothing and does not run the callback either.
        XyUtil.showXyDialogFlagCallback(a, "0", "0,5", this, "next");
        assertEquals(1, calls);
        // A list with no flags runs the callback at once.
        XyUtil.showXyDialogFlagCallback(a, "0", ",", this, "next");
        assertEquals(2, calls);
    }

    @Test
    public void modeOneShowsEvenWhenAccepted() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        accept("yhxy-yszc");
        // Mode "0" respects the stored acceptance under "yhxy-yszc", while mode "1" shows the
        // dialog anyway.
        XyUtil.showXyDialogFlag(a, "0", "2");
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        XyUtil.showXyDialogFlag(a, "1", "2");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
