// Stand-in for Parse's ParsePush: the push service (a server that commands devices) cannot be had
// here. Sending records the push in SENT and subscribing records the channel in SUBSCRIBED, for
// tests to read.
package com.parse;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ParsePush {

	/**
	 * Shared by the whole JVM and never cleared here, so records outlive the test that made them.
	 */
	public static final List<ParsePush> SENT = Collections.synchronizedList(new ArrayList<ParsePush>());
	public static final Set<String> SUBSCRIBED = Collections.synchronizedSet(new LinkedHashSet<String>());

	private List<String> channels = new ArrayList<String>();
	private JSONObject data;

	public static void subscribeInBackground(String channel) {
		SUBSCRIBED.add(channel);
	}

	public void setChannel(String channel) {
		channels = Collections.singletonList(channel);
	}

	public void setChannels(Collection<String> channels) {
		this.channels = new ArrayList<String>(channels);
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public void sendInBackground() {
		// Parse sends a snapshot of the data: later changes to the caller's object do not reach it.
		try {
			if (data != null) data = new JSONObject(data.toString());
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		SENT.add(this);
	}

	public List<String> getChannels() {
		return channels;
	}

	public JSONObject getData() {
		return data;
	}
}
