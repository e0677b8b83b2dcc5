package com.briletor.dt.service.data;

/**
 * One position fix: latitude and longitude in degrees, and the address lines found for it.
 */
public class GPSInfo {
	private double _lat;
	private double _lng;
	private String _info;

	public void setLat(double lat) {
		_lat = lat;
	}

	public double getLat() {
		return _lat;
	}

	public void setLng(double lng) {
		_lng = lng;
	}

	public double getLng() {
		return _lng;
	}

	public void setInfo(String info) {
		_info = info;
	}
}
