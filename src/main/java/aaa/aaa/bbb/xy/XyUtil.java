/*
 * Decides which agreement dialogs to show from a comma-separated list of flags, and can call a
 * no-argument method on a target object once the user accepts. Each flag maps to a base name: "0"
 * to yhxy, "1" to yszc and "2" to yhxy-yszc. From that name come the asset file name.html and the
 * preference key name.key, both shared with XyDialog. A dialog is skipped when mode is not "1" and
 * its stored flag is already false. The callback variant attaches the callback only to the dialog
 * for the last flag, or runs it at once when that dialog is skipped.
 */
package aaa.aaa.bbb.xy;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.lang.reflect.Method;

public class XyUtil {

    private static String NAME_YHXY = "yhxy";
    private static String NAME_YSZC = "yszc";
    private static String NAME_XYALL = "yhxy-yszc";

    private static void showXyDialog(Context c, String name, String mode) {
        // For "yszc" this gives yszc.html and the key yszc.key.
        String fileName = name + ".html";
        String key = name + ".key";
        SharedPreferences sharedPreferences = c.getSharedPreferences(key, Context.MODE_PRIVATE);
        if (mode.equals("1") || sharedPreferences.getBoolean(key, true)) {
            // show when mode is "1" or the dialog has not been accepted yet
            XyDialog dialog = new XyDialog(c, fileName, key);
            dialog.show();
        }
    }

    private static void showXyDialogCallback(Context c, String name, String mode, final View.OnClickListener listener) {
        String fileName = name + ".html";
        String key = name + ".key";
        SharedPreferences sharedPreferences = c.getSharedPreferences(key, Context.MODE_PRIVATE);
        if (mode.equals("1") || sharedPreferences.getBoolean(key, true)) {
            // show when mode is "1" or the dialog has not been accepted yet
            XyDialog dialog = new XyDialog(c, fileName, key);
            dialog.setOnClickListener(listener);
            dialog.show();
        } else {
            // The dialog is skipped, so the callback runs immediately with a null view, as if the
            // user had already accepted.
            listener.onClick(null);
        }
    }

    public static void showXyDialogFlag(Context c, String mode, String fileFlag) {
        // Flags other than 0, 1 or 2 are ignored; "0,2" shows yhxy and then yhxy-yszc.
        String[] split = fileFlag.split(",");
        for (String flag : split) {
            if ("0".equals(flag)) {
                showXyDialog(c, NAME_YHXY, mode);
            } else if ("1".equals(flag)) {
                showXyDialog(c, NAME_YSZC, mode);
            } else if ("2".equals(flag)) {
                showXyDialog(c, NAME_XYALL, mode);
            }
        }
    }

    public static void showXyDialogFlagCallback(Context c, String mode, String fileFlag, final Object target, final String methodName) {
        String[] split = fileFlag.split(",");
        // split drops trailing empty strings, so only input made entirely of commas, such as ",",
        // gives length 0. An empty string gives one empty flag, which matches nothing, so the
        // callback never runs.
        if (split.length == 0) {
            try {
                Method method = xxFindMethod(target.getClass(), methodName);
                method.setAccessible(true);
                method.invoke(target);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Method method = xxFindMethod(target.getClass(), methodName);
                    method.setAccessible(true);
                    method.invoke(target);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Only the last flag's dialog carries the callback: for "0,1" the yszc dialog runs it on
        // accept, and the yhxy dialog is shown after it without one.
        String flag = split[split.length - 1];
        if ("0".equals(flag)) {
            showXyDialogCallback(c, NAME_YHXY, mode, listener);
        } else if ("1".equals(flag)) {
            showXyDialogCallback(c, NAME_YSZC, mode, listener);
        } else if ("2".equals(flag)) {
            showXyDialogCallback(c, NAME_XYALL, mode, listener);
        }

        for (int i = 0; i < split.length - 1; i++) {
            String str = split[i];
            if ("0".equals(str)) {
                showXyDialog(c, NAME_YHXY, mode);
            } else if ("1".equals(str)) {
                showXyDialog(c, NAME_YSZC, mode);
            } else if ("2".equals(str)) {
                showXyDialog(c, NAME_XYALL, mode);
            }
        }
    }

    /**
     * Looks up a declared no-argument method of any visibility, walking up the superclasses and
     * stopping before Object. It returns null when no such method is found, and the caller's catch
     * then prints the exception that follows.
     */
    public static Method xxFindMethod(Class clazz, String methodName) {
        Method method = null;
        try {
            method = clazz.getDeclaredMethod(methodName);
        } catch (Exception e) {
        }
        if (method == null && clazz.getSuperclass() != Object.class) {
            method = xxFindMethod(clazz.getSuperclass(), methodName);
        }
        return method;
    }
}
