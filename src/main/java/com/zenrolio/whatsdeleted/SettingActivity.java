/*
 * Runs a settings screen with eight on/off switches, a clear-all-history action, a help dialog and
 * a link to another screen. onCreate inflates the layout and hands all further work to setupViews.
 * setupViews finds the views, starts the banner and interstitial ad managers, wires the buttons,
 * restores each switch from its own SharedPreferences file and only then attaches the change
 * listeners. Each switch keeps one boolean in its own file and key, and shows that value by
 * tinting its icon and label with an on colour or an off colour. Leaving through back or the up
 * arrow finishes the activity and then asks for the interstitial.
 */
package com.zenrolio.whatsdeleted;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrolio.whatsdeleted.chat.DeletedChatDatabase;
import com.zenrolio.whatsdeleted.setup.BannerAdManager;
import com.zenrolio.whatsdeleted.setup.InterstitialAdManager;

public class SettingActivity extends AppCompatActivity {

    /**
     * Wired in setupViews to open the clear-history confirmation dialog.
     */
    Button clearAllButton;
    /**
     * Created in setupViews and used only by the Yes handler of the clear-history dialog, which
     * calls its five clear methods in turn.
     */
    DeletedChatDatabase chatCleaner;
    /**
     * These eight switches pair by name with the preference handles, labels and icons below.
     * Image, video, audio, document, voice and status read as on when their key was never written,
     * while duplication and hiddenData read as off.
     */
    public Switch imageSwitch, videoSwitch,audioSwitch,documentSwitch,voiceSwitch,statusSwitch,duplicationSwitch,hiddenDataSwitch;
    /**
     * Each handle points at its own preferences file: image to voice use btnimage to btnvoice with
     * keys checked1 to checked5, status uses btnstatus and checked6, duplication uses btncheckbox
     * and checked7, and hiddenData uses btnhidedata and checked8. The listeners reassign each
     * handle to the same file before every write.
     */
    SharedPreferences imagePrefs,videoPrefs,audioPrefs,documentPrefs,voicePrefs,statusPrefs,duplicationPrefs,hiddenDataPrefs;
    /**
     * Built in setupViews with the addViewLayout container and the window manager, and loadAd is
     * called on it at once.
     */
    BannerAdManager bannerAd;
    InterstitialAdManager interstitialAd;
    /**
     * Container view found in setupViews and passed to the banner manager.
     */
    public RelativeLayout addViewLayout;
    /**
     * The label text colour for each option is switched between color_se_setting and
     * color_unsetting to match its switch.
     */
    TextView duplicationLabel,imageLabel,videoLabel,voiceLabel,statusLabel,audioLabel,documentLabel,hiddenDataLabel;
    /**
     * Each icon is tinted the same colour as its label through a SRC_ATOP colour filter.
     */
    ImageView duplicationIcon,imageIcon,videoIcon, audioIcon,statusIcon,voiceIcon,documentIcon,hiddenDataIcon;


    /**
     * Posts the interstitial to the main thread so it can be called from any thread. It relies on
     * interstitialAd, which is set in setupViews.
     */
    public void showInterstitialOnUiThread() {

        // If the caller is already on the main thread, as onBackPressed is, runOnUiThread runs the
        // Runnable at once instead of queueing it.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // interstitialAd stays null until setupViews has run, so this call needs
                // setupViews to have finished first.
                interstitialAd.showAd();
            }

        });
    }

    /**
     * Shows a help dialog whose body is the info layout, with a coloured title and one Close
     * button. The dialog is built with the same Material-or-default theme choice as the other
     * dialogs in this class.
     */
    @SuppressLint("SetTextI18n")
    public void showHowItWorksDialog() {

        // The SDK level is read once and then used for both version checks below.
        int sdkVersion = Build.VERSION.SDK_INT;

        android.app.AlertDialog.Builder builder;
        // From API 21 the dialog uses the platform Material light alert theme. Older devices fall
        // back to the default dialog theme.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.app.AlertDialog.Builder(SettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new android.app.AlertDialog.Builder(SettingActivity.this);
        }

        // AlertDialog.Builder.setOnDismissListener exists only from API 17, so the call is
        // guarded. The listener attached here does nothing on dismiss.
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {

                }
            });

        }

        // The layout is inflated with a null parent, so the layout_ attributes on its root are not
        // applied until the dialog places the view.
        builder.setView(getLayoutInflater().inflate(R.layout.info,null));

        // The font tag in the HTML title colours the title text. Pressing Close needs no code
        // because an AlertDialog button click dismisses the dialog by default.
        builder.setTitle(Html.fromHtml("<font color='#332348'>How it Works?</font>"))
        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // The buttons are recoloured only after show(), because AlertDialog builds its button
        // views when it is first shown.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));

    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed finishes this activity by default. The interstitial request then
        // runs while the activity is finishing.
        super.onBackPressed();
        showInterstitialOnUiThread();
    }

    protected void onCreate(Bundle savedInstanceState) {

        // setContentView must run before setupViews, because every findViewById call there looks
        // up views in activity_setting.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupViews();
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true makes the menu inflated from menuforsetting appear in the action bar.
        getMenuInflater().inflate(R.menu.menuforsetting, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home (up arrow) id goes through onBackPressed, so it also shows the interstitial,
        // and then breaks out to the super call. action_setting opens the help dialog and returns
        // true to consume the event. Any other id goes straight to the super implementation.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_setting :
                showHowItWorksDialog(); return true;


        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does all screen setup in one fixed order: action bar, view lookups, ads, button handlers,
     * then restoring the switch states, then attaching the switch listeners. It must run after
     * setContentView and is called once from onCreate.
     */
    public void setupViews() {

        // The result of getSupportActionBar() is used without a null check, so the activity theme
        // must provide an action bar. These calls show the up arrow and swap its drawable for
        // R.drawable.back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        // The database helper is built with this activity as its context and kept for the
        // clear-history action.
        chatCleaner = new DeletedChatDatabase(this);
        clearAllButton = findViewById(R.id.clear_all_messages);
        imageSwitch = findViewById(R.id.btnimage);
        videoSwitch = findViewById(R.id.btnvideo);
        audioSwitch = findViewById(R.id.btnaudio);
        documentSwitch = findViewById(R.id.btndocument);
        voiceSwitch = findViewById(R.id.btnvoice);
        statusSwitch = findViewById(R.id.btnstatus);
        hiddenDataSwitch = findViewById(R.id.toggle_hidden_data);
        duplicationSwitch = findViewById(R.id.toggle_duplication);
        duplicationLabel = findViewById(R.id.tv_dup);
        imageLabel = findViewById(R.id.tv_img);
        videoLabel = findViewById(R.id.tv_vid);
        voiceLabel = findViewById(R.id.tv_vn);
        statusLabel = findViewById(R.id.tv_status);
        audioLabel = findViewById(R.id.tv_aud);
        documentLabel = findViewById(R.id.tv_doc);
        hiddenDataLabel = findViewById(R.id.tv_dup_hidden);
        duplicationIcon = findViewById(R.id.img_dup);
        documentIcon = findViewById(R.id.img_doc);
        imageIcon = findViewById(R.id.img_imgs);
        videoIcon = findViewById(R.id.img_vid);
        audioIcon = findViewById(R.id.img_mic);
        statusIcon = findViewById(R.id.img_status);
        voiceIcon = findViewById(R.id.img_aud);
        documentIcon = findViewById(R.id.img_doc);
        hiddenDataIcon = findViewById(R.id.img_dup_hidden);


        // The banner manager is given the container, the window manager and this activity, and
        // starts loading as soon as it is created.
        addViewLayout = findViewById(R.id.addview);
        bannerAd = new BannerAdManager(this,addViewLayout,getWindowManager());
        bannerAd.loadAd();
        // Must exist before onBackPressed or the toolbar up arrow can reach showInterstitialOnUiThread.
        interstitialAd = new InterstitialAdManager(this);


        // Opens PrivacyActivity and finishes this screen, so back from there does not return here.
        // Because onBackPressed is not called on this path, leaving this way shows no
        // interstitial.
        findViewById(R.id.btnTroubleShoot).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                startActivity(new Intent(SettingActivity.this, PrivacyActivity.class));
                finish();
            }
        });

        // Asks for confirmation before wiping history. Only the Yes button touches chatCleaner,
        // and No closes the dialog without doing anything.
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                android.app.AlertDialog.Builder builder;
                // Same theme choice as in showHowItWorksDialog: Material light alert from API 21,
                // otherwise the default.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    builder = new android.app.AlertDialog.Builder(SettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new android.app.AlertDialog.Builder(SettingActivity.this);
                }
                builder.setTitle(Html.fromHtml(""))
                        .setMessage("Are you sure you to erase all chat history?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @SuppressLint("StaticFieldLeak")
                            public void onClick(DialogInterface dialog, int which) {
                                // Chat titles, chats, deleted messages, then other apps' titles
                                // and messages are cleared in that order, all inside one try; the
                                // toast shows only when every clear has run.
                                try {
                                    // If any clear call throws, the calls after it are skipped and
                                    // the exception is swallowed, so the user then sees no message
                                    // at all.
                                    chatCleaner.clearChatTitles();
                                    chatCleaner.clearAllChats();
                                    chatCleaner.clearDeletedMessages();
                                    chatCleaner.clearOtherAppsTitles();
                                    chatCleaner.clearOtherAppsMessages();
                                    Toast.makeText(SettingActivity.this, "All Chat Cleared", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                // The dialog is made non-cancelable after show(), so back or an outside tap cannot
                // close it, and only Yes or No ends it. The buttons are recoloured here because
                // they only exist once the dialog is shown.
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));

            }
        });

        // This block restores the image switch before any listener is attached, so calling
        // setChecked here writes nothing and opens no dialog. For example, on a first run the key
        // checked1 is missing, getBoolean returns the default true, and the switch shows on with
        // icon and label in color_se_setting.
        imagePrefs = getSharedPreferences("btnimage",MODE_PRIVATE);
        if(imagePrefs.getBoolean("checked1",true)){
            imageSwitch.setChecked(true);
            // A PorterDuff SRC_ATOP colour filter paints the colour only over the icon's
            // non-transparent pixels, so the icon keeps its shape but takes the colour.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            imageIcon.setColorFilter(colorFilter);
            imageLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
        }
        else {
            imageSwitch.setChecked(false);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            imageIcon.setColorFilter(colorFilter);
            imageLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
        }
        // Video follows the same restore pattern, using file btnvideo and key checked2, and shows
        // on when the key is missing.
        videoPrefs = getSharedPreferences("btnvideo",MODE_PRIVATE);
        if(videoPrefs.getBoolean("checked2",true)){
            videoSwitch.setChecked(true);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            videoIcon.setColorFilter(colorFilter);
            videoLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
        }
        else{
            videoSwitch.setChecked(false);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            videoIcon.setColorFilter(colorFilter);
            videoLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
        }
        // Audio uses file btnaudio and key checked3, and shows on when the key is missing. Note
        // that audioIcon was looked up from img_mic.
        audioPrefs = getSharedPreferences("btnaudio",MODE_PRIVATE);
        if(audioPrefs.getBoolean("checked3",true)){
            audioSwitch.setChecked(true);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            audioIcon.setColorFilter(colorFilter);
            audioLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
        }
        else{
            audioSwitch.setChecked(false);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            audioIcon.setColorFilter(colorFilter);
            audioLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
        }
        // Document uses file btndocument and key checked4, and shows on when the key is missing.
        documentPrefs = getSharedPreferences("btndocument",MODE_PRIVATE);
        if(documentPrefs.getBoolean("checked4",true)){
            documentSwitch.setChecked(true);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            documentIcon.setColorFilter(colorFilter);
            documentLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
        }
        else{
            documentSwitch.setChecked(false);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            documentIcon.setColorFilter(colorFilter);
            documentLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
        }
        // Voice uses file btnvoice and key checked5, and shows on when the key is missing. Note
        // that voiceIcon was looked up from img_aud.
        voicePrefs = getSharedPreferences("btnvoice",MODE_PRIVATE);
        if(voicePrefs.getBoolean("checked5",true)){
            voiceSwitch.setChecked(true);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            voiceIcon.setColorFilter(colorFilter);
            voiceLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
        }
        else{
            voiceSwitch.setChecked(false);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            voiceIcon.setColorFilter(colorFilter);
            voiceLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
        }
        // Status uses file btnstatus and key checked6, and shows on when the key is missing.
        statusPrefs = getSharedPreferences("btnstatus",MODE_PRIVATE);
        if(statusPrefs.getBoolean("checked6",true)){
            statusSwitch.setChecked(true);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            statusIcon.setColorFilter(colorFilter);
            statusLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
        }
        else{
            statusSwitch.setChecked(false);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            statusIcon.setColorFilter(colorFilter);
            statusLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
        }
        // Duplication defaults to false, unlike the six switches above. A first run therefore
        // shows it off and in color_unsetting until the user confirms the dialog.
        duplicationPrefs = getSharedPreferences("btncheckbox",MODE_PRIVATE);
        if(duplicationPrefs.getBoolean("checked7",false)){
            duplicationSwitch.setChecked(true);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            duplicationIcon.setColorFilter(colorFilter);
            duplicationLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
        }
        else{
            duplicationSwitch.setChecked(false);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            duplicationIcon.setColorFilter(colorFilter);
            duplicationLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
        }

        // Hidden data also defaults to false, using file btnhidedata and key checked8.
        hiddenDataPrefs = getSharedPreferences("btnhidedata",MODE_PRIVATE);
        if(hiddenDataPrefs.getBoolean("checked8",false)){
            hiddenDataSwitch.setChecked(true);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            hiddenDataIcon.setColorFilter(colorFilter);
            hiddenDataLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
        }
        else{
            hiddenDataSwitch.setChecked(false);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            hiddenDataIcon.setColorFilter(colorFilter);
            hiddenDataLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
        }


        // These listeners are attached only after all eight switches are restored. If they were
        // attached earlier, the restoring setChecked calls would rewrite the preferences, and a
        // stored true for duplication or hidden data would pop up its confirmation dialog each
        // time the screen opens.
        imageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // The branch reads imageSwitch.isChecked() rather than the b argument. Both hold
                // the new state when the listener runs.
                if(imageSwitch.isChecked()){
                    imagePrefs = getSharedPreferences("btnimage",MODE_PRIVATE);
                    SharedPreferences.Editor editor = imagePrefs.edit();
                    editor.putBoolean("checked1",true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so a later getBoolean in the same process already sees the new
                    // value.
                    editor.apply();
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    imageIcon.setColorFilter(colorFilter);
                    imageLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
                }
                else {
                    imagePrefs = getSharedPreferences("btnimage",MODE_PRIVATE);
                    SharedPreferences.Editor editor = imagePrefs.edit();
                    editor.putBoolean("checked1",false);
                    editor.apply();
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    imageIcon.setColorFilter(colorFilter);
                    imageLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }
            }
        });

        // Video, audio, document, voice and status each repeat the image listener exactly,
        // differing only in their preferences file, key and views. Each saves the new state with
        // no confirmation step.
        videoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if(videoSwitch.isChecked()){
                    videoPrefs = getSharedPreferences("btnvideo",MODE_PRIVATE);
                    SharedPreferences.Editor editor = videoPrefs.edit();
                    editor.putBoolean("checked2",true);
                    editor.apply();
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    videoIcon.setColorFilter(colorFilter);
                    videoLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
                }
                else {
                    videoPrefs = getSharedPreferences("btnvideo",MODE_PRIVATE);
                    SharedPreferences.Editor editor = videoPrefs.edit();
                    editor.putBoolean("checked2",false);
                    editor.apply();
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    videoIcon.setColorFilter(colorFilter);
                    videoLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }
            }
        });

        // Saves checked3 in btnaudio and tints audioIcon and audioLabel to match.
        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if(audioSwitch.isChecked()){
                    audioPrefs = getSharedPreferences("btnaudio",MODE_PRIVATE);
                    SharedPreferences.Editor editor = audioPrefs.edit();
                    editor.putBoolean("checked3",true);
                    editor.apply();
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    audioIcon.setColorFilter(colorFilter);
                    audioLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
                }
                else {
                    audioPrefs = getSharedPreferences("btnaudio",MODE_PRIVATE);
                    SharedPreferences.Editor editor = audioPrefs.edit();
                    editor.putBoolean("checked3",false);
                    editor.apply();
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    audioIcon.setColorFilter(colorFilter);
                    audioLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }
            }
        });

        // Saves checked4 in btndocument and tints documentIcon and documentLabel to match.
        documentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if(documentSwitch.isChecked()){
                    documentPrefs = getSharedPreferences("btndocument",MODE_PRIVATE);
                    SharedPreferences.Editor editor = documentPrefs.edit();
                    editor.putBoolean("checked4",true);
                    editor.apply();
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    documentIcon.setColorFilter(colorFilter);
                    documentLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
                }
                else {
                    documentPrefs = getSharedPreferences("btndocument",MODE_PRIVATE);
                    SharedPreferences.Editor editor = documentPrefs.edit();
                    editor.putBoolean("checked4",false);
                    editor.apply();
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    documentIcon.setColorFilter(colorFilter);
                    documentLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }
            }
        });

        // Saves checked5 in btnvoice and tints voiceIcon and voiceLabel to match.
        voiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if(voiceSwitch.isChecked()){
                    voicePrefs = getSharedPreferences("btnvoice",MODE_PRIVATE);
                    SharedPreferences.Editor editor = voicePrefs.edit();
                    editor.putBoolean("checked5",true);
                    editor.apply();
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    voiceIcon.setColorFilter(colorFilter);
                    voiceLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
                }
                else {
                    voicePrefs = getSharedPreferences("btnvoice",MODE_PRIVATE);
                    SharedPreferences.Editor editor = voicePrefs.edit();
                    editor.putBoolean("checked5",false);
                    editor.apply();
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    voiceIcon.setColorFilter(colorFilter);
                    voiceLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }
            }
        });

        // Saves checked6 in btnstatus and tints statusIcon and statusLabel to match.
        statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if(statusSwitch.isChecked()){
                    statusPrefs = getSharedPreferences("btnstatus", MODE_PRIVATE);
                    SharedPreferences.Editor editor = statusPrefs.edit();
                    editor.putBoolean("checked6",true);
                    editor.apply();
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    statusIcon.setColorFilter(colorFilter);
                    statusLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
                 }
                else {
                    statusPrefs = getSharedPreferences("btnstatus",MODE_PRIVATE);
                    SharedPreferences.Editor editor = statusPrefs.edit();
                    editor.putBoolean("checked6",false);
                    editor.apply();
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    statusIcon.setColorFilter(colorFilter);
                    statusLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }

            }
        });

        // Turning duplication on does not save anything straight away. The switch already looks
        // on, but checked7 is only written when the user presses Ok. Turning it off saves false at
        // once with no dialog.
        duplicationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Trace of turning the switch on: the listener runs with isChecked true and the
                // dialog opens. Pressing Ok writes true and recolours the views. Pressing No sets
                // the switch back to false, which fires this listener again and goes into the else
                // branch below.
                if(duplicationSwitch.isChecked()){
                    android.app.AlertDialog.Builder builder;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        builder = new android.app.AlertDialog.Builder(SettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new android.app.AlertDialog.Builder(SettingActivity.this);
                    }
                    builder.setTitle(Html.fromHtml("<font color='#332348'>Turn Off Gallery Duplication</font>"))
                            .setMessage("Turning OFF Gallery duplication avoids you from storage wastage and save your downloaded media files in just 'WhatsDelete' App.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                            duplicationPrefs = getSharedPreferences("btncheckbox",MODE_PRIVATE);
                                            SharedPreferences.Editor editor = duplicationPrefs.edit();
                                            editor.putBoolean("checked7",true);
                                            editor.apply();
                                            // The switch is already checked at this point, and
                                            // CompoundButton only notifies listeners when the
                                            // state actually changes, so this call does not reopen
                                            // the dialog.
                                            duplicationSwitch.setChecked(true);
                                            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                                            duplicationIcon.setColorFilter(colorFilter);
                                            duplicationLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                     //cancel
                                    duplicationSwitch.setChecked(false);

                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    // Cancel is disabled so that only Ok or No can decide the final switch state.
                    // A dismissal that neither saved nor reverted would leave the switch showing
                    // on while checked7 was never written.
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                }
                else {
                            // This branch is reached both when the user switches the option off
                            // directly and when No in the dialog reverts the switch.
                            duplicationPrefs = getSharedPreferences("btncheckbox",MODE_PRIVATE);
                            SharedPreferences.Editor editor = duplicationPrefs.edit();
                            editor.putBoolean("checked7",false);
                            editor.apply();
                            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                            duplicationIcon.setColorFilter(colorFilter);
                            duplicationLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }

            }
        });

        // Works the same way as the duplication switch, using file btnhidedata and key checked8.
        // Turning it on waits for Ok before saving, and turning it off saves at once.
        hiddenDataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(hiddenDataSwitch.isChecked()){
                    android.app.AlertDialog.Builder builder;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        builder = new android.app.AlertDialog.Builder(SettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new android.app.AlertDialog.Builder(SettingActivity.this);
                    }
                    builder.setTitle(Html.fromHtml("<font color='#332348'>Hide WhatsDelete Data From Gallery</font>"))
                            .setMessage("Turning on this feature will be hide all upcoming WhatsDelete data from Gallery.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                            // Only Ok saves true. Until then the switch shows on,
                                            // but the stored value is unchanged.
                                            hiddenDataPrefs = getSharedPreferences("btnhidedata",MODE_PRIVATE);
                                            SharedPreferences.Editor editor = hiddenDataPrefs.edit();
                                            editor.putBoolean("checked8",true);
                                            editor.apply();
                                            // Setting the switch to true when it is already true
                                            // triggers no listener call, so the dialog is not
                                            // shown a second time.
                                            hiddenDataSwitch.setChecked(true);
                                            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                                            hiddenDataIcon.setColorFilter(colorFilter);
                                            hiddenDataLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                     //cancel
                                    hiddenDataSwitch.setChecked(false);

                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    // As for duplication, cancel is disabled so Ok or No decides the switch state.
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                }
                else {
                    // Reached from a direct switch-off and from No in the dialog. In both cases it
                    // saves checked8 as false and greys the icon and label.
                    hiddenDataPrefs = getSharedPreferences("btnhidedata",MODE_PRIVATE);
                    SharedPreferences.Editor editor = hiddenDataPrefs.edit();
                    editor.putBoolean("checked8",false);
                    editor.apply();
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    hiddenDataIcon.setColorFilter(colorFilter);
                    hiddenDataLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }
            }
        });

    }
}
