/*
 * Tests the six media tabs at MainActivity pager positions 1 to 6; each is a fragment showing one
 * FileDirectories folder in a GridView. The tests write files into those folders, then drive every
 * tab through listing, the empty view, tapping, selection-mode share and delete, and
 * pull-to-refresh. TABS and folders are indexed by pager position, leaving index 0 unused. showTab
 * builds MainActivity once per test and reuses it, so a loop over tabs shares one activity. Grids
 * fill asynchronously, so counts are awaited with idleUntil, and delays and animations are run by
 * advancing main-looper time.
 */
package com.zenrolio.whatsdeleted.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.zenrolio.whatsdeleted.ImageViewer;
import com.zenrolio.whatsdeleted.MainActivity;
import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.TestSupport;
import com.zenrolio.whatsdeleted.files.FileDirectories;
import com.zenrolio.whatsdeleted.files.MediaFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaTabsTest {
    static final String AUTHORITY = "com.zenrolio.whatsdeleted.my.package.name.provider";
    /** MainActivity's tabs 1-6. */
    static final Class<?>[] TABS = {null, ImageFragment.class, VideoFragment.class, AudioFragment.class,
            VoiceFragment.class, DocumentFragment.class, StatusFragment.class};

    /**
     * null until the first showTab. JUnit builds a new test instance per method, so each test gets
     * its own activity.
     */
    private MainActivity main;
    private File[] folders;

    @Before
    public void setUp() {
        TestSupport.useCleanStorage();
        // Read after useCleanStorage so every path sits under the emptied root.
        folders = new File[]{null, FileDirectories.imagesDir, FileDirectories.videoDirectory,
                FileDirectories.audioDirectory, FileDirectories.voiceDirectory,
                FileDirectories.documentsDirectory, FileDirectories.statusDir};
        // A selection mode left open by an earlier test's activity must not end this test's.
        ImageFragment.actionMode = VideoFragment.actionMode = AudioFragment.actionMode = null;
        // actionMode is a separate static field in each fragment class, so all six must be reset.
        VoiceFragment.actionMode = DocumentFragment.actionMode = StatusFragment.actionMode = null;
    }

    /** Starts MainActivity (once), moves its pager to the tab and returns the tab's fragment. */
    private Fragment showTab(int tab) {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        ViewPager pager = main.findViewById(R.id.viewpager);
        // false skips smooth scrolling; idling then lets the pager attach the tab's fragment.
        pager.setCurrentItem(tab, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // TABS[0] is null, so tab must be 1 to 6 or this throws.
            if (TABS[tab].isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("tab " + tab + " not shown");
    }

    private static GridView grid(Fragment tab) {
        return tab.getView().findViewById(R.id.grid);
    }

    private static String nameAt(GridView grid, int position) {
        // Adapter items are MediaFile; only the file name is compared, not the full path.
        return new File(((MediaFile) grid.getAdapter().getItem(position)).getPath()).getName();
    }

    /** The names the grid lists, sorted. */
    private static List<String> listed(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(nameAt(grid, i));
        }
        // Natural-order sort, so assertions do not depend on the order the grid shows.
        names.sort(null);
        return names;
    }

    private static void awaitCount(GridView grid, int count) {
        assertTrue("grid never held " + count, TestSupport.idleUntil(() -> grid.getAdapter().getCount() == count));
    }

    private static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks a menu item of the tab's open selection mode, as a tap on the action bar does. */
    private static void clickAction(Fragment tab, int itemId) throws Exception {
        // Each fragment class has its own public static actionMode, read reflectively; a null
        // mode, with no selection open, throws here.
        ActionMode mode = (ActionMode) tab.getClass().getField("actionMode").get(null);
        // performIdentifierAction returns true only if a handler took the item.
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
    }

    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    /** Calls the tab's pull-to-refresh listener, as SwipeRefreshLayout does when a pull ends. */
    private static void pullToRefresh(Fragment tab) throws Exception {
        SwipeRefreshLayout swipe = tab.getView().findViewById(R.id.swipe_layout);
        // mListener is private in SwipeRefreshLayout, hence the reflective access.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Taps the grid cell and runs the tap animation to its end. */
    private static void tap(GridView grid, int position) {
        // Position is passed as the item id too, since the tests never read ids.
        grid.performItemClick(grid.getChildAt(position), position, position);
        // 300 ms lets the tap animation end, after which the tap's action starts.
        runFor(300);
    }

    private static String uriOf(File folder, String name) {
        // The folder name is URI-encoded while the file name is appended as is; the names used in
        // these tests need no encoding.
        return "content://" + AUTHORITY + "/app_folders/" + Uri.encode(folder.getName()) + "/" + name;
    }

    @Test
    public void eachTabListsExactlyItsOwnFolder() throws Exception {
        for (int tab = 1; tab <= 6; tab++) {
            // Two files per folder, named after the tab, so a tab listing another tab's folder
            // would fail the name check.
            TestSupport.write(folders[tab], "t" + tab + "a.bin", "a");
            TestSupport.write(folders[tab], "t" + tab + "b.bin", "b");
        }
        for (int tab = 1; tab <= 6; tab++) {
            Fragment fragment = showTab(tab);
            GridView grid = grid(fragment);
            awaitCount(grid, 2);
            assertEquals(Arrays.asList("t" + tab + "a.bin", "t" + tab + "b.bin"), listed(grid));
            // 600 ms lets the empty view settle before its visibility is read.
            runFor(600);
            assertEquals(View.GONE, fragment.getView().findViewById(R.id.hide_nofile).getVisibility());
        }
    }

    @Test
    public void missingFolderGivesEmptyListAndEmptyView() {
        for (int tab = 1; tab <= 6; tab++) {
            Fragment fragment = showTab(tab);
            runFor(600);
            // Showing a tab must not create its folder.
            assertFalse(folders[tab].exists());
            assertEquals(0, grid(fragment).getAdapter().getCount());
            assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.hide_nofile).getVisibility());
        }
    }

    @Test
    public void tapOpensTheViewerOrTheFileWithItsType() throws Exception {
        String[] names = {null, "b.jpg", "clip.mp4", "song.mp3", "note.opus", "report.pdf", "story.jpg"};
        // A null type means the in-app ImageViewer opens instead of an outside app; that holds for
        // the image and status tabs.
        String[] types = {null, null, "video/*", "audio/*", "audio/*", "application/pdf", null};
        for (int tab = 1; tab <= 6; tab++) {
            TestSupport.write(folders[tab], names[tab], "x");
        }
        for (int tab = 1; tab <= 6; tab++) {
            GridView grid = grid(showTab(tab));
            awaitCount(grid, 1);
            // Cleared so the check below can only pass on what this tap set.
            ImageViewer.images = null;
            tap(grid, 0);
            Intent started = nextStarted();
            assertNotNull("tab " + tab + " opened nothing", started);
            if (types[tab] == null) {
                assertEquals(ImageViewer.class.getName(), started.getComponent().getClassName());
                assertEquals(names[tab], new File(ImageViewer.images.get(ImageViewer.position).getPath()).getName());
            } else {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals(types[tab], started.getType());
                assertEquals(uriOf(folders[tab], names[tab]), started.getData().toString());
                // The read grant lets the receiving app open the content URI.
                assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            }
        }
    }

    @Test
    public void documentTapChoosesTypeByExtension() throws Exception {
        String[] names = {"a.docx", "b.zip", "c.rar", "d.apk", "e.txt"};
        // A .txt file has no mapped type, so its tap is expected to start nothing.
        String[] types = {"application/msword", "application/zip", "application/x-rar-compressed",
                "application/vnd.android.package-archive", null};
        for (String name : names) {
            TestSupport.write(folders[5], name, "x");
        }
        GridView grid = grid(showTab(5));
        awaitCount(grid, names.length);
        for (int i = 0; i < names.length; i++) {
            String name = nameAt(grid, i);
            // Grid order may differ from write order, so each cell is matched back to its expected
            // type by name.
            int which = Arrays.asList(names).indexOf(name);
            tap(grid, i);
            Intent started = nextStarted();
            if (types[which] == null) {
                assertNull(started);
            } else {
                assertEquals(types[which], started.getType());
                assertEquals(uriOf(folders[5], name), started.getData().toString());
            }
        }
    }

    private void writeABCInEveryTab() throws Exception {
        for (int tab = 1; tab <= 6; tab++) {
            for (String name : new String[]{"a", "b", "c"}) {
                TestSupport.write(folders[tab], name + ".bin", name);
            }
        }
    }

    @Test
    public void selectAllThenShareSendsEveryFile() throws Exception {
        writeABCInEveryTab();
        for (int tab = 1; tab <= 6; tab++) {
            Fragment fragment = showTab(tab);
            GridView grid = grid(fragment);
            awaitCount(grid, 3);
            // A long press on the last cell opens the selection mode.
            grid.setItemChecked(2, true);
            clickAction(fragment, R.id.select_all);
            // Only the video and status grids are checked for the tick.
            if (tab == 2 || tab == 6) {
                // The video and status grids tick each selected cell.
                View cell = grid.getAdapter().getView(0, null, grid);
                assertEquals(View.VISIBLE, cell.findViewById(R.id.imagetick).getVisibility());
            }
            clickAction(fragment, R.id.share);

            Intent chooser = nextStarted();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the real SEND_MULTIPLE intent in EXTRA_INTENT.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
            List<String> sent = new ArrayList<>();
            for (Uri uri : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
                sent.add(uri.toString());
            }
            sent.sort(null);
            // Every file of the tab must be sent: select-all widens the single checked cell to all
            // three.
            assertEquals("tab " + tab, Arrays.asList(uriOf(folders[tab], "a.bin"),
                    uriOf(folders[tab], "b.bin"), uriOf(folders[tab], "c.bin")), sent);
        }
    }

    @Test
    public void deleteAfterConfirmRemovesSelectedFilesFromDiskAndList() throws Exception {
        writeABCInEveryTab();
        for (int tab = 1; tab <= 6; tab++) {
            Fragment fragment = showTab(tab);
            GridView grid = grid(fragment);
            awaitCount(grid, 3);
            String kept = nameAt(grid, 1);
            // Cell 2 is selected and deleted, cell 1 must survive, and cell 0 is removed from disk
            // directly below.
            String gone = nameAt(grid, 2);
            grid.setItemChecked(2, true);
            // The first file shown is removed elsewhere; the selection still names the last one.
            assertTrue(new File(folders[tab], nameAt(grid, 0)).delete());
            clickAction(fragment, R.id.delete);
            // The user takes a moment to confirm; nothing is deleted before that.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            // Real-time sleeping lets background threads run; the file survives because nothing
            // happens before the dialog is confirmed.
            assertTrue(new File(folders[tab], gone).exists());

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // runOneTask runs the posted click handling; the sleep then gives the background
            // delete time to finish.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(300);
            // The list the grid reads changes on the main thread only.
            assertEquals("tab " + tab, 3, grid.getAdapter().getCount());
            // Once the main thread runs the update, one cell is left: the deleted file and the one
            // removed outside both drop out.
            assertTrue("tab " + tab, TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 1));
            assertEquals(Arrays.asList(kept), listed(grid));
            assertFalse(new File(folders[tab], gone).exists());
            assertTrue(new File(folders[tab], kept).exists());
        }
    }

    @Test
    public void pullToRefreshLoadsNewFiles() throws Exception {
        for (int tab = 1; tab <= 6; tab++) {
            TestSupport.write(folders[tab], "old.bin", "o");
        }
        for (int tab = 1; tab <= 6; tab++) {
            Fragment fragment = showTab(tab);
            GridView grid = grid(fragment);
            awaitCount(grid, 1);
            TestSupport.write(folders[tab], "new.bin", "n");
            pullToRefresh(fragment);
            // One second of looper time covers any delay before the refresh reloads the folder.
            runFor(1000);
            awaitCount(grid, 2);
            // The sorted list puts "new.bin" before "old.bin".
            assertEquals(Arrays.asList("new.bin", "old.bin"), listed(grid));
        }
    }
}
