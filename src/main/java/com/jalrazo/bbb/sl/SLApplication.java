package com.jalrazo.bbb.sl;

import android.app.Application;

/**
 * Base of the app's Application class.
 */
public class SLApplication extends Application {
}
