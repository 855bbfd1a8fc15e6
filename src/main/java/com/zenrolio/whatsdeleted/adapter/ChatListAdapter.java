/*
 * Lists ChatMessage items newest first, each with its trimmed text and a short time. getView
 * inflates a fresh row for each position, reads the message from the mirrored index and passes its
 * timestamp through formatTime. When that throws, the raw timestamp string is shown instead.
 */
package com.zenrolio.whatsdeleted.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.chat.ChatMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatListAdapter extends ArrayAdapter<ChatMessage>{
	private LayoutInflater inflater;

	Context context;
	int layoutResId;

	List<ChatMessage> messages = new ArrayList<>();

	public ChatListAdapter(Context context, int resource,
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
	 * Parses in the default locale with the pattern "MMM dd, yyyy hh:mm:ss aaa" and keeps only
	 * "hh:mm aaa", so a time part of 03:04:05 PM becomes 03:04 PM. A parse failure leaves date
	 * null, format then throws, and getView falls back to the raw string.
	 */
	private String formatTime(String dateInString) {
		String formattedDate = "";
		SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aaa");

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

		holder.messageView.setText(message.trim());

		try {
			holder.timeView.setText(formatTime(timestamp));
		} catch (Exception e) {
			holder.timeView.setText(timestamp);
		}

		return rowView;
	}

}
