/*
 * Boots MainActivity under Robolectric and runs its Cordova plugins' execute directly, collecting
 * their replies. The constructor reaches the PluginManager through CordovaActivity's appView field
 * by reflection. call hands each plugin a new Replies as its callback, and Replies queues the
 * result messages. next and none run the main looper first, so replies posted to the main thread
 * arrive.
 */
package com.mybofeng.assist;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * The host's part in tests: starts the app and calls a plugin as Cordova's bridge does, keeping
 * what the plugin replies.
 */
public class Host {
    public final MainActivity activity;
    public final PluginManager plugins;

    public Host() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            // getDeclaredField does not search superclasses, so the field is looked up on
            // CordovaActivity, which declares it, not on MainActivity.
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            plugins = ((CordovaWebView) appView.get(activity)).getPluginManager();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls action on the named plugin, as cordova.exec does from the page. */
    public Replies call(String service, String action, Object... args) throws JSONException {
        Replies replies = new Replies();
        plugins.getPlugin(service).execute(action, new JSONArray(args), replies);
        return replies;
    }

    public static class Replies extends CallbackContext {
        private final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<String>();

        Replies() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // A result sent without keepCallback fails the test here, so every plugin reply is
            // expected to keep the callback open.
            assertTrue("callback kept", result.getKeepCallback());
            messages.add(result.getStrMessage());
        }

        /** The next reply, waiting for one that a plugin sends from another thread. */
        public String next() throws InterruptedException {
            // Up to 500 polls of 10 ms each, about five seconds. Each poll first runs queued
            // main-looper tasks, so a reply posted there gets delivered.
            for (int i = 0; i < 500; i++) {
                ShadowLooper.idleMainLooper();
                String message = messages.poll(10, TimeUnit.MILLISECONDS);
                if (message != null) {
                    return message;
                }
            }
            throw new AssertionError("no reply");
        }

        /**
         * Runs queued main-looper tasks once without waiting, so a reply still on its way from
         * another thread is missed.
         */
        public boolean none() {
            ShadowLooper.idleMainLooper();
            return messages.isEmpty();
        }
    }
}
