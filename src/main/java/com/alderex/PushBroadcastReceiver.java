/*
 * Turns incoming push broadcasts into system notifications. onReceive reads a JSON payload string
 * from the intent extras and switches on its integer "type" field to one of five builders: like,
 * comment, follow, tag and comment thread. Each builder starts its own AsyncTask, so the
 * profile-picture download happens off the main thread. Every builder applies the same vibrate,
 * light and sound settings, fetches a remote picture for the large icon, attaches a PendingIntent
 * that opens a screen for the item, and posts under an id made from the type and item id. The
 * comment and comment-thread builders share one counter in SharedPreferences, which decides
 * whether the title reads as one commenter or many.
 */
package com.alderex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.parse.ParseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBroadcastReceiver extends BroadcastReceiver {

	public static final String TAG = "PushBroadcastReceiver";
	
	public static final String PUSH = "com.alderex.PUSH";

	/**
	 * Extra key whose value is the JSON payload string that onReceive parses; the payload must
	 * hold an integer "type" or nothing is shown.
	 */
	public static final String PARSE_EXTRA_DATA_KEY = "com.parse.Data";
	public static final String PARSE_JSON_ALERT_KEY = "alert";
	/**
	 * Extra key for the channel name; onReceive reads it into a local variable and does not use it
	 * again.
	 */
	public static final String PARSE_JSON_CHANNELS_KEY = "com.parse.Channel";
	

	/**
	 * Runs on the main thread, so it only parses and dispatches. The notifyX call returns as soon
	 * as its AsyncTask is queued, and each task reuses the Context and JSONObject captured as
	 * finals.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// A null intent is logged and dropped. No analytics call is made and no notification is
		// posted.
		if (intent == null) {

			Log.e(TAG, "no intent");

		} else {
			try {

				// Track app opens.
				ParseAnalytics.trackAppOpened(intent);

				String action = intent.getAction();
				// If the intent has no extras bundle, getExtras() returns null and this line
				// throws NullPointerException, which the handler below catches and logs.
				String channel = intent.getExtras().getString(
						PARSE_JSON_CHANNELS_KEY);
				JSONObject json = new JSONObject(intent.getExtras()
						.getString(PARSE_EXTRA_DATA_KEY));

				// getInt throws JSONException when "type" is missing or not numeric. A numeric
				// string such as "2" is coerced to 2 by org.json.
				int type=json.getInt("type");
				
				// Only the values 1 to 5 lead anywhere; any other type falls through with no
				// default case, so nothing is posted and nothing is logged.
				switch(type)
				{
				case 1:
					//like
					notifyLike(context, intent, json);
					break;
				case 2:
					//comment
					notifyComment(context, intent, json);
					break;
				case 3:
					//follow
					notifyFollow(context, intent, json);
					break;
				case 4:
					//tag
					notifyTag(context, intent, json);
					break;
				case 5:
					//comment thread
					notifyCommentThread(context, intent, json);
					break;
				}

			} catch (JSONException e) {
				Log.e(TAG, "JSONException: " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "IO ERROR");
				e.printStackTrace();
			} catch (NullPointerException ex) {
				Log.e(TAG, ":S NULL!!!");
			}

	}
		
	}
	
	/**
	 * Builds a "liked" notification. The "likes" key picks the title: when it is present, the
	 * title counts the other likers; otherwise the single-liker title is used. Tapping the
	 * notification opens CommentsActivity for the item.
	 */
	private void notifyLike(final Context ctx, final Intent intent, final JSONObject dataObject) throws JSONException, IOException
	{
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
			
				try
				{
				int pikId=dataObject.getInt("id");
				int type= dataObject.getInt("type");
				
				// Digits of the type followed by the item id, e.g. type 1 and id 42 give "142".
				// This string becomes both the notification id and the intent action, so a later
				// like on the same item replaces the earlier notification instead of adding one.
				String notificationId=type+""+pikId;
				
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
				
				mBuilder.setSmallIcon(R.drawable.ic_pik_small);
				
				mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				
				 //Set the argb value that you would like the LED on the device to blind, as well as the rate 
				    //   in ms you want it to turn on and off  
				
				mBuilder.setLights(Color.BLUE, 3000, 3000);
				
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				
				// Only the presence of "likes" is checked, not its value, so a payload with
				// "likes": 1 still takes the many branch.
				if(dataObject.has("likes"))
				{
					//multiple people liked this version
					
					String titleSt=ctx.getResources().getString(R.string.like_many);
					
					// ":num" is the number of other likers. With likes = 5 and name "Ana", the
					// title template receives "4" and "Ana".
					titleSt=titleSt.replace(":num", ""+(dataObject.getInt("likes")-1));
					titleSt=titleSt.replace(":name", dataObject.getString("name"));
					
					mBuilder.setContentTitle(titleSt);
					
					String contentSt=ctx.getResources().getString(R.string.like_notification);
					contentSt=contentSt.replace(":venue", dataObject.getString("vName"));
					
					mBuilder.setContentText(contentSt);
					// Retrieve the picture from URL
					URL url = new URL("https://graph.facebook.com/"+ dataObject.getString("uid")+ "/picture?&height=100&type=normal&width=100");
					// The download runs on this background thread. If it fails, or the data can't be
					// decoded (decodeStream returns null), the notification has no large icon.
					try {
						InputStream in = (InputStream) url.getContent();
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();

						mBuilder.setLargeIcon(bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
				else
				{
					//one person liked this version
					String titleSt=ctx.getResources().getString(R.string.like_one);

					titleSt=titleSt.replace(":name", dataObject.getString("name"));
					
					mBuilder.setContentTitle(titleSt);
					
					String contentSt=ctx.getResources().getString(R.string.like_notification);
					contentSt=contentSt.replace(":venue", dataObject.getString("vName"));
					
					mBuilder.setContentText(contentSt);
					// Retrieve the picture from URL
					URL url = new URL("https://graph.facebook.com/"+ dataObject.getString("uid")+ "/picture?&height=100&type=normal&width=100");
					// Only I/O errors from the download are swallowed here, and the notification
					// is still posted without a large icon. A MalformedURLException from building
					// the URL above is caught by the outer handler, and nothing is posted.
					try {
						InputStream in = (InputStream) url.getContent();
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();

						mBuilder.setLargeIcon(bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				
				mBuilder.setAutoCancel(true);
				
				Intent resultIntent= new Intent(ctx, CommentsActivity.class);
				// The keys "id", ".venueName" and "fId" are written exactly as spelled here; any
				// change must match the keys the receiving activity reads.
				resultIntent.putExtra("id", dataObject.getInt("id"));
				resultIntent.putExtra(".venueName", dataObject.getString("vName"));
				resultIntent.putExtra("fId", dataObject.getString("fId"));
				// The action makes each intent distinct for PendingIntent matching, which ignores
				// extras. Without it, every notification using request code 0 would share one
				// PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the extras of all earlier
				// notifications with the latest ones.
				resultIntent.setAction(notificationId);
				
				// FLAG_UPDATE_CURRENT means a repeat push for the same type and id refreshes the
				// stored extras of the existing PendingIntent.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				  mBuilder.setContentIntent(resultPendingIntent);
				   
				    // The id parsed back from notificationId is the same for a given type and item
				    // id, so NotificationManager.notify replaces rather than stacks.
				    NotificationManager mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				    // Builds the notification and issues it.
				    mNotificationManager.notify(Integer.valueOf(notificationId).intValue(), mBuilder.build());
				
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * Builds a "commented" notification. It uses the same count-or-single title scheme as likes,
	 * but gates the many branch on the stored counter as well as on the payload. It adds
	 * "from_push" to the intent it opens.
	 */
	private void notifyComment(final Context ctx, final Intent intent, final JSONObject dataObject) throws JSONException, IOException
	{
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
			
				try
				{
				// The stored count is 0 until the first comment notification is posted.
				final SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
				int commentsCount=settings.getInt("cCount", 0);	
				
				int pikId=dataObject.getInt("id");
				int type= dataObject.getInt("type");
				
				String notificationId=type+""+pikId;
				
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
				
				mBuilder.setSmallIcon(R.drawable.ic_pik_small);
		mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				
				 //Set the argb value that you would like the LED on the device to blind, as well as the rate 
				    //   in ms you want it to turn on and off  
				mBuilder.setLights(Color.BLUE, 3000, 3000);
				
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				
				// Both conditions are required. A payload carrying "cCount" still gets the
				// single-commenter title while the stored counter is 0, and a stored counter above
				// 0 has no effect without "cCount" in the payload.
				if(dataObject.has("cCount") && commentsCount>0)
				{
					//multiple people commented this version
					
					String titleSt=ctx.getResources().getString(R.string.comment_many);
					
					// As with likes, the number shown excludes the named person: cCount = 3 gives
					// ":num" = "2".
					titleSt=titleSt.replace(":num", ""+(dataObject.getInt("cCount")-1));
					titleSt=titleSt.replace(":name", dataObject.getString("name"));
					
					mBuilder.setContentTitle(titleSt);
					
					String contentSt=ctx.getResources().getString(R.string.comment_many_notification);
					contentSt=contentSt.replace(":venue", dataObject.getString("vName"));
					
					mBuilder.setContentText(contentSt);
					// Retrieve the picture from URL
					URL url = new URL("https://graph.facebook.com/"+ dataObject.getString("uid")+ "/picture?&height=100&type=normal&width=100");
					try {
						InputStream in = (InputStream) url.getContent();
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();

						mBuilder.setLargeIcon(bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else
				{
					//one person commented this version
					String titleSt=ctx.getResources().getString(R.string.comment_one);

					titleSt=titleSt.replace(":name", dataObject.getString("name"));
					
					mBuilder.setContentTitle(titleSt);
					
					String contentSt=ctx.getResources().getString(R.string.comment_notification);
					contentSt=contentSt.replace(":venue", dataObject.getString("vName"));
					
					mBuilder.setContentText(contentSt);
					// Retrieve the picture from URL
					URL url = new URL("https://graph.facebook.com/"+ dataObject.getString("uid")+ "/picture?&height=100&type=normal&width=100");
					try {
						InputStream in = (InputStream) url.getContent();
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();

						mBuilder.setLargeIcon(bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				
				mBuilder.setAutoCancel(true);
				
				Intent resultIntent= new Intent(ctx, CommentsActivity.class);
				resultIntent.putExtra("id", dataObject.getInt("id"));
				resultIntent.putExtra(".venueName", dataObject.getString("vName"));
				resultIntent.putExtra("fId", dataObject.getString("fId"));
				resultIntent.setAction(notificationId);
				// The comment and comment-thread builders set "from_push"; the like and tag
				// builders open the same activity without it.
				resultIntent.putExtra("from_push", true);
				
				PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				  mBuilder.setContentIntent(resultPendingIntent);
				   
				    NotificationManager mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				    // Builds the notification and issues it.
				    mNotificationManager.notify(Integer.valueOf(notificationId).intValue(), mBuilder.build());
				    
				    // The counter is incremented only after notify succeeds. Any JSONException
				    // earlier in the task skips this step, so a failed payload does not advance
				    // the counter.
				    commentsCount++;
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("cCount", commentsCount);
					// commit() writes synchronously, which is acceptable here because the task
					// runs off the main thread.
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * Same as notifyComment, including the shared "cCount" counter. The difference is that the
	 * content text comes from the thread strings with no ":venue" substitution.
	 */
	private void notifyCommentThread(final Context ctx, final Intent intent, final JSONObject dataObject) throws JSONException, IOException
	{
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
			
				try
				{
				final SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
				int commentsCount=settings.getInt("cCount", 0);	
				
				int pikId=dataObject.getInt("id");
				int type= dataObject.getInt("type");
				
				String notificationId=type+""+pikId;
				
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
				
				mBuilder.setSmallIcon(R.drawable.ic_pik_small);
		mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				
				 //Set the argb value that you would like the LED on the device to blind, as well as the rate 
				    //   in ms you want it to turn on and off  
				mBuilder.setLights(Color.BLUE, 3000, 3000);
				
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				
				// The counter read here is the same "cCount" entry in "MyPrefsFile" that
				// notifyComment updates, so comment and thread notifications advance one shared
				// counter.
				if(dataObject.has("cCount") && commentsCount>0)
				{
					//multiple people commented this version
					
					String titleSt=ctx.getResources().getString(R.string.comment_many);
					
					titleSt=titleSt.replace(":num", ""+(dataObject.getInt("cCount")-1));
					titleSt=titleSt.replace(":name", dataObject.getString("name"));
					
					mBuilder.setContentTitle(titleSt);
					
					// This text is used as-is; unlike the plain comment branch, no placeholder in
					// it is replaced.
					String contentSt=ctx.getResources().getString(R.string.comment_many_thread_notification);
					
					mBuilder.setContentText(contentSt);
					// Retrieve the picture from URL
					URL url = new URL("https://graph.facebook.com/"+ dataObject.getString("uid")+ "/picture?&height=100&type=normal&width=100");
					try {
						InputStream in = (InputStream) url.getContent();
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();

						mBuilder.setLargeIcon(bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else
				{
					//one person commented this version
					String titleSt=ctx.getResources().getString(R.string.comment_one);

					titleSt=titleSt.replace(":name", dataObject.getString("name"));
					
					mBuilder.setContentTitle(titleSt);
					
					String contentSt=ctx.getResources().getString(R.string.comment_thread_notification);
					
					mBuilder.setContentText(contentSt);
					// Retrieve the picture from URL
					URL url = new URL("https://graph.facebook.com/"+ dataObject.getString("uid")+ "/picture?&height=100&type=normal&width=100");
					try {
						InputStream in = (InputStream) url.getContent();
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();

						mBuilder.setLargeIcon(bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				
				mBuilder.setAutoCancel(true);
				
				Intent resultIntent= new Intent(ctx, CommentsActivity.class);
				resultIntent.putExtra("id", dataObject.getInt("id"));
				resultIntent.putExtra(".venueName", dataObject.getString("vName"));
				resultIntent.putExtra("fId", dataObject.getString("fId"));
				resultIntent.setAction(notificationId);
				resultIntent.putExtra("from_push", true);
				
				PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				  mBuilder.setContentIntent(resultPendingIntent);
				   
				    NotificationManager mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				    // Builds the notification and issues it.
				    mNotificationManager.notify(Integer.valueOf(notificationId).intValue(), mBuilder.build());
				    
				    // This increments the same preference key as notifyComment. Two tasks running
				    // at once can each read the same value and write back the same result.
				    commentsCount++;
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("cCount", commentsCount);
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * Builds a "followed" notification. The payload "id" here is a user id, not an item id.
	 * Tapping the notification opens ProfileActivity instead of CommentsActivity.
	 */
	private void notifyFollow(final Context ctx, final Intent intent, final JSONObject dataObject) throws JSONException, IOException
	{
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
			
				try
				{
				int userId=dataObject.getInt("id");
				int type= dataObject.getInt("type");
				
				// For example, type 3 and user id 7 give "37". A new follow push from the same
				// user replaces the earlier notification.
				String notificationId=type+""+userId;
				
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
				
				mBuilder.setSmallIcon(R.drawable.ic_pik_small);
		mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				
				 //Set the argb value that you would like the LED on the device to blind, as well as the rate 
				    //   in ms you want it to turn on and off  
				mBuilder.setLights(Color.BLUE, 3000, 3000);
				
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				
				// The title is the raw "name" value with no string template. Only the content text
				// comes from resources.
				mBuilder.setContentTitle(dataObject.getString("name"));
					
				String contentSt=ctx.getResources().getString(R.string.follow_notification);
					
				mBuilder.setContentText(contentSt);
				
				// Retrieve the picture from URL
				URL url = new URL("https://graph.facebook.com/"+ dataObject.getString("uid")+ "/picture?&height=100&type=normal&width=100");
				try {
					InputStream in = (InputStream) url.getContent();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();

					mBuilder.setLargeIcon(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				mBuilder.setAutoCancel(true);
				
				Intent resultIntent= new Intent(ctx, ProfileActivity.class);
				// The user id is passed as a String extra, built by concatenation, while "uid" is
				// passed through unchanged from the payload.
				resultIntent.putExtra("userId", ""+userId);
				resultIntent.putExtra("uid", dataObject.getString("uid"));
				resultIntent.setAction(notificationId);
				
				PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				  mBuilder.setContentIntent(resultPendingIntent);
				   
				    NotificationManager mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				    // Builds the notification and issues it.
				    mNotificationManager.notify(Integer.valueOf(notificationId).intValue(), mBuilder.build());
				} catch (JSONException e) {
					e.printStackTrace();
					} 
				catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * Builds a "tagged" notification. Its title and text work like the follow builder, and its tap
	 * target works like the like builder.
	 */
	private void notifyTag(final Context ctx, final Intent intent, final JSONObject dataObject) throws JSONException, IOException
	{
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
			
				try
				{
				int pikId=dataObject.getInt("id");
				int type= dataObject.getInt("type");
				
				String notificationId=type+""+pikId;
				
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
				
				mBuilder.setSmallIcon(R.drawable.ic_pik_small);
				
		mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				
				 //Set the argb value that you would like the LED on the device to blind, as well as the rate 
				    //   in ms you want it to turn on and off  
				mBuilder.setLights(Color.BLUE, 3000, 3000);
				
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				
				// As in notifyFollow, the sender's name is the whole title and no placeholder is
				// filled.
				mBuilder.setContentTitle(dataObject.getString("name"));
					
				String contentSt=ctx.getResources().getString(R.string.tag_notification);
					
				mBuilder.setContentText(contentSt);
				
				// Retrieve the picture from URL
				URL url = new URL("https://graph.facebook.com/"+ dataObject.getString("uid")+ "/picture?&height=100&type=normal&width=100");
				try {
					InputStream in = (InputStream) url.getContent();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();

					mBuilder.setLargeIcon(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				mBuilder.setAutoCancel(true);
				
				// Opens CommentsActivity with the same three extras as a like, but without
				// "from_push". Because the action begins with type 4, it never shares a
				// PendingIntent or notification id with a like for the same item.
				Intent resultIntent= new Intent(ctx, CommentsActivity.class);
				resultIntent.putExtra("id", dataObject.getInt("id"));
				resultIntent.putExtra(".venueName", dataObject.getString("vName"));
				resultIntent.putExtra("fId", dataObject.getString("fId"));
				resultIntent.setAction(notificationId);
				
				PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				  mBuilder.setContentIntent(resultPendingIntent);
				   
				    // Posting happens on the background thread, which NotificationManager accepts.
				    NotificationManager mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				    // Builds the notification and issues it.
				    mNotificationManager.notify(Integer.valueOf(notificationId).intValue(), mBuilder.build());
				} catch (JSONException e) {
					e.printStackTrace();
					} 
				catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
		}.execute();
	}
}
