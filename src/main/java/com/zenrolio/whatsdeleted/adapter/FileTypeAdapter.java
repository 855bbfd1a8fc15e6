/*
 * Lists documents and archives, giving each row a type label, icon and circle colour chosen from
 * the file extension, followed by its last-modified date. The super constructor gets no list, so
 * the data stays in items and reaches the list through the overridden getCount, getItem and
 * getView. Checked rows are tracked by position in a SparseBooleanArray, and each selection change
 * calls notifyDataSetChanged. remove deletes the file from storage through FileSharer before
 * dropping it from the list.
 */
package com.zenrolio.whatsdeleted.adapter;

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

public class FileTypeAdapter extends ArrayAdapter<MediaFile> {
    private Context context;
    /**
     * Only checked positions are stored, because setItemChecked deletes the key on uncheck, so
     * get(position) is false for any row not selected.
     */
    private SparseBooleanArray selectedItems;
    private int layoutResId;
    private List<MediaFile> items;
    private LayoutInflater inflater;
    View rowView;
    FileSharer deleter;

    public FileTypeAdapter(Context context, int layoutResId, List<MediaFile> items) {
        super(context, layoutResId);
        this.context = context;
        this.selectedItems = new SparseBooleanArray();
        this.layoutResId = layoutResId;
        this.items = items;
        deleter = new FileSharer();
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
    public void remove(MediaFile item) {
        deleter.delete(item.getPath(), context);
        items.remove(item);
    }

    /**
     * A new array is made, so one already handed out by getSelectedItems is left unchanged.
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
     * Puts true for positions 0 through size-1. An empty list selects nothing.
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
        final FileTypeHolder holder;
        // Inflates a row and caches its views in a tagged holder only when no recycled view is
        // given. Otherwise it reuses the holder from convertView's tag.
        if (convertView==null){

            rowView = inflater.inflate(layoutResId, null);
            holder = new FileTypeHolder();
            holder.icon=rowView.findViewById(R.id.imageviewforsc);
            holder.circle=rowView.findViewById(R.id.circle_layout);
            holder.typeText=rowView.findViewById(R.id.txt_file_name);
            rowView.setTag(holder);
        }
        else {
            rowView=convertView;
            holder=(FileTypeHolder) convertView.getTag();
        }
        MediaFile item = items.get(position);
        File temp= new File(item.getPath());
        rowView.setTag(holder);
        try{
            String name=temp.getName();
            // Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole
            // name is used.
            String ext=name.substring(name.lastIndexOf(".")+1);
        // The checks use contains and run in the order pdf, docx, zip, rar, apk, so the first hit
        // decides. Example: "notes.docx" gives "docx" and shows DOC, while "notes.doc" matches
        // none and falls through to OTHER.
        if (ext.contains("pdf")){
            // Every branch casts the circle background to GradientDrawable and sets its colour, so
            // a recycled row always gets the colour of its current file.
            GradientDrawable shape= (GradientDrawable) holder.circle.getBackground();
            shape.setColor(context.getResources().getColor(R.color.pdf_color1));
            holder.icon.setImageResource(R.drawable.pdf);
            holder.typeText.setText("PDF");
        }
        else if (ext.contains("docx")){
            GradientDrawable shape= (GradientDrawable) holder.circle.getBackground();
            shape.setColor(context.getResources().getColor(R.color.doc_color1));
            holder.icon.setImageResource(R.drawable.doc);
            holder.typeText.setText("DOC");
        }
        else if (ext.contains("zip")){
            GradientDrawable shape= (GradientDrawable) holder.circle.getBackground();
            shape.setColor(context.getResources().getColor(R.color.zip_color1));
            holder.icon.setImageResource(R.drawable.zip);
            holder.typeText.setText("ZIP");
        }
        else if (ext.contains("rar")){
            GradientDrawable shape= (GradientDrawable) holder.circle.getBackground();
            shape.setColor(context.getResources().getColor(R.color.rar_color1));
            holder.icon.setImageResource(R.drawable.rar);
            holder.typeText.setText("RAR");
        }
        else if (ext.contains("apk")){
            GradientDrawable shape= (GradientDrawable) holder.circle.getBackground();
            shape.setColor(context.getResources().getColor(R.color.apk_color1));
            holder.icon.setImageResource(R.drawable.apk);
            holder.typeText.setText("APK");
        }
        else {
            GradientDrawable shape= (GradientDrawable) holder.circle.getBackground();
            shape.setColor(context.getResources().getColor(R.color.f_color1));
            holder.icon.setImageResource(R.drawable.file);
            holder.typeText.setText("OTHER");
        }
        // The date is appended after the type, two spaces apart, as in "PDF  " followed by the
        // formatted date. lastModified is 0 for a missing file.
        holder.typeText.append("  " + DateFormat.getDateTimeInstance().format(temp.lastModified()));
            }catch (Exception e){

            // Any exception, such as a background that is not a GradientDrawable, shows a toast
            // and leaves the rest of the row as it was.
            Toast.makeText(context,"Something Went Wrong",Toast.LENGTH_SHORT).show();
        }
        return rowView;
    }


    class FileTypeHolder {
        ImageView icon;
        TextView typeText;
        RelativeLayout circle;
    }
}
