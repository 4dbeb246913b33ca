/*
 * Renders comment notes into list rows showing the author's picture, name, text and relative time.
 * A note without a user gets a placeholder picture and its text only, while a note with a user
 * loads the picture with Picasso from a URL built from the user's uid and makes the name open
 * ProfileActivity for that user. The notes list is held by reference, so removeItem and addNote
 * change the backing data directly and the caller must notify the list view for the change to
 * appear.
 */
package com.alderex.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderex.ProfileActivity;
import com.alderex.R;
import com.alderex.beans.Note;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CommentsAdapter extends BaseAdapter {
    Context context;
    ArrayList<Note> notes;
    FragmentManager fm;

    int index;

    public CommentsAdapter(Context c, ArrayList<Note> notes) {
        this.context = c;
        this.notes = notes;
    }

    public CommentsAdapter(Context c, ArrayList<Note> notes, FragmentManager fm) {
        this.context = c;
        this.notes = notes;
        this.fm = fm;
    }

    public void setNotes(ArrayList<Note> notes) {
        this.notes = notes;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size minus one; later notes
     * shift down by one place.
     */
    public void removeItem(int position) {
        notes.remove(position);
    }

    public void addNote(Note note) {
        notes.add(note);
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Note getItem(int i) {
        return notes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View row;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        row = inflater.inflate(R.layout.comments_list_item, viewGroup, false);
        Note note = notes.get(position);

        ImageView userImage;
        TextView name;
        TextView comment;
        TextView time;

        userImage = (ImageView) row.findViewById(R.id.profilePic);
        name = (TextView) row.findViewById(R.id.user_name);
        comment = (TextView) row.findViewById(R.id.comment);
        time = (TextView) row.findViewById(R.id.time_ago);

        // Without a user no name is set and no click listener is attached, so the name view stays
        // as inflated.
        if(note.getUser() == null) {
            userImage.setImageResource(R.drawable.ic_placeholder_fb);
            comment.setText(note.getContent());
        }
        else {
            String graph = "https://graph.facebook.com/:uid/picture?&height=100&type=normal&width=100";
            graph = graph.replace(":uid", note.getUser().getUid());
            Picasso.with(context)
                    .load(graph)
                    .placeholder(R.drawable.ic_placeholder_fb)
                    .error(R.drawable.ic_placeholder_fb)
                    .into(userImage);
            name.setText(note.getUser().getName());
            // The position is stored on the view and read back on click, so the listener looks up
            // the note in the list as it stands at click time rather than holding this note.
            name.setTag(position);
            comment.setText(note.getContent());
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer) v.getTag();
                    Intent showProfile = new Intent(context, ProfileActivity.class);
                    // The numeric id is sent as a string extra while uid is passed as is; for
                    // example id 42 goes out as "42".
                    showProfile.putExtra("userId", String.valueOf(notes.get(index).getUser().getId()));
                    showProfile.putExtra("uid", notes.get(index).getUser().getUid());
                    context.startActivity(showProfile);
                }
            });
        }

        time.setText(note.getTime_ago());


        return row;
    }


}
