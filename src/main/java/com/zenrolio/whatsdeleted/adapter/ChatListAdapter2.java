/*
 * Fills a list of chats that have deleted messages. Each row shows the chat title from a
 * DeletedEntry, an avatar that Glide loads from a matching image path or a fallback drawable, and
 * the last deleted text read from DeletedChatDatabase on a background thread. The same entries
 * list is given to the super adapter and is read by getCount, getView and remove. Selection is
 * kept apart in a SparseBooleanArray keyed by row position, and callers read it through
 * getSelectedItems.
 */
package com.zenrolio.whatsdeleted.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.chat.DeletedChatDatabase;
import com.zenrolio.whatsdeleted.chat.DeletedEntry;

import java.util.ArrayList;
import java.util.List;

public class ChatListAdapter2 extends ArrayAdapter<DeletedEntry> {
    Context context;
    int layoutResId;
    /**
     * Image file paths searched by findImagePath. A path matches a chat when its file name, minus
     * its last four characters, equals the chat title.
     */
    private ArrayList<String> paths;
    private List<DeletedEntry> chats;
    /**
     * Holds only checked positions, because unchecking deletes the key, so size() counts the
     * selected rows.
     */
    private SparseBooleanArray selectedItems;
    private LayoutInflater inflater;

    public ChatListAdapter2(Context context, int layoutResourceId, List<DeletedEntry> chats,ArrayList<String> paths) {
        super(context, layoutResourceId, chats);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.paths = paths;
        this.chats = chats;
        selectedItems = new SparseBooleanArray();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }




    /**
     * The query runs in doInBackground off the UI thread, and onPostExecute sets the text on the
     * UI thread, which can be after the row is already on screen.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadLastMessage(String chatName,TextView lastMessageText){
        new AsyncTask<Void, Void, Void>(){
            String lastMessage;
            @Override
            protected void onPreExecute() {
            }
            @Override
            protected Void doInBackground(Void... voids) {
                DeletedChatDatabase deletedChatDatabase = new DeletedChatDatabase(context);
                lastMessage= deletedChatDatabase.getLastDeletedText(chatName);
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                lastMessageText.setText(lastMessage);
            }
        }.execute();
    }
    /**
     * Returns an Object so the result can go straight to Glide.load as either a path String or a
     * drawable resource id. Example: for chat "Alice", the path "/x/Alice.jpg" becomes
     * "Alice.jpg", then drops four characters to "Alice" and matches. The first match in list
     * order wins, and no match yields R.drawable.logo.
     */
    public Object findImagePath(String chatName){
        int i;
        for (i=0; i<paths.size(); i++){
            String s = paths.get(i).substring(paths.get(i).lastIndexOf("/")+1);
            if (chatName.equals(s.substring(0,s.length()-4))==true){
                return paths.get(i);
            }
            }
        return R.drawable.logo;
        }

    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }
    @Override
    public void remove(DeletedEntry item){
        chats.remove(item);
        notifyDataSetChanged();

    }
    /**
     * Does not call notifyDataSetChanged, so a selection change alone does not redraw the list.
     */
    public void setItemChecked(int position, boolean isChecked) {
        if (isChecked) {
            selectedItems.put(position, isChecked);
        } else {
            selectedItems.delete(position);
        }
    }
    /**
     * get returns false for an absent key, so an unselected position becomes selected.
     */
    public void toggleSelection(int position) {
        setItemChecked(position, !selectedItems.get(position));
    }

    @Override
    public int getCount() {

        // A null list reports zero rows instead of failing.
        if (chats == null) {
            return 0;
        } else {
            return chats.size();
        }
    }

    @SuppressLint({"SdCardPath", "ViewHolder", "SetTextI18n"})
    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        ChatHolder holder = new ChatHolder();

        // A new row is inflated on every call and the passed-in rowView is overwritten, so each
        // row gets its own new holder.
        rowView = inflater.inflate(layoutResId, null);
        holder.nameText=rowView.findViewById(R.id.tv_chat_name);
        holder.container=rowView.findViewById(R.id.rl_circle);
        holder.avatar=rowView.findViewById(R.id.iv_circle);
        holder.lastMessageText=rowView.findViewById(R.id.tv_last_message);
        
        // The title is the displayed name and also the key for both the avatar lookup and the
        // last-message query.
        String chatName=chats.get(position).getTitle();

        try{
            // Both Glide caches are skipped, so the avatar file is read again each time the row is
            // built. Any exception from the load is ignored, and the row still shows its name.
            Glide.with(context)
                    .load(findImagePath(chatName))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(holder.avatar);
        }catch (Exception ignored){

        }
        holder.nameText.setText(chatName);
        loadLastMessage(chatName,holder.lastMessageText);
        rowView.setTag(holder);

        return rowView;
    }


    class ChatHolder {
       TextView nameText;
        TextView lastMessageText;
        ImageView avatar;
        RelativeLayout container;
    }

}
