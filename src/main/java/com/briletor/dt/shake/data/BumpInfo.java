/*
 * Mutable holder for a shake lookup result: the status text and, on success, the virtual profile
 * that ShakeDataParser.getShakeInfo builds.
 */
package com.briletor.dt.shake.data;

public class BumpInfo {
	private String _status;
	private String _accID;
	private BumpProfileInfo _profile;
	public String getAccID() {
		return _accID;
	}
	public void setAcID(String _accID) {
		this._accID = _accID;
	}
	public BumpInfo() {
		
	}
	public void setStatus(String status){
		_status = status;
	}
	
	public String getStatus(){
		return _status;
	}
	
	public void setInfo(BumpProfileInfo profile){
		_profile = profile;
	}
	
	public BumpProfileInfo getInfo(){
		return _profile;
	}
}
