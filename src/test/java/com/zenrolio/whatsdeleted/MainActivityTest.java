/*
 * Builds the main screen and checks its tab adapter and its options menu. The seven tabs must come
 * in a fixed order with fixed fragment classes and titles. Three menu items must each start their
 * own activity. fragments and titles are indexed by tab position, so reordering the tabs in the
 * app means reordering both arrays here.
 */
package com.zenrolio.whatsdeleted;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.viewpager.widget.ViewPager;

import com.zenrolio.whatsdeleted.InAppPurchase.InAppActivity;
import com.zenrolio.whatsdeleted.fragments.AudioFragment;
import com.zenrolio.whatsdeleted.fragments.DeletedChatsFragment;
import com.zenrolio.whatsdeleted.fragments.DocumentFragment;
import com.zenrolio.whatsdeleted.fragments.ImageFragment;
import com.zenrolio.whatsdeleted.fragments.StatusFragment;
import com.zenrolio.whatsdeleted.fragments.VideoFragment;
import com.zenrolio.whatsdeleted.fragments.VoiceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void sevenTabsAndMenuReachSettingsAppListAndAdFree() {
        TestSupport.useCleanStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        MainActivity.TabsAdapter tabs = (MainActivity.TabsAdapter) pager.getAdapter();
        Class<?>[] fragments = {DeletedChatsFragment.class, ImageFragment.class, VideoFragment.class, AudioFragment.class,
                VoiceFragment.class, DocumentFragment.class, StatusFragment.class};
        String[] titles = {"Chats", "Images", "Videos", "Audio", "Voice", "Documents", "Statuses"};
        assertEquals(7, tabs.getCount());
        for (int i = 0; i < 7; i++) {
            // getItem creates a new fragment, so only its class is compared.
            assertEquals(fragments[i], tabs.getItem(i).getClass());
            assertEquals(titles[i], tabs.getPageTitle(i).toString());
        }

        ShadowActivity shadow = shadowOf(activity);
        Object[][] menu = {{R.id.action_settings, SettingActivity.class}, {R.id.action_app_list, AppListActivity.class},
                {R.id.action_ad_free, InAppActivity.class}};
        for (Object[] item : menu) {
            // Each click records one start, and getNextStartedActivity consumes it before the next
            // item is clicked. This way one item's start cannot be read for another.
            shadow.clickMenuItem((Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }
}
