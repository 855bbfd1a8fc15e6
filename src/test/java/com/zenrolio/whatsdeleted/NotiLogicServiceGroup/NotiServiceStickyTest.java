/*
 * Feeds notifications straight into the listener service's onNotificationPosted. It then checks
 * what lands in DeletedChatDatabase, the avatar folder, the broadcasts and the notification
 * manager. post builds a real Notification for a given package, while titles and messages read
 * back stored chat titles and the messages under one title. Cases cover a plain message, a
 * repeated title, a group sender, the deletion text and notifications that lack a title or text.
 */
package com.zenrolio.whatsdeleted.NotiLogicServiceGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.zenrolio.whatsdeleted.OpenSingleChatActivity;
import com.zenrolio.whatsdeleted.TestSupport;
import com.zenrolio.whatsdeleted.chat.ChatMessage;
import com.zenrolio.whatsdeleted.chat.DeletedChatDatabase;
import com.zenrolio.whatsdeleted.chat.DeletedEntry;
import com.zenrolio.whatsdeleted.files.FileDirectories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotiServiceStickyTest {
    private Application app;
    private NotiService_Sticky service;
    private DeletedChatDatabase db;

    @Before
    public void setUp() {
        TestSupport.useCleanStorage();
        app = RuntimeEnvironment.getApplication();
        // Only create is run, so the service exists without being bound as a listener; the tests
        // call its callback directly.
        service = Robolectric.buildService(NotiService_Sticky.class).create().get();
        // A second handle on the database the service writes to, used to read results and to
        // back-date a title.
        db = new DeletedChatDatabase(app);
    }

    /** Posts a notification from pack, built as apps build them, as Android would hand it to the listener. */
    private void post(String pack, String title, String text, boolean withIcon) {
        // Title and text become the notification's standard title and text. The large icon, when
        // requested, is a 4 by 4 bitmap that the service is expected to save as the avatar.
        Notification.Builder b = new Notification.Builder(app, "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon).setContentTitle(title).setContentText(text);
        if (withIcon) {
            b.setLargeIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        }
        Notification n = b.build();
        // The package name is passed as both package and op package, with id 1 and the current
        // time as the post time.
        service.onNotificationPosted(new StatusBarNotification(pack, pack, 1, null,
                Process.myUid(), 0, 0, n, Process.myUserHandle(), System.currentTimeMillis()));
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (DeletedEntry e : db.getChatTitles()) {
            out.add(e.getTitle());
        }
        return out;
    }

    private List<String> messages(String title) {
        List<String> out = new ArrayList<>();
        for (ChatMessage m : db.getDeletedMessages(title)) {
            out.add(m.getMessage());
        }
        return out;
    }

    @Test
    public void whatsAppMessageIsStoredWithAvatarAndBroadcast() {
        post("com.whatsapp", "Alice", "hi", true);

        assertEquals(List.of("Alice"), titles());
        assertEquals(List.of("hi"), messages("Alice"));
        File avatar = new File(FileDirectories.userIconsDir, "Alice.png");
        // The avatar is saved as the title plus .png in userIconsDir and must not be empty.
        assertTrue(avatar.isFile() && avatar.length() > 0);
        boolean sent = false;
        // Passes if any broadcast with the USER_ACTION action was sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sent |= "com.zenrolio.whatsdeleted.USER_ACTION".equals(i.getAction());
        }
        assertTrue(sent);
    }

    @Test
    public void repeatedTitleIsRedatedAndGroupSenderGoesIntoMessage() {
        post("com.whatsapp", "Alice", "hi", true);
        // Back-dating the title to 2000 lets the test see whether the next message for Alice moves
        // its date forward.
        db.updateChatTitleDate("2000-01-01 00:00:00.000", "Alice");
        post("com.whatsapp", "Alice", "again", true);
        post("com.whatsapp", "Team: Bob", "hi", false);

        // Alice is listed once despite two messages, so a repeated title is expected to update its
        // existing row, not add another.
        assertEquals(List.of("Alice", "Team"), titles());
        assertTrue(!db.getChatTitles().get(0).getDate().startsWith("2000"));
        assertEquals(List.of("hi", "again"), messages("Alice"));
        assertEquals(List.of("Bob:\u200B hi"), messages("Team"));
    }

    @Test
    public void deletedMessageRaisesNotificationOpeningThatChat() throws Exception {
        // This exact text marks a deletion, which the service answers with a notification of its
        // own.
        post("com.whatsapp", "Alice", "This message was deleted", true);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // The content intent opens that chat with Check_Back set, which OpenSingleChatActivityTest
        // shows makes Back lead to the main screen.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(OpenSingleChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Alice", open.getStringExtra("title"));
        assertTrue(open.getBooleanExtra("Check_Back", false));
        File icon = new File(open.getStringExtra("user_icon"));
        assertTrue(icon.isFile());
        // Canonical paths are compared so that two spellings of the same file still match.
        assertEquals(new File(FileDirectories.userIconsDir, "Alice.png").getCanonicalPath(),
                icon.getCanonicalPath());
    }

    @Test
    public void notificationWithoutTitleOrTextStoresNothing() {
        // A null title stops the whole notification: no chat title, no message stored under the
        // string null, no avatar.
        post("com.whatsapp", null, "hi", true);

        assertTrue(titles().isEmpty());
        assertTrue(messages("null").isEmpty());
        // list returns null when the folder does not exist, which also counts as empty.
        String[] icons = FileDirectories.userIconsDir.list();
        assertTrue(icons == null || icons.length == 0);

        // A text from another app is not carried over to the next notification.
        post("org.telegram.messenger", "Carol", "secret", false);
        // Dan arrives with no text. If the service kept the last text it saw, secret from the
        // other package would be stored under Dan.
        post("com.whatsapp", "Dan", null, true);
        assertTrue(messages("Dan").isEmpty());
    }
}
