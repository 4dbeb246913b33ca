/*
 * Lists the products at one venue, fetched by the venue id in the fId extra, with the name extra
 * as the title. A tap opens ProductsActivity for that product and passes the venue's id and name
 * so the product is requested at this venue. GetProducts fetches off the main thread, and the list
 * and its listener are set up in onPostExecute.
 */
package com.alderex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alderex.adapters.ProductAdapter;
import com.alderex.adapters.ServiceHandler;
import com.alderex.beans.Product;
import com.alderex.util.DialogManager;
import com.alderex.util.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A venue's products (extras "fId" and "name"); a tap opens the product at this venue.
 */
public class VenuesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_venues);
		setTitle(getIntent().getStringExtra("name"));
		if (Utils.isConnectionActive(this))
			new GetProducts().execute();
		else
			new DialogManager().show(getFragmentManager(), "");
	}

	private class GetProducts extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... voids) {
			String url = "http://api.service.example/api/venues/:id/products";
			// The fId string, not a numeric id, fills :id.
			url = url.replace(":id", getIntent().getStringExtra("fId"));
			try {
				return new ServiceHandler(VenuesActivity.this).makeServiceCall(url, ServiceHandler.GET);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String response) {
			try {
				// A null response or a missing products array throws and goes to
				// HandleServiceError.
				final ArrayList<Product> products = new Gson().fromJson(
						new JSONObject(response).getJSONArray("products").toString(),
						new TypeToken<ArrayList<Product>>() {}.getType());
				ListView list = (ListView) findViewById(R.id.products_list);
				// Shown in place of the list when products is empty.
				list.setEmptyView(findViewById(R.id.empty));
				list.setAdapter(new ProductAdapter(VenuesActivity.this, products));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent showProduct = new Intent(VenuesActivity.this, ProductsActivity.class);
						// Indexes the list handed to the adapter; rows are never added here, so
						// positions match.
						showProduct.putExtra("id", products.get(position).getId());
						showProduct.putExtra("venueName", getIntent().getStringExtra("name"));
						showProduct.putExtra("fId", getIntent().getStringExtra("fId"));
						startActivity(showProduct);
					}
				});
			} catch (Exception e) {
				Utils.HandleServiceError(VenuesActivity.this);
			}
		}
	}
}
