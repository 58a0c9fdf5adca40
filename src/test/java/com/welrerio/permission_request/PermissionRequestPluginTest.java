/*
 * Robolectric tests for the permission_request method channel, driven through Dart, which calls
 * the channel on the engine's in-process messenger and idles the main looper so that replies
 * arrive. Each test gets a fresh MainActivity whose engine has the plug-ins attached. The answer
 * to goSetting stays pending until an activity result with its request code reaches the plug-in's
 * current binding. That result comes either through the activity or, after a configuration change,
 * through the new binding.
 */
package com.welrerio.permission_request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.welrerio.ble24gremote.MainActivity;
import com.welrerio.testing.Dart;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestPluginTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets a newly created,
     * started and resumed activity with its own engine and plug-ins.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final Dart dart = new Dart(activity);

    @Test
    public void platformVersionAndUnknownMethods() {
        // The expected string joins "Android " with the release of the SDK that Robolectric runs.
        assertEquals("Android " + Build.VERSION.RELEASE, dart.invoke("permission_request", "getPlatformVersion", null).get());
        // The plug-in does not handle this method name, so the call answers notImplemented, which
        // Dart records as that string.
        assertEquals("notImplemented", dart.invoke("permission_request", "openCamera", null).get());
    }

    @Test
    public void goSettingAnswersTrueWhenTheUserComesBack() {
        // goSetting does not answer during the call, so the returned reference stays null until an
        // activity result arrives.
        AtomicReference<Object> result = dart.invoke("permission_request", "goSetting", null);
        // The settings screen is started for a result, so the shadow activity records it instead
        // of launching it. The test expects request code 1000, the code whose result later answers
        // the call.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        assertEquals("package:com.welrerio.ble24gremote", started.intent.getDataString());
        assertEquals(1000, started.requestCode);
        assertNull(result.get());

        // A result for another request is left to other listeners.
        activity.getFlutterEngine().onActivityResult(7, Activity.RESULT_OK, null);
        assertNull(result.get());

        // Delivering the result through the shadow runs the activity's onActivityResult, which
        // hands it to the engine and on to the plug-in. Even a cancelled result answers true.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(true, result.get());
    }

    @Test
    public void afterAConfigurationChangeGoSettingAnswersThroughTheNewActivity() {
        PermissionRequestPlugin plugin = (PermissionRequestPlugin) activity.getFlutterEngine().getPlugins().get(PermissionRequestPlugin.class);
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityPluginBinding binding = new ActivityPluginBinding(next);
        // This detach and reattach pair mimics a rotation. The engine's own binding still points
        // at the old activity, so the result below is sent through the new binding directly.
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(binding);
        AtomicReference<Object> result = dart.invoke("permission_request", "goSetting", null);
        assertEquals(1000, shadowOf(next).getNextStartedActivityForResult().requestCode);
        binding.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        assertEquals(true, result.get());
    }
}
