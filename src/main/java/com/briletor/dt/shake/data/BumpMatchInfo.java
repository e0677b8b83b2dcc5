/*
 * Mutable holder for a bump match result that ShakeDataParser.getBumpMatch fills. It gets
 * percentage, post id and message on success, and only a translated status on failure.
 */
package com.briletor.dt.shake.data;

public class BumpMatchInfo {
	/**
	 * Parsed with Float.parseFloat from the match_percent string, so "75.5" gives 75.5f.
	 */
	private float _matchPercent;
	private String _status;
	private String _postid;
	private String _message;
	public BumpMatchInfo() {
		
	}
	
	public String getPostid() {
		return _postid;
	}
	public void setPostid(String _postid) {
		this._postid = _postid;
	}

	
	public void setStatus(String status){
		_status = status;
	}
	
	public String getStatus(){
		return _status;
	}
	
	public void setMatchPercent(float match){
		_matchPercent = match;
	}
	
	public float getMatchPercent(){
		return _matchPercent;
	}

	public void setMessage(String message) {
		_message = message;
	}
	
	public String getMessage(){
		return _message;
	}
}
