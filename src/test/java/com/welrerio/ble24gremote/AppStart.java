package com.welrerio.ble24gremote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity under Robolectric and prints the channels that
 * its engine registered. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Channels registered on the engine's messenger:");
        for (String channel : activity.getFlutterEngine().getDartExecutor().getRegisteredChannels()) {
            System.out.println("  " + channel);
        }
    }
}
