/*
 * Binds a list of Notification records to notification_row views and reuses recycled rows. A tap
 * on a row's follow link goes to the listener together with the record that row shows.
 */
package com.dalvoza.client.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvoza.client.R;

import java.util.ArrayList;

/**
 * One row per notification: who, what happened, when, and a follow link for the listener.
 */
public class NotificationAdapter extends BaseAdapter {

	public interface OnFollowClickListener {
		void onFollowClick(View view, Notification contact);
	}

	Context mContext;
	ArrayList<Notification> notifications;
	OnFollowClickListener listener;
	String auth_hash;

	public NotificationAdapter(Context c, ArrayList<Notification> notifications, OnFollowClickListener listener, String hash) {
		mContext = c;
		this.notifications = notifications;
		this.listener = listener;
		auth_hash = hash;
	}

	public int getCount() {
		return notifications.size();
	}

	public Object getItem(int position) {
		return notifications.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is. Every text field and the click handler are set again
		// below, so nothing from the row's previous position survives.
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(mContext).inflate(R.layout.notification_row, parent, false);
		final Notification notification = notifications.get(position);
		((TextView) row.findViewById(R.id.notification_username)).setText(notification.username);
		((TextView) row.findViewById(R.id.notification_event)).setText(notification.notif_event);
		((TextView) row.findViewById(R.id.notification_time)).setText(notification.time);
		// A new handler is attached on every bind and captures this position's record, so a
		// recycled row reports the right notification. listener must not be null, because a tap
		// calls it directly.
		row.findViewById(R.id.notification_follow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onFollowClick(v, notification);
			}
		});
		return row;
	}
}
