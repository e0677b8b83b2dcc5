package com.briletor.dt.buy;

/**
 * A coin package on sale: its product id, its coin count (kept as the description) and its price.
 */
public class ProductInfo {
	private String _id;
	private String _description;
	private String _price;

	public void set_id(String _id) {
		this._id = _id;
	}

	public String get_id() {
		return _id;
	}

	public void set_description(String _description) {
		this._description = _description;
	}

	public String get_description() {
		return _description;
	}

	public void set_price(String _price) {
		this._price = _price;
	}

	public String get_price() {
		return _price;
	}
}
