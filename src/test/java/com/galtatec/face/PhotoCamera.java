/*
 * Makes every takePicture call pass the bytes in photo straight to the jpeg callback, on the
 * caller's thread, and never calls the shutter or raw callbacks.
 */
package com.galtatec.face;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera in tests: Robolectric's camera, whose shot is the JPEG a test gives it
 * (Robolectric's own hands the callback an empty array). Named in robolectric.properties.
 */
@Implements(Camera.class)
public class PhotoCamera extends ShadowCamera {
    /**
     * Static, so it stays shared by every test until a test reassigns it; it starts empty.
     */
    static byte[] photo = new byte[0];

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        jpeg.onPictureTaken(photo, null);
    }
}
