/* Stand-in for the face-verification service's SDK: set up once with the app's appid. */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        // Context and params are ignored here and nothing is set up, while the real SDK takes the
        // appid from the params string.
        return new SpeechUtility();
    }
}
