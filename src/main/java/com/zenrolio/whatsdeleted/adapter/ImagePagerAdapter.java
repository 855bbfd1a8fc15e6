/*
 * Pages through media files full screen. Each page is an image loaded by Glide, with a play button
 * shown for mp4 files. A tap on the image, told apart from a drag by tracking pointer movement,
 * toggles ImageViewer.hideLayout between visible and invisible. Every touch event is also passed
 * on to the parent listener's onTouch. The touch fields and controlsHidden are shared by all
 * pages, so the hidden state carries over when the page changes.
 */
package com.zenrolio.whatsdeleted.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.zenrolio.whatsdeleted.ImageViewer;
import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.files.MediaFile;

import gesture.swipe.touch.OnSwipeTouchListener;

import java.io.File;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    private Context context;
    private List<MediaFile> items;
    private LayoutInflater inflater;
    /**
     * currentItem, currentFile and playButton are overwritten by each instantiateItem call, so
     * they refer to the page built most recently, which is not necessarily the one on screen.
     */
    private MediaFile currentItem;
    private File currentFile;
    private ImageView playButton;
    private float touchX;
    private float touchY;
    private boolean touchTracking = false;
    private boolean controlsHidden = false;


    public ImagePagerAdapter(Context context, List<MediaFile> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast needs row_image_pager to have a RelativeLayout root, since the object is the
        // view returned by instantiateItem.
        RelativeLayout view = (RelativeLayout) object;
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // Inflated with container for its layout params but not attached, because the view is
        // added explicitly just before it is returned.
        final View view = inflater.inflate(R.layout.row_image_pager, container, false);

        final ImageView imageView = view.findViewById(R.id.imageView);
        playButton = view.findViewById(R.id.btn_play);
        currentItem = items.get(position);
        currentFile = new File(currentItem.getPath());
        String ext=currentFile.getName();
        // Freshly inflated pages start with the layout's own button visibility, so only the mp4
        // case is set here.
        if (ext.endsWith("mp4")==true){
            playButton.setVisibility(View.VISIBLE);
        }
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Failures opening the video are caught and ignored, so the tap then does
                    // nothing visible.
                    ImageViewer.openVideoFile(context);
                }catch (Exception ignored){

                }
            }
        });
        Glide
                .with(context)
                .load(currentFile)
                .into(imageView);
        try{
            imageView.setOnTouchListener(new OnSwipeTouchListener(context) {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:{
                            // Start of a possible tap: remember where the finger went down.
                            touchX=event.getX();
                            touchY=event.getY();
                            touchTracking=true;
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // The touch stays a tap only while both coordinates remain strictly
                            // within 10 pixels of the start. Example: after a press at (100, 100),
                            // moving to (108, 95) keeps tracking, while moving to (110, 100) ends
                            // it.
                            if ((event.getX()<touchX+10 && event.getX()>touchX-10) && (event.getY()<touchY+10 && event.getY()>touchY-10)){
                            }
                            else{
                                touchTracking=false;
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP:{
                                // Only a tap that never left the 10-pixel box flips the controls,
                                // so a drag leaves them as they are.
                                if (touchTracking){
                                    if (controlsHidden==false){
                                        ImageViewer.hideLayout.setVisibility(View.INVISIBLE);
                                        controlsHidden=true;
                                    }
                                    else {
                                        ImageViewer.hideLayout.setVisibility(View.VISIBLE);
                                        controlsHidden=false;
                                    }
                                }
                                break;
                        }
                    }
                    // Passing every event to the parent listener's onTouch keeps its own handling
                    // in place alongside the tap check.
                    return super.onTouch(v, event);
                }
            });
        }catch (Exception ignored){

        }
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, so the returned object and the view must be
        // identical.
        return view == object;
    }
}
