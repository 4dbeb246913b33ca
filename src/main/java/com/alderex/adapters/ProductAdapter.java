/*
 * Adapts products to two-line rows built in code, name over category, for a ListView. The
 * constructor copies the list, so later changes to the caller's list are not shown. addRows
 * appends to the copy and notifies the view.
 */
package com.alderex.adapters;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alderex.R;
import com.alderex.beans.Product;
import com.alderex.util.Utils;

/**
 * Rows show the product's name (id name) over its category (id category). The adapter keeps its
 * own copy of the list, which addRows appends to.
 */
public class ProductAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Product> products;

	public ProductAdapter(Context context, ArrayList<Product> products) {
		this.context = context;
		this.products = new ArrayList<Product>(products);
	}

	/**
	 * Returns the internal list itself, so a caller's edits change the rows without
	 * notifyDataSetChanged.
	 */
	public ArrayList<Product> getProducts() {
		return products;
	}

	public void addRows(ArrayList<Product> rows) {
		products.addAll(rows);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Product getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions; since addRows only appends, an existing row keeps its id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Product product = products.get(position);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPadding(Utils.dpToPx(16), Utils.dpToPx(8), Utils.dpToPx(16), Utils.dpToPx(8));
		TextView name = new TextView(context);
		name.setId(R.id.name);
		name.setTextSize(18);
		name.setText(product.getName());
		row.addView(name);
		TextView category = new TextView(context);
		category.setId(R.id.category);
		// A product with no category shows an empty second line.
		category.setText(product.getCategory() == null ? "" : product.getCategory().getName());
		row.addView(category);
		return row;
	}
}
