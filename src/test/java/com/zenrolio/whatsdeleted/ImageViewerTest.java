/*
 * Drives the image viewer along the path a media tab takes. open writes real files into the images
 * folder and calls ImageViewer.launchViewer from a plain Activity. It then builds the viewer from
 * the intent that call started. The tests check the position label against the pager, the share
 * chooser, the delete dialog and the play button shown for an mp4. open sets the fields files and
 * viewer, so it must run first in any test that reads them.
 */
package com.zenrolio.whatsdeleted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenrolio.whatsdeleted.files.FileDirectories;
import com.zenrolio.whatsdeleted.files.MediaFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    /**
     * Authority the viewer's content URIs are expected to use. uriOf joins it with the
     * app_folders/Images path, so a change to the app's provider authority or path layout must be
     * made here too.
     */
    static final String AUTHORITY = "com.zenrolio.whatsdeleted.my.package.name.provider";

    private List<MediaFile> files;
    private ImageViewer viewer;

    @Before
    public void setUp() {
        // Each test starts from fresh storage, so files left by another test cannot change the
        // pager counts asserted below.
        TestSupport.useCleanStorage();
    }

    /** Places the files in the images folder and opens the viewer at pos as a tab does. */
    private void open(int pos, String... names) throws Exception {
        // A new list on each call. The delete test reads files.size() after deleting, so it
        // expects the viewer to work on this very list.
        files = new ArrayList<>();
        for (String name : names) {
            // Each name is written into FileDirectories.imagesDir, and the path of the written
            // file becomes the MediaFile.
            files.add(new MediaFile(TestSupport.write(FileDirectories.imagesDir, name, name).getPath()));
        }
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        ImageViewer.launchViewer(tab, files, pos);
        // launchViewer only starts an intent, and the shadow records it without opening a screen.
        // The viewer is then built by hand from that same intent, so it carries pos and whatever
        // else launchViewer added.
        Intent started = shadowOf(tab).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), started.getComponent().getClassName());
        viewer = Robolectric.buildActivity(ImageViewer.class, started).setup().get();
    }

    /**
     * The label shows the one-based position over the total. For example, pos 1 of three files
     * reads 2/3.
     */
    private String shownPosition() {
        return ((TextView) viewer.findViewById(R.id.textviewposition)).getText().toString();
    }

    private ViewPager pager() {
        return viewer.findViewById(R.id.pager);
    }

    private static String uriOf(String name) {
        return "content://" + AUTHORITY + "/app_folders/Images/" + name;
    }

    @Test
    public void showsPositionFollowsSwipesAndSharesCurrentFile() throws Exception {
        open(1, "a.jpg", "b.jpg", "c.jpg");
        assertEquals("2/3", shownPosition());
        assertEquals(1, pager().getCurrentItem());

        pager().setCurrentItem(2);
        // Idles the main looper so anything the page change posted has run before the label is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3/3", shownPosition());

        viewer.findViewById(R.id.img_farword).performClick();
        Intent[] chooser = new Intent[1];
        // The share button is img_farword. The chooser start is not assumed to be immediate, so
        // the test idles until a start is recorded.
        assertTrue(TestSupport.idleUntil(() -> (chooser[0] = shadowOf(viewer).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream must be the current page's file, c.jpg after the swipe, not the file
        // the viewer opened on.
        assertEquals(uriOf("c.jpg"), share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void deleteAfterConfirmRemovesCurrentFileAndClosesAfterTheLast() throws Exception {
        open(1, "a.jpg", "b.jpg", "c.jpg");
        viewer.findViewById(R.id.img_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is deleted while the dialog is only showing; the file goes only after Ok.
        assertTrue(new File(files.get(1).getPath()).exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(FileDirectories.imagesDir, "b.jpg").exists());
        // Deleting b.jpg at index 1 of three leaves a.jpg and c.jpg. Index 1 now holds c.jpg, so
        // the label reads 2/2 and the pager stays on item 1.
        assertEquals(2, files.size());
        assertEquals("2/2", shownPosition());
        assertEquals(1, pager().getCurrentItem());
        assertFalse(viewer.isFinishing());

        // c.jpg is now current and the last one: deleting it closes the viewer.
        viewer.findViewById(R.id.img_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(FileDirectories.imagesDir, "c.jpg").exists());
        // a.jpg was never current, so it must survive.
        assertTrue(viewer.isFinishing());
        assertTrue(new File(FileDirectories.imagesDir, "a.jpg").exists());
    }

    @Test
    public void opensWithoutAListAfterTheProcessWasRecreated() {
        // images is a static the viewer reads. With it null and no intent, the viewer must still
        // open, with an empty pager.
        ImageViewer.images = null;
        viewer = Robolectric.buildActivity(ImageViewer.class).setup().get();
        assertEquals(0, pager().getChildCount());
    }

    @Test
    public void playButtonShowsOnlyForMp4AndOpensTheVideo() throws Exception {
        open(1, "a.jpg", "b.mp4");
        View play = null;
        int hidden = 0;
        // ViewPager keeps neighbouring pages attached, so with two files both pages are children.
        // Exactly one play button, the mp4's, may be visible.
        for (int i = 0; i < pager().getChildCount(); i++) {
            View button = pager().getChildAt(i).findViewById(R.id.btn_play);
            if (button.getVisibility() == View.VISIBLE) {
                play = button;
            } else {
                hidden++;
            }
        }
        assertNotNull(play);
        assertEquals(1, hidden);

        play.performClick();
        Intent started = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("video/*", started.getType());
        assertEquals(uriOf("b.mp4"), started.getData().toString());
    }
}
