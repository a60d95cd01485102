/*
 * Holds one process-wide key string, read and replaced through static accessors.
 */
package com.galtatec;

public class KeyHolder {

    private static String key = "";

    public static String getKey() {
        return key;
    }

    public static void setKey(String key) {
        KeyHolder.key = key;
    }
}
