/*
 * Lists media files as rows labelled with each file's last-modified date and time, with a coloured
 * circle behind an icon. The super constructor gets no list, so the data lives in items and is
 * read by the overridden getCount, getItem and getView. Selection is a SparseBooleanArray of
 * checked positions, and every selection change calls notifyDataSetChanged so the rows redraw.
 */
package com.zenrolio.whatsdeleted.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.files.FileSharer;
import com.zenrolio.whatsdeleted.files.MediaFile;

import java.io.File;
import java.text.DateFormat;
import java.util.List;

public class FileDateAdapter extends ArrayAdapter<MediaFile>{
    private Context context;
    private SparseBooleanArray selectedItems;
    private int layoutResId;
    private List<MediaFile> items;
    /**
     * When non-null, getView shows this text instead of the date and leaves the circle colour
     * untouched.
     */
    private String label;
    LayoutInflater inflater;
    /**
     * Row being built by the latest getView call, reassigned on every call.
     */
    View rowView;
    FileSharer deleter;
    public FileDateAdapter(Context context, int layoutResId, List<MediaFile> items) {
        super(context,layoutResId);
        this.context = context;
        this.selectedItems = new SparseBooleanArray();
        this.layoutResId = layoutResId;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        deleter=new FileSharer();

    }
    /**
     * Stores only true values, and unchecking deletes the key, so the array holds just the
     * selected positions.
     */
    private void setItemChecked(int position, boolean isChecked) {
        if (isChecked) {
            selectedItems.put(position, isChecked);
        } else {
            selectedItems.delete(position);
        }
        notifyDataSetChanged();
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
        // Deletes the file on disk through FileSharer first, then drops the entry from items.
        deleter.delete(item.getPath(),context);
        items.remove(item);
    }
    /**
     * Replaces the array instead of clearing it, so an array obtained earlier from
     * getSelectedItems keeps its old entries.
     */
    public void clearSelection() {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Marks positions 0 to size-1. With three items, keys 0, 1 and 2 become true.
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

    @SuppressLint("StaticFieldLeak")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FileDateHolder holder;
        // When there is no recycled view, a fresh row is inflated and its views are cached in a
        // holder tag. A recycled convertView reuses its tagged holder, so findViewById runs once
        // per row.
        if (convertView==null){

            rowView = inflater.inflate(layoutResId, null);
            holder = new FileDateHolder();
            holder.icon=rowView.findViewById(R.id.imageviewforsc);
            holder.circle=rowView.findViewById(R.id.circle_layout);
            holder.nameText=rowView.findViewById(R.id.txt_file_name);
            rowView.setTag(holder);
        }
        else {
            rowView=convertView;
            holder=(FileDateHolder) convertView.getTag();
        }
        MediaFile item = items.get(position);
        File temp= new File(item.getPath());
        rowView.setTag(holder);
        if (label==null){
            // lastModified gives milliseconds, which DateFormat formats as a date. For a missing
            // file it returns 0, which shows the epoch date in the local time zone.
            holder.nameText.setText(DateFormat.getDateTimeInstance().format(temp.lastModified()));
            try{
                // The circle background must be a GradientDrawable. If it is not, the cast throws
                // and a toast is shown, with the date text already set.
                GradientDrawable shape= (GradientDrawable) holder.circle.getBackground();
                shape.setColor(context.getResources().getColor(R.color.rar_color1));
            }catch (Exception e){
                Toast.makeText(context,"Something Went Wrong",Toast.LENGTH_SHORT).show();
            }
}
        else {
            holder.nameText.setText(label);
                    }
        return rowView;
    }


    class FileDateHolder {
        ImageView icon;
        TextView nameText;
        RelativeLayout circle;
    }
}
