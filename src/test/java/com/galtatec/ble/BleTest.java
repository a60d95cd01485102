/*
 * Drives the "Ble" plugin through Host calls under Robolectric, and reads each call's JSON replies
 * in order. Robolectric shadows set up the Bluetooth adapter, network state, location, secure
 * settings, build tags and installed packages. Every test starts from a new Host with a
 * release-keys build and fine location granted, so a test only has to change the one condition it
 * checks.
 */
package com.galtatec.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.galtatec.KeyHolder;
import com.galtatec.face.MixedVerifyActivity;
import com.mybofeng.assist.Host;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private Host host;
    private Context context;

    @Before
    public void start() {
        // Each test gets its own Host, whose activity supplies the context used for the system
        // services below.
        host = new Host();
        context = host.activity.getApplicationContext();
        // A real phone's state: release build, location allowed.
        ShadowBuild.setTags("release-keys");
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void initTurnsTheAdapterOn() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Starting with the adapter off shows that init is what turns it on.
        adapter.disable();
        assertEquals("{}", host.call("Ble", "init").next());
        assertTrue(adapter.isEnabled());

        // Another call arrives before init's task runs (held at the adapter lookup).
        Host.Replies init;
        Host.Replies other;
        // Both calls are made inside the lock, so testConnect is issued while init is still
        // pending.
        synchronized (BluetoothAdapter.class) {
            init = host.call("Ble", "init");
            other = host.call("Ble", "testConnect");
        }
        assertEquals("{}", init.next());
        other.next();
        // The call that arrived during init still gets exactly one reply.
        assertTrue(other.none());
    }

    @Test
    public void testConnectTellsNoneFastAndSlow() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // No active network at all gives none.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("{\"result\":\"none\"}", host.call("Ble", "testConnect").next());

        // The mobile network becomes active, while Wi-Fi is listed but disconnected.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo wifiOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOff);
        // With Wi-Fi down, the cellular type decides: EDGE is slow and LTE is fast.
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("{\"result\":\"slow\"}", host.call("Ble", "testConnect").next());
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("{\"result\":\"fast\"}", host.call("Ble", "testConnect").next());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A connected Wi-Fi gives fast even with EDGE still set.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("{\"result\":\"fast\"}", host.call("Ble", "testConnect").next());
    }

    @Test
    public void scanBlueOpensTheCaptureScreenAndRepliesItsOutcome() throws Exception {
        Host.Replies replies = host.call("Ble", "scanBlue", "user1");
        // The plugin starts the capture screen for a result and passes the first argument as
        // authid.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(MixedVerifyActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("user1", started.intent.getStringExtra("authid"));

        ActivityController<MixedVerifyActivity> screen =
                Robolectric.buildActivity(MixedVerifyActivity.class, started.intent).setup();
        // Back finishes the screen, and its result is then handed to the host as the answer to the
        // request it made. A cancel replies fail with an empty time.
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowActivity shadow = shadowOf(screen.get());
        assertTrue(screen.get().isFinishing());
        shadowOf(host.activity).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals("{\"result\":\"fail\",\"time\":\"\",\"msg\":\"用户取消\"}", replies.next());
    }

    @Test
    public void getaddressRepliesThePositionOnACleanDevice() throws Exception {
        // mock_location is absent on Android 6 and later, "0" when off before that.
        for (String mockLocation : new String[] {null, "0"}) {
            Settings.Secure.putString(context.getContentResolver(), "mock_location", mockLocation);
            Host.Replies replies = host.call("Ble", "getaddress");
            // No reply comes until the location manager reports a fix, and the fix's coordinates
            // then come back as strings.
            assertTrue(replies.none());
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLongitude(116.5);
            location.setLatitude(39.25);
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
            assertEquals("{\"result\":\"success\",\"lng\":\"116.5\",\"lat\":\"39.25\"}", replies.next());
        }
    }

    @Test
    public void getaddressRefusesRootHookAndMockLocations() throws Exception {
        // Each step keeps the earlier conditions in place, so the changing reply shows which check
        // wins. The hook framework is reported over mock location, and a test-keys build over
        // both.
        Settings.Secure.putString(context.getContentResolver(), "mock_location", "1");
        assertEquals("{\"result\":\"请不要打开模拟gps开关\",\"lng\":\"invalid\",\"lat\":\"invalid\"}",
                host.call("Ble", "getaddress").next());

        PackageInfo xposed = new PackageInfo();
        // Installing this package name alone is enough to trigger the hook check.
        xposed.packageName = "de.robv.android.xposed.installer";
        shadowOf(context.getPackageManager()).installPackage(xposed);
        assertEquals("{\"result\":\"请不要安装hook框架\",\"lng\":\"invalid\",\"lat\":\"invalid\"}",
                host.call("Ble", "getaddress").next());

        ShadowBuild.setTags("test-keys");
        assertEquals("{\"result\":\"已经root手机无法签到\",\"lng\":\"invalid\",\"lat\":\"invalid\"}",
                host.call("Ble", "getaddress").next());
    }

    @Test
    public void getencryEncryptsTheAddressWithTheKey() throws Exception {
        KeyHolder.setKey("key");
        assertEquals("KiRDKSdDKCY=", host.call("Ble", "getencry", "x", "AA:BB:CC").next());
        assertEquals("WlRDWVc=", host.call("Ble", "getencry", "x", "11:22").next());
        KeyHolder.setKey("");
        assertEquals("QUE6QkI6Q0M=", host.call("Ble", "getencry", "x", "AA:BB:CC").next());
        // A missing address argument throws JSONException out of the call instead of producing a
        // reply.
        assertThrows(JSONException.class, () -> host.call("Ble", "getencry", "x"));
    }
}
