/*
 * Turns the JSON response held in the inherited _root into shake result holders, coordinate lists
 * or single strings. Each reader returns null when _root is null, then branches on the status
 * field. On success it copies fields into a fresh object; on failure it records the text from
 * getStatus, which maps msg to a message through error constants inherited from DataParser.
 * JSONException is caught and printed, so a caller may get a partly filled result instead of an
 * exception.
 */
package com.briletor.dt.shake.service;

import android.util.Log;

import com.briletor.dt.service.DataParser;
import com.briletor.dt.service.data.GPSInfo;
import com.briletor.dt.shake.data.BumpCheckInfo;
import com.briletor.dt.shake.data.BumpInfo;
import com.briletor.dt.shake.data.BumpMatchInfo;
import com.briletor.dt.shake.data.BumpProfileInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShakeDataParser extends DataParser {

	public ShakeDataParser() {
		
	}
	
	/**
	 * Builds a BumpCheckInfo. A status other than success or failure returns the object with every
	 * field unset.
	 */
	public BumpCheckInfo getShakeCheck(){
		if(null == _root){
			return null;
		}
		BumpCheckInfo bumpCheck = new BumpCheckInfo();
		{
			try {
				String status = _root.getString("status");
				if (status.equals("success")) {
					bumpCheck.setStatus(status);
					
					String countryCode = _root.getString("country_code");
					if (null != countryCode)
						bumpCheck.setCountry(countryCode);
					
					// A non-numeric time_expired throws NumberFormatException, which the
					// JSONException catch does not handle, so it reaches the caller.
					String timeOut = _root.getString("time_expired");
					if (null != timeOut)
						bumpCheck.setTimeOut(Integer.parseInt(timeOut));
				} 
				else if (status.equals("failure")) {
					// Status becomes the translated text from getStatus rather than the literal
					// failure. Separately, msg is mapped to a short code name: "220" gives
					// BUMP_ALREADY and "7" gives UNKNOWN.
					bumpCheck.setStatus(getStatus());
					String msg = _root.getString("msg");
					if (null != msg) {
						int nmsg = Integer.parseInt(msg);
						switch (nmsg) {
						case 1:
							bumpCheck.setMessage("DATABASE_ERROR");
							break;
						case 4:
							bumpCheck.setMessage("MISSING_FIELD");
							break;
						case 206:
							bumpCheck.setMessage("DO_NOT_HAVE_PERMISSION");
							break;
						case 220:
							bumpCheck.setMessage("BUMP_ALREADY");
							break;
						default:
							bumpCheck.setMessage("UNKNOWN");
							break;

						}
					}
				}
			} catch (JSONException e) {
				// When a key is missing, the holder is returned with whatever was set before the
				// exception.
				e.printStackTrace();
			}
		}
		return bumpCheck;
	}
	
	/**
	 * Builds a BumpInfo and attaches a profile only on success.
	 */
	public BumpInfo getShakeInfo(){
		if(null == _root){
			return null;
		}
		BumpInfo bumpInfo = new BumpInfo();
		{
			try {
				String status = _root.getString("status");
				if (status.equals("success")) {
					bumpInfo.setStatus(status);
					// A missing virtual_profile object or any missing profile key throws before
					// setInfo runs, so status is set but no profile is attached.
					JSONObject virtualProfile = _root.getJSONObject("virtual_profile");
					BumpProfileInfo profileInfo = new BumpProfileInfo();
					if(null != virtualProfile){
						profileInfo.setPicture(virtualProfile.getString("picture"));
						profileInfo.setPictureBig(virtualProfile.getString("picture_big"));
						profileInfo.setNickName(virtualProfile.getString("nickname"));
						profileInfo.setGender(virtualProfile.getString("gender"));
						profileInfo.setVirtualId(virtualProfile.getString("virtualid"));
					}
					bumpInfo.setInfo(profileInfo);
				} 
				else if (status.equals("failure")) {
					bumpInfo.setStatus(getStatus());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bumpInfo;
	}
	
	/**
	 * Returns the raw status unless it is failure. In that case msg is compared with each error
	 * code in turn and replaced by the matching message, and an unmatched msg "99" yields "Have
	 * some error 99".
	 */
	@Override
	public String getStatus() {
		if(null == _root){
			return null;
		}
		String status = "";
			try {
				// If status is missing the result stays empty. If only msg is missing the result
				// stays "failure", because status was assigned first.
				status = _root.getString("status");
				if (status.equals("failure")) {
					String msg = _root.getString("msg");
					if (msg.equals(ERRORCODE_DATABASE_ERROR)) {
						status = MSG_DATABASE_ERROR;
					} else if (msg.equals(ERRORCODE_EMAIL_DOES_NOT_EXIST)) {
						status = MSG_EMAIL_DOES_NOT_EXIST;
					} else if (msg.equals(ERRORCODE_ACCOUNT_NOT_ACTIVATED)) {
						status = MSG_ACCOUNT_NOT_ACTIVATED;
					} else if (msg.equals(ERRORCODE_WRONG_PASSWORD)) {
						status = MSG_WRONG_PASSWORD;
					} else if (msg.equals(ERRORCODE_MISSING_FIELD)) {
						status = MSG_MISSING_FIELD;
					} else if (msg.equals(ERRORCODE_INVALID_EMAIL)) {
						status = MSG_INVALID_EMAIL;
					} else if (msg.equals(ERRORCODE_EMAIL_EXISTED)) {
						status = MSG_EMAIL_EXISTED;
					} else if (msg.equals(ERRORCODE_NICKNAME_EXISTED)) {
						status = MSG_NICKNAME_EXISTED;
					} else if(msg.equals(ERRORCODE_TOKEN_NOT_FOUND)){
						status = MSG_TOKEN_NOT_FOUND;
					} else if(msg.equals(ERRORCODE_PROFILE_NOT_FOUND)){
						status = MSG_PROFILE_NOT_FOUND;
					} else if(msg.equals(ERRORCODE_DO_NOT_HAVE_PERMISSION)){
						status = MSG_DO_NOT_HAVE_PERMISSION;
					} else if(msg.equals(ERRORCODE_FACEBOOK_ID_NOT_FOUND)){
						status = MSG_FACEBOOK_ID_NOT_FOUND;
					} else {
						status = "Have some error " + msg;
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		
		return status;
	}
	
	/**
	 * Builds a BumpMatchInfo after logging the whole response at error level.
	 */
	public BumpMatchInfo getBumpMatch(){
		if(null == _root){
			return null;
		}
		Log.e("Parser",_root.toString());
		BumpMatchInfo bumpMatch = new BumpMatchInfo();
		{
			try {
				String status = _root.getString("status");
				if (status.equals("success")) {
					bumpMatch.setStatus(status);
					
					// match_percent arrives as a string. postid and msg must also be present, or
					// the exception leaves the later fields unset.
					String matchPercent = _root.getString("match_percent");
					bumpMatch.setMatchPercent(Float.parseFloat(matchPercent));
					bumpMatch.setPostid(_root.getString("postid"));
					
					if (null != matchPercent)
						bumpMatch.setMatchPercent(Float.parseFloat(matchPercent));
					
					String msg = _root.getString("msg");
					if (null != matchPercent)
						bumpMatch.setMessage(msg);
					
					
				} 
				else if (status.equals("failure")) {
					bumpMatch.setStatus(getStatus());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bumpMatch;
	}
	
	/**
	 * Collects lat and lon pairs from the list array into GPSInfo objects. A failure status or a
	 * missing list gives an empty list, not null.
	 */
	public ArrayList<GPSInfo> getListShakeAndAdHistory(){
		if(null == _root){
			return null;
		}

		ArrayList<GPSInfo> list = new ArrayList<GPSInfo>();
		Log.e("Parser",_root.toString());
		{
			try {
				String status = _root.getString("status");
				if (status.equals("success")) {
					JSONArray positions = _root.getJSONArray("list");
					// An exception partway through keeps the positions already added, so the list
					// may be shorter than the array.
					for (int i = 0; i < positions.length(); i++) {
						JSONObject item = positions.getJSONObject(i);
						GPSInfo position = new GPSInfo();
						String lat = item.getString("lat");
						String lon = item.getString("lon");
						position.setLat(Double.parseDouble(lat));
						position.setLng(Double.parseDouble(lon));
						list.add(position);
					}
				} 
				else if (status.equals("failure")) {
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Returns the url on success, the literal string failure on failure, and null for any other
	 * status or a JSON error. Callers must check for the failure text before using the result as a
	 * url.
	 */
	public String getInfoSendMessageGreeting(){
		if(null == _root){
			return null;
		}

		Log.e("Parser",_root.toString());
			try {
				String status = _root.getString("status");
				if (status.equals("success")) {
				return _root.getString("url");
				} 
				else if (status.equals("failure")) {
					return "failure";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return null;
	}
	
	/**
	 * Has the same three outcomes as getInfoSendMessageGreeting, except that success returns the
	 * msg field instead of url.
	 */
	public String getMessageDefault(){
		if(null == _root){
			return null;
		}

		Log.e("Parser",_root.toString());
			try {
				String status = _root.getString("status");
				if (status.equals("success")) {
				return _root.getString("msg");
				} 
				else if (status.equals("failure")) {
					return "failure";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return null;
	}
}
