/*
 * Backs the coin shop list with one row per product. Each row shows the product description
 * followed by "DC" and a button labelled with the price after "$".
 */
package com.briletor.dt.buy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.briletor.dt.R;

import java.util.List;

public class BuyCoinAdapter extends ArrayAdapter<ProductInfo> {
	/**
	 * The same list passed to super; getCount reads its size directly.
	 */
	List<ProductInfo> _listProductItem;
	Context context;
    int resource;
    public BuyCoinAdapter(Context context, int textViewResourceId,
            List<ProductInfo> objects) {
        super(context, textViewResourceId, objects);
        _listProductItem = objects;
        this.context = context;
        this.resource = textViewResourceId;
    }
    
    @Override
    public int getCount() {    	
    	return _listProductItem.size();
    	
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	// A new row is inflated on every call and convertView is not reused. For a null item,
    	// convertView is returned as given, which may itself be null.
    	ProductInfo productItem = _listProductItem.get(position);
    	if (productItem != null) {
    		LayoutInflater li = (LayoutInflater)context.getSystemService(
    				Context.LAYOUT_INFLATER_SERVICE);
    		convertView = li.inflate(resource, null);   		
            TextView txtDC = (TextView)convertView.findViewById(R.id.txtDC);            
            Button btnBuy = (Button)convertView.findViewById(R.id.btnBuyProduct);
            txtDC.setText(productItem.get_description() + "DC");
            
            // The dollar sign is fixed, whatever the device locale.
            btnBuy.setText("$"+productItem.get_price());
    	}
    	return convertView;
    }
}
