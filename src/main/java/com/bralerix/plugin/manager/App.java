package com.bralerix.plugin.manager;

import android.app.Application;
import android.content.Context;

/**
 * The Application. It keeps the application context, through which the views read prefs and log
 * events.
 */
public class App extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
