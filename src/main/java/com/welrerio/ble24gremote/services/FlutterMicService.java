/*
 * Runs as a started-only service that, on Android 8.0 (API 26) and later, moves itself to the
 * foreground as soon as it is created. It posts a notification that reopens MainActivity when
 * tapped. Destroying the service removes that notification.
 */
package com.welrerio.ble24gremote.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import com.welrerio.ble24gremote.MainActivity;
import com.welrerio.ble24gremote.R;

public class FlutterMicService extends Service {

    /**
     * Every notification this service posts uses this channel id; once the channel exists, the
     * system keeps its settings, so changing its importance needs a new id.
     */
    private static final String CHANNEL_ID = "com.welrerio.wifi." + "Record" + ".channel";

    public FlutterMicService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationChannel and the channel-id Notification.Builder constructor only exist from
        // API 26, so older releases skip the notification and the service runs in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundMic();
        }
    }

    private void startForegroundMic() {
        //设置Notification的ChannelID,否则不能正常显示
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            NotificationChannel channel = nm.getNotificationChannel(CHANNEL_ID);
            // An existing channel is reused so that each creation does not register it again; high
            // importance lets the notification make sound and appear as a heads-up alert.
            if (channel == null) {
                channel = new NotificationChannel(CHANNEL_ID, getString(R.string.mic_service_mode), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("");
                nm.createNotificationChannel(channel);
            }
        }
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
        Intent nfIntent = new Intent(getApplicationContext(), MainActivity.class);
        // SINGLE_TOP makes a tap reuse a MainActivity already on top instead of stacking a new
        // copy.
        nfIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_IMMUTABLE))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.mic_service_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(getString(R.string.mic_service_content))
                .setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        // Promotes the service to the foreground under notification id 134; the platform requires
        // a non-zero id.
        startForeground(134, notification);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification posted by startForegroundMic.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always fails, so clients can only start and stop this service.
        throw new UnsupportedOperationException("UnSupport Binding");
    }
}
