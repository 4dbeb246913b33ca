/*
 * Shows one product passed as Gson JSON in the "product" intent extra, with its name, rating,
 * category and the venues that carry it. The venues come from the product, or after re-creation
 * from the Gson strings that onSaveInstanceState stored. Tapping a venue opens ProductsActivity
 * with the product id, the venue name and the fId value. GlobalVenuesAdapter draws each venue row.
 */
package com.alderex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alderex.beans.Product;
import com.alderex.beans.Venue;

import java.util.ArrayList;

public class GlobalActivity extends ActionBarActivity {

	TextView productText, ratingText, categoryText;
	Product product;
	private static final String VENUES = "venues";
	/**
	 * The adapter and the click handler both index this list by position, so both must use this
	 * same list.
	 */
	ArrayList<Venue> list;
	ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_global);

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		productText = (TextView) findViewById(R.id.product);
		ratingText = (TextView) findViewById(R.id.rating);
		categoryText = (TextView) findViewById(R.id.category);

		String productString = getIntent().getStringExtra("product");
		Gson gson = new Gson();
		// Expects the extra to hold a Product serialized by Gson.
		product = gson.fromJson(productString, Product.class);

		productText.setText(product.getName());

		// An exact 0.0 counts as unrated; a rating of 4.5 instead puts "4.5" in place of ":rating"
		// in the label.
		if (product.getRating() == 0.0) {
			ratingText.setText(getResources().getString(R.string.rating_empty));
		} else {
			String rate = getResources().getString(R.string.rating_label);
			rate = rate.replace(":rating", String.valueOf(product.getRating()));
			ratingText.setText(rate);
		}
		categoryText.setText(product.getCategory().getName());

		// The product's own venues are the default, and a restore replaces them below.
		list = product.getVenues();

		if (savedInstanceState != null) {

			// Each string is one Venue as written by onSaveInstanceState.
			ArrayList<String> venuesSt = savedInstanceState
					.getStringArrayList(VENUES);

			list = new ArrayList<Venue>();

			for (String st : venuesSt) {

				list.add(gson.fromJson(st, Venue.class));

			}

			ListView venues = (ListView) findViewById(R.id.venues);
			GlobalVenuesAdapter adapter = new GlobalVenuesAdapter(this, list);

			venues.setAdapter(adapter);

			venues.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent showProduct = new Intent(getApplicationContext(),
							ProductsActivity.class);
					// The position indexes list, which is the same list the adapter draws, so the
					// extras describe the tapped row.
					showProduct.putExtra("id", product.getId());
					showProduct.putExtra("venueName", list.get(position)
							.getName());
					showProduct.putExtra("fId", list.get(position)
							.getFoursquare_id());
					startActivity(showProduct);
				}

			});

		} else {

			ListView venues = (ListView) findViewById(R.id.venues);
			GlobalVenuesAdapter adapter = new GlobalVenuesAdapter(this, list);

			venues.setAdapter(adapter);

			venues.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent showProduct = new Intent(getApplicationContext(),
							ProductsActivity.class);
					showProduct.putExtra("id", product.getId());
					showProduct.putExtra("venueName", list.get(position)
							.getName());
					showProduct.putExtra("fId", list.get(position)
							.getFoursquare_id());
					startActivity(showProduct);
				}

			});
		}

		TextView productImg = (TextView) findViewById(R.id.imgProduct);
		// The product image view is a TextView, so it shows a glyph from the font asset instead of
		// a bitmap.
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fontawesome-webfont.ttf");
		productImg.setTypeface(font);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		ArrayList<String> venuesSt = new ArrayList<String>();

		Gson gson = new Gson();
		// Saved so a re-created activity shows the same venues without reading them from the
		// product again.
		for (Venue vf : list) {
			venuesSt.add(gson.toJson(vf));
		}

		outState.putStringArrayList(VENUES, venuesSt);

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
	    
	        // The Up button behaves like Back.
	        case android.R.id.home:
	            onBackPressed();
	            return true;
	        default:
	        return super.onOptionsItemSelected(item);
		}
				

	}

	class GlobalVenuesAdapter extends BaseAdapter {

		ArrayList<Venue> listVen;
		Context context;

		public GlobalVenuesAdapter(Context c, ArrayList<Venue> venues) {
			context = c;
			listVen = venues;
		}

		@Override
		public int getCount() {
			return listVen.size();
		}

		@Override
		public Object getItem(int i) {
			return listVen.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The row position doubles as its id.
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {

			// A new row is inflated on every call, and convertView is not used.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.venues_list_item,
					viewGroup, false);

			TextView name, rating;

			name = (TextView) row.findViewById(R.id.name);
			// The rating is written into the view with the id "distance".
			rating = (TextView) row.findViewById(R.id.distance);

			Venue venue = listVen.get(position);
			name.setText(venue.getName());

			String st = getResources().getString(R.string.rating_label_number);

			// ":rating" in the label is replaced by the venue's rating, so a rating of 3.0 puts
			// "3.0" in the text.
			st = st.replace(":rating", "" + venue.getRating());
			rating.setText(st);

			return row;

		}
	}
}
