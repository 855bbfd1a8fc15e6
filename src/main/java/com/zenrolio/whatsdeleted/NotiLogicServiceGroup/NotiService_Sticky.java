/*
 * Listens to every posted notification, keeps the file-watcher service running, and mines WhatsApp
 * notifications for chat names and message texts. onNotificationPosted copies the title, text,
 * large icon and time into shared fields. processWhatsAppNotification then reads those fields, so
 * it must run after them. It normalizes group and summary titles, records the chat and its
 * messages in DeletedChatDatabase, saves the sender's icon as a PNG under
 * FileDirectories.userIconsDir, and posts a local alert when a message reads as deleted. Large
 * icons from other apps' notifications are saved the same way.
 */
package com.zenrolio.whatsdeleted.NotiLogicServiceGroup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zenrolio.whatsdeleted.DeleteServices.NewfileReciever;
import com.zenrolio.whatsdeleted.OpenSingleChatActivity;
import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.chat.DeletedChatDatabase;
import com.zenrolio.whatsdeleted.files.FileDirectories;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotiService_Sticky extends NotificationListenerService {
    DeletedChatDatabase chatHistoryDb;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    Context appContext;
    NotificationRecord recordHolder;
    SharedPreferences chatHistoryPrefs;
    List<NotificationRecord> notificationRecords;
    /**
     * These hold the current notification's fields. onNotificationPosted overwrites them on each
     * call, and the WhatsApp path rewrites title and message in place.
     */
    String message = "";
    String ticker = "";
    CharSequence text;
    String title;
    Bitmap largeIcon;
    Bundle extras;
    long timestamp;

    boolean historyChecked;

    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        chatHistoryDb = new DeletedChatDatabase(this);
        notificationRecords = new ArrayList<>();
        recordHolder = new NotificationRecord();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Make sure the file watcher service is running
        if (!isServiceRunning(NewfileReciever.class)) {
            // From API 26 a service started from the background must use startForegroundService.
            // The started service then has to call startForeground itself soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, NewfileReciever.class));
            } else {
                startService(new Intent(this, NewfileReciever.class));
            }
        }
        String pack = sbn.getPackageName();
        // Before API 19 extras is never assigned, so the reads below throw into the empty catch
        // and leave the fields cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            extras = sbn.getNotification().extras;
        }
        // Cleared first, so a read that fails carries nothing over from an earlier notification.
        text = null; title = null; largeIcon = null;
        try {
            text = extras.getCharSequence("android.text");
            title = extras.getString("android.title");
            largeIcon = largeIconOf(sbn.getNotification());
            timestamp = sbn.getNotification().when;
        } catch (Exception e) {
        }

        message = null;
        if (text != null) {
            message = text.toString();
        }

        // Uses contains, not equals, so every package whose name includes this text takes the
        // WhatsApp path.
        if (pack.contains("com.whatsapp")) {
            processWhatsAppNotification(sbn);
            sendUserActionBroadcast();
        }

        // Other apps' icons are saved under their trimmed title. Missed-call titles and
        // notifications without a large icon are skipped.
        if (!pack.contains("com.whatsapp")) {
            try {
                if (title != null &&
                        !title.equals("") &&
                        !(title.contains("Missed video call")) &&
                        !(title.contains("Missed voice call")) &&
                        largeIcon != null) {

                    saveBitmap(largeIcon, title.trim());

                }
            } catch (Exception e) {

            }
        }

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void processWhatsAppNotification(StatusBarNotification sbn) {

        // ticker keeps the previous notification's value when this one has none; it is only
        // logged.
        if (sbn.getNotification().tickerText != null) {
            ticker = sbn.getNotification().tickerText.toString();
        }
        try {
            Log.e("WHATSDELETE_Package", sbn.getPackageName());
            Log.e("WHATSDELETE_Ticker", ticker);
            Log.e("WHATSDELETE_Title", title);
            Log.e("WHATSDELETE_Text", message);
        } catch (Exception e) {
            return;
        }
        // Android's Log.e throws on a null title or message and returns above; the host's does not.
        if (title == null || message == null) return;

        chatHistoryPrefs = appContext.getSharedPreferences("chat_history", Context.MODE_PRIVATE);
        historyChecked = chatHistoryPrefs.getBoolean("checked_1", true);

        if (title.endsWith(": \u200B")) {
            title = title.substring(0, title.length() - 3);
        }
        if (title.contains(": ")) {
            String[] group = title.split(": ");
            if (group.length > 0) {
                try {
                    String subject = group[group.length - 1].trim();
                    title = title.replace(subject, "");
                    title = title.trim();
                    title = title.substring(0, title.length() - 1);
                    message = subject.concat(":\u200B " + message.trim());
                } catch (Exception e) {
                }
            }
        }

        // Summary count, e.g. "Alice (2 messages)": the last part "2 messages)" contains
        // "messages", so "(2 messages)" is removed. That leaves "Alice " with a trailing space,
        // and later uses trim it.
        if (title.contains("(")) {
            String[] group = title.split("\\(");
            if (group.length > 0) {
                try {
                    String subject = group[group.length - 1];
                    if (subject.contains("messages")) {
                        subject = "(" + subject;
                        title = title.replace(subject, "");
                    }
                } catch (Exception e) {
                }
            }
        }

        // e.g. "Alice @ Family": the subject "Family" is removed, leaving "Alice @ " (8 chars).
        // Its first 5 chars, "Alice", prefix the message as "Alice: …", and the title becomes
        // "Family".
        if (title.contains("@")) {
            String[] group = title.split("@");
            if (group.length > 0) {
                try {
                    String subject = group[group.length - 1].trim();
                    String remainder = title.replace(subject, "");
                    message = remainder.substring(0, remainder.length() - 3).concat(": " + message.trim());
                    title = subject;
                } catch (Exception e) {
                }
            }
        }

        // Only this exact text triggers the alert, and the alert needs the icon. Deletions without
        // an icon are still stored below but not announced.
        try {
            if (title != null &&
                    !title.equals("") &&
                    largeIcon != null &&
                    message.equals("This message was deleted")) {
                showDeletedNotification(title, largeIcon, message);
            }
        } catch (Exception e) {

        }

        try {
            if (title != null &&
                    !title.equals("") &&
                    !(title.contains("Missed video call")) &&
                    !(title.contains("Missed voice call")) &&
                    largeIcon != null) {

                saveBitmap(largeIcon, title.trim());

            }
            // Upserts the chat. A new title is inserted with the current time unless it is the
            // "Deleting messages..." status or contains "WhatsApp". A known title gets its time
            // refreshed.
            if (!chatHistoryDb.hasChatTitle(title.trim())) {

                if (!title.trim().contains("Deleting messages...") && !title.contains("WhatsApp")) {
                    chatHistoryDb.insertChatTitle(title.trim(), dateFormat.format(new Date()));
                }
            } else {
                chatHistoryDb.updateChatTitleDate(dateFormat.format(new Date()), title.trim());
            }
        } catch (Exception e) {

        }


        try {
            // Skips a text equal to what getLatestDeletedText returns for this chat, so repeated
            // posts of the same notification add no duplicates. Summary and missed-call texts are
            // skipped as well.
            if (title != null &&
                    !title.equals("") &&
                    !message.equals(chatHistoryDb.getLatestDeletedText(title.trim())) &&
                    message != null &&
                    !message.contains("Checking for new messages") &&
                    !message.contains("new messages") &&
                    !message.contains("Missed voice call") &&
                    !message.contains("messages from")) {
                chatHistoryDb.insertDeletedMessage(title.trim(), message.trim());

            }
        } catch (Exception e) {

        }

    }

    /** Builders keep the large icon as an Icon from API 23 on; the legacy field stays null. */
    @SuppressWarnings("deprecation")
    private Bitmap largeIconOf(Notification n) {
        // Below API 23 the legacy field is used directly. From then on the Icon is loaded as a
        // drawable: bitmap drawables are unwrapped, and others are drawn into a new ARGB bitmap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return n.largeIcon;
        Icon icon = n.getLargeIcon();
        Drawable d = icon == null ? null : icon.loadDrawable(this);
        if (d == null) return null;
        if (d instanceof BitmapDrawable) return ((BitmapDrawable) d).getBitmap();
        // Intrinsic size is -1 for drawables without one; clamping to 1 keeps createBitmap from
        // getting a non-positive size.
        Bitmap b = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        return b;
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the fully qualified class name of each running service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void sendUserActionBroadcast() {
        Log.e("BC_", "SENT");
        // Carries no extras; it only signals that a WhatsApp notification was handled.
        Intent i = new Intent("com.zenrolio.whatsdeleted.USER_ACTION");
        sendBroadcast(i);
    }

    private void showDeletedNotification(String sender, Bitmap photo, String msg) {
        PendingIntent pendingIntent;
        NotificationChannel mChannel = null;
        // Fixed id, so each new alert replaces the previous one instead of stacking.
        int notificationId = 84000997;
        String CHANNEL_ID = "foreground_channel_id_whats_delete";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, only on API 26+

            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                String CHANNEL_DESCRIPTION = getString(R.string.text_value_radio_notification);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_DESCRIPTION, importance);
                mChannel.enableVibration(false);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        Intent i = new Intent(this, OpenSingleChatActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        i.putExtra("title", sender.trim());

        // Same path that saveBitmap writes, userIconsDir/<trimmed sender>.png, so the opened chat
        // can show the saved icon.
        i.putExtra("user_icon", FileDirectories.userIconsDir.getPath() + File.separator +
                sender.trim() + ".png");

        i.putExtra("Check_Back", true);


        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so tapping opens the most recent sender.
        pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            b = new NotificationCompat.Builder(this);
        }
        b.setContentTitle(sender)
                .setContentText("Click here to see deleted message");

        // The large icon is set only above API 19; older versions get the plain logo as the small
        // icon.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)

        {
            b.setSmallIcon(R.drawable.svg_logo)
                    .setLargeIcon(photo)
                    .setAutoCancel(true);
        } else

        {
            b.setAutoCancel(true).setSmallIcon(R.drawable.logo);
        }
        b.setPriority(NotificationCompat.PRIORITY_MAX);

        b.setContentIntent(pendingIntent);

        Notification n = b.build();

        if (notificationManager != null) {
            try {
                notificationManager.notify(notificationId, n);
            } catch (Exception e) {
            }
        }


    }

    private void saveBitmap(Bitmap bm, String sender) {

        // Null means the directory could not be created or the name resolves outside it. Nothing
        // is written then.
        File pictureFile = getMediaFile(sender.trim());
        if (pictureFile == null) {
            Log.d(ContentValues.TAG,
                    "Error creating media file, check storage permissions: ");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // Overwrites any earlier icon for the same name. PNG is lossless, so the quality value
            // has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(ContentValues.TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(ContentValues.TAG, "Error accessing file: " + e.getMessage());
        }

    }

    /**
     * Holds the last path built by getMediaFile and is reassigned on each call.
     */
    File savedFile;

    private File getMediaFile(String title) {


        File mediaStorageDir = FileDirectories.userIconsDir;

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        savedFile = new File(
                mediaStorageDir.getPath() + File.separator + title.trim() + ".png");

        // A title such as "../x" resolves outside the icons directory and is rejected.
        if (!isInsideDirectory(mediaStorageDir, savedFile)) {
            return null;
        }

        return savedFile;
    }

    private boolean isInsideDirectory(File dir, File file) {
        try {
            // The separator is appended so a sibling directory whose name merely starts with the
            // same text does not count as inside.
            String basePath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
