/*
 * Checks the version status reported across simulated app starts, with the last seen version kept
 * in the "version" preferences.
 */
package com.galtatec;

import android.content.SharedPreferences;

import com.mybofeng.assist.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {
    /** Starts the app in a new process: a new checker, run by MyApplication. */
    private static int start() throws Exception {
        // Clearing the static singleton makes getInstance build a new checker, as a fresh process
        // would.
        Field instance = VersionChecker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MyApplication.getInstance().onCreate();
        return VersionChecker.getInstance().getVersionStatus();
    }

    @Test
    public void firstRunThenSameVersionThenChangedVersion() throws Exception {
        SharedPreferences stored = MyApplication.getInstance().getSharedPreferences("version", 0);
        assertEquals(1, start());
        assertEquals("1.0.0", stored.getString("lastVersion", ""));
        // A second start with the stored version unchanged reports 3.
        assertEquals(3, start());

        stored.edit().putString("lastVersion", "0.9").commit();
        // Rechecking on the same checker keeps its status. Only a new start notices the older
        // stored version, reports 2 and stores the current version.
        VersionChecker.getInstance().checkVersion();
        assertEquals(3, VersionChecker.getInstance().getVersionStatus());
        assertEquals(2, start());
        assertEquals("1.0.0", stored.getString("lastVersion", ""));
    }
}
