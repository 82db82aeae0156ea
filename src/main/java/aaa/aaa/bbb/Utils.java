/*
 * Reflection helpers: one finds a no-argument method by name, and one chains a runtime permission
 * request to a reflective call of such a method on the activity.
 */
package aaa.aaa.bbb;

import aaa.aaa.bbb.permission.Action;
import aaa.aaa.bbb.permission.AndPermission;
import aaa.aaa.bbb.xy.XyUtil;

import android.app.Activity;

import java.lang.reflect.Method;
import java.util.List;

public class Utils {

    /**
     * A no-argument method of cls or a superclass; null when there is none.
     */
    public static Method _findMethod(Class cls, String name) {
        return XyUtil.xxFindMethod(cls, name);
    }

    /**
     * Requests the comma-separated permissions, then invokes methodName on the activity whatever
     * the answer; at once when every permission is already held.
     */
    public static void permission(final Activity activity, String permissions, final String methodName) {
        Action<List<String>> next = new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                // The same action is set for granted and denied, so the method runs once the
                // request ends, whatever the answer.
                invoke(activity, methodName);
            }
        };
        // split does not trim the parts, but AndPermission.start trims each name, so "a, b" still
        // checks both permissions.
        AndPermission.with(activity).runtime().permission(permissions.split(",")).onGranted(next).onDenied(next).start();
    }

    private static void invoke(Object target, String methodName) {
        try {
            // When no method matches, the next line throws; the catch only prints the trace, so a
            // wrong name produces no other visible effect.
            Method method = _findMethod(target.getClass(), methodName);
            // Needed so that private and protected methods can be invoked.
            method.setAccessible(true);
            method.invoke(target);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
