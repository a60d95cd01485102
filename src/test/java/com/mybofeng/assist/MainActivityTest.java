/*
 * Checks that the app's Cordova config registers the Ble and Face plugins under those service
 * names. It then calls one action on each through Host and compares the exact JSON text of the
 * first reply.
 */
package com.mybofeng.assist;

import com.galtatec.ble.Ble;
import com.galtatec.face.Face;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Starts the app, as the README's start command does, and calls each plugin once. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPluginsFromConfig() throws Exception {
        Host host = new Host();
        assertTrue(host.plugins.getPlugin("Ble") instanceof Ble);
        assertTrue(host.plugins.getPlugin("Face") instanceof Face);

        String level = host.call("Ble", "getlevel").next();
        System.out.println("Ble getlevel replied: " + level);
        assertEquals("{\"level\":\"35\",\"version\":\"1.0.0\"}", level);
        // With nothing set up, a Face query is expected to fail with an empty msg.
        assertEquals("{\"result\":\"fail\",\"msg\":\"\"}", host.call("Face", "query").next());
    }
}
