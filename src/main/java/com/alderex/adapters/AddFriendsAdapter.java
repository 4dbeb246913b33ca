/*
 * Backs a list of users that can be picked, drawing each row with the user's name, a profile
 * picture loaded by Picasso from a URL built from the user's uid, and a check mark when that user
 * is in the selected list. The friends list and the selected list are both held by reference, so
 * addSelected, removeSelected and setFriends change what the next getView draws, and the caller
 * must refresh the list view for those changes to show.
 */
package com.alderex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderex.R;
import com.alderex.beans.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AddFriendsAdapter extends BaseAdapter {

    Context context;
    ArrayList<User> list;
    ArrayList<User> selected;

    /**
     * Both lists are stored as given, not copied, so the caller and this adapter share one
     * selection list.
     */
    public AddFriendsAdapter(Context c, ArrayList<User> friends, ArrayList<User> friendsSelected) {
        this.context = c;
        this.list = friends;
        this.selected = friendsSelected;
    }
    public ArrayList<User> getSelected() {
        return  selected;
    }

    public void setFriends(ArrayList<User> friends) {
        this.list = friends;
    }
    public ArrayList<User> getFriends() {
        return  list;
    }



    public void addSelected(User friend) {
        selected.add(friend);
    }

    public void removeSelected(User friend) {
        // Removes the first entry equal to the given user by the User's equals; a user not in the
        // list leaves it unchanged.
        selected.remove(friend);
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
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View row;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        row = inflater.inflate(R.layout.addfriend_item, viewGroup, false);
        TextView title;
        ImageView image;
        TextView taged;
        title = (TextView) row.findViewById(R.id.friend_name);
        taged = (TextView) row.findViewById(R.id.is_taged);
        image = (ImageView) row.findViewById(R.id.image);
        taged.setTag(position);
        User friend = list.get(position);

        // The check mark is a glyph from this icon font, so the icon_check string only draws as a
        // check while this typeface is set on the view.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        taged.setTypeface(font);

        String url = "https://graph.facebook.com/:uid/picture?&height=100&type=normal&width=100";
        url = url.replace(":uid", friend.getUid());
        Picasso.with(context).load(url)
                .placeholder(R.drawable.ic_placeholder_fb)
                .error(R.drawable.ic_placeholder_fb)
                .into(image);
        // Membership uses the User's equals, so a selected entry must compare equal to the list
        // entry for the row to show as checked.
        if(selected.contains(friend))
            taged.setText(context.getResources().getString(R.string.icon_check));
        else
            taged.setText("");
        title.setText(friend.getName());
        return row;
    }


}
