/*
 * Stand-in for the UMeng analytics SDK entry point (outside code, not available here). Analytics
 * is not part of the app's jobs, so starting it does nothing.
 */
package aaa.aaa.bbb.um;

import android.content.Context;

public class UMExec {

    public static void initUM(Context context) {
    }
}
