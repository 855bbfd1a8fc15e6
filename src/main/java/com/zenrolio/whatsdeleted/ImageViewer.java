/*
 * A full-screen pager over a list of media files, with delete, share and back actions plus banner
 * and interstitial ads. Callers pass the list and the start index through launchViewer, which
 * stores them in static fields. onCreate, the page listener, the button handlers and openVideoFile
 * all read those fields, so the list and the index are state shared across the class. Deleting
 * removes the file and its list entry, asks the media scanner to rescan, and then either closes
 * the viewer or rebuilds the pager in place.
 */
package com.zenrolio.whatsdeleted;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.zenrolio.whatsdeleted.adapter.ImagePagerAdapter;
import com.zenrolio.whatsdeleted.files.MediaFile;
import com.zenrolio.whatsdeleted.setup.BannerAdManager;
import com.zenrolio.whatsdeleted.setup.InterstitialAdManager;

import java.io.File;
import java.util.List;

public class ImageViewer extends AppCompatActivity {
    /**
     * Holds the caller's own list object, so removals made by delete also shrink the caller's
     * list.
     */
    public static List<MediaFile> images;
    /**
     * Zero-based index of the item on screen, set by launchViewer and kept current by
     * onPageSelected.
     */
    public static int position;
    public static RelativeLayout backButton;
    public static RelativeLayout deleteButton;
    public static RelativeLayout forwardButton;
    public static RelativeLayout textLayout;
    public static RelativeLayout hideLayout;
    TextView positionText;
    private ViewPager pager;
    ImagePagerAdapter pagerAdapter;
    BannerAdManager bannerAd;
    public RelativeLayout addViewContainer;
    InterstitialAdManager adManager;


    int deleted = 0;


    /**
     * The statics must be set before the activity starts, because onCreate reads them. A null
     * context skips the launch but still overwrites the statics, and any failure to start is
     * ignored.
     */
    public static void launchViewer(Context context, List<MediaFile> imgs, int pos) {

        images = imgs;
        position = pos;

        if (context != null) {
            try {
                Intent intent = new Intent(context, ImageViewer.class);
                context.startActivity(intent);
            } catch (Exception e) {
                //
            }
        }
    }

    /**
     * Opens the file at the current position in an external video player. The authority must match
     * the one the FileProvider is declared with, or getUriForFile throws outside the try. The read
     * grant lets the receiving app open the content URI.
     */
    public static void openVideoFile(Context context) {

        File file = new File(images.get(position).getPath());

        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);

        Uri videoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(videoURI, "video/*");
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Something went wrong.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called before setContentView in onCreate; the colour call needs API 21.
     */
    public void setStatusBarBlack() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.color_black));
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Every exit through Back gets this fade, including the back button and deleting the last
        // item.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Counts page selections since the last interstitial and is reset to 0 each time one is shown.
     */
    int pageChangeCount = 0;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarBlack();

        setContentView(R.layout.activity_image_viewer);

        adManager = new InterstitialAdManager(this);

        addViewContainer = findViewById(R.id.addview);
        bannerAd = new BannerAdManager(this, addViewContainer, getWindowManager());
        bannerAd.loadAd();

        pager = findViewById(R.id.pager);

        positionText = findViewById(R.id.textviewposition);

        deleteButton = findViewById(R.id.img_delete);
        forwardButton = findViewById(R.id.img_farword);
        backButton = findViewById(R.id.img_back);
        hideLayout = findViewById(R.id.hidethis);
        textLayout = findViewById(R.id.text_layout);

        // The hidethis layout stays visible for 1.5 seconds after opening and is then hidden.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLayout.setVisibility(View.INVISIBLE);
            }
        }, 1500);

        // Setting even an empty listener makes the view clickable, so taps on it are consumed here
        // and do not reach views behind it.
        textLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackPressed();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });


        if (images != null) {
            // The counter is 1-based: position 0 of 5 images shows "1/5". When images is null,
            // nothing is bound.
            positionText.setText(position + 1 + "/" + images.size());
            pagerAdapter = new ImagePagerAdapter(this, images);
            pager.setAdapter(pagerAdapter);
        }

        pager.setCurrentItem(position);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // show an interstitial after every 10 page changes
                pageChangeCount++;
                // The count rises before the test, so counts 1 to 10 pass and the 11th selection
                // since the last reset shows the ad.
                if (pageChangeCount > 10){
                    adManager.showAd();
                    pageChangeCount = 0;
                }

                try {
                    // Uses the same 1-based format as onCreate: landing on index 3 of 8 items
                    // shows "4/8".
                    positionText.setText(i + 1 + "/" + images.size());
                } catch (Exception e) {
                    //
                }

                try {
                    // Keeping position in step here makes delete, share and openVideoFile act on
                    // the page the user is looking at.
                    position = i;
                } catch (Exception e) {
                    //
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }


        });


        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder build;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    build = new AlertDialog.Builder(ImageViewer.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    build = new AlertDialog.Builder(ImageViewer.this);
                }
                build.setMessage("Delete?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                try {
                                    deleted = 1;
                                } catch (Exception e) {
                                    //
                                }

                                // The index is saved because images.remove shifts later items
                                // down, so the same index then points at the next item.
                                int temposition = position;

                                File file = new File(images.get(position).getPath());

                                // If the file is already gone, neither the list nor the pager
                                // changes.
                                if (file.exists()) {
                                    file.delete();
                                    images.remove(position);
                                    // From API 19 only the deleted path is rescanned; older
                                    // versions broadcast media-mounted for the whole external
                                    // storage instead.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        File f = new File(String.valueOf(file));
                                        Uri contentUri = Uri.fromFile(f);
                                        intent.setData(contentUri);
                                        sendBroadcast(intent);

                                    } else {
                                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                                    }

                                    // This scan request is sent on every version, in addition to
                                    // the branch above.
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(String.valueOf(file)))));


                                    // Compares against the size after removal. With 5 items,
                                    // deleting index 4 leaves size 4 and closes the viewer;
                                    // deleting the only item gives 0 == 0 and also closes it.
                                    if (temposition == images.size()) {

                                        onBackPressed();

                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else {
                                        // Otherwise a new adapter is bound and the pager stays on
                                        // the same index, which now holds the next item. For
                                        // example, deleting index 2 of 5 shows the old index 3
                                        // with "3/4".
                                        pagerAdapter = new ImagePagerAdapter(ImageViewer.this, images);
                                        pager.setAdapter(pagerAdapter);

                                        pager.setCurrentItem(temposition);

                                        positionText.setText(temposition + 1 + "/" + images.size());

                                    }





                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //cancel
                            }
                        })
                        .show();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View view) {

              // The file lookup, the URI building and the chooser launch all run off the UI
              // thread, and any failure to start the chooser is ignored.
              new AsyncTask<Void, Void, Void>() {
                  @Override
                  protected Void doInBackground(Void... voids) {
                      File file = new File(images.get(position).getPath());
                      Uri photoURI;

                      try {
                          // Uses the same authority as openVideoFile. If getUriForFile throws, for
                          // example for a path the provider does not cover, a plain file URI is
                          // shared instead.
                          photoURI = FileProvider.getUriForFile(ImageViewer.this, ImageViewer.this.getApplicationContext().getPackageName() + ".my.package.name.provider", file);

                      } catch (Exception e) {
                          photoURI = (Uri.fromFile(file));
                      }

                      Intent share = new Intent(Intent.ACTION_SEND);
                      share.setType("image/*");
                      share.putExtra(Intent.EXTRA_STREAM, photoURI);
                      // We call set flag before we start the activity we don't have permission to access the file
                      share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                      // We call start Activity to show share menu activity
                      try {
                          startActivity(Intent.createChooser(share, "Share File"));
                      } catch (Exception ex) {
                          //
                      }
                      return null;
                  }
              }.execute();



            }
        });



    }


}
