/*
 * Drives the "Face" plugin through Host calls under Robolectric. It covers taking photos with the
 * system camera app or MixedVerifyActivity, enrolling and verifying faces from files under the
 * app's data directory, deleting faces, and managing groups. Photos are made as JPEGs with ImageIO
 * and written where the plugin reads them, and each JSON reply is compared as text or parsed.
 * PhotoCamera supplies the shot when the capture screen's record button is pressed.
 */
package com.galtatec.face;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.mybofeng.assist.Host;
import com.mybofeng.assist.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceTest {
    private Host host;
    private String dataDir;

    @Before
    public void start() throws Exception {
        host = new Host();
        dataDir = host.activity.getApplicationInfo().dataDir;
        assertEquals("{\"result\":\"success\",\"msg\":\"{}\"}", host.call("Face", "init").next());
    }

    private static byte[] jpeg(int width, int height, int rgb) throws IOException {
        // Only the pixel at (0, 0) gets the color and the rest stay black, so two images made here
        // differ in one corner pixel.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private static String ok(String msg) {
        return "{\"result\":\"success\",\"msg\":" + JSONObject.quote(msg) + "}";
    }

    private static String fail(String msg) {
        return "{\"result\":\"fail\",\"msg\":" + JSONObject.quote(msg) + "}";
    }

    @Test
    public void takePicRegisterSavesTheCameraPhotoShrunkAndUpright() throws Exception {
        Host.Replies replies = host.call("Face", "takePic", "register");
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The camera app writes where EXTRA_OUTPUT points, so the test writes its photo there
        // itself.
        File output = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        write(output, jpeg(1600, 1200, 0xff0000));
        ExifInterface exif = new ExifInterface(output.getPath());
        // The ROTATE_90 tag marks the landscape 1600x1200 photo as portrait.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals(ok(dataDir + "/register.jpg"), replies.next());
        // The saved file is 600x800: turned upright and shrunk so that the long side is 800.
        BufferedImage saved = ImageIO.read(new File(dataDir, "register.jpg"));
        assertEquals(600, saved.getWidth());
        assertEquals(800, saved.getHeight());

        replies = host.call("Face", "takePic", "register");
        started = shadowOf(host.activity).getNextStartedActivityForResult();
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(fail("用户取消"), replies.next());
    }

    /**
     * replies is a one-slot array so the helper can hand back the call's reply stream along with
     * the screen.
     */
    private ActivityController<MixedVerifyActivity> openScreen(String param, Host.Replies[] replies)
            throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera at 270 gives a display orientation of 90 on a screen at rotation 0,
        // through CameraHelper.getDisplayOrientation.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        replies[0] = host.call("Face", "takePic", param);
        Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        ActivityController<MixedVerifyActivity> screen =
                Robolectric.buildActivity(MixedVerifyActivity.class, intent).setup();
        // The surface callback is called directly, so the screen goes on as if its preview surface
        // had been created.
        screen.get().surfaceCreated(null);
        return screen;
    }

    private void returnResult(MixedVerifyActivity screen) {
        assertTrue(screen.isFinishing());
        ShadowActivity shadow = shadowOf(screen);
        // The screen's result code and data go back to the host as the outcome of its request.
        shadowOf(host.activity).receiveResult(new Intent(host.activity, MixedVerifyActivity.class),
                shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void takePicVerifyTakesThePhotoWithTheRecordButton() throws Exception {
        Host.Replies[] replies = new Host.Replies[1];
        ActivityController<MixedVerifyActivity> screen = openScreen("verify,300", replies);
        PhotoCamera.photo = jpeg(1600, 1200, 0x00ff00);
        screen.get().findViewById(R.id.btn_record).performClick();
        // Runs the main looper's queued work for 300 ms of fake time before the screen is checked
        // as finishing.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        returnResult(screen.get());

        JSONObject reply = new JSONObject(replies[0].next());
        assertEquals("success", reply.getString("result"));
        // The reply's time must fall under the 300 given after the comma in the parameter.
        assertTrue(reply.getInt("time") > 0 && reply.getInt("time") < 300);
        BufferedImage saved = ImageIO.read(new File(dataDir + "/files/" + reply.getString("msg")));
        // The 1600x1200 shot is turned upright and scaled by 600/1600, which gives 450x600.
        assertEquals(450, saved.getWidth());
        assertEquals(600, saved.getHeight());

        // A photo that can't be written is a failure: files/ stands as a plain file here.
        File files = new File(dataDir, "files");
        // The old photos go first, because File.delete fails on a folder that still holds files.
        for (File photo : files.listFiles()) {
            photo.delete();
        }
        files.delete();
        files.createNewFile();
        screen = openScreen("verify,300", replies);
        // No new photo is set, so PhotoCamera hands over the last one again.
        screen.get().findViewById(R.id.btn_record).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        returnResult(screen.get());
        assertEquals("fail", new JSONObject(replies[0].next()).getString("result"));
    }

    @Test
    public void takePicVerifyFailsOnTimeOutAndBackKey() throws Exception {
        Host.Replies[] replies = new Host.Replies[1];
        ActivityController<MixedVerifyActivity> screen = openScreen("verify", replies);
        // A parameter without a time limit, together with 30 seconds of looper time, runs the
        // screen into its time-out.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        returnResult(screen.get());
        assertEquals("{\"result\":\"fail\",\"time\":\"\",\"msg\":\"超时,请在拍摄倒数时间内完成拍摄\"}", replies[0].next());

        screen = openScreen("verify,300", replies);
        // Back cancels, with an empty time and the cancel message.
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        returnResult(screen.get());
        assertEquals("{\"result\":\"fail\",\"time\":\"\",\"msg\":\"用户取消\"}", replies[0].next());
    }

    @Test
    public void registerThenVerifyAcceptsOnlyTheSamePhoto() throws Exception {
        // All the faces are 64x64 and differ only in the corner pixel's color.
        byte[] face = jpeg(64, 64, 0x123456);
        File registered = write(new File(dataDir, "register.jpg"), face);
        write(new File(dataDir, "files/same.jpg"), face);
        write(new File(dataDir, "files/other.jpg"), jpeg(64, 64, 0x654321));
        write(new File(dataDir, "x.jpg"), face);
        write(new File(dataDir, "files/empty.jpg"), new byte[0]);

        // Verifying before alice is registered fails with code 1.
        assertEquals(fail("错误代码:" + 1), host.call("Face", "verify", "alice", "same.jpg").next());
        // register takes a full path, while verify takes a name looked up under files/.
        assertEquals(ok(""), host.call("Face", "register", "alice", registered.getPath()).next());
        assertEquals(ok(""), host.call("Face", "verify", "alice", "same.jpg").next());
        // A copy that differs in one pixel's color is rejected, and an empty file fails with code
        // 4.
        assertEquals(fail("验证失败"), host.call("Face", "verify", "alice", "other.jpg").next());
        assertEquals(fail("错误代码:4"), host.call("Face", "verify", "alice", "empty.jpg").next());
        // A name that climbs out of files/ to an exact copy of the registered face is still
        // rejected.
        assertEquals(fail("验证失败"), host.call("Face", "verify", "alice", "../x.jpg").next());
    }

    @Test
    public void deleteRemovesAnEnrolledFaceOnly() throws Exception {
        File registered = write(new File(dataDir, "register.jpg"), jpeg(64, 64, 0x123456));
        host.call("Face", "register", "bob", registered.getPath()).next();
        assertEquals(ok(""), host.call("Face", "delete", "bob").next());
        // Deleting the same id twice fails the second time.
        assertTrue(host.call("Face", "delete", "bob").next().startsWith("{\"result\":\"fail\""));
    }

    @Test
    public void groupsAreCreatedFilledQueriedAndDeleted() throws Exception {
        // createGroup's msg is the new group's id, which every call below uses.
        String groupId = new JSONObject(host.call("Face", "createGroup", "carol", "team").next()).getString("msg");
        assertEquals(ok(""), host.call("Face", "addGroupMember", "dave", groupId).next());
        // queryGroupMember's msg is itself JSON text, parsed again to reach its person array.
        String members = new JSONObject(host.call("Face", "queryGroupMember", groupId).next()).getString("msg");
        assertEquals("dave", new JSONObject(members).getJSONArray("person").getJSONObject(0).getString("auth_id"));
        assertEquals(ok(""), host.call("Face", "deleteGroupMember", "dave", groupId).next());
        assertEquals(ok(""), host.call("Face", "deleteGroup", groupId, "").next());
        assertTrue(host.call("Face", "queryGroupMember", groupId).next().startsWith("{\"result\":\"fail\""));
    }
}
