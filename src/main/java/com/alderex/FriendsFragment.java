/*
 * Shows the signed-in user's friends who also use the app, with a search box that narrows the list
 * by name, and buttons to invite friends or share a link. On first creation it reads userId from
 * shared preferences and, when a connection is active, runs GetFriends in the background. On
 * re-creation it rebuilds friendsList from the Gson strings that onSaveInstanceState stored. When
 * the user_friends permission is missing, a panel asks for it; statusCallback then runs
 * SessionRequest, which sends the access token to the server and starts GetFriends again once the
 * permission is present.
 */
package com.alderex;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.gson.Gson;
import com.parse.ParseAnalytics;
import com.alderex.adapters.FriendsAdapter;
import com.alderex.adapters.ServiceHandler;
import com.alderex.beans.User;
import com.alderex.util.DialogManager;
import com.alderex.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends Fragment{

	/**
	 * The friends currently shown, and the full set the search filter reads from; after each load
	 * it is replaced as a whole by GetFriends.onPostExecute.
	 */
	ArrayList<User> friendsList =new ArrayList<User>();
	/**
	 * The raw "users" array from the last response that parsed, written on the worker thread.
	 */
	JSONArray friends = null;
	/**
	 * Set in GetFriends.onPostExecute; the search box's listener swaps its items through
	 * setFriends, so it must exist before the user types.
	 */
	FriendsAdapter adapter;
	EditText filterFriends;
	Button inviteFriendsButton,userFriendPermissionButton,shareAppButton;
	/**
	 * PREFS_NAME is the shared preferences file holding the "userId" key, and FRIENDS is the
	 * bundle key for the saved friend list.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	public static final String FRIENDS = "friends";
	/**
	 * Set by statusCallback; SessionRequest reads the access token and permissions from it, so it
	 * must be assigned before that task runs.
	 */
	Session mSession;
	
	/**
	 * Is the empty string when the preferences have no "userId", and it is then put into the
	 * request path unchanged.
	 */
	String userId;

	private ProgressBar pBar;
	
	public static final String LOG_TAG = FriendsFragment.class
			.getSimpleName();
	
	/*Looks for the online account's permission*/
	Session.StatusCallback statusCallback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {

            // The session is stored before the task starts, because SessionRequest reads mSession
            // on its worker thread and in onPostExecute; the task is started whatever the state or
            // exception.
            mSession = session;
             new SessionRequest().execute();
        }
    };
    
	/**
	 * Decides whether the post-load step shows the permission panel; it is read from the active
	 * session in onActivityCreated and set true by SessionRequest once the permission is granted.
	 */
	boolean haveUserFriendsPermission = false;


	
     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          
      	// Records an app open with Parse analytics, using the hosting activity's launch intent.
      	ParseAnalytics.trackAppOpened(getActivity().getIntent());

          }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater
				.inflate(R.layout.fragment_friends, container, false);
		
		  // Kept in a field so both background tasks can show it while they run and hide it when
		  // they finish.
		  pBar = (ProgressBar) view.findViewById(R.id.progress_bar);

		return view;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		getActivity().getActionBar().setTitle(getResources().getString(R.string.title_fragment_Friends));

		// Session.getActiveSession() must already be non-null here; the flag is read before either
		// branch so both the restore path and a fresh load use it.
		haveUserFriendsPermission=Session.getActiveSession().getPermissions().contains("user_friends");
		// A saved state means the fragment is being re-created, so friends are rebuilt from the
		// bundle instead of fetched again.
		if (savedInstanceState != null) {
            // Load saved ArrayList
			
			friendsList=new ArrayList<User>();
			
			// Each entry is one User as a Gson JSON string, in the form written by
			// onSaveInstanceState.
			ArrayList<String> friendsSaved=savedInstanceState.getStringArrayList(FRIENDS);
			
			Gson gson = new Gson();
			
			for (String friend:friendsSaved){
				friendsList.add(gson.fromJson(friend,User.class));
			}

			// The userId is needed if the friends are loaded again later.
			userId=getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("userId", "");
				
			ListView list=(ListView) getActivity().findViewById(R.id.list);
		    TextView text=(TextView)getView().findViewById(R.id.friend_list_empty_textview);

		    // The empty-list text shows only when there are no friends and no header rows: with 0
		    // friends and 0 headers it is visible, and with 3 friends it is hidden.
		    if (friendsList.isEmpty() && list.getHeaderViewsCount() == 0) {
		        text.setVisibility(View.VISIBLE);
		    } else {
		        text.setVisibility(View.GONE);
		    }

			// Without the permission, the empty text is hidden even for an empty list, because the
			// permission panel takes its place.
			if(!haveUserFriendsPermission){
				text.setVisibility(View.GONE);

				getView().findViewById(R.id.friend_permission_layout).setVisibility(View.VISIBLE);
				
				userFriendPermissionButton=(Button)getView().findViewById(R.id.user_friends_permission_button);
				userFriendPermissionButton.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	Session session=Session.getActiveSession();
			        	
			            // Asks for the user_friends read permission; the result comes back through
			            // statusCallback, which runs SessionRequest.
			            Session.NewPermissionsRequest newPermissionsRequest = new Session
			                    .NewPermissionsRequest(getActivity(), Arrays.asList("user_friends"));
			            newPermissionsRequest.setCallback(statusCallback);
			            session.requestNewReadPermissions(newPermissionsRequest);
			        }
			    });
			}else{
				getView().findViewById(R.id.friend_permission_layout).setVisibility(View.GONE);

			}
			
			// This adapter is replaced when onPostExecute(null) runs further down.
			list.setAdapter(new FriendsAdapter(getActivity(), friendsList, false, getActivity().getFragmentManager()));

		}else{
		
		//Gets the userId.
		SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		userId=settings.getString("userId", "");
		
		// Offline, only the DialogManager dialog is shown and no load is started.
		if(Utils.isConnectionActive(getActivity()))
			new GetFriends().execute();
		else{
			DialogManager dialog = new DialogManager();
			dialog.show(getActivity().getFragmentManager(), "");
		}
		
		}
		// These lookups go through the activity, so the ids must exist in its current layout;
		// filterFriends must be set before onPostExecute runs, since that method adds the search
		// listener to it.
		filterFriends=(EditText)getActivity().findViewById(R.id.search_friend);
		inviteFriendsButton=(Button)getActivity().findViewById(R.id.invite_friends);
		shareAppButton=(Button)getActivity().findViewById(R.id.share_link);
		// The adapter field and the search box's filter are set by GetFriends after a load, so a
		// restored list goes through the same step.
		if (savedInstanceState != null)
			new GetFriends().onPostExecute(null);
		
		inviteFriendsButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	sendRequestDialog();
		        }
		    });
		
		shareAppButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	        	shareLink();
	        }
	    });
		
		 // The superclass call comes after the fragment's own setup.
		 super.onActivityCreated(savedInstanceState);
	     }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        // Save stuff instances
        
		ArrayList<String> friendsListSt=new ArrayList<String>();
		
		// Each User is saved as its own Gson string; an empty list saves an empty list, so a
		// restore then shows the empty-list text.
		Gson gson = new Gson();
		for (User us: friendsList){
			friendsListSt.add(gson.toJson(us));
		}
		
        outState.putStringArrayList(FRIENDS, friendsListSt);
        super.onSaveInstanceState(outState);
    }
	
	/**
	 * Titles the action bar with title_activity_venue, turns on the Up affordance and replaces the
	 * icon with the transparent color resource.
	 */
	public void setupActionBar(){
		//Shows the Name of the View in the Action Bar
        String title = getResources().getString(R.string.title_activity_venue);
        getActivity().getActionBar().setTitle(title);    
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getActionBar().setIcon(R.color.transparent);
        getActivity().getActionBar().setDisplayShowTitleEnabled(true);

	}
	
	/***Sends a Facebook app request to the user's friends with the FB SDK. ***/
	
    private void sendRequestDialog() {
        Bundle params = new Bundle();
        // The message shown in the Facebook requests dialog.
        params.putString("message", "Discover, Rate and Share with Alderex!");

        WebDialog requestsDialog = (
                new WebDialog.RequestsDialogBuilder(getActivity(),
                        Session.getActiveSession(),
                        params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values,
                                FacebookException error) {
                                // The outcome maps to a toast: a cancel error gives "Request
                                // cancelled" and any other error gives "Network Error"; with no
                                // error, a "request" id gives "Request sent", while a missing id
                                // means the dialog closed without sending and also gives "Request
                                // cancelled".
                                if (error != null) {
                                    if (error instanceof FacebookOperationCanceledException) {
                                        
                                        Toast.makeText(getActivity().getApplicationContext(), 
                                                "Request cancelled", 
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        
                                        Toast.makeText(getActivity().getApplicationContext(), 
                                                "Network Error", 
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    } else {
                                        final String requestId = values.getString("request");
                                        if (requestId != null) {
                                            
                                            Toast.makeText(getActivity().getApplicationContext(), 
                                                "Request sent",
                                                Toast.LENGTH_SHORT).show();
                                        	} else {
                                            
                                                Toast.makeText(getActivity().getApplicationContext(), 
                                                "Request cancelled", 
                                                Toast.LENGTH_SHORT).show();
                                            }
                                        }   
                                    }

                                })
                                .build();
        requestsDialog.show();
    }
    
    private void shareLink(){
    	// ACTION_SEND with text/plain goes through a chooser, so the user picks the target app on
    	// every share.
    	Intent share = new Intent(android.content.Intent.ACTION_SEND);
    	share.setType("text/plain");
    	share.putExtra(Intent.EXTRA_TEXT, "get.friendsapp.example");
    	share.putExtra(android.content.Intent.EXTRA_SUBJECT,
    	    "Discover, Rate and Share with Alderex!");
    	startActivity(Intent.createChooser(share, "Share"));

    }

	/**
	 * AsyncTask that sends the session's access token to the server and,
	 * once the user_friends permission is granted, loads the friends.
	 * 
	 */

	private class SessionRequest extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
        	super.onPreExecute();
            pBar.setVisibility(ProgressBar.VISIBLE);
        }
		
		@Override
		protected String doInBackground(Void... arg0) {
			// Stays null when any step throws, and onPostExecute then skips parsing.
			String response = null;
			JSONObject json = new JSONObject();
			try {
		        json.put("oauth_token", mSession.getAccessToken());
		        ServiceHandler sh = new ServiceHandler(getActivity());
		        Map<String, JSONObject> map = new HashMap<String, JSONObject>();
		        map.put("oauth_token", json);
		        String url= "https://api.friendsapp.example/api/auth";
		        // The access token is appended as the last path segment, and the POST is made with
		        // all body arguments null.
		        url+="/"+mSession.getAccessToken();
				response = sh.makeServiceCallPost(url, null, null,null);
		        
		        Log.d("check_in",response);

			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			// The screen was left before the answer came, so there is nothing to update.
			if (getView() == null)
				return;
			// The response is only parsed here; a parse failure is logged and does not stop the
			// permission check below.
			if (response != null) {
				try {
					JSONObject jsonResponse = new JSONObject(response);
	
	
				} catch (Exception e) {
					Log.e(LOG_TAG, e.getMessage(), e);
					e.printStackTrace();
				}
			}
			// Hidden whatever the server answered.
			pBar.setVisibility(ProgressBar.GONE);
		
	         // The permission is read from mSession, not from the server's reply, so friends still
	         // load after a failed server call as long as the permission was granted.
	         if (mSession.getPermissions().contains("user_friends")) {
	                // We have permission to read the user's friends
	            	haveUserFriendsPermission=true;
	            	
	            	if(Utils.isConnectionActive(getActivity()))
	        			new GetFriends().execute();
	            	else{
	        			DialogManager dialog = new DialogManager();
	        			dialog.show(getActivity().getFragmentManager(), "");
	        		}
	             }
			super.onPostExecute(response);
		}
	}

	/**
	 * AsyncTask to get the friends of the user that use the app from the server, 
	 * filling the listview to show the data.
	 * 
	 */
	public class GetFriends extends AsyncTask<Void, Void, Void> {

		// The friends of a load, filled on the worker thread and shown as friendsList only when
		// complete, since the search box's filter and onSaveInstanceState read friendsList on the
		// main thread. Without a load it is the shown list.
		ArrayList<User> loaded = friendsList;

		@Override
		protected Void doInBackground(Void... params) {
			ServiceHandler sh = new ServiceHandler(getActivity());
			// A fresh list for each load, so a failed call leaves an empty list rather than the
			// previous one; for example, an exception at the call below returns with loaded empty,
			// and the empty-list text is then shown.
			loaded = new ArrayList<User>();

			String url = "http://api.friendsapp.example/api/users/:idUser/friends_using_app";
			// The ":idUser" placeholder becomes the userId path segment; for example, userId "42"
			// gives a path ending in users/42/friends_using_app.
			url = url.replace(":idUser", userId);

			String jsonStr = null;

			try {
				jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);

			} catch (Exception e) {
				DialogManager dialog = new DialogManager();
				dialog.show(getFragmentManager(), "Error");
				e.printStackTrace();
				return null;
			}

			// A null body is only logged, and loaded stays empty.
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					
					// Getting JSON Array node
					friends = jsonObj.getJSONArray("users");
					
					Gson gson = new Gson();
					// Each element's JSON text is turned into a User by Gson; a JSONException
					// partway through keeps the users already added.
					for (int i = 0; i < friends.length(); i++) {
						User user= gson.fromJson(friends.getJSONObject(i).toString(),User.class);
						
						// adding each friend to list
						loaded.add(user);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Log.e("ServiceHandler", "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            pBar.setVisibility(ProgressBar.VISIBLE);

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The screen was left before the answer came, so there is nothing to update.
			if (getView() == null)
				return;
			// The new list becomes visible only here, on the main thread, after the load has
			// finished.
			friendsList = loaded;
            pBar.setVisibility(ProgressBar.GONE);

			ListView list=(ListView) getActivity().findViewById(R.id.list);
		      TextView text=(TextView)getView().findViewById(R.id.friend_list_empty_textview);

		      if (friendsList.isEmpty() && list.getHeaderViewsCount() == 0) {
		          text.setVisibility(View.VISIBLE);
		      } else {
		          text.setVisibility(View.GONE);
		      }
		      
		      if(!haveUserFriendsPermission){
					text.setVisibility(View.GONE);

					getView().findViewById(R.id.friend_permission_layout).setVisibility(View.VISIBLE);
					
					userFriendPermissionButton=(Button)getView().findViewById(R.id.user_friends_permission_button);
					userFriendPermissionButton.setOnClickListener(new View.OnClickListener() {
				        @Override
				        public void onClick(View v) {
				        	Session session=Session.getActiveSession();
				        	
				            Session.NewPermissionsRequest newPermissionsRequest = new Session
				                    .NewPermissionsRequest(getActivity(), Arrays.asList("user_friends"));
				            newPermissionsRequest.setCallback(statusCallback);
				            session.requestNewReadPermissions(newPermissionsRequest);
				        }
				    });
				}else{
					getView().findViewById(R.id.friend_permission_layout).setVisibility(View.GONE);

				}

			
			// The adapter starts with the full friendsList; later filtering hands it new sub-lists
			// and leaves friendsList unchanged.
			adapter =new FriendsAdapter(getActivity(), friendsList, false, getActivity().getFragmentManager());

			list.setAdapter(adapter);
			
			// Each change rebuilds the matches from the full friendsList, so deleting characters
			// widens the results again.
			filterFriends.addTextChangedListener(new TextWatcher() {
		        public void onTextChanged(CharSequence s, int start, int before, int count) {
		        	String st=filterFriends.getText().toString();
		        	ArrayList<User> friends=new ArrayList<User>();
		        	for(User us: friendsList){
		        		if(validatePattern(st,us.getName())){
		        			friends.add(us);
		        		}
		        	}
		        	adapter.setFriends(friends);
		        	adapter.notifyDataSetChanged();
		        }
		        @Override
		        public void beforeTextChanged(CharSequence arg0, int arg1,
		                int arg2, int arg3) {}
		        @Override
		        public void afterTextChanged(Editable arg0) {

		        }
		    });
			
		}
		
		//FILTER THE LIST
		 public boolean validatePattern(String patt, String source) {                        
             // The typed text is matched literally, not as a regular expression
             Pattern pattern = Pattern.compile(Pattern.quote(patt));
             // find() succeeds when the quoted text occurs anywhere in source, and case counts:
             // "an" matches "Dana" but not "Ann". An empty search matches every name, which
             // restores the full list.
             Matcher matcher = pattern.matcher(source);                      
             return matcher.find();
         }
	}
	

}
