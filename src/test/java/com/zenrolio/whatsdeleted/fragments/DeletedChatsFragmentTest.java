/*
 * Tests DeletedChatsFragment as hosted in MainActivity's first tab, with a real
 * DeletedChatDatabase filled before the activity starts. The list fills asynchronously, so
 * waitForRows polls until the adapter holds the expected count and the swipe layout has stopped
 * refreshing. rows() then lays the ListView out at a fixed size so its row views exist, and reads
 * each row's chat name and last message. The tests cover ordering by stored date, avatar lookup,
 * opening a chat, reloading on a broadcast or a pull, and deleting through the contextual action
 * mode.
 */
package com.zenrolio.whatsdeleted.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenrolio.whatsdeleted.MainActivity;
import com.zenrolio.whatsdeleted.OpenSingleChatActivity;
import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.TestSupport;
import com.zenrolio.whatsdeleted.adapter.ChatListAdapter2;
import com.zenrolio.whatsdeleted.chat.DeletedChatDatabase;
import com.zenrolio.whatsdeleted.chat.DeletedEntry;
import com.zenrolio.whatsdeleted.files.FileDirectories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeletedChatsFragmentTest {
    DeletedChatDatabase db;
    MainActivity activity;
    ListView list;

    @Before
    public void setUp() {
        TestSupport.useCleanStorage();
        // Rows stored through this database on the application context are the ones the fragment
        // is expected to list.
        db = new DeletedChatDatabase(RuntimeEnvironment.getApplication());
    }

    void store(String title, String date, String... messages) {
        // One title row with its date, then each message in order; the last message stored is
        // expected on the row, for example "first", "second" shows "second".
        db.insertChatTitle(title, date);
        for (String message : messages) {
            db.insertDeletedMessage(title, message);
        }
    }

    /** Opens MainActivity, whose first tab hosts the fragment, and waits for the list to hold count rows. */
    DeletedChatsFragment open(int count) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // If no DeletedChatsFragment is found, fragment stays null and the getView call below
        // throws.
        DeletedChatsFragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DeletedChatsFragment) {
                fragment = (DeletedChatsFragment) f;
            }
        }
        list = fragment.getView().findViewById(R.id.listviewchat);
        waitForRows(count);
        return fragment;
    }

    void waitForRows(int count) {
        // Refreshing must also have stopped, so a count that happens to match while a reload is
        // still running is not taken as final.
        assertTrue("rows: " + count, TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
                && !((SwipeRefreshLayout) activity.findViewById(R.id.swipe_layout)).isRefreshing()));
    }

    /** Lays the list out and returns its rows' chat names and last messages, once the latter are loaded. */
    List<String> rows() {
        // A ListView creates child rows only when laid out; the fixed 1080x1920 size gives it room
        // to build them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView last = row.findViewById(R.id.tv_last_message);
            // The last-message text arrives after the row exists, so each row waits for it. The
            // wait result is not checked, so a timeout shows up as an empty message in the
            // returned string.
            TestSupport.idleUntil(() -> last.getText().length() > 0);
            rows.add(((TextView) row.findViewById(R.id.tv_chat_name)).getText() + ": " + last.getText());
        }
        return rows;
    }

    @Test
    public void chatsShowNewestFirstWithLastMessageAndAvatarAndOpen() throws Exception {
        store("Alice", "2024-01-10 09:00:00.000", "hello");
        // Dates share one sortable format. The second and third chats differ only in milliseconds
        // (.500 against .100), so the expected order also proves milliseconds are compared.
        store("Bob", "2024-03-05 18:30:00.500", "first", "second");
        store("Carol", "2024-03-05 18:30:00.100", "bye");
        // An avatar is a file in userIconsDir named after the chat title plus ".png"; only the
        // second chat gets one.
        File avatar = TestSupport.write(FileDirectories.userIconsDir, "Bob.png", "png");
        DeletedChatsFragment fragment = open(3);

        assertEquals(List.of("Bob: second", "Carol: bye", "Alice: hello"), rows());
        ChatListAdapter2 adapter = (ChatListAdapter2) list.getAdapter();
        assertEquals(avatar.getAbsolutePath(), adapter.findImagePath("Bob"));
        // Without an icon file, findImagePath returns the logo drawable id instead of a path, so
        // the result is an Integer here and a String above.
        assertEquals(R.drawable.logo, adapter.findImagePath("Alice"));
        // hide_layout is the empty-list view; it is hidden once any chat is listed.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.hide_layout).getVisibility());

        // Row 0 is the newest chat, so the click opens it with its title and icon path as extras.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenSingleChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Bob", chat.getStringExtra("title"));
        assertEquals(avatar.getAbsolutePath(), chat.getStringExtra("user_icon"));
    }

    @Test
    public void userActionBroadcastAndPullToRefreshReload() {
        DeletedChatsFragment fragment = open(0);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.hide_layout).getVisibility());

        store("Dan", "2024-05-01 08:00:00.000", "new one");
        // The fragment reloads when this broadcast action is sent.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.zenrolio.whatsdeleted.USER_ACTION"));
        waitForRows(1);
        assertEquals(List.of("Dan: new one"), rows());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.hide_layout).getVisibility());

        store("Eve", "2024-06-01 08:00:00.000", "later");
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipe_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitForRows(2);
        // The reload keeps newest-first order: the June chat comes before the May one.
        assertEquals(List.of("Eve: later", "Dan: new one"), rows());
    }

    @Test
    public void deletingSelectedChatsRemovesThemAndTheirMessages() {
        store("Alice", "2024-01-01 10:00:00.000", "a1");
        store("Bob", "2024-01-02 10:00:00.000", "b1", "b2");
        store("Carol", "2024-01-03 10:00:00.000", "c1");
        DeletedChatsFragment fragment = open(3);

        // Bob is selected, then the action mode is ended; that selection is not deleted later.
        list.setItemChecked(1, true);
        // Checking a row opened the action mode; finishing it must drop that selection.
        DeletedChatsFragment.actionMode.finish();
        // Carol (row 0) and Alice (row 2) are selected; Bob stays.
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        deleteSelected();
        waitForRows(1);
        assertEquals(List.of("Bob: b2"), rows());
        // Deletion removes both the title row and every message of each deleted chat.
        List<DeletedEntry> titles = db.getChatTitles();
        assertEquals(1, titles.size());
        assertEquals("Bob", titles.get(0).getTitle());
        assertTrue(db.getDeletedMessages("Alice").isEmpty());
        assertTrue(db.getDeletedMessages("Carol").isEmpty());
        assertEquals(2, db.getDeletedMessages("Bob").size());

        // After the delete, Bob is the only row left at index 0; checking it opens a fresh action
        // mode.
        list.setItemChecked(0, true);
        deleteSelected();
        waitForRows(0);
        assertTrue(db.getChatTitles().isEmpty());
        assertTrue(db.getDeletedMessages("Bob").isEmpty());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.hide_layout).getVisibility());
    }

    /** Presses the action mode's delete item, then lets the delayed reload and close run. */
    void deleteSelected() {
        // performIdentifierAction returns true only when some handler took the item.
        assertTrue(DeletedChatsFragment.actionMode.getMenu().performIdentifierAction(R.id.chat_delete, 0));
        // 500 ms of looper time covers the reload and close that the delete posts with a delay.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
