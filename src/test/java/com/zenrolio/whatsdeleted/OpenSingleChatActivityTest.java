/*
 * Opens the single-chat screen with the intent a deleted-message notification carries. It checks
 * how the screen lists and formats one title's messages, and where Back leads. setUp stores three
 * messages under Team: a group media line, a group text line and a padded plain line, plus one
 * message under another title. One test covers order, filtering, sender highlighting, trimming and
 * the time and date formats.
 */
package com.zenrolio.whatsdeleted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolio.whatsdeleted.chat.DeletedChatDatabase;
import com.zenrolio.whatsdeleted.files.FileDirectories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OpenSingleChatActivityTest {

    @Before
    public void setUp() {
        TestSupport.useCleanStorage();
        DeletedChatDatabase db = new DeletedChatDatabase(RuntimeEnvironment.getApplication());
        // A group media notification: sender and separator, no text.
        db.insertDeletedMessage("Team", "Ann:\u200B");
        db.insertDeletedMessage("Team", "Bob:\u200B hi");
        // A message under another title must not appear in Team's list.
        db.insertDeletedMessage("Other", "not this chat");
        // The surrounding spaces are expected to be trimmed when shown.
        db.insertDeletedMessage("Team", "  plain later  ");
    }

    /** The intent the deleted-message notification carries. */
    static Intent notificationIntent(boolean checkBack) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenSingleChatActivity.class);
        intent.putExtra("title", "Team");
        // No test writes Team.png, so the screen must open when the avatar file is absent.
        intent.putExtra("user_icon", FileDirectories.userIconsDir.getPath() + File.separator + "Team.png");
        // true is the notification case; the Back test passes false for a screen opened from a
        // tab.
        intent.putExtra("Check_Back", checkBack);
        return intent;
    }

    @Test
    public void chatFromNotificationListsItsMessagesNewestFirst() {
        OpenSingleChatActivity activity = Robolectric.buildActivity(OpenSingleChatActivity.class, notificationIntent(true)).setup().get();
        ListView messages = activity.findViewById(R.id.message_list);
        // Three rows, because Other is excluded. Newest first puts the last insert at row 0 and
        // Ann's media line at row 2.
        assertEquals(3, messages.getAdapter().getCount());
        View media = messages.getAdapter().getView(2, null, messages);
        assertEquals("Ann :", ((TextView) media.findViewById(R.id.textview_message)).getText().toString().trim());
        View newest = messages.getAdapter().getView(0, null, messages);
        View group = messages.getAdapter().getView(1, null, messages);

        assertEquals("plain later", ((TextView) newest.findViewById(R.id.textview_message)).getText().toString());
        CharSequence line = ((TextView) group.findViewById(R.id.textview_message)).getText();
        assertEquals("Bob : hi", line.toString());
        Spanned spanned = (Spanned) line;
        ForegroundColorSpan[] red = spanned.getSpans(0, line.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(Color.parseColor("#EE0000"), red[0].getForegroundColor());
        // A single red span must cover exactly the sender part, Bob : , and none of the text.
        assertEquals("Bob : ", line.subSequence(spanned.getSpanStart(red[0]), spanned.getSpanEnd(red[0])).toString());

        // The stored timestamps are reduced to a time per row and a date in dateView.
        for (View row : new View[]{newest, group}) {
            String time = ((TextView) row.findViewById(R.id.textviewtime)).getText().toString();
            // Times are 12-hour with AM or PM, for example 09:05 PM.
            assertTrue(time, time.matches("\\d\\d:\\d\\d [AP]M"));
        }
        // dateView is a static field that the activity points at its own date_view; the date is
        // read through it, in a form such as Mar 07,2024.
        assertSame(activity.findViewById(R.id.date_view), OpenSingleChatActivity.dateView);
        String date = OpenSingleChatActivity.dateView.getText().toString();
        assertTrue(date, date.matches("[A-Z][a-z]{2} \\d\\d,\\d{4}"));
    }

    @Test
    public void backGoesToMainOnlyFromTheNotification() {
        ActivityController<OpenSingleChatActivity> fromNotification = Robolectric.buildActivity(OpenSingleChatActivity.class, notificationIntent(true)).setup();
        fromNotification.get().onBackPressed();
        // With Check_Back true, Back starts MainActivity and finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(fromNotification.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fromNotification.get().isFinishing());

        ActivityController<OpenSingleChatActivity> fromTab = Robolectric.buildActivity(OpenSingleChatActivity.class, notificationIntent(false)).setup();
        fromTab.get().onBackPressed();
        // With Check_Back false, Back only finishes and starts nothing.
        assertNull(shadowOf(fromTab.get()).getNextStartedActivity());
        assertTrue(fromTab.get().isFinishing());
    }
}
