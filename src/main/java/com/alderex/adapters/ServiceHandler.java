/*
 * Sends HTTP requests over HttpURLConnection and returns the body as UTF-8 text. makeServiceCall
 * form-encodes name-value params for GET, POST or DELETE. makeServiceCallPost merges params, map
 * and list into one JSON object and posts it, or builds a multipart body when an image is given.
 * Both end in send, which writes the body and turns the status into a result or an exception.
 */
package com.alderex.adapters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.Session;

/**
 * HTTP calls to the servers. Each request carries the active session's access token in the
 * Authorization header, and returns the response body. A 422 answer returns its body (the
 * server's "errors" object); any other status of 400 or more throws IOException.
 */
public class ServiceHandler {

	/**
	 * Any method value other than GET or POST is sent as DELETE.
	 */
	public final static int GET = 1;
	public final static int POST = 2;
	public final static int DELETE = 3;

	public ServiceHandler(Context context) {
	}

	public String makeServiceCall(String url, int method) throws ClientProtocolException, IOException {
		return makeServiceCall(url, method, null);
	}

	/**
	 * GET sends the params in the query string, POST and DELETE as a form body.
	 */
	public String makeServiceCall(String url, int method, List<NameValuePair> params)
			throws ClientProtocolException, IOException {
		// With no params the query is empty, so GET leaves the url as is and POST or DELETE send
		// an empty body; e.g. a=1 and b="x y" give a=1&b=x+y.
		String query = params == null ? "" : URLEncodedUtils.format(params, "UTF-8");
		if (method == GET) {
			if (!query.isEmpty()) {
				// Uses & when the url already has a query string, so existing parameters are kept.
				url += (url.contains("?") ? "&" : "?") + query;
			}
			return send(url, "GET", null, null);
		}
		return send(url, method == POST ? "POST" : "DELETE", "application/x-www-form-urlencoded",
				query.getBytes("UTF-8"));
	}

	public String makeServiceCallPost(String url, List<NameValuePair> params, Map<String, JSONObject> map,
			List<JSONObject> list) throws ClientProtocolException, IOException, JSONException {
		return makeServiceCallPost(url, params, map, list, null);
	}

	/**
	 * POSTs one JSON object holding the params, the map's keys and the keys of each of the list's
	 * objects. With an image the body is multipart instead: a part per top-level key holding its
	 * JSON text, and the JPEG in the part "image".
	 */
	public String makeServiceCallPost(String url, List<NameValuePair> params, Map<String, JSONObject> map,
			List<JSONObject> list, Bitmap image) throws ClientProtocolException, IOException, JSONException {
		// Keys are merged in the order params, map, list; a later key with the same name
		// overwrites an earlier one.
		JSONObject json = new JSONObject();
		if (params != null) {
			for (NameValuePair param : params) {
				json.put(param.getName(), param.getValue());
			}
		}
		if (map != null) {
			for (Map.Entry<String, JSONObject> entry : map.entrySet()) {
				json.put(entry.getKey(), entry.getValue());
			}
		}
		if (list != null) {
			for (JSONObject object : list) {
				for (Iterator<String> keys = object.keys(); keys.hasNext();) {
					String key = keys.next();
					json.put(key, object.get(key));
				}
			}
		}
		if (image == null) {
			return send(url, "POST", "application/json", json.toString().getBytes("UTF-8"));
		}
		// The current time in milliseconds makes each request's boundary different.
		String boundary = "----alderex" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			// Each value is written as its string form, so a nested object goes into its part as
			// JSON text.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
					+ json.get(key) + "\r\n").getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"image.jpg\""
				+ "\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		// Quality 90 of 100; the JPEG bytes go straight into the body after the part headers.
		image.compress(Bitmap.CompressFormat.JPEG, 90, body);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		return send(url, "POST", "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	private String send(String url, String method, String contentType, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		Session session = Session.getActiveSession();
		// Without an active session or token the request goes out with no Authorization header.
		if (session != null && session.getAccessToken() != null) {
			connection.setRequestProperty("Authorization", session.getAccessToken());
		}
		// Only a request with a body sets Content-Type and writes output; GET writes nothing.
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}
		int status = connection.getResponseCode();
		// E.g. 404 throws, 422 is read from the error stream and returned, and 200 is read from
		// the input stream.
		if (status >= 400 && status != 422) {
			throw new IOException("HTTP " + status + " for " + method + " " + url);
		}
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads in 4 KB chunks to end of stream, then decodes the whole body at once, so a
		// multibyte character split across chunks still decodes correctly.
		for (int read; (read = in.read(buffer)) != -1;) {
			answer.write(buffer, 0, read);
		}
		in.close();
		return answer.toString("UTF-8");
	}
}
