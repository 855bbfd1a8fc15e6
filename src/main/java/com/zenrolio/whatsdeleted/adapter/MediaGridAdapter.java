/*
 * Fills a three-column grid with thumbnails of media files. Each cell is square, with a play icon
 * for mp4 files and a tick on selected cells. The super constructor gets no list, so the items
 * live in items and are exposed through the overridden getCount, getItem and getView. Selection is
 * a SparseBooleanArray of checked positions, and every change to it calls notifyDataSetChanged so
 * getView redraws the ticks. remove deletes the file from storage via FileSharer before dropping
 * it from the list.
 */
package com.zenrolio.whatsdeleted.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.files.FileSharer;
import com.zenrolio.whatsdeleted.files.FileUtils;
import com.zenrolio.whatsdeleted.files.MediaFile;

import java.io.File;
import java.util.List;

public class MediaGridAdapter extends ArrayAdapter<MediaFile> {
    private Context context;
    /**
     * Only true entries are kept. Absent keys read as false, which getView uses to hide the tick.
     */
    private SparseBooleanArray selectedItems;
    private int layoutResId;
    private List<MediaFile> items;
    View rowView;
    FileSharer deleter;
    private LayoutInflater inflater;
    /**
     * Name of the file in the cell built last, overwritten on every getView call.
     */
    private String currentName;
    public MediaGridAdapter(Context context, int layoutResId, List<MediaFile> items) {
        super(context,layoutResId);
        this.context = context;
        this.selectedItems = new SparseBooleanArray();
        this.layoutResId = layoutResId;
        this.items = items;
        deleter=new FileSharer();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    @Override
    public MediaFile getItem(int position) {
        return items.get(position);
    }

    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }
    @Override
    public void remove(MediaFile item){
        deleter.delete(item.getPath(),context);
        items.remove(item);
    }
    /**
     * Swaps in a new array, so any array already returned by getSelectedItems keeps the old
     * selection.
     */
    public void clearSelection() {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }
    public void setItemChecked(int position, boolean isChecked) {
        if (isChecked) {
            selectedItems.put(position, isChecked);
        } else {
            selectedItems.delete(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Selects positions 0 through size-1, and nothing for an empty list.
     */
    public void selectAll() {
        for (int i = 0; i < items.size(); i++)
            selectedItems.put(i, true);
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        setItemChecked(position, !selectedItems.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MediaHolder holder;
        // New cells get a holder cached in their tag and a fixed size. Recycled cells keep both
        // from when they were first built.
        if (convertView==null){

            rowView = inflater.inflate(layoutResId, null);
            holder = new MediaHolder();
            holder.thumbnail=rowView.findViewById(R.id.imageviewforsc);
            holder.progressBar=rowView.findViewById(R.id.progress);
            holder.tick=rowView.findViewById(R.id.imagetick);
            holder.playButton=rowView.findViewById(R.id.playbtn);

            rowView.setTag(holder);

            //set grid view item
            int widthGrid = FileUtils.getScreenWidth(context)/3;
            // Makes a square cell one third of the screen width, less 20 pixels. Example: a
            // 1080-pixel-wide screen gives 360, so the cell is 340 by 340.
            rowView.setLayoutParams(new AbsListView.LayoutParams(widthGrid-20,widthGrid-20));
        }
        else {
            rowView=convertView;
            holder=(MediaHolder) convertView.getTag();
        }
        MediaFile item = items.get(position);
        File temp= new File(item.getPath());
         currentName=temp.getName();
         // Visibility is set in both branches because a recycled cell may still show the play icon
         // from another file.
         if (currentName.endsWith("mp4")==true){
             holder.playButton.setVisibility(View.VISIBLE);
         }
         else {
             holder.playButton.setVisibility(View.GONE);
         }
         // Also set both ways on each call, so a reused cell does not keep another position's
         // tick.
         holder.tick.setVisibility(selectedItems.get(position) ? View.VISIBLE : View.GONE);
        try{
            // Loads from a file Uri. Both callbacks hide the spinner whether the image loads or
            // fails, and returning false lets Glide go on to show the image or run its failure
            // handling.
            Glide.with(context)
                    .load(Uri.fromFile(temp))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.thumbnail);
        }catch (Exception e){

            // Exceptions thrown while starting the load show a toast, and the cell is still
            // returned.
            Toast.makeText(context,"Something Went Wrong",Toast.LENGTH_SHORT).show();
        }
        return rowView;
    }


    public class MediaHolder {
        ImageView thumbnail;
        ProgressBar progressBar;
        ImageView tick;
        ImageView playButton;
    }
}
