/*
 * Builder whose setters store permissions and two actions. start checks each permission against
 * the activity at that moment and then either reports at once or requests the missing ones through
 * a fragment. Setters must be called before start, because start reads the fields only when it
 * runs.
 */
package aaa.aaa.bbb.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.fc.share.permission.PermissionCallback;
import com.fc.share.permission.PermissionFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permission request: with(activity).runtime().permission(...).onGranted(a).onDenied(b).start().
 * Permissions already held go straight to onGranted; otherwise the system is asked through a
 * PermissionFragment and its answer picks the action.
 */
public class AndPermission {
    private final Activity activity;
    /**
     * Empty by default, so calling start without permission(...) finds nothing missing and calls
     * granted with an empty list.
     */
    private String[] permissions = new String[0];
    private Action<List<String>> granted;
    private Action<List<String>> denied;

    private AndPermission(Activity activity) {
        this.activity = activity;
    }

    public static AndPermission with(Activity activity) {
        return new AndPermission(activity);
    }

    /**
     * Returns the same builder and changes nothing.
     */
    public AndPermission runtime() {
        return this;
    }

    public AndPermission permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public AndPermission onGranted(Action<List<String>> action) {
        granted = action;
        return this;
    }

    public AndPermission onDenied(Action<List<String>> action) {
        denied = action;
        return this;
    }

    public void start() {
        final ArrayList<String> missing = new ArrayList<>();
        for (String p : permissions) {
            // Each name is trimmed, so names from a comma split that have spaces around them still
            // match.
            if (activity.checkSelfPermission(p.trim()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p.trim());
            }
        }
        if (missing.isEmpty()) {
            if (granted != null) {
                // On this path granted gets the names exactly as given, untrimmed, while the
                // request path passes the trimmed missing names.
                granted.onAction(Arrays.asList(permissions));
            }
            return;
        }
        PermissionFragment.newInstance(missing).request(activity, new PermissionCallback() {
            @Override
            public void onGranted() {
                if (granted != null) {
                    // Only the names that were missing are passed, not the ones that were already
                    // held.
                    granted.onAction(missing);
                }
            }

            @Override
            public void onDenied(List<String> list, boolean neverAsk) {
                if (denied != null) {
                    // denied receives the fragment's list; the neverAsk flag is not passed on.
                    denied.onAction(list);
                }
            }
        });
    }
}
