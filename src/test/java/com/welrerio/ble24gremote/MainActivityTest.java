/*
 * Checks under Robolectric that launching MainActivity registers the plugin channels and a
 * services method channel, and that calls on that channel start and stop the music and mic
 * services in the foreground. JUnit makes a new instance for each test, so the field initialisers
 * give each test its own activity, engine and Dart helper. Robolectric only records the services
 * the activity starts. Each service test therefore takes the recorded intent and builds the
 * service from it by hand, then inspects that service's foreground state through its shadow.
 */
package com.welrerio.ble24gremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import com.welrerio.ble24gremote.services.FlutterMicService;
import com.welrerio.ble24gremote.services.MusicService;
import com.welrerio.testing.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every service call in these tests, and the unknown restart call, is sent on this one
     * channel.
     */
    private static final String SERVICES = "com.welrerio.ble24gremote/services";

    /**
     * The controller is kept so that a test can destroy the activity later. setup() takes the
     * activity through its full start before any test runs.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final Dart dart = new Dart(activity);

    @Test
    public void launchRegistersThePluginsAndTheServicesChannel() {
        Set<String> channels = activity.getFlutterEngine().getDartExecutor().getRegisteredChannels();
        assertTrue(channels.contains(SERVICES));
        assertTrue(channels.contains("permission_request"));
        assertTrue(channels.contains("dev.flutter.pigeon.LedWifiMicApi.start"));
        assertTrue(channels.contains("dev.flutter.pigeon.LedWifiMusicApi.setDataSource"));
        // The handler does not know restart, so the reply is expected to be notImplemented rather
        // than an error or null.
        assertEquals("notImplemented", dart.invoke(SERVICES, "restart", null).get());

        // Destroying the activity has to detach the plugins, so afterwards the music API's play
        // channel must be gone from the messenger.
        controller.destroy();
        assertFalse(activity.getFlutterEngine().getDartExecutor().getRegisteredChannels().contains("dev.flutter.pigeon.LedWifiMusicApi.play"));
    }

    @Test
    public void startMusicServicePutsItInTheForegroundOnce() {
        // A successful start is expected to reply with no value.
        assertNull(dart.invoke(SERVICES, "startMusicService", null).get());
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(MusicService.class.getName(), started.getComponent().getClassName());

        // Flags are 0 and startId is 1. The intent is the one the activity started, with whatever
        // extras it added, and the test at the end of this file shows those extras decide whether
        // the service goes to the foreground.
        MusicService service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(123, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("com.welrerio.wifi.music.channel", notification.getChannelId());
        assertEquals("BLE 2.4G Remote is playing music in the background", notification.extras.getString(Notification.EXTRA_TITLE));
        // A second start command, with startId 2, must not post a new notification: the last
        // foreground notification is still the same object.
        service.onStartCommand(started, 0, 2);
        assertEquals(notification, shadowOf(service).getLastForegroundNotification());

        dart.invoke(SERVICES, "stopMusicService", null);
        assertEquals(MusicService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Robolectric does not destroy a service on stopService, so onDestroy is called by hand to
        // check that it leaves the foreground.
        service.onDestroy();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void musicServiceWithoutTheExtraStaysInTheBackground() {
        // A bare intent lacks what the activity adds, so the service must start without a
        // foreground notification.
        Service service = Robolectric.buildService(MusicService.class, new Intent()).create().startCommand(0, 1).get();
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void startMicServicePutsItInTheForeground() {
        dart.invoke(SERVICES, "startMicService", null);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(FlutterMicService.class.getName(), started.getComponent().getClassName());

        // Only create() runs here, with no start command, so the mic service is expected to enter
        // the foreground already while being created.
        FlutterMicService service = Robolectric.buildService(FlutterMicService.class, started).create().get();
        assertEquals(134, shadowOf(service).getLastForegroundNotificationId());
        try {
            service.onBind(started);
            // This AssertionError is not the caught type, so if onBind returns normally the test
            // fails.
            throw new AssertionError("binding must be refused");
        } catch (UnsupportedOperationException expected) {
            // binding is refused
        }
        dart.invoke(SERVICES, "stopMicService", null);
        assertEquals(FlutterMicService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }
}
