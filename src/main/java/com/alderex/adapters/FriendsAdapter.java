/*
 * Shows a list of users, each with name, profile picture and a follow toggle, and sends follow
 * requests to a web service. A click on the button stores the row position in the shared index
 * field and starts FollowsCall, which posts the follow in the background, then reads the returned
 * user to restyle that same button, updates the list entry's following flag and, on a follow,
 * sends a push notification to the followed user's channel. The button is hidden on the signed-in
 * user's own row and in people-like mode, and names open ProfileActivity unless follow-all mode is
 * set.
 */
package com.alderex.adapters;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.alderex.ProfileActivity;
import com.alderex.R;
import com.alderex.beans.User;
import com.alderex.util.DialogManager;
import com.alderex.util.PushNotifications;
import com.alderex.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsAdapter extends BaseAdapter {

    Context context;
    ArrayList<User> list;
    int userId;
    int index;
    FragmentManager fm;
    /**
     * When true, names get no click listener, so rows cannot open a profile.
     */
    boolean isFolloAll;
    boolean isPeopleLikeFragment;

    /**
     * The stored userId must parse as an integer; when it is missing the empty-string default
     * makes Integer.valueOf throw NumberFormatException.
     */
    public FriendsAdapter(Context c, ArrayList<User> friends, boolean isFollowAll) {
        this.context = c;
        this.list = friends;
        this.isFolloAll = isFollowAll;
        this.userId = Integer.valueOf(context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("userId", ""));
    }

    public FriendsAdapter(Context c, ArrayList<User> friends, boolean isFollowAll, boolean isPeopleLikePik) {
        this.context = c;
        this.list = friends;
        this.isFolloAll = isFollowAll;
        this.userId = Integer.valueOf(context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("userId", ""));
        this.isPeopleLikeFragment = isPeopleLikePik;
    }

    /**
     * This constructor reads no preferences, so userId stays 0 and people-like mode stays off; it
     * is the only constructor that sets fm for the offline dialog.
     */
    public FriendsAdapter(Context c, ArrayList<User> friends, boolean isFollowAll, FragmentManager fm) {
        this.context = c;
        this.list = friends;
        this.isFolloAll = isFollowAll;
        this.fm = fm;
    }

    public void setFriends(ArrayList<User> friends) {
        this.list = friends;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View row;
        User user = list.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        row = inflater.inflate(R.layout.friends_list_item, viewGroup, false);
        TextView title;
        ImageView image;
        Button button;
        title = (TextView) row.findViewById(R.id.profile);
        image = (ImageView) row.findViewById(R.id.icon);
        button = (Button) row.findViewById(R.id.follow);

        // The button is kept only for other users outside people-like mode; for example with
        // userId 7 the row for user 7 hides it.
        if (user.getId() != userId && !isPeopleLikeFragment) {
            if (user.isFollowing()) {
                button.setText(context.getResources().getString(R.string.following));
                button.setBackgroundResource(R.drawable.blue_button_alderex);
                button.setTextAppearance(context, R.style.white_small_normal);
            } else {
                button.setBackgroundResource(R.drawable.transp_button_rounded_stroke_blue);
                button.setTextAppearance(context, R.style.blue_small_normal);
                button.setText(context.getResources().getString(R.string.follow));
            }

            button.setTag(position);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked row's position goes into the adapter-wide index field, which
                    // FollowsCall reads both in the background and after it finishes to pick the
                    // user.
                    index = (Integer) v.getTag();

                    Button button = (Button) v;

                    // With no connection, no request is sent and a dialog is shown instead, or a
                    // toast by an adapter built without a fragment manager.
                    if (Utils.isConnectionActive(context)) {
                        new FollowsCall().execute(button);
                    } else if (fm != null) {
                        DialogManager dialog = new DialogManager();
                        dialog.show(fm, "");
                    } else {
                        Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
        title.setText(user.getName());
        title.setTag(position);
        if (!isFolloAll) title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                Intent showProfile = new Intent(context, ProfileActivity.class);
                // Appending an empty string turns the numeric id into the string extra
                // ProfileActivity receives.
                showProfile.putExtra("userId", list.get(index).getId() + "");
                showProfile.putExtra("uid", list.get(index).getUid());
                // NEW_TASK lets the start succeed when context is not an activity, such as an
                // application context.
                showProfile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(showProfile);
            }
        });

        String graph = "https://graph.facebook.com/:uid/picture?&height=100&type=normal&width=100";
        graph = graph.replace(":uid", user.getUid());
        Picasso.with(context)
                .load(graph)
                .placeholder(R.drawable.ic_placeholder_fb)
                .error(R.drawable.ic_placeholder_fb)
                .into(image);

        return row;
    }

    /**
     * Posts a follow for the user at index and returns the clicked button so onPostExecute can
     * restyle it; a null result marks a failed request.
     */
    public class FollowsCall extends AsyncTask<Button, Void, Button> {

        String response;
        ProgressDialog pDialog;

        @Override
        protected Button doInBackground(Button... params) { // Call service

            SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            String userId = settings.getString("userId", "");
            String url = "https://api.service.example/api/users/:idUser/follows";
            // The path placeholder is replaced with the signed-in user's stored id, so a stored id
            // of 7 yields a path ending in users/7/follows.
            url = url.replace(":idUser", userId); // POST
            ServiceHandler sh = new ServiceHandler(context);
            List<JSONObject> paramList = new ArrayList<>();

            User user = list.get(index);
            JSONObject json = new JSONObject();

            try {
                // The request body is a single JSON object naming the user to follow by numeric
                // id.
                json.put("user_to_follow_id", user.getId());
                paramList.add(json);

                response = sh.makeServiceCallPost(url, null,null, paramList, null);
            } catch (Exception e) {
                // Any failure, including a network error, is reported through HandleServiceError
                // and returns null, so the button is left as it was and a retry toast shows.
                Utils.HandleServiceError(context);

                e.printStackTrace();
                return null;
            }
            return params[0];

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is made non-cancelable and stays until onPostExecute dismisses it, so the
            // user cannot close it while the request runs.
            pDialog = new ProgressDialog(context);
            pDialog.show();
            pDialog.setContentView(R.layout.custom_progresss_dialog);
            pDialog.setCancelable(false);

        }

        @Override
        protected void onPostExecute(Button result) {
            super.onPostExecute(result);
            if (pDialog.isShowing())
                pDialog.dismiss();

            if (result != null) {
                Gson gson = new Gson();
                User userEdit;
                try {
                    // The reply must hold a user object whose following flag decides the button
                    // state; a parse error or a missing user key returns without touching the
                    // button.
                    JSONObject jobj = new JSONObject(response);
                    userEdit = gson.fromJson(jobj.getJSONObject("user").toString(), User.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // The state comes from the server's reply rather than being flipped locally, and
                // the list entry is updated to match so later getView calls draw the same state.
                if (userEdit.isFollowing()) {
                    result.setText(context.getResources().getString(R.string.following));
                    result.setBackgroundResource(R.drawable.blue_button_alderex);
                    result.setTextAppearance(context, R.style.white_small_normal);
                    list.get(index).setFollowing(true);

                    User followed = list.get(index);
                    SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    // A User built from the stored id, uid and name supplies the sender fields of
                    // the notification.
                    User user = new User();
                    user.setId(Integer.valueOf(settings.getString("userId", "")));
                    user.setUid(settings.getString("uid", ""));
                    user.setName(settings.getString("userName", ""));

                    JSONObject data = new JSONObject();
                    try {
                        // The payload carries the sender's id, uid and name and asks for the badge
                        // count to be incremented.
                        data.put("action", "com.alderex.PUSH");
                        data.put("type", 3);
                        data.put("id", user.getId());
                        data.put("uid", user.getUid());
                        data.put("name", user.getName());
                        data.put("badge", "Increment");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Each user's channel is named by prefixing the id, for example user 12 gets
                    // pik_12.
                    String channel = "pik_" + followed.getId();
                    PushNotifications push = new PushNotifications();
                    push.sendNotification(channel, data);

                } else {
                    result.setBackgroundResource(R.drawable.transp_button_rounded_stroke_blue);
                    result.setTextAppearance(context, R.style.blue_small_normal);
                    result.setText(context.getResources().getString(R.string.follow));
                    list.get(index).setFollowing(false);
                }
            } else {
                Toast.makeText(context, "Error try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
