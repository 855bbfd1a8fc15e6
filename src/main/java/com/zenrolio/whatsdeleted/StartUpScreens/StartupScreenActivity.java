/*
 * Walks the user through a five-page pager in which the Next button performs the current page's
 * step. Page 1 asks for exemption from battery optimization, page 2 asks for storage permission
 * and page 3 asks for notification listener access. Page 4 opens MainActivity and closes this
 * screen, while page 0 only moves on. currentPage is the shared state: the pager's page-change
 * listener writes it, and the button, advancePage, onResume and the permission callback all branch
 * on it. Steps that hand off to a system screen advance later, in onRequestPermissionsResult on a
 * grant or in onResume when the user comes back with the setting in place.
 */
package com.zenrolio.whatsdeleted.StartUpScreens;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenrolio.whatsdeleted.MainActivity;
import com.zenrolio.whatsdeleted.PrivacyActivity;
import com.zenrolio.whatsdeleted.R;
import com.ravindu1024.indicatorlib.ViewPagerIndicator;

public class StartupScreenActivity extends AppCompatActivity {

    /**
     * Static, so each onCreate replaces it with the pager of the newest instance.
     */
    @SuppressLint("StaticFieldLeak")
    public static ViewPager pager;
    Button nextButton;

    /**
     * Index of the shown page, 0 to 4. It changes only in onPageSelected, which fires both for
     * swipes and for setCurrentItem calls.
     */
    public int currentPage = 0;
    public final int initialPage = 0;
    /**
     * Fetched in onCreate, which the lifecycle runs before onResume or any click, so those calls
     * find it set.
     */
    PowerManager powerManager;

    /**
     * On API 21 and up it leaves fullscreen, lets the window draw the status bar background and
     * paints that background with colorPrimary. onCreate swallows any exception from this, and the
     * bar then keeps its default look.
     */
    public void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * The secure setting holds the enabled listener components as one text. The package counts as
     * enabled when its name appears anywhere in that text, and a missing (null) setting counts as
     * disabled.
     */
    public boolean isNotificationListenerEnabled(Context context) {
        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        return flat != null && flat.contains(pkgName);
    }

    /**
     * For pages 0 to 3 it asks the pager for the next index. For example, with currentPage 2 it
     * calls setCurrentItem(3), which fires onPageSelected(3) and so sets currentPage to 3. Any
     * value above 4 does nothing.
     */
    public void advancePage() {
        switch (currentPage) {
            case 0:
                pager.setCurrentItem(currentPage + 1);
                break;
            case 1:
                pager.setCurrentItem(currentPage + 1);
                break;
            case 2:
                pager.setCurrentItem(currentPage + 1);
                break;
            case 3:
                pager.setCurrentItem(currentPage + 1);
                break;
            case 4:
                // The final page ends the flow by starting MainActivity, finishing this activity
                // and fading between the two.
                Intent d = new Intent(this, MainActivity.class);
                startActivity(d);
                finish();
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            default:
                break;
        }
    }

    /**
     * Opens the system notification listener screen only while this package is absent from the
     * enabled list, so it does nothing once access is on. Any exception in the block, including a
     * failed startActivity, is caught and printed, and the caller carries on.
     */
    public void openNotificationListenerSettings(Context context) {
        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (flat == null || !flat.contains(pkgName)) {
            try {
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                context.startActivity(intent);
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("BatteryLife")
    public void requestBatteryOptimizationExemption() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            if (powerManager != null) {
                if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Checks only the write permission but requests read and write together under request code 0,
     * the code onRequestPermissionsResult handles. Read comes first in the array, so
     * grantResults[0] reports it.
     */
    public void requestStoragePermission(Context context) {
        int readP = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readP != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets vector drawables be loaded from resources through the AppCompat support on older
        // platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        try {
            applyStatusBarColor();
        } catch (Exception ignored) {
        }

        setContentView(R.layout.activity_startup_screen);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        getSharedPreferences("Check_Info_Startup", MODE_PRIVATE);

        nextButton = findViewById(R.id.btnNext);

        pager = findViewById(R.id.vp_pages);

        // Clears earlier listeners so that only the one added below writes currentPage.
        pager.clearOnPageChangeListeners();

        FragmentPagerAdapter pagerAdapter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pagerAdapter = new StartupPagerAdapter(getSupportFragmentManager());
        } else {
            pagerAdapter = null;
        }
        // Keeps up to two pages on each side of the shown page created.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pagerAdapter);

        ViewPagerIndicator indicator = findViewById(R.id.pager_indicator);
        // The indicator follows the pager's position and needs no titles, which is why
        // getPageTitle can return null.
        indicator.setPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int value) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (currentPage) {
                    case 0:
                        advancePage();
                        break;
                    case 1:
                        // startActivity returns before the user answers, so the check below
                        // advances only when the exemption was already in place. Otherwise
                        // onResume advances when the user comes back.
                        requestBatteryOptimizationExemption();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                                advancePage();
                            }
                        } else {
                            advancePage();
                        }
                        break;
                    case 2:
                        // Below API 23 storage permissions are granted at install, so the step
                        // just advances; from API 23 it advances at once when already granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Context context = getApplicationContext();
                            // The request is answered asynchronously, so the check below passes
                            // only when write access was already granted. A fresh grant advances
                            // from onRequestPermissionsResult instead.
                            requestStoragePermission(context);
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                advancePage();
                            }
                        } else {
                            advancePage();
                        }
                        break;
                    case 3:
                        Context context = StartupScreenActivity.this;
                        // Advances at once when listener access is already on; otherwise
                        // onResume advances once the user returns with it enabled.
                        openNotificationListenerSettings(context);
                        if (isNotificationListenerEnabled(context)) {
                            advancePage();
                        }
                        break;
                    case 4:
                        // advancePage on page 4 starts MainActivity and finishes this activity.
                        advancePage();
                        finish();
                    default:
                        break;
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Code 0 is the only request code used, and it comes from requestStoragePermission.
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On a grant this moves off page 2 and then calls
                    // PrivacyActivity.createAppFolders 200 ms later on this thread's looper.
                    advancePage();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            PrivacyActivity.createAppFolders();
                        }
                    }, 200);
                } else {
                    // A denial asks again, so on API 23 and up this page advances only on grant.
                    // Once Android no longer shows the request (never ask again), the app's settings
                    // page opens instead, where it can still be granted before Next.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Context context = this;
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            requestStoragePermission(context);
                        } else {
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
                        }
                    }
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handles the return from the battery dialog: once the exemption is held, page 1 advances.
        // The currentPage test stops a held exemption from moving any other page, for example page
        // 0 on the first resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (powerManager.isIgnoringBatteryOptimizations(getPackageName()) && currentPage == 1) {
                advancePage();
            }
        }
        // Handles the return from the listener settings; limited to page 3 likewise.
        if (isNotificationListenerEnabled(StartupScreenActivity.this) && currentPage == 3) {
            advancePage();
        } else {
            if (isNotificationListenerEnabled(StartupScreenActivity.this) && currentPage != 0) {
                openNotificationListenerSettings(StartupScreenActivity.this);
            }
        }
    }

    /**
     * Serves a fixed five pages: positions 0 to 4 map to the First through Fifth fragments.
     * FragmentPagerAdapter calls getItem only for a position whose fragment the FragmentManager
     * does not already hold, and it asks only for positions below getCount, so the null branch is
     * not reached.
     */
    class StartupPagerAdapter extends FragmentPagerAdapter {

        StartupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return new FirstPageFragment();
            else if (position == 1)
                return new SecondPageFragment();
            else if (position == 2)
                return new ThirdPageFragment();
            else if (position == 3)
                return new FourthPageFragment();
            else if (position == 4)
                return new FifthPageFragment();
            else
                return null;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

}
