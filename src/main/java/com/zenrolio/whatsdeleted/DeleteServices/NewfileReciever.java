/*
 * A long-running service that owns one FolderWatcher over the WhatsApp Media folder. On O and
 * later, onCreate promotes it to the foreground with a minimum-priority notification on a silent
 * channel. Each onStartCommand stops the previous watcher and starts a new one: on the legacy root
 * if that exists, otherwise on the root under Android/media. START_STICKY asks the system to
 * recreate the service after it is killed, onTaskRemoved schedules a restart 5 seconds later, and
 * onDestroy stops the watcher.
 */
package com.zenrolio.whatsdeleted.DeleteServices;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.SplashActivity;

import java.io.File;

public class NewfileReciever extends Service {
    FolderWatcher folderObserver;
    private NotificationManager notificationManager;
    /**
     * notificationManager must already be set, as onCreate does. The channel is created only when
     * the lookup returns null, so later calls reuse it.
     */
    private Notification buildForegroundNotification() {
        String NOTIFICATION_CHANNEL_ID = "foreground_channel_id";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                String channelName = getString(R.string.text_value_radio_notification);
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
                notificationChannel.enableVibration(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // Tapping the notification opens SplashActivity in a cleared task; FLAG_UPDATE_CURRENT
        // updates an existing matching PendingIntent rather than creating another.
        Intent intentToOpenApp = new Intent(this, SplashActivity.class);
        intentToOpenApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToOpenApp,PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder;
        int appLogoIconRes = R.drawable.svg_logo;
        // On O and later the builder needs the channel id; earlier versions use the builder
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        }
        else {
            builder = new NotificationCompat.Builder(this);
        }

        builder.setContentTitle("WhatsDeleted");
        builder.setContentText("WhatsDeleted service is running");
        builder.setSmallIcon(appLogoIconRes);
        builder.setCategory("service");
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        return builder.build();
    }
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only and offers no binding.
        return  null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Below O the service runs as a plain started service with no notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // This must follow the startForegroundService call made by My_B_Receiver on the
                // same versions; a failure here is ignored.
                startForeground(99988303, buildForegroundNotification());
            }catch (Exception ignored){

            }
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The watcher is null if onStartCommand never ran.
        if (folderObserver != null) {
            folderObserver.stopWatching();
        }

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Stopping the previous watcher first keeps repeated starts from leaving two sets of
        // observers running.
        if(folderObserver != null) {
            folderObserver.stopWatching();
        }

        try {
            File oldFileDir = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/");
            if (oldFileDir.exists()) {
                folderObserver = new FolderWatcher(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/", this);
                folderObserver.startWatching();
                Log.e("TrackWhatsAppFolder", "Old File");
            } else {
                folderObserver = new FolderWatcher(Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp/WhatsApp/Media/", this);
                folderObserver.startWatching();
                Log.e("TrackWhatsAppFolder", "New File");
            }
        }catch (Exception ignored){

        }
        return START_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(),NewfileReciever.class);
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getSystemService(ALARM_SERVICE);
        // The alarm fires 5000 ms of elapsed realtime after now, waking the device, and restarts
        // the service once (FLAG_ONE_SHOT).
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+5000, restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }

}
