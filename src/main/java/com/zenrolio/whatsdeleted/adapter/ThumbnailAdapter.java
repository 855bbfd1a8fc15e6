/*
 * Shows media files as square thumbnails in a three-column grid, each with a spinner that is
 * hidden once Glide finishes or fails loading. The super constructor gets no list, so the items
 * are kept in items and exposed through the overridden getCount, getItem and getView. Selected
 * positions are held in a SparseBooleanArray that getView does not draw, and callers read it
 * through getSelectedItems. Every selection change calls notifyDataSetChanged, and remove deletes
 * the file on disk through FileSharer before removing it from the list.
 */
package com.zenrolio.whatsdeleted.adapter;

import android.annotation.SuppressLint;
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
import java.util.ArrayList;
import java.util.List;

public class ThumbnailAdapter extends ArrayAdapter<MediaFile>{
    private Context context;
    /**
     * Only checked positions are stored, and get returns false for any other.
     */
    private SparseBooleanArray selectedItems;
    private int layoutResId;
    private List<MediaFile> items;
    ArrayList<String> paths = new ArrayList<String>() ;
    private LayoutInflater inflater;
    /**
     * Cell built by the latest getView call, reassigned each time.
     */
    View rowView;
FileSharer deleter;

    public ThumbnailAdapter(Context context, int layoutResId, List<MediaFile> items) {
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
     * A fresh array replaces the old one, so arrays already handed out keep their entries.
     */
    public void clearSelection() {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }
    /**
     * Stores true or deletes the key, so the array holds selected positions only.
     */
    public void setItemChecked(int position, boolean isChecked) {
        if (isChecked) {
            selectedItems.put(position, isChecked);
        } else {
            selectedItems.delete(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Sets positions 0 through size-1. An empty list leaves the array unchanged.
     */
    public void selectAll() {
        for (int i = 0; i < items.size(); i++)
            selectedItems.put(i, true);
        notifyDataSetChanged();
    }

    /**
     * An unchecked position reads false and becomes checked, and a checked one is removed.
     */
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

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ThumbnailHolder holder;
        // Only a newly inflated cell gets its holder and its size. A recycled convertView brings
        // both along through its tag and layout params.
        if (convertView==null){

            rowView = inflater.inflate(layoutResId, null);
            holder = new ThumbnailHolder();
            holder.thumbnail=rowView.findViewById(R.id.imageviewforsc);
            holder.progressBar=rowView.findViewById(R.id.progress);

            rowView.setTag(holder);

            //set grid view item
            int widthGrid = FileUtils.getScreenWidth(context)/3;
            // Makes a square one third of the screen width, minus 20 pixels. Example: a 720-pixel
            // screen gives 240, so cells are 220 by 220.
            rowView.setLayoutParams(new AbsListView.LayoutParams(widthGrid-20,widthGrid-20));
        }
        else {
            rowView=convertView;
            holder=(ThumbnailHolder) convertView.getTag();
        }
        MediaFile item = items.get(position);
        File temp= new File(item.getPath());
        rowView.setTag(holder);
        try{
            // The listener hides the spinner on success and on failure alike. Returning false lets
            // Glide still place the image or run its failure handling.
            Glide.with(context)
                    .load(Uri.fromFile(temp))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                       Target<Drawable> target, boolean isFirstResource) {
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

            // Exceptions raised while starting the load show a toast, and the cell is returned
            // anyway.
            Toast.makeText(context,"Something Went Wrong",Toast.LENGTH_SHORT).show();
        }
        return rowView;
    }

    public class ThumbnailHolder {
        ImageView thumbnail;
       ProgressBar progressBar;
    }
}
