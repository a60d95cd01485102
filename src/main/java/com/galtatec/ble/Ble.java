/*
 * Bridges JavaScript calls to native device checks and actions through Cordova, with execute
 * dispatching on the action string. Each reply is an OK result whose callback is kept open, so one
 * JavaScript callback can receive later messages. getaddress allows a single GPS fix only after
 * root, package-name, hook-framework and mock-location checks pass, and answers with a message and
 * invalid coordinates at the first failure. scanBlue starts a capture activity whose outcome
 * returns through onActivityResult. getencry hands a value to a native routine keyed by KeyHolder.
 */
package com.galtatec.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.galtatec.KeyHolder;
import com.galtatec.face.MixedVerifyActivity;
import com.scottyab.rootbeer.RootBeer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ble extends CordovaPlugin {
    /**
     * Implemented in the native library loaded by the static block below; it takes the KeyHolder
     * key and an input string and returns the text that getencry sends back.
     */
    private native String GetEncy(String key, String input);

    private boolean enabled = false;
    private CallbackContext callbackContext;
    private String blueName = null; // 设定的蓝牙设备名称
    private boolean discoverable = false; // 设定的蓝牙discoverable
    private Runnable pendingTask = null;
    private Handler handler = new Handler();

    /**
     * Package name that getaddress compares with the running app's own name; it is kept
     * Base64-encoded and decoded when each plugin instance is built.
     */
    String targetPackage = new String(Base64.decode("Y29tLm15Ym9mZW5nLmFzc2lzdA", Base64.DEFAULT));

    static {
        // Runs when the class is initialized, so GetEncy is bound before any action can call it;
        // if the library cannot be loaded, class initialization fails and the plugin cannot be
        // created.
        System.loadLibrary("native-lib");
    }

    /**
     * True if any of three probes finds Xposed or Substrate; evaluation short-circuits, so the
     * installed-app scan runs first and the memory-map and stack probes run only if it finds
     * nothing.
     */
    public static boolean isHookFrameworkPresent(Context context) {
        return Ble.hasHookAppInstalled(context) || Ble.hasHookInMaps() || Ble.hasHookInStackTrace();
    }

    /**
     * Case-insensitive comparison of the running package name with pName; getaddress refuses to
     * report a location when they differ.
     */
    private boolean isCurrentPackage(Context context, String pName) {
        String pkgName = context.getPackageName();
        if (pkgName.equalsIgnoreCase(pName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each line of /proc/<pid>/maps describes one mapped region, with the backing file path as its
     * last space-separated field. Only lines ending in .so or .jar are kept, and the set drops
     * repeated mappings of the same file before the names are searched. Any read or parse error is
     * logged and treated as no hook found.
     */
    private static boolean hasHookInMaps() {
        try {
            Set<String> libs = new HashSet<String>();
            int pid = android.os.Process.myPid();
            String mapName = "/proc/" + pid + "/maps";
            BufferedReader reader = new BufferedReader(new FileReader(mapName));
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (line.endsWith(".so") || line.endsWith(".jar")) {
                    int n = line.lastIndexOf(" ");
                    libs.add(line.substring(n + 1));
                }
            }
            reader.close();
            for (String lib : libs) {
                // A kept path containing the Substrate package name or XposedBridge.jar counts as
                // a hook, and the first match returns at once.
                if (lib.contains("com.saurik.substrate")) {
                    Log.wtf("HookDetection", "Substrate shared object found: " + lib);
                    return true;
                }
                if (lib.contains("XposedBridge.jar")) {
                    Log.wtf("HookDetection", "Xposed JAR found: " + lib);
                    return true;
                }
            }
        } catch (Exception e) {
            Log.wtf("HookDetection", e.toString());
        }
        return false;
    }

    private static boolean hasHookInStackTrace() {
        try {
            // Throwing and immediately catching captures the current call stack so its frames can
            // be inspected.
            throw new Exception("findhook");
        } catch (Exception e) {
            // A second ZygoteInit frame is taken as a sign of Substrate; the count reaches 2 at
            // the second matching frame and returns before any later frames are checked.
            int zygoteInitCount = 0;
            for (final StackTraceElement stackTraceElement : e.getStackTrace()) {
                if (stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                    ++zygoteInitCount;
                    if (zygoteInitCount == 2) {
                        Log.wtf("HookDetection", "Substrate is active on the device.");
                        return true;
                    }
                }
                // Frames from the frameworks' own dispatch methods mean some method on the current
                // call path has been intercepted.
                if (stackTraceElement.getClassName().equals("com.saurik.substrate.MS$2") && stackTraceElement.getMethodName().equals("invoked")) {
                    Log.wtf("HookDetection", "A method on the stack trace has been hooked using Substrate.");
                    return true;
                }
                if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("main")) {
                    Log.wtf("HookDetection", "Xposed is active on the device.");
                    return true;
                }
                if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("handleHookedMethod")) {
                    Log.wtf("HookDetection", "A method on the stack trace has been hooked using Xposed.");
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Walks every installed application looking for the Xposed installer or Substrate package
     * name, and returns true at the first match.
     */
    private static boolean hasHookAppInstalled(Context context) {
        for (ApplicationInfo applicationInfo : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (applicationInfo.packageName.equals("de.robv.android.xposed.installer")) {
                Log.wtf("HookDetection", "Xposed found on the system.");
                return true;
            }
            if (applicationInfo.packageName.equals("com.saurik.substrate")) {
                Log.wtf("HookDetection", "Substrate found on the system.");
                return true;
            }
        }
        return false;
    }

    /**
     * A connected Wi-Fi network counts as fast, whatever the cellular type. Otherwise the cellular
     * type decides: GPRS, EDGE, CDMA, 1xRTT, iDEN, unknown and any unlisted type give false, while
     * EVDO, HSPA variants, UMTS, eHRPD and LTE give true. For example, a phone on EDGE with Wi-Fi
     * off is reported as slow by testConnect.
     */
    private static boolean isFastNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isConnected()) {
            return true;
        }
        // Classify the mobile network type as fast or slow
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return false;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return false;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return false;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return true;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return false;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_LTE:
                return true;
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return false;
        }
    }

    /**
     * Looks only at the active network; no active network, or one not yet connected, gives false,
     * which testConnect reports as none.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /*
    * 检测是否开启模拟位置
    *
    * */
    boolean isMockLocationEnabled() {
        boolean isMockLocation = false;
        // Any value other than "0" counts as enabled; an absent setting (Android 6 and later) does not.
        String mockLocation = Settings.Secure.getString(cordova.getActivity().getContentResolver(), "mock_location");
        isMockLocation = mockLocation != null && !mockLocation.equals("0");
        return isMockLocation;
    }

    /**
     * Each branch tests the action on its own, and at most one matches because the names differ.
     * The method returns true for every action, including unknown ones, which send no reply. All
     * results carry Status OK, so failures are reported inside the JSON text rather than through
     * the error callback.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The latest context is stored for the capture screen's result. The init task replies to
        // its own context, whatever execute call comes before it runs.
        this.callbackContext = callbackContext;

        if (action.equals("init")) {

            // Runs on Cordova's thread pool rather than the bridge thread; enable() is requested
            // only when the device has an adapter, and the reply is sent whether or not enabling
            // succeeds.
            cordova.getThreadPool().execute(
                    new Runnable() {
                        public void run() {
                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (bluetoothAdapter != null) {
                                bluetoothAdapter.enable();
                            }
                            PluginResult result = new PluginResult(PluginResult.Status.OK, "{}");
                            result.setKeepCallback(true);
                            callbackContext.sendPluginResult(result);
                        }
                    }
            );

        }

        if (action.equals("testConnect")) {
            // Two-step result: no connection gives none, otherwise isFastNetwork picks fast or
            // slow, e.g. {"result":"slow"} on a cellular EDGE link.
            Boolean isConnect = isNetworkConnected(cordova.getActivity().getApplicationContext());
            PluginResult result;
            if (isConnect == false) {
                result = new PluginResult(PluginResult.Status.OK, "{\"result\":\"none\"}");
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            } else {
                Boolean fast = isFastNetwork(cordova.getActivity().getApplicationContext());
                result = new PluginResult(PluginResult.Status.OK, "{\"result\":\"" + (fast == true ? "fast" : "slow") + "\"}");
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        }

        if (action.equals("scanBlue")) {
            String authid = args.getString(0);

            // Request code 9999 ties this screen's result to onActivityResult; the authid from the
            // first argument and a count of "500" go in as string extras, and nothing is replied
            // here.
            Intent i = new Intent(cordova.getActivity(), MixedVerifyActivity.class);
            i.putExtra("authid",authid);
            i.putExtra("count", "500");
            cordova.startActivityForResult(this, i, 9999);

        }

        // Checks run in a fixed order: root, package name, hook frameworks, mock location. The
        // first failure replies with a message in result and lng/lat set to invalid, then returns,
        // so a rooted phone never reaches the later checks and no location is requested.
        if (action.equals("getaddress")) {
            PluginResult result;
            RootBeer rootBeer = new RootBeer(cordova.getActivity().getApplicationContext());
            // RootBeer applies its own set of root checks, and any positive result blocks the
            // location.
            if (rootBeer.isRooted() == true) {
                result = new PluginResult(PluginResult.Status.OK, "{\"result\":\"已经root手机无法签到\",\"lng\":\"invalid\",\"lat\":\"invalid\"}");
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
                return true;
            }
            if(!isCurrentPackage(cordova.getActivity().getApplicationContext(),targetPackage)){
                result = new PluginResult(PluginResult.Status.OK, "{\"result\":\"请不要使用盗版的软件\",\"lng\":\"invalid\",\"lat\":\"invalid\"}");
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
                return true;
            }
            if( isHookFrameworkPresent(cordova.getActivity().getApplicationContext()) ==true){
                result = new PluginResult(PluginResult.Status.OK, "{\"result\":\"请不要安装hook框架\",\"lng\":\"invalid\",\"lat\":\"invalid\"}");
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
                return true;
            }
            if (isMockLocationEnabled()) {
                result = new PluginResult(PluginResult.Status.OK, "{\"result\":\"请不要打开模拟gps开关\",\"lng\":\"invalid\",\"lat\":\"invalid\"}");
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
                return true;
            }
            // All checks passed: one GPS fix, delivered on the main looper, as the bridge thread has none.
            LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
            // requestSingleUpdate calls the listener at most once, and if no GPS fix arrives no
            // reply is ever sent; the listener answers through this call's callbackContext
            // parameter, not the shared field.
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Coordinates are inserted with Java's default double formatting, so lng 116.3
                    // and lat 39.9 appear as the strings "116.3" and "39.9".
                    PluginResult result = new PluginResult(PluginResult.Status.OK, "{\"result\":\"success\",\"lng\":\"" + location.getLongitude() + "\",\"lat\":\"" + location.getLatitude() + "\"}");
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
            }, Looper.getMainLooper());
        }

        if (action.equals("getencry")) {
            args.getString(0);
            String blueMac = args.getString(1);
            // Passes the second argument, with whatever key KeyHolder holds at that moment, to the
            // native routine; its output is returned unchanged as the reply text rather than
            // wrapped in JSON.
            String baseStr = GetEncy(KeyHolder.getKey(), blueMac);
            PluginResult result = new PluginResult(PluginResult.Status.OK, baseStr);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }

        if (action.equals("scanHighBlue")) {
        }


        if (action.equals("exit")) {
            // Ends the process at once, so no reply reaches the caller.
            System.exit(0);
        }

        if (action.equals("getlevel")) {
            PackageManager manager = cordova.getActivity().getPackageManager();

            PackageInfo info = null;
            PluginResult result;
            // Replies with Build.VERSION.SDK_INT as level and the app's versionName as version; if
            // the package lookup throws, the reply carries level alone.
            try {
                info = manager.getPackageInfo(
                        cordova.getActivity().getPackageName(), 0);
                String version = info.versionName;

                result = new PluginResult(PluginResult.Status.OK, "{\"level\":\"" + Build.VERSION.SDK_INT + "\",\"version\":\"" + version + "\"}");
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            } catch (Exception ex) {

                result = new PluginResult(PluginResult.Status.OK, "{\"level\":\"" + Build.VERSION.SDK_INT + "\"}");
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        }

        // Stores the requested name and discoverable flag, then switches the adapter between
        // discoverable and connectable-only through hidden methods. The name is applied only in
        // the discoverable branch, and no reply is sent either way.
        if (action.equals("setBlueName")) {
            blueName = args.getString(0);
            discoverable = args.getBoolean(1);
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Hidden BluetoothAdapter methods are called through reflection
            try {
                Method setTimeout = null;
                Method setScanMode = null;
                // Discoverable: rename the adapter, call setDiscoverableTimeout with 10000, and
                // call setScanMode with SCAN_MODE_CONNECTABLE_DISCOVERABLE and 100000. Otherwise
                // both calls get 1 and the mode becomes SCAN_MODE_CONNECTABLE.
                if(discoverable) {
                    setTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
                    setTimeout.setAccessible(true);
                    setScanMode = BluetoothAdapter.class.getMethod("setScanMode", int.class,int.class);
                    setScanMode.setAccessible(true);
                    BluetoothAdapter.getDefaultAdapter().setName(blueName);
                    setTimeout.invoke(bluetoothAdapter,10000);
                    setScanMode.invoke(bluetoothAdapter,BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, 100000);
                } else {
                    setTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
                    setTimeout.setAccessible(true);
                    setScanMode = BluetoothAdapter.class.getMethod("setScanMode", int.class,int.class);
                    setScanMode.setAccessible(true);
                    setTimeout.invoke(bluetoothAdapter,1);
                    setScanMode.invoke(bluetoothAdapter,BluetoothAdapter.SCAN_MODE_CONNECTABLE, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The capture screen started by scanBlue replies in the shape Face's takePic uses.
        if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {
            // Cancelled or failed captures send nothing. JSONObject.quote escapes each extra and
            // turns a missing one into an empty string, so the reply stays valid JSON.
            String json = "{\"result\":" + JSONObject.quote(intent.getStringExtra("result"))
                    + ",\"time\":" + JSONObject.quote(intent.getStringExtra("time"))
                    + ",\"msg\":" + JSONObject.quote(intent.getStringExtra("msg")) + "}";
            PluginResult result = new PluginResult(PluginResult.Status.OK, json);
            result.setKeepCallback(true);
            this.callbackContext.sendPluginResult(result);
        }
    }
}
