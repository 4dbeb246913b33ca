/*
 * Fills a grid with product cards, each showing a product name, a venue name and an image forced
 * to the fixed height given at construction. Cells reuse recycled views through a holder kept in
 * the view's tag, load images with Picasso into the holder's image view, and replay an animation
 * every time they are bound. addRows appends to the same list, so new items appear once the caller
 * notifies the grid.
 */
package com.alderex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderex.R;
import com.alderex.beans.Pik;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DiscoverAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Pik> piks;
    private int height;
    private int positionAnimated = 0;

    public DiscoverAdapter(Context context,ArrayList<Pik> piks, int height) {
        this.context = context;
        this.piks = piks;
        this.height = height;
    }
    @Override
    public int getCount() {
        return piks.size();
    }

    @Override
    public Pik getItem(int position) {
        return piks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public void addRows(ArrayList<Pik> rows){
        piks.addAll(rows);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // This holder is only kept for a freshly inflated view; for a recycled view it is replaced
        // by the one stored in the tag.
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.discover_grid_item, parent, false);
            viewHolder.image    = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.productName  = (TextView) convertView.findViewById(R.id.product_name);
            viewHolder.venueName   = (TextView) convertView.findViewById(R.id.venue_name);
            convertView.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

        Pik pik = piks.get(position);

        viewHolder.productName.setText(pik.getProduct().getName());
        viewHolder.venueName.setText(pik.getVenue_name());
        // The height is set on the existing layout params on each bind, so recycled cells keep the
        // same height whatever their last image was.
        viewHolder.image.getLayoutParams().height = height;

        final String imageURL = pik.getImage_url();
        // A null or empty URL skips loading; the cell's pending load is cancelled and the
        // placeholder shown, so a recycled cell drops its last item's picture.
        if (imageURL != null && !imageURL.isEmpty()) {

            Picasso.with(context)
                    .load(imageURL)
                    .placeholder(R.drawable.alderex_fondos_shopping)
                    .error(R.drawable.pik_error)
                    .into(viewHolder.image);

        } else {
            Picasso.with(context).cancelRequest(viewHolder.image);
            viewHolder.image.setImageResource(R.drawable.alderex_fondos_shopping);
        }

        // The animation is loaded and started on every bind, including each time a cell is
        // recycled while scrolling.
        Animation anim = AnimationUtils.loadAnimation(context,R.anim.navigation_gridview_anim);
        convertView.setAnimation(anim);
        anim.start();

        positionAnimated = position;
        return convertView;
    }

    class ViewHolder {
        ImageView image;
        TextView productName;
        TextView venueName;
        boolean animated = false;
    }
}
