/*
 * Binds a list of Notification entries to rows. Each row shows the sender's Facebook profile
 * picture, a message built from localized templates chosen by notification type, a matching icon,
 * and the time ago; active notifications get a gray background. Rows reuse a ViewHolder kept in
 * the view's tag. invalidateNotification only marks an entry inactive, so the caller must notify
 * the adapter before the background changes.
 */
package com.alderex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alderex.R;
import com.alderex.beans.Notification;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NotificationsAdapter extends BaseAdapter {

	/**
	 * Kept by reference, so addNotifications appends to the caller's list, and it does not notify
	 * the view.
	 */
	ArrayList<Notification> notifications;
	Context context;

	public NotificationsAdapter(Context context, ArrayList<Notification> rows){
		this.notifications = rows;
		this.context = context;
	}
	
	public void addNotifications (ArrayList<Notification> notifications){
		this.notifications.addAll(notifications);
	}
	
	@Override
	public int getCount() {
		return notifications.size();
	}
	
	public void invalidateNotification (int position){
		notifications.get(position).setActive(false);
	}

	@Override
	public Notification getItem(int position) {
		return notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	class ViewHolder{
		ImageView profileImage;
		ImageView iconImage;
		TextView message;
		TextView timeAgo;
		RelativeLayout layout;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// A new holder is filled only when a row is inflated; otherwise the recycled view's tag
		// supplies it.
		ViewHolder viewHolder = new ViewHolder();
		if(convertView == null){
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.notifications_list_item, viewGroup, false);
			viewHolder.profileImage = (ImageView)convertView.findViewById(R.id.image);
			viewHolder.iconImage = (ImageView)convertView.findViewById(R.id.icon);
			viewHolder.message = (TextView)convertView.findViewById(R.id.message);
			viewHolder.timeAgo = (TextView)convertView.findViewById(R.id.time_ago);
			viewHolder.layout = (RelativeLayout)convertView.findViewById(R.id.layout);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder)convertView.getTag();
		Notification notification = notifications.get(position);
		// The picture URL is built from the notification's uid, and the same placeholder covers
		// both loading and errors.
		String url ="https://graph.facebook.com/"+notification.getUid()+"/picture?&height=100&type=normal&width=100";
		Picasso.with(context).load(url)
		.placeholder(R.drawable.ic_placeholder_fb)
		.error(R.drawable.ic_placeholder_fb)
		.into(viewHolder.profileImage);
		String message = "";
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
		// Types 1 and 2 join a name template with a venue template, for likes and comments. Type 3
		// pairs the like name template with the follow text, type 4 puts the raw name before the
		// tag text, and type 5 pairs the comment name template with the thread text. Other types
		// set neither message nor icon.
		switch (notification.getType()){
		case 1:
			// For type 1, the message is like_one with :name replaced, then a space, then
			// like_notification with :venue replaced.
			String likesSt = context.getResources().getString(R.string.like_one).replace(":name", notification.getName());
			message +=likesSt+" ";
			String cadena = context.getResources().getString(R.string.like_notification).replace(":venue", notification.getVenue_name());
			message +=cadena;
			viewHolder.message.setText(message);
			viewHolder.iconImage.setImageResource(R.drawable.ic_blueheart);
			break;
		case 2:
			String commentsSt = context.getResources().getString(R.string.comment_one).replace(":name", notification.getName());
			message +=commentsSt+" ";
			cadena = context.getResources().getString(R.string.comment_notification).replace(":venue", notification.getVenue_name());
			message +=cadena;
			viewHolder.message.setText(message);
			viewHolder.iconImage.setImageResource(R.drawable.ic_bluecomment);
			break;
		case 3:
			likesSt = context.getResources().getString(R.string.like_one).replace(":name", notification.getName());
			message +=likesSt+" ";
			cadena =  context.getResources().getString(R.string.follow_notification);
			message +=cadena;
			viewHolder.message.setText(message);
			viewHolder.iconImage.setImageResource(R.drawable.ic_bluefollow);
			break;
		case 4:
			 likesSt = notification.getName();
			message +=likesSt+" ";
			cadena =  context.getResources().getString(R.string.tag_notification);
			message +=cadena;
			viewHolder.message.setText(message);
			viewHolder.iconImage.setImageResource(R.drawable.ic_bluecomment);
			break;
		case 5:
			commentsSt = context.getResources().getString(R.string.comment_one).replace(":name", notification.getName());
			message +=commentsSt+" ";
			message +=context.getResources().getString(R.string.comment_thread_notification);
			viewHolder.message.setText(message);
			viewHolder.iconImage.setImageResource(R.drawable.ic_bluecomment);
			break;
		}
		viewHolder.timeAgo.setText(notification.getTime_ago());
		// Inactive rows get a transparent background, which also clears any gray left on a
		// recycled row.
		if(notification.isActive())
			viewHolder.layout.setBackgroundColor(context.getResources().getColor(R.color.gray));
		else
			viewHolder.layout.setBackgroundColor(Color.TRANSPARENT);
		return convertView;
	}

}
