/*
 * Loads one product by the id and fId extras and shows its name, category and rating. Its piks are
 * listed through HomeAdapter, and tapping one opens CommentsActivity for it. GetProduct makes the
 * call off the main thread, and all views are filled in onPostExecute.
 */
package com.alderex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alderex.adapters.HomeAdapter;
import com.alderex.adapters.ServiceHandler;
import com.alderex.beans.Pik;
import com.alderex.beans.Product;
import com.alderex.util.DialogManager;
import com.alderex.util.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A product at a venue (extras "id", "venueName", "fId"): its name, category, rating and piks.
 */
public class ProductsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_products);
		((TextView) findViewById(R.id.venue)).setText(getIntent().getStringExtra("venueName"));
		// Without a connection only the dialog is shown and the screen stays empty.
		if (Utils.isConnectionActive(this))
			new GetProduct().execute();
		else
			new DialogManager().show(getFragmentManager(), "");
	}

	private class GetProduct extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... voids) {
			String url = "https://api.service.example/api/products/:id?foursquare_id=:fId";
			// The intent's id, 0 if absent, replaces :id and the fId string replaces :fId; e.g. id
			// 7 puts 7 in the path.
			url = url.replace(":id", "" + getIntent().getIntExtra("id", 0)).replace(":fId",
					getIntent().getStringExtra("fId"));
			try {
				return new ServiceHandler(ProductsActivity.this).makeServiceCall(url, ServiceHandler.GET);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String response) {
			// Any parse failure, including a null response, goes to HandleServiceError; views set
			// before the failure keep their text.
			try {
				JSONObject json = new JSONObject(response);
				Gson gson = new Gson();
				Product product = gson.fromJson(json.getJSONObject("product").toString(), Product.class);
				((TextView) findViewById(R.id.product)).setText(product.getName());
				((TextView) findViewById(R.id.category)).setText(product.getCategory().getName());
				((TextView) findViewById(R.id.rating)).setText(product.getRating() == 0.0
						? getString(R.string.rating_empty)
						: getString(R.string.rating_label).replace(":rating", String.valueOf(product.getRating())));
				// Piks come from the check_ins array. The list is final so the click listener can
				// index it by row position.
				final ArrayList<Pik> piks = gson.fromJson(json.getJSONArray("check_ins").toString(),
						new TypeToken<ArrayList<Pik>>() {}.getType());
				ListView list = (ListView) findViewById(R.id.piks_list);
				list.setAdapter(new HomeAdapter(ProductsActivity.this, piks, getFragmentManager()));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Pik pik = piks.get(position);
						startActivity(new Intent(ProductsActivity.this, CommentsActivity.class)
								.putExtra("id", pik.getId())
								.putExtra(".venueName", pik.getVenue_name())
								.putExtra(".productName", pik.getProduct().getName()));
					}
				});
			} catch (Exception e) {
				Utils.HandleServiceError(ProductsActivity.this);
			}
		}
	}
}
