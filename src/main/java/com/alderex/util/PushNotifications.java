/*
 * Sends push notifications in the background with ParsePush, either to one channel or to a list of
 * channels, each with the same JSON payload.
 */
package com.alderex.util;

import java.util.LinkedList;

import org.json.JSONObject;

import com.parse.ParsePush;

public class PushNotifications {

	public void sendNotification(String channel, JSONObject data) {
		ParsePush push = new ParsePush();
		push.setChannel(channel);
		push.setData(data);
		push.sendInBackground();
	}

	public void sendMultipleNotifications(LinkedList<String> channels, JSONObject data) {
		ParsePush push = new ParsePush();
		push.setChannels(channels);
		push.setData(data);
		push.sendInBackground();
	}
}
