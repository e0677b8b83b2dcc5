/*
 * Mutable holder for a notification's id, type, message and badge strings, each set and read
 * through a paired setter and getter. Every field starts as an empty string, so getters return
 * non-null until a setter is given null.
 */
package com.briletor.dt.service.data;

public class NotificationInfo {
	private String	_id		= "";
	private String	_type	= "";
	private String	_msg	= "";
	private String	_badge	= "";

	public void set_id(String _id) {
		this._id = _id;
	}

	public String get_id() {
		return _id;
	}

	public void set_type(String _type) {
		this._type = _type;
	}

	public String get_type() {
		return _type;
	}

	public void set_msg(String _msg) {
		this._msg = _msg;
	}

	public String get_msg() {
		return _msg;
	}

	public void set_badge(String _badge) {
		this._badge = _badge;
	}

	public String get_badge() {
		return _badge;
	}
}
