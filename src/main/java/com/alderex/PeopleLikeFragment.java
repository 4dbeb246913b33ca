/*
 * Shows the users who liked an item, which reach the fragment as JSON strings in the "likers"
 * argument list. onCreateView inflates the layout and makes the arrow and the title go back
 * through the hosting CommentsActivity. onViewCreated then parses each string into a User with
 * Gson and hands the list to a FriendsAdapter. The fragment must be attached to a
 * CommentsActivity, and its arguments must contain "likers".
 */
package com.alderex;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alderex.adapters.FriendsAdapter;
import com.alderex.beans.User;

import java.util.ArrayList;

public class PeopleLikeFragment extends Fragment {
	
	TextView peopleLikeText;
	private ArrayList<User> likers;
	View.OnClickListener clickListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    View view = inflater.inflate(R.layout.people_like_fragment, container, false);
	    // The root gets whatever clickListener holds at inflation time, so that field has to be
	    // set before the view is created.
	    view.setOnClickListener(clickListener);
	    
	    //grab fontawesome items
	    TextView arrow = (TextView)view.findViewById(R.id.left_arrow);
	    peopleLikeText = (TextView)view.findViewById(R.id.title);
	    
	    // The arrow label is drawn as a glyph from the bundled icon font.
	    Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        
	    //set the typeface
	    arrow.setTypeface(font);
	    
	    arrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	// Tapping while the host is animating does nothing, so a fragment switch that is
            	// already running is not stopped partway.
            	if(!((CommentsActivity)getActivity()).isAnimating()) 
                	((CommentsActivity)getActivity()).switchFragments(null);
            }
        });
	    
	    peopleLikeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	if(!((CommentsActivity)getActivity()).isAnimating()) 
                	((CommentsActivity)getActivity()).switchFragments(null);
            }
        });
	    
	    return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ArrayList<String> likers_json = getArguments().getStringArrayList("likers");
		Gson gson = new Gson();
        likers = new ArrayList<User>();
        // One User is created for each string in the argument list, in the same order.
        for(String likr : likers_json) {
            likers.add(gson.fromJson(likr, User.class));
        }
        FriendsAdapter friendsAdapter = new FriendsAdapter(getActivity(), likers, false, true);
        ListView likersListView = (ListView) view.findViewById(R.id.likers_list);
        likersListView.setAdapter(friendsAdapter);
		super.onViewCreated(view, savedInstanceState);
	}
	
}
