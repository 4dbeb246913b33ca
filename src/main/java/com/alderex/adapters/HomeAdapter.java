/*
 * Binds a list of Pik posts to the rows of a feed ListView. Each row shows the author, a product
 * name shortened by screen density, counts, a rating, mentions and an image. getView builds or
 * reuses a ViewHolder, tags each clickable child with its row position, and stores the holder in
 * views under that position. Tapping like runs LikePik, which posts the like in the background,
 * reads back the check-in, updates the stored Pik and that row's holder, may push a notification
 * to the author, and refreshes the list. Taps on name, product and venue open screens using ids
 * from the Pik.
 */
package com.alderex.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alderex.ProductsActivity;
import com.alderex.ProfileActivity;
import com.alderex.R;
import com.alderex.VenuesActivity;
import com.alderex.beans.Pik;
import com.alderex.beans.User;
import com.alderex.util.DialogManager;
import com.alderex.util.PushNotifications;
import com.alderex.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeAdapter extends BaseAdapter{

	private Context context;
	private ArrayList<Pik> list;
	/**
	 * Maps a row position to the holder bound there by the latest getView call; LikePik and
	 * setBitmapToPosition reach a row's views only through this map, so they need a position that
	 * has already been bound.
	 */
	private HashMap<Integer, ViewHolder> views;
	/**
	 * Screen density in dpi, not a pixel size; getView compares it with 200, 250, 350 and 500 to
	 * decide how far product names are cut.
	 */
	int screenSize;
	/**
	 * Used to show DialogManager dialogs when there is no connection and when the like response
	 * cannot be read.
	 */
	private FragmentManager fm;
	
	
	@SuppressLint("UseSparseArrays") 
	public HomeAdapter(Context c, ArrayList<Pik> rows, FragmentManager fm){
		this.context = c;
		// The list is kept by reference, so addRows and removeItem also change the list the caller
		// passed in.
		this.list = rows;
		this.views = new HashMap<Integer, ViewHolder>();
		this.fm = fm;
		screenSize = c.getResources().getDisplayMetrics().densityDpi;
	}
	
	/**
	 * Appends without notifying; the caller must call notifyDataSetChanged for new rows to appear.
	 */
	public void addRows(ArrayList<Pik> rows){
		list.addAll(rows);
	}
	
	public void removeItem(int position){
		list.remove(position);
	}
	
	/**
	 * Swaps in a new empty list and leaves the old one untouched; like setRows, it does not notify
	 * the view.
	 */
	public void resetRow(){
		list = new ArrayList<Pik>();
	}
	
	public void setRows(ArrayList<Pik> rows){
		list = rows;
	}
	
	/**
	 * Unlike setRows, this notifies so the ListView rebinds at once.
	 */
	public void updateResults(ArrayList<Pik> results) {
        list = results;
        //Triggers the list update
        notifyDataSetChanged();
    }
	
	public ArrayList<Pik> getPiks(){
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Pik getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift when a row is removed.
		return position;
	}

	/**
	 * Works only for a position that getView has already bound, since the holder comes from views.
	 */
	public void setBitmapToPosition(int position, Bitmap bitmap){
		views.get(position).image.setImageBitmap(bitmap);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new holder is filled only when a row is inflated; a recycled view brings its own
		// holder back through its tag.
		ViewHolder mHolder = new ViewHolder();
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.home_list_item, parent,
					false);
			mHolder.name = (TextView) convertView.findViewById(R.id.name);
			mHolder.product = (TextView) convertView
					.findViewById(R.id.product);
			mHolder.comment = (TextView) convertView
					.findViewById(R.id.comment);
			mHolder.commentsCounter = (TextView) convertView
					.findViewById(R.id.comments_counter);
			mHolder.bubble = (ImageView)convertView
					.findViewById(R.id.bubble);
			mHolder.venue = (TextView) convertView
					.findViewById(R.id.venue);
			mHolder.date = (TextView) convertView
					.findViewById(R.id.date);
			mHolder.metascore = (TextView) convertView
					.findViewById(R.id.distance);
			mHolder.profilePic = (ImageView) convertView
					.findViewById(R.id.profilePic);
			mHolder.image = (ImageView) convertView
					.findViewById(R.id.image);
			mHolder.rating = (ImageView) convertView
					.findViewById(R.id.rating);
			mHolder.mentions = (TextView) convertView
					.findViewById(R.id.mentions);
			mHolder.like = (ImageView) convertView.findViewById(R.id.like);
			mHolder.likeCounter = (TextView) convertView
					.findViewById(R.id.like_counter);
			mHolder.options = (RelativeLayout) convertView.findViewById(R.id.options);
			convertView.setTag(mHolder);

		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		Pik pik = list.get(position);
		if(pik != null){
			mHolder.name.setText(pik.getUser().getName());
			// Each clickable child carries its row position as a tag. The listeners are set again
			// on every bind and read the tag at click time to find their row.
			mHolder.name.setTag(position);
			String productSt = pik.getProduct().getName();
			// At 240 dpi the second branch applies, so a 25-character name becomes its first 17
			// characters plus "...", 20 in all. At 500 dpi or more, names are never cut.
			if(screenSize<200){
				if(productSt.length() > 15)
					productSt = productSt.substring(0,12)+"...";
			} else if (screenSize<250){
				if(productSt.length() > 20)
					productSt = productSt.substring(0,17)+"...";
			} else if (screenSize<350){
				if(productSt.length() > 30)
					productSt = productSt.substring(0,27)+"...";
			} else if (screenSize<500){
				if(productSt.length() > 40)
					productSt = productSt.substring(0,37)+"...";
			}
			mHolder.product.setText(productSt);
			mHolder.product.setTag(position);
			mHolder.comment.setText(pik.getContent());
			// A count of zero shows a single space instead of 0.
			if(pik.getNotes_counter() > 0){
				mHolder.commentsCounter.setText(""+pik.getNotes_counter());
				mHolder.commentsCounter.setTag(position);
			} else {
				mHolder.commentsCounter.setText(" ");
				mHolder.commentsCounter.setTag(position);
			}
			mHolder.bubble.setTag(position);
			mHolder.comment.setTag(position);
			mHolder.venue.setText(pik.getVenue_name());
			mHolder.venue.setTag(position);
			mHolder.date.setText(pik.getTime_ago());
			mHolder.image.setTag(position);
			mHolder.like.setTag(position);
			if (pik.isLiked()){
				mHolder.like.setImageResource(R.drawable.ic_heart_red);
			}else {
				mHolder.like.setImageResource(R.drawable.ic_heart);
			}
			mHolder.like.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a connection only the DialogManager dialog is shown and no request
					// is made.
					if (Utils.isConnectionActive(context)) {
						int index = (Integer) v.getTag();
						Animation shake = AnimationUtils.loadAnimation(context,R.anim.like_animation);
						v.startAnimation(shake);
						// The animation runs until LikePik's onPostExecute clears it after a
						// request that did not throw.
						new LikePik().execute(index);
					}else{
						DialogManager dialog = new DialogManager();
						dialog.show(fm, "");
					}
				}
			});

			if (pik.getLikes_counter() > 0){
				mHolder.likeCounter.setText(""+pik.getLikes_counter());
			} else
				mHolder.likeCounter.setText(" ");
			// Rates 1 to 3 pick the red, yellow and green book icons; any other value leaves the
			// icon as it was.
			switch (pik.getRate()) {
			case 1:
				mHolder.rating.setImageResource(R.drawable.ic_redbook);
				break;
			case 2:
				mHolder.rating.setImageResource(R.drawable.ic_yellowbook);
				break;
			case 3:
				mHolder.rating.setImageResource(R.drawable.ic_greenbook);
				break;

			default:
				break;
			}

			if(pik.getMentions() != null){
				if(!pik.getMentions().isEmpty()){
					mHolder.mentions.setTag(position);
					mHolder.mentions.setVisibility(View.VISIBLE);
					// With two or more mentions, the plural template names the first person and
					// counts the rest, so three mentions give the first name and :num = 2.
					if(pik.getMentions().size() > 1){
						String mentionsStr = context.getResources().getString(R.string.mentions_label_many);
						mentionsStr = mentionsStr.replace(":name", pik.getMentions().get(0).getName());
						mentionsStr = mentionsStr.replace(":num", ""+(pik.getMentions().size()-1));
						mHolder.mentions.setText(mentionsStr);
					}else{
						String mentionsStr = context.getResources().getString(R.string.mentions_label);
						mentionsStr = mentionsStr.replace(":name", pik.getMentions().get(0).getName());
						mHolder.mentions.setText(mentionsStr);
					}
					mHolder.mentions.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int pos = (Integer)v.getTag();
							// Opens a dialog that reuses the add-friend layout with its search box
							// hidden and lists this pik's mentions through FriendsAdapter.
							AlertDialog.Builder builder = new AlertDialog.Builder (v.getContext ());
							builder.setTitle(context.getResources().getString(R.string.taged));
							LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View view = mInflater.inflate(R.layout.add_friend_dialog, null);
							builder.setView(view);
							ListView friendsTaged = (ListView)view.findViewById(R.id.friend_list);
							EditText searchFriends = (EditText)view.findViewById(R.id.search_friend);
							searchFriends.setVisibility(View.GONE);
							FriendsAdapter adapter = new FriendsAdapter(context,list.get(pos).getMentions(), false);
							friendsTaged.setAdapter(adapter);
							builder.show();
						}
					});
				}else
					mHolder.mentions.setText("");
			} else
				mHolder.mentions.setText("");
			mHolder.name.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer)v.getTag();
					Intent showProfile = new Intent(context, ProfileActivity.class);
					showProfile.putExtra("userId", ""+list.get(index).getUser().getId());
					showProfile.putExtra("uid", list.get(index).getUser().getUid());
					context.startActivity(showProfile);
				}
			});
			mHolder.product.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer)v.getTag();
					Intent showProduct = new Intent(context, ProductsActivity.class);
					showProduct.putExtra("id", list.get(index).getProduct().getId());
					showProduct.putExtra("venueName", list.get(index).getVenue_name());
					showProduct.putExtra("fId", list.get(index).getFoursquare_id());
					context.startActivity(showProduct);
				}
			});
			mHolder.venue.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer)v.getTag();
					Intent showVenue = new Intent(context, VenuesActivity.class);
					showVenue.putExtra("fId", list.get(index).getFoursquare_id());
					showVenue.putExtra("name", list.get(index).getVenue_name());
					context.startActivity(showVenue);
				}
			});
			
			String imageURL = pik.getImage_url();
			// Without an image URL, the category's background is used; a category id outside 1 to
			// 4 sets nothing.
			if (imageURL != null && !imageURL.isEmpty()) {
				Picasso.with(context).load(imageURL)
				.placeholder(R.drawable.alderex_fondos_shopping)
				.error(R.drawable.pik_error)
				.into(mHolder.image);
			}else{
				switch(pik.getProduct().getCategory().getId()){
				case 1:
					mHolder.image.setImageResource(R.drawable.alderex_fondos_eats);
					break;
				case 2:
					mHolder.image.setImageResource(R.drawable.alderex_fondos_shopping);
					break;
				case 3:
					mHolder.image.setImageResource(R.drawable.alderex_fondos_moments);
					break;
				case 4:
					mHolder.image.setImageResource(R.drawable.alderex_fondos_lifestyle);
					break;
				}
			}

			// The :uid placeholder in the Graph picture URL is replaced with the author's uid to
			// load a 100 by 100 profile picture.
			String userURL = "https://graph.facebook.com/:uid/picture?&height=100&type=normal&width=100";
			userURL = userURL.replace(":uid", pik.getUser().getUid());
			if(userURL!=null)
				Picasso.with(context).load(userURL)
				.placeholder(R.drawable.ic_placeholder_fb)
				.error(R.drawable.ic_placeholder_fb)
				.into(mHolder.profilePic);
			// Stored after binding so a later LikePik for this position updates this holder.
			views.put(position, mHolder);
		}
		return convertView;
	}

	/**
	 * Requires the drawing cache to be enabled on image. The blurred copy is shown in image and the
	 * view's drawing cache is released at the end; 25 is the largest radius ScriptIntrinsicBlur
	 * accepts.
	 */
	public void blurBitmap (ImageView image) {
		Bitmap bitmap = image.getDrawingCache();

		// The ARGB_8888 output matches the U8_4 element the blur script works on, four unsigned
		// bytes per pixel.
		Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		RenderScript rs = RenderScript.create(context);
		ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create (rs, Element.U8_4 (rs));
		Allocation allIn = Allocation.createFromBitmap (rs, bitmap);
		Allocation allOut = Allocation.createFromBitmap (rs, outBitmap);
		blurScript.setRadius (25.f);
		blurScript.setInput (allIn);
		blurScript.forEach (allOut);
		allOut.copyTo (outBitmap);
		image.setImageBitmap (outBitmap);
		image.destroyDrawingCache ();
		rs.destroy ();
	}

	private void refreshList(){
		this.notifyDataSetChanged();
	}

	/**
	 * Posts a like for the Pik at the given position in the background, then applies the server's
	 * answer on the main thread. The task result is the position, or null when the request threw.
	 */
	class LikePik extends AsyncTask<Integer, Void, Integer>{
		String response;
		// The liked Pik itself, so rows removed meanwhile don't move the update onto another one.
		Pik pik;

		@Override 
		protected Integer doInBackground(Integer... index) {
			int position = index[0];
			pik = list.get(position);
			String url = "https://api.checkins.example/api/check_ins/:check_in_id/likes";
			// The check-in id in the endpoint path is the Pik's id.
			url = url.replace(":check_in_id", ""+pik.getId());
			ServiceHandler handler = new ServiceHandler(context);
			try {
				response = handler.makeServiceCallPost(url, null, null, null);
			}catch(Exception e) {
				// On failure the shared service error handler runs here, and the null result tells
				// onPostExecute to stop.
				Utils.HandleServiceError(context);
				e.printStackTrace();
				response = null;
				return null;
			}
			return position;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		};

		@Override
		protected void onPostExecute(Integer position) {
			// The request failed and the error was already handled
			if (position == null) {
				super.onPostExecute(position);
				return;
			}
			Gson gson = new Gson();
			ViewHolder holder = views.get(position);
			holder.like.clearAnimation();
			Pik pikJson;
			try {
				// The response must be a JSON object holding a check_in object, which Gson maps
				// onto Pik; a parse failure or a null result both show the Server error! dialog.
				pikJson = gson.fromJson(new JSONObject(response)
						.getJSONObject("check_in").toString(), Pik.class);
			} catch (JSONException e) {
				DialogManager dialog = new DialogManager("Server error!"); 
				dialog.show(fm, "");
				super.onPostExecute(position);
				e.printStackTrace();
				return;
			}
			if (pikJson == null) {
				DialogManager dialog = new DialogManager("Server error!");
				dialog.show(fm, "");
				super.onPostExecute(position);
				return;
			} else {
				// The liker's id, uid and name come from shared preferences; they fill the push
				// payload and let the code skip notifying users who like their own pik.
				SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
				int userId = Integer.valueOf(settings.getString("userId", ""));
				String uid = settings.getString("uid", "");
				String name = settings.getString("userName", "");
				User user = new User();
				user.setId(userId);
				user.setUid(uid);
				user.setName(name);
				if (pikJson.isLiked()) {
					holder.like.setImageResource(R.drawable.ic_heart_red);
					if(pik.getUser().getId() != user.getId()){
						JSONObject data = new JSONObject();
						try {
							data.put("action", "com.alderex.PUSH");
							data.put("type", 1);
							data.put("id", pikJson.getId());
							// The likes field is added only when there is more than one like; uid
							// is added either way.
							if(pikJson.getLikes_counter() > 1){
								data.put("likes", pikJson.getLikes_counter());
								data.put("uid", user.getUid());
							}else{
								data.put("uid", user.getUid());
							}
							data.put("name", user.getName());
							data.put("vName", pikJson.getVenue_name());
							data.put("fId", pikJson.getFoursquare_id());
							data.put("badge", "Increment");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Each author has a channel named pik_ followed by their user id.
						String channel = "pik_"+pik.getUser().getId();
						PushNotifications push = new PushNotifications();
						push.sendNotification(channel, data);
					}	
				} else
					holder.like.setImageResource(R.drawable.ic_heart);
				// Zero clears the label and a positive count shows it; a negative count leaves it
				// unchanged.
				if (pikJson.getLikes_counter() > 0)
					holder.likeCounter.setText(""+pikJson.getLikes_counter());
				else if(pikJson.getLikes_counter() == 0)
					holder.likeCounter.setText("");
				// The stored Pik is updated so that the rebind started by refreshList shows the
				// new liked state and count.
				pik.setLiked(pikJson.isLiked());
				pik.setLikes_counter(pikJson.getLikes_counter());
				refreshList();
				super.onPostExecute(position);
			}
		}
	}

	/**
	 * Child views of one row, looked up once when the row is inflated and reused while the view is
	 * recycled.
	 */
	private class ViewHolder {
		TextView name;
		TextView product;
		TextView comment;
		TextView commentsCounter;
		ImageView bubble;
		TextView venue;
		TextView date;
		TextView metascore;
		ImageView profilePic;
		ImageView image;
		ImageView rating;
		TextView mentions;
		ImageView like;
		TextView likeCounter;
		TextView report;
		TextView delete;
		TextView edit;
		boolean liked;
		int like_counter;
		RelativeLayout options;
	}

}
