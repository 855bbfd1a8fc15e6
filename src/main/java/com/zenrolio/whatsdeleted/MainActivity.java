/*
 * Shows a ViewPager of seven tabs whose fragments TabsAdapter builds by position, with page titles
 * taken from TITLES in the same order. It also sends three menu items to their own screens.
 * onCreate opens the "adCount" preferences and loads the stored tap count into the static adCount
 * before the adapter is set, so the tabs find both fields filled. Both fields are static, so every
 * instance of this screen and every tab shares one count.
 */
package com.zenrolio.whatsdeleted;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenrolio.whatsdeleted.InAppPurchase.InAppActivity;
import com.zenrolio.whatsdeleted.fragments.AudioFragment;
import com.zenrolio.whatsdeleted.fragments.DeletedChatsFragment;
import com.zenrolio.whatsdeleted.fragments.DocumentFragment;
import com.zenrolio.whatsdeleted.fragments.ImageFragment;
import com.zenrolio.whatsdeleted.fragments.StatusFragment;
import com.zenrolio.whatsdeleted.fragments.VideoFragment;
import com.zenrolio.whatsdeleted.fragments.VoiceFragment;

/**
 * The main screen: one tab per kind of kept content, and the menu that opens Settings, the app
 * list and the ad-free screen.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Taps counted by the tabs, kept under "adCount_" in prefs.
     */
    public static int adCount;
    /**
     * Null until the first onCreate assigns it.
     */
    public static SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("adCount", MODE_PRIVATE);
        // On a first run nothing is stored under "adCount_", so the count starts at 0.
        adCount = prefs.getInt("adCount_", 0);
        ViewPager pager = findViewById(R.id.viewpager);
        pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id starts its screen and returns true to mark the tap consumed; any other
        // id goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            case R.id.action_app_list:
                startActivity(new Intent(this, AppListActivity.class));
                return true;
            case R.id.action_ad_free:
                startActivity(new Intent(this, InAppActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Built with the behaviour that calls setUserVisibleHint, which the tabs act on.
     */
    static class TabsAdapter extends FragmentPagerAdapter {
        /**
         * Position i of this array must name the fragment getItem returns for i, so adding a tab
         * means changing both; the array length is also the page count.
         */
        static final String[] TITLES = {"Chats", "Images", "Videos", "Audio", "Voice", "Documents", "Statuses"};

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 5 match the first six titles; the default serves position 6,
            // "Statuses".
            switch (position) {
                case 0:
                    return new DeletedChatsFragment();
                case 1:
                    return new ImageFragment();
                case 2:
                    return new VideoFragment();
                case 3:
                    return new AudioFragment();
                case 4:
                    return new VoiceFragment();
                case 5:
                    return new DocumentFragment();
                default:
                    return new StatusFragment();
            }
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes TITLES directly, so it relies on the pager asking only for positions below
            // getCount.
            return TITLES[position];
        }
    }
}
