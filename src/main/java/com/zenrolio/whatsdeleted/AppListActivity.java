/*
 * Shows a list of installed apps for the user to pick from, then moves on to MainActivity.
 * onCreate sets the status bar colour and the layout, then loadInstalledApps wires up three
 * things: a switch whose state is stored in the "active_All_Apps" preferences and pushed to the
 * adapter, a next button, and a background task. That task reads the package manager into three
 * parallel lists of labels, package names and icons. The adapter is created only when the task's
 * onPostExecute runs on the UI thread, and until then the field holds null.
 */
package com.zenrolio.whatsdeleted;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.zenrolio.whatsdeleted.adapter.AppListAdapter;

import java.util.ArrayList;
import java.util.List;

public class AppListActivity extends AppCompatActivity {
    SharedPreferences prefs;
    private ProgressDialog progressDialog;
    Switch allAppsSwitch;
    /**
     * These are parallel lists: entry i of appNames, packageNames and appIcons describes the same
     * app, because doInBackground always appends to all three together.
     */
    ArrayList<String> appNames;
    ArrayList<String> packageNames;
    ArrayList<Drawable> appIcons;
    /**
     * Stays null until the loading task's onPostExecute assigns it.
     */
    AppListAdapter adapter;

    @SuppressLint("StaticFieldLeak")
    private void loadInstalledApps() {
        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        final ListView listView;

        listView = findViewById(R.id.list_view);
        final RelativeLayout next;
        next = findViewById(R.id.rl_next);
        allAppsSwitch = findViewById(R.id.btnallapps);

        prefs = getSharedPreferences("active_All_Apps", MODE_PRIVATE);
        // The stored state is applied before the listener is attached below, so restoring it does
        // not call into the adapter, which is still null at this point.
        if (prefs.getBoolean("checked_1", false)) {
            allAppsSwitch.setChecked(true);
        } else {
            allAppsSwitch.setChecked(false);
        }

        allAppsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("ResourceAsColor") @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Writes the new state under "checked_1" so the next launch restores it, then
                // checks or unchecks every row through the adapter.
                if (allAppsSwitch.isChecked()) {
                    prefs = getSharedPreferences("active_All_Apps", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("checked_1", true);
                    editor.apply();

                    adapter.setAllChecked(true);
                } else {
                    prefs = getSharedPreferences("active_All_Apps", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("checked_1", false);
                    editor.apply();
                    adapter.setAllChecked(false);
                }
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak") @Override
            public void onClick(View v) {

                Intent intent = new Intent(AppListActivity.this, MainActivity.class);
                // Finishing first takes this screen off the back stack, so pressing Back in
                // MainActivity does not return to the app list.
                finish();
                startActivity(intent);

            }
        });

        // onPreExecute shows the dialog on the UI thread, doInBackground fills the lists off that
        // thread, and onPostExecute binds them to the list view and dismisses the dialog.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> showInstalledApps = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // New lists are built on each run, so the adapter never sees entries from an
                // earlier load.
                appNames = new ArrayList<>();
                packageNames = new ArrayList<>();
                appIcons = new ArrayList<>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(0);
                for (ApplicationInfo packageInfo : packages) {

                    // Updated system apps skip both filters below and are always listed. So is
                    // every app that is neither a system app nor this app.
                    if ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) { //not an updated system app
                        if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) //system app: only the listed ones are shown
                        {
                            // A plain system app whose label matches none of these names exactly,
                            // for example "Clock", reaches continue and is left out.
                            if (!((String) pm.getApplicationLabel(packageInfo)).equals("Settings")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Contacts")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Messaging")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Messages")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Camera")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Gallery")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("YouTube")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Google")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Chrome")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Gmail")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Maps")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Drive")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Play Music")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Play Movies & TV")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Hangouts")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Photos")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Docs")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Sheets")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Slides")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Voice Search")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("Android Pay")
                                    && !((String) pm.getApplicationLabel(packageInfo)).equals("File Manager"))
                                continue;
                            // The continue that follows keeps a listed system app from being added
                            // a second time by the shared add at the end of the loop.
                            appNames.add((String) pm.getApplicationLabel(packageInfo));
                            packageNames.add(packageInfo.packageName);
                            appIcons.add(pm.getApplicationIcon(packageInfo));
                            continue;
                        }
                        // skip this app itself
                        if (packageInfo.packageName.equals(getPackageName()))
                            continue;
                    }
                    // Reached by updated system apps and by non-system apps other than this one.
                    appNames.add((String) pm.getApplicationLabel(packageInfo));
                    packageNames.add(packageInfo.packageName);
                    appIcons.add(pm.getApplicationIcon(packageInfo));
                    Log.e("Package Name: ", packageInfo.packageName);

                }

                return null;
            }
            @SuppressLint("ResourceAsColor") @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread after doInBackground returns, so the three lists are
                // complete when they are handed to the adapter.
                adapter = new AppListAdapter(getApplicationContext(), appNames, packageNames, appIcons);
                listView.setAdapter(adapter);

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                super.onPostExecute(aVoid);
            }

            @Override
            protected void onPreExecute() {
                progressDialog.setMessage("Please wait...");
                progressDialog.show();
                super.onPreExecute();
            }
        };

        showInstalledApps.execute();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, hence the version check; older devices keep
        // the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);


        // Must come before loadInstalledApps, which looks up its views in this layout.
        setContentView(R.layout.activity_app_list);


        loadInstalledApps();

    }



}
