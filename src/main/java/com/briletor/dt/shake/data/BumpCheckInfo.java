/*
 * Plain mutable holder for a shake check result that ShakeDataParser.getShakeCheck fills. A field
 * stays null or zero when the response lacks it or reports failure.
 */
package com.briletor.dt.shake.data;

public class BumpCheckInfo {
	private String _status;
	private String _country;
	private String _message;
	/**
	 * Parsed from time_expired as an integer and set only when the check succeeded.
	 */
	private int _timeout;
	public BumpCheckInfo() {
		
	}
	
	public void setTimeOut(int timeout){
		_timeout = timeout;
	}
	
	public int getTimeOut(){
		return _timeout;
	}
	
	public void setCountry(String country){
		_country = country;
	}
	
	public String getCountry(){
		return _country;
	}
	
	public void setStatus(String status){
		_status = status;
	}
	
	public String getStatus(){
		return _status;
	}

	public void setMessage(String message) {
		_message = message;
	}
	
	public String getMessage(){
		return _message;
	}
}
