/*
 * Compares the app's current version name with the one saved in private preferences, to tell
 * whether no version was saved yet, the saved one differs, or nothing changed. checkVersion does
 * this once per instance. It keeps the result as a status code and saves the new name whenever it
 * differs or is missing. getVersionStatus reads that code afterward.
 */
package com.galtatec;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mybofeng.assist.MyApplication;

public class VersionChecker {
    private static VersionChecker instance;
    private boolean initialized = false;
    private SharedPreferences preferences;
    /**
     * 1 means no saved version, 2 a different saved version, 3 unchanged; calls made before
     * checkVersion see 3.
     */
    private int versionStatus = 3;

    public static VersionChecker getInstance() {
        if (instance == null) {
            instance = new VersionChecker();
        }
        return instance;
    }

    public static String getAppVersionName() {
        try {
            return MyApplication.getInstance().getPackageManager().getPackageInfo(MyApplication.getInstance().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void checkVersion() {
        if (!this.initialized) {
            this.initialized = true;
            this.preferences = MyApplication.getInstance().getSharedPreferences("version", Context.MODE_PRIVATE);
            String lastVersion = this.preferences.getString("lastVersion", "");
            String appVersionName = getAppVersionName();
            if (TextUtils.isEmpty(lastVersion)) {
                this.versionStatus = 1;
            } else if (appVersionName.equals(lastVersion)) {
                this.versionStatus = 3;
                return;
            } else {
                this.versionStatus = 2;
            }
            this.preferences.edit().putString("lastVersion", appVersionName).commit();
        }
    }

    public int getVersionStatus() {
        return this.versionStatus;
    }
}
