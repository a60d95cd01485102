/*
 * Stand-in for the root-detection library that Ble's getaddress calls: the library's own checks
 * carry other names, so this small replacement answers the one call, a(). Own code.
 */
package com.scottyab.rootbeer;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class RootBeer {
    private static final String[] SU_FOLDERS = {
            "/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/", "/data/local/xbin/",
            "/data/local/bin/", "/system/sd/xbin/", "/data/local/"
    };

    public RootBeer(Context context) {
    }

    /**
     * True when the device looks rooted: a test-keys build, or an su binary in a system folder.
     */
    public boolean a() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String folder : SU_FOLDERS) {
            if (new File(folder + "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
