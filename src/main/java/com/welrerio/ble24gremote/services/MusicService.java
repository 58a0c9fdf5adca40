/*
 * Keeps the app in the foreground while music plays in the background. The service does this the
 * first time a start intent carries a non-null INTENT_FLAG_KEY extra. The stored flag makes
 * startForegroundMusic run at most once per service instance, and its notification opens
 * MainActivity when tapped. Destroying the service drops the notification.
 */
package com.welrerio.ble24gremote.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.welrerio.ble24gremote.MainActivity;
import com.welrerio.ble24gremote.R;

/**
 * Foreground service shown while music plays in the background.
 */
public class MusicService extends Service {

    /**
     * A starter must set this extra for the notification to appear; only whether its value is null
     * is checked.
     */
    public static final String INTENT_FLAG_KEY = "INTENT_FLAG_KEY";
    public static final String INTENT_START_FLUTTER_CONTROL = "INTENT_START_FLUTTER";

    private static final String CHANNEL_ID = "com.welrerio.wifi.music" + ".channel";

    /**
     * Stays null until a start intent carries the extra; once set it is never cleared, so later
     * start commands do nothing.
     */
    private String intentFlag = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without the extra, or a null intent from a system restart, leaves intentFlag
        // null, so a later start with the extra can still raise the notification.
        if (intentFlag == null && intent != null) {
            intentFlag = intent.getStringExtra(INTENT_FLAG_KEY);
            if (intentFlag != null) {
                startForegroundMusic();
            }
        }
        // The base implementation returns START_STICKY on current targets, so a killed service may
        // be restarted with a null intent, which the check above tolerates.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundMusic() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            // Low importance keeps the ongoing playback notification silent.
            if (notificationChannel == null) {
                //设置Notification的ChannelID,否则不能正常显示
                notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.music_channel_name), NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        Intent intent = createIntent();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentText(getString(R.string.mic_service_content))
                .setContentTitle(getString(R.string.app_name) + getString(R.string.content_music_play_background))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher);
        // createIntent returns null only when intentFlag is null, and this method is only reached
        // after intentFlag was set.
        if (intent != null) {
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 and an
            // equal intent before this one is created.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,  PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_CANCEL_CURRENT));
        }
        // Uses notification id 123, different from the 134 used by FlutterMicService, so the two
        // notifications do not replace each other.
        startForeground(123, builder.build());
    }

    private Intent createIntent() {
        if (intentFlag == null) {
            return null;
        }
        Intent nfIntent = new Intent(getApplicationContext(), MainActivity.class);
        nfIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return nfIntent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("un support bind");
    }

    @Override
    public void onDestroy() {
        // Passing true removes the playback notification as well.
        stopForeground(true);
        super.onDestroy();
    }
}
