/*
 * Lists ChatMessage items newest first, like a chat log, and highlights the sender when a message
 * holds the ":" plus zero-width-space separator. Each getView inflates a fresh row, formats the
 * text and sets the row's time. It also writes that message's date into the static
 * OpenSingleChatActivity.dateView, so that view ends up showing the date of whichever row was
 * drawn last. When date parsing fails, both fields fall back to the raw timestamp.
 */
package com.zenrolio.whatsdeleted.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrolio.whatsdeleted.OpenSingleChatActivity;
import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.chat.ChatMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends ArrayAdapter<ChatMessage> {
    private LayoutInflater inflater;

    Context context;
    int layoutResId;

    List<ChatMessage> messages = new ArrayList<ChatMessage>();

    public MessageAdapter(Context context, int resource,
                          List<ChatMessage> objects) {
        super(context, resource, objects);
        this.context = context;
        this.layoutResId = resource;
        this.messages = objects;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    static class ViewHolder {

        TextView messageView;
        TextView timeView;

    }

    /**
     * Parses with the default locale's date-time style and rewrites the result as "MMM dd,yyyy". A
     * parse failure leaves date null, format then throws, and the caller shows the raw timestamp.
     */
    private String formatDate(String dateInString) {
        String formattedDate = "";
        DateFormat formatter = DateFormat.getDateTimeInstance();

        Date date = null;
        try {
            date = formatter.parse(dateInString);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        SimpleDateFormat newFormat = new SimpleDateFormat("MMM dd,yyyy");
        formattedDate = newFormat.format(date);
        System.out.println(".....Date..." + formattedDate);

        return formattedDate;
    }

    /**
     * Keeps only the hour, minute and AM/PM marker of a timestamp stored in the default date-time
     * style (DateFormat.getDateTimeInstance()).
     */
    private String formatTime(String dateInString) {
        String formattedDate = "";
        DateFormat formatter = DateFormat.getDateTimeInstance();

        Date date = null;
        try {
            date = formatter.parse(dateInString);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        SimpleDateFormat newFormat = new SimpleDateFormat("hh:mm aaa");
        formattedDate = newFormat.format(date);
        System.out.println(".....Date..." + formattedDate);

        return formattedDate;
    }

    @SuppressLint({"SdCardPath", "ViewHolder", "ClickableViewAccessibility"})
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();

        View rowView = inflater.inflate(layoutResId, null);
        holder.messageView = rowView.findViewById(R.id.textview_message);
        holder.timeView = rowView.findViewById(R.id.textviewtime);

        rowView.setTag(holder);

        // messages are shown newest first
        String message = messages.get(messages.size() - 1 - position).getMessage();
        final String timestamp = messages.get(messages.size() - 1 - position).getTimestamp();


        // a zero-width space after the colon separates the sender from the message
        if (message.contains(":\u200b")) {
            String[] parts = message.split(":\u200b", -1);
            String complete_name = "<font color='#EE0000'>" + TextUtils.htmlEncode(parts[0]) + " : </font>";
            String last_message = parts[1];
            String printname = "<b>" + complete_name + "</b> ";

            holder.messageView.setText(Html.fromHtml(printname + TextUtils.htmlEncode(last_message.trim())));
        } else {
            holder.messageView.setText(message.trim());
        }

        try {
            holder.timeView.setText(formatTime(timestamp));
        } catch (Exception e) {
            holder.timeView.setText(timestamp);
        }

        try {
            // Each row drawn overwrites this shared view, and its text falls back to the raw
            // timestamp when formatDate throws.
            OpenSingleChatActivity.dateView.setText(formatDate(timestamp));
        } catch (Exception e) {
            OpenSingleChatActivity.dateView.setText(timestamp);
        }

        return rowView;
    }

}
