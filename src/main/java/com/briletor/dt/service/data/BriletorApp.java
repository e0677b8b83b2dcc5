/*
 * Plain holder of public string fields describing one app; it has no behavior.
 */
package com.briletor.dt.service.data;

public class BriletorApp {
	public String _appId;

	public String _logo;

	public String _name;

	public String _description;

	public String _openLink;

	public String _installLink;

	public String _rank;
}
