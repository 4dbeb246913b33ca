/*
 * Shows a searchable list of products. Pressing the keyboard's search action runs
 * GetProductsByCategory, which shows a blocking progress dialog and asks ServiceHandler for page 1
 * of 20 products. The request is filtered by the trimmed keyword and, if one is set, by a category
 * picked with four mutually exclusive radio buttons. The task parses the "products" JSON array
 * with Gson and passes it to refreshProductList, which binds a new ProductAdapter; tapping a row
 * opens GlobalActivity with that product as JSON. The list, the query and the page number are
 * saved in onSaveInstanceState and restored in onViewCreated.
 */
package com.alderex;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.gson.Gson;
import com.alderex.adapters.ProductAdapter;
import com.alderex.adapters.ServiceHandler;
import com.alderex.beans.Product;
import com.alderex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsFragment extends Fragment {

	/**
	 * Holds the products the adapter is bound to; it is replaced as a whole after each search and
	 * saved as JSON strings across recreation.
	 */
	private ArrayList<Product> productsList = new ArrayList<Product>();
	private ProgressDialog pDialog;
	private JSONArray productArray;
	private ListView products;
	private ProductAdapter adapter;
	private int currentPage = 1;
	private int productsPerPage = 20;
	private int m_PreviousTotalCount = 0;
	/**
	 * A new task is created for every search, because an AsyncTask instance can run only once.
	 */
	private GetProductsByCategory task;
    RelativeLayout layout;
	private EditText toSearch;
	private RadioButton foodAndDrink;
	private RadioButton shopping;
	private RadioButton moments;
	private RadioButton lifeStyle;
	/**
	 * Set to 1 to 4 by the radio listeners; the task sends it only while one of the four buttons
	 * is checked.
	 */
	private int categoryId;
	
	public ProductsFragment() {
		
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
        // The title is set each time the view is built, so returning to this fragment restores it
        // in the action bar.
        getActivity().getActionBar().setTitle(
        		getResources().getString(R.string.title_fragment_Products));
        
    	View view = inflater.inflate(
				R.layout.fragment_products, container, false);

		return view;
    }
	
	 @Override
	 public void onViewCreated(View view, Bundle savedInstanceState) {
		 
		toSearch = (EditText) view.findViewById(R.id.searchProducts);
		foodAndDrink = (RadioButton) view.findViewById(R.id.food_drink_new);
		shopping = (RadioButton) view.findViewById(R.id.shopping_new);
		moments = (RadioButton) view.findViewById(R.id.moments_new);
		lifeStyle = (RadioButton) view.findViewById(R.id.lifestyle_new);

		toSearch.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							
					// A query made only of spaces counts as empty and shows the validation error
					// instead of searching.
					if (!trimAll(toSearch.getText().toString()).isEmpty()) {
						
						((InputMethodManager) getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
								InputMethodManager.SHOW_FORCED, 0);
						
						toSearch.setError(null);
						// Reset to zero before each new search.
						m_PreviousTotalCount = 0;
						task = new GetProductsByCategory();
						task.execute();
					} else {
						toSearch
								.setError(getActivity()
										.getResources()
										.getString(R.string.empty_product_validation));
					}
					// The search action is reported as handled even when validation fails, so the
					// keyboard does not run its default action.
					handled = true;
				}
				return handled;
			}
		});	
		
		setRadioFunction();
		
		  // Restores the state from onSaveInstanceState; the keys "products", "searchText" and
		  // "currentPage" must match the ones written there.
		  if (null != savedInstanceState){
	            ArrayList<String> productStList = savedInstanceState.getStringArrayList("products");
	            String text = savedInstanceState.getString("searchText");
	            
	            toSearch.setText(text);
	            productsList = new ArrayList<Product>();
	            Gson gson = new Gson();
	            
	            // Each string is one product that Gson serialized, so the list comes back in the
	            // same order the adapter showed it.
	            for(String st : productStList){
	            	productsList.add(gson.fromJson(st, Product.class));
	            }
	    		refreshProductList(productsList);
	            currentPage = savedInstanceState.getInt("currentPage");
	          }	
		super.onViewCreated(view, savedInstanceState);
	 }
	 @Override
	 public void onSaveInstanceState(Bundle outState) {

         // Bundles cannot hold Product objects directly, so each one is stored as a JSON string.
         ArrayList<String> stList = new ArrayList<String>();     
     
         Gson gson = new Gson();

         for(Product ven : productsList){
             stList.add(gson.toJson(ven));
         }

         outState.putStringArrayList("products",stList);
         outState.putString("searchText", toSearch.getText().toString());
         outState.putInt("currentPage", currentPage);
         
         super.onSaveInstanceState(outState);
 }
	 
	 /**
	  * Makes the four buttons act as one group: when a button becomes checked, it unchecks the
	  * other three and records its category. Those unchecks fire the other listeners with
	  * isChecked false, and those listeners then do nothing.
	  */
	 private void setRadioFunction(){
		 foodAndDrink.setOnCheckedChangeListener(new  OnCheckedChangeListener(){
			 @Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					if(foodAndDrink.isChecked()){
						shopping.setChecked(false);
						moments.setChecked(false);
						lifeStyle.setChecked(false);
						categoryId = 1;
					}	
					
				}		 
		});
		 shopping.setOnCheckedChangeListener(new  OnCheckedChangeListener(){
			 @Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					if(shopping.isChecked()){
						foodAndDrink.setChecked(false);
						moments.setChecked(false);
						lifeStyle.setChecked(false);
						categoryId = 2;
					}	
					
				}		 
		});
		 moments.setOnCheckedChangeListener(new  OnCheckedChangeListener(){
			 @Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					if(moments.isChecked()){
						shopping.setChecked(false);
						foodAndDrink.setChecked(false);
						lifeStyle.setChecked(false);
						categoryId = 3;
					}	
					
				}		 
		});
		 lifeStyle.setOnCheckedChangeListener(new  OnCheckedChangeListener(){
			 @Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					if(lifeStyle.isChecked()){
						shopping.setChecked(false);
						moments.setChecked(false);
						foodAndDrink.setChecked(false);
						categoryId = 4;
					}	
					
				}		 
		});
	 }
	 
	 /**
	  * Collapses runs of spaces into single ones and drops leading ones. For "  red  shoe ", split
	  * gives ["", "", "red", "", "shoe"] with the trailing empty piece removed, and the result is
	  * "red shoe".
	  */
	 private String trimAll(String st){
			String[] stArray = st.split(" ");
			StringBuilder sb = new StringBuilder();
			
			if(stArray.length != 0){
				for(int i = 0; i<stArray.length; i++){
					if(!stArray[i].equals("")){
						if(i==stArray.length-1){
							sb.append(stArray[i]);
						}
						else sb.append(stArray[i] +" ");
					} 
				}
			// Also strips trailing whitespace that is not a plain space, such as a tab on the last
			// word.
			st = sb.toString().replaceFirst("\\s+$", "");
			}
			
			// Only spaces split into no words at all: nothing is left of such a query.
			return stArray.length == 0 ? "" : st;
		}
	 
	 private void refreshProductList(ArrayList<Product> newproducts) {
			productsList = newproducts; 
			int near=0,around=0,away=0,farAway=0;
			for(int i =0; i < productsList.size(); i++)
				if( i < 5) near++;
				else if(i < 10) around++;
				else if(i < 15) away++;
				else farAway++;
			
			int[] positions = new int[4];
			positions[0] = 3;
			positions[1] = 7;
			positions[3] = 10;
	    
			// Getting listview
			products = (ListView) getView().findViewById(R.id.productsList);
			adapter = new ProductAdapter(getActivity(),productsList);
	      
			products.setAdapter(adapter);
			products.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					Intent i = new Intent(getActivity(), GlobalActivity.class);
					
					Gson gson = new Gson();
					// Reads the adapter's own list, so the clicked position indexes the same rows
					// the user sees.
					productsList = adapter.getProducts(); 
					String product = gson.toJson(productsList.get(position));
					i.putExtra("product", product);
					getActivity().startActivity(i);
					
				}
			});

		}
	 
	 private void addProducts(ArrayList<Product> newproducts) {
			this.productsList.addAll(newproducts);
			adapter.addRows(newproducts);
			adapter.notifyDataSetChanged();
		}

		class GetProductsByCategory extends AsyncTask<Void, Void, String> {

			ArrayList<Product> moreProducts;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Showing progress dialog
				pDialog = new ProgressDialog(getActivity());
				pDialog.show();
				// The custom layout is set after show(), because ProgressDialog builds its default
				// content when it is first shown and would replace a layout set earlier.
				pDialog.setContentView(R.layout.custom_progresss_dialog);
				// Not cancelable, so the dialog stays until onPostExecute dismisses it.
				pDialog.setCancelable(false);

			}

			@Override
			protected String doInBackground(Void... arg) {
				// Every search asks for the first page again.
				currentPage = 1;
				final String url = "http://api.shopfinder.example/api/products/filtered";

				ServiceHandler sh = new ServiceHandler(getActivity());
				String searchStr = toSearch.getText().toString();
				searchStr = trimAll(searchStr);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				// The category filter is sent only while a button is checked; otherwise the search
				// covers all categories.
				if(foodAndDrink.isChecked()||	shopping.isChecked()||	moments.isChecked()|| lifeStyle.isChecked())
					params.add(new BasicNameValuePair("category_id",
							String.valueOf(categoryId)));
				params.add(new BasicNameValuePair("keyword", Utils
						.alltrim(searchStr)));
				params.add(new BasicNameValuePair("page", String
						.valueOf(currentPage)));
				params.add(new BasicNameValuePair("per_page", String
						.valueOf(productsPerPage)));

				String s = null;
				try {
					s = sh.makeServiceCall(url, ServiceHandler.GET, params);
				} catch (Exception e) {
					// The field's context stays set even if the fragment is detached meanwhile.
					Utils.HandleServiceError(toSearch.getContext());
					e.printStackTrace();
				}
				// Returns null when the call throws, and onPostExecute then keeps the current
				// list.
				return s;
			}

			@Override
			protected void onPostExecute(String response) {
				super.onPostExecute(response);
				Log.d("Response: ", "> " + response);

				// The dialog is dismissed before the view check, so it also closes when there is
				// nowhere to show results.
				if (pDialog.isShowing())
					pDialog.dismiss();
				// A fragment recreated or left meanwhile has no view to show the results in.
				if (getView() == null)
					return;

				if (response != null) {
					try {
						moreProducts = new ArrayList<Product>();
						JSONObject jsonObj = new JSONObject(response);
						productArray = jsonObj.getJSONArray("products");
						Gson gson = new Gson();
						for (int i = 0; i < productArray.length(); i++) {
							Product product = gson.fromJson(productArray.getString(i), Product.class);
							moreProducts.add(product);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						// If the JSON cannot be parsed, the old list stays on screen unchanged.
						return;
					}

					// Replaces the list instead of appending, so only the newest search's results
					// are shown.
					refreshProductList(moreProducts);
				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url");
				}
			}
		}
}
