/*
 * Keeps a static handle to the running application and runs the version check once the application
 * is created.
 */
package com.mybofeng.assist;

import android.app.Application;

import com.galtatec.VersionChecker;

/**
 * The application class: VersionChecker reads the running instance, and the version status is
 * checked once at start.
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before checkVersion, which reaches the application through getInstance.
        instance = this;
        VersionChecker.getInstance().checkVersion();
    }
}
