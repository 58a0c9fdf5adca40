/*
 * Sets up the Flutter engine for this app. After the default configuration it adds three plug-in
 * instances by hand and installs a handler on the services channel. Dart sends a method name, and
 * four names map to starting or stopping MusicService or FlutterMicService, each answered with a
 * null success; any other name is answered as not implemented.
 */
package com.welrerio.ble24gremote;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.welrerio.ble24gremote.services.FlutterMicService;
import com.welrerio.ble24gremote.services.MusicService;
import com.welrerio.permission_request.PermissionRequestPlugin;
import com.welrerio.welrerio_audio_player.WelrerioAudioPlayerPlugin;
import com.welrerio.welrerio_microphone.WelrerioMicrophonePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Hosts the Flutter UI. It adds the three plug-ins to the engine and lets Dart start and stop the
 * two foreground services over the services channel.
 */
public class MainActivity extends FlutterActivity {

    /**
     * Must equal the channel name opened on the Dart side, or Dart's calls find no handler here.
     */
    private static final String SERVICES_CHANNEL = "com.welrerio.ble24gremote/services";

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new PermissionRequestPlugin());
        flutterEngine.getPlugins().add(new WelrerioAudioPlayerPlugin());
        flutterEngine.getPlugins().add(new WelrerioMicrophonePlugin());
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), SERVICES_CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    switch (call.method) {
                        case "startMusicService":
                            Intent music = new Intent(this, MusicService.class);
                            // Only the music start carries an extra: INTENT_START_FLUTTER_CONTROL
                            // under INTENT_FLAG_KEY. The mic service gets a bare intent.
                            music.putExtra(MusicService.INTENT_FLAG_KEY, MusicService.INTENT_START_FLUTTER_CONTROL);
                            startService(music);
                            break;
                        case "stopMusicService":
                            stopService(new Intent(this, MusicService.class));
                            break;
                        case "startMicService":
                            startService(new Intent(this, FlutterMicService.class));
                            break;
                        case "stopMicService":
                            stopService(new Intent(this, FlutterMicService.class));
                            break;
                        default:
                            // Returns instead of breaking so that the success call below is
                            // skipped; each call gets exactly one answer.
                            result.notImplemented();
                            return;
                    }
                    result.success(null);
                });
    }
}
