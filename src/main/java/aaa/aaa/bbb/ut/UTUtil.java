/*
 * Schedules a reflective call of a named no-argument method on the main looper, after a delay
 * given as text.
 */
package aaa.aaa.bbb.ut;

import aaa.aaa.bbb.xy.XyUtil;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public class UTUtil {

    /**
     * Invokes the no-argument method named methodName on target after millis, on the main thread.
     * Protected and private methods of target's class chain are reached too.
     */
    public static void postDelayed(String millis, final Object target, final String methodName) {
        // millis is parsed before posting, so text that is not a number throws
        // NumberFormatException to the caller instead of reaching the catch below; the Runnable
        // keeps target alive until it runs.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // When no method matches, the next line throws, and the catch only prints the
                    // trace.
                    Method method = XyUtil.xxFindMethod(target.getClass(), methodName);
                    method.setAccessible(true);
                    method.invoke(target);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, Long.parseLong(millis));
    }
}
