/*
 * Turns server responses into objects. parse must be called first: it stores a JSON string in
 * _root, or an XML string or file in _doc. getStatus, getOnlyStatus, getBriletorApp and
 * getListProduct then read _root. XML is parsed with external entities turned off where the parser
 * supports those features. Errors are never thrown to callers: parse returns false, and the
 * getters return null, empty or partial results.
 */
package com.briletor.dt.service;

import android.util.Log;

import com.briletor.dt.buy.ProductInfo;
import com.briletor.dt.service.data.DataType;
import com.briletor.dt.service.data.BriletorApp;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Maintain JSON and XML parser.
 */
public class DataParser {

	/**
	 * Set only by the string overload of parse when the type is not XML; a failed parse keeps the
	 * earlier value.
	 */
	protected JSONObject _root;
	protected Document _doc = null;

	// ErrorCode from Server
	protected static final String ERRORCODE_DATABASE_ERROR = "0001";
	protected static final String ERRORCODE_EMAIL_DOES_NOT_EXIST = "0101";
	protected static final String ERRORCODE_WRONG_PASSWORD = "0102";
	protected static final String ERRORCODE_TOKEN_NOT_FOUND = "0103";
	protected static final String ERRORCODE_ACCOUNT_NOT_ACTIVATED = "0104";
	protected static final String ERRORCODE_MISSING_FIELD = "0004";
	protected static final String ERRORCODE_INVALID_EMAIL = "0202";
	protected static final String ERRORCODE_EMAIL_EXISTED = "0203";
	protected static final String ERRORCODE_NICKNAME_EXISTED = "0203";
	protected static final String ERRORCODE_PROFILE_NOT_FOUND = "0205";
	protected static final String ERRORCODE_DO_NOT_HAVE_PERMISSION = "0206";
	protected static final String ERRORCODE_FACEBOOK_ID_NOT_FOUND = "0213";

	// Message will display for User
	protected static final String MSG_DATABASE_ERROR = "Database error";
	protected static final String MSG_EMAIL_DOES_NOT_EXIST = "Email does not exist";
	protected static final String MSG_WRONG_PASSWORD = "Wrong password";
	protected static final String MSG_TOKEN_NOT_FOUND = "Token not found";
	protected static final String MSG_ACCOUNT_NOT_ACTIVATED = "Account not activated";
	protected static final String MSG_MISSING_FIELD = "Missing Field";
	protected static final String MSG_INVALID_EMAIL = "Invalid Email";
	protected static final String MSG_EMAIL_EXISTED = "Email Existed";
	protected static final String MSG_NICKNAME_EXISTED = "NickName Existed";
	protected static final String MSG_PROFILE_NOT_FOUND = "Profile not found";
	protected static final String MSG_DO_NOT_HAVE_PERMISSION = "Do not hava permission";
	protected static final String MSG_FACEBOOK_ID_NOT_FOUND ="Facebook id not found";

	public DataParser() {

	}

	/**
	 * Any type other than XML is parsed as JSON. The method returns false when parsing throws.
	 */
	public boolean parse(String data, DataType type) {
		boolean bResult = true;
		if (type == DataType.XML) {
			try {
				_doc = parseDocument(data);
			} catch (Exception e) {
				bResult = false;
			}
		} else {
			try {
				_root = new JSONObject(data);
			} catch (JSONException e) {
				bResult = false;
			}
		}
		return bResult;
	}

	/**
	 * Handles XML only; any other type returns false without reading the file.
	 */
	public boolean parse(File file, DataType type) {
		boolean bResult = false;
		if (type == DataType.XML) {
			try {
				_doc = parseFile(file);
				bResult = true;
			} catch (Exception e) {
			}
		}
		return bResult;
	}

	private Document parseDocument(String p_xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Turns off external general and parameter entities. A parser that rejects these
			// features is still used with its own defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// features not supported by this parser
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		StringReader sr = new StringReader(p_xml);
		InputSource is = new InputSource(sr);
		Document doc = builder.parse(is);
		return doc;
	}

	private Document parseFile(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// features not supported by this parser
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(file);

		return doc;
	}

	/**
	 * Returns null when no JSON has been parsed, and "" when "status" is missing. A status other
	 * than "failure" is returned unchanged. For "failure", the "msg" code is mapped to a message:
	 * {"status":"failure","msg":"0102"} gives "Wrong password", and an unknown code gives "Have
	 * some error". If "msg" is missing, the result stays "failure".
	 */
	protected String getStatus() {
		String status = null;

		if (_root != null) {
			status = "";
			try {
				status = _root.getString("status");

				if(status.equals("failure"))
				{
					String msg = _root.getString("msg");
					if(msg.equals(ERRORCODE_DATABASE_ERROR))
						status = MSG_DATABASE_ERROR;
					else if(msg.equals(ERRORCODE_EMAIL_DOES_NOT_EXIST))
						status = MSG_EMAIL_DOES_NOT_EXIST;
					else if(msg.equals(ERRORCODE_ACCOUNT_NOT_ACTIVATED))
						status = MSG_ACCOUNT_NOT_ACTIVATED;
					else if(msg.equals(ERRORCODE_WRONG_PASSWORD))
						status = MSG_WRONG_PASSWORD;
					else if(msg.equals(ERRORCODE_MISSING_FIELD))
						status = MSG_MISSING_FIELD;
					else if(msg.equals(ERRORCODE_INVALID_EMAIL))
						status = MSG_INVALID_EMAIL;
					else if(msg.equals(ERRORCODE_EMAIL_EXISTED))
						status = MSG_EMAIL_EXISTED;
					else if(msg.equals(ERRORCODE_NICKNAME_EXISTED))
						status = MSG_NICKNAME_EXISTED;
					else if(msg.equals(ERRORCODE_TOKEN_NOT_FOUND))
						status = MSG_TOKEN_NOT_FOUND;
					else if(msg.equals(ERRORCODE_PROFILE_NOT_FOUND))
						status = MSG_PROFILE_NOT_FOUND;
					else if(msg.equals(ERRORCODE_DO_NOT_HAVE_PERMISSION))
						status = MSG_DO_NOT_HAVE_PERMISSION;
					else if(msg.equals(ERRORCODE_FACEBOOK_ID_NOT_FOUND))
						status = MSG_FACEBOOK_ID_NOT_FOUND;
					else 
						status = "Have some error";
					
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return status;
	}

	/**
	 * Builds apps from "list_app" unless the status is "failure". Any exception, including a
	 * missing field or no parsed JSON, is caught and logged. Apps added before the failing item
	 * are kept: with three items where the second lacks "logo", only the first is returned.
	 */
	public ArrayList<BriletorApp> getBriletorApp() {
		ArrayList<BriletorApp> result = new ArrayList<BriletorApp>();
		BriletorApp app = null;
		try {
			if(!_root.getString("status").equals("failure")){
				JSONArray arrayApp = _root.getJSONArray("list_app");

				for (int i = 0; i < arrayApp.length(); i++) {
					app = new BriletorApp();
					JSONObject item = arrayApp.getJSONObject(i);

					app._appId = item.getString("appId");
					app._description = item.getString("description");
					app._installLink = item.getString("installLink");
					app._logo = item.getString("logo");
					app._name = item.getString("name");
					app._openLink = item.getString("openLink");
					// We don't get dreamTown
					if (!app._appId.contains("dreamtown"))
						result.add(app);
				}
			}
		} catch (Exception e) {
			Log.e("DataParser", e.getMessage());
		}
		// An empty result becomes null, so callers must check for null rather than an empty list.
		if (result.size() <= 0)
			result = null;
		return result;
	}

	/**
	 * Returns the raw "status" value with no mapping of error codes: null if no JSON has been
	 * parsed, "" if the key is missing.
	 */
	protected String  getOnlyStatus(){
		String status = null;

		if (_root != null) {
			status = "";
			try {
				status = _root.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return status;
	}
	
	/**
	 * Returns null only when no JSON has been parsed. Any status other than "success" gives an
	 * empty list. Each item's "coin_number" is stored as the product description. On a JSON error,
	 * the products read before it are still returned.
	 */
	public ArrayList<ProductInfo> getListProduct() {
		ArrayList<ProductInfo> result = new ArrayList<ProductInfo>();
		ProductInfo product = null;

		if (_root != null) {
			try {
				String status = _root.getString("status");
				if (status.equals("success")) {
					JSONArray listProduct = _root.getJSONArray("list");
					for (int i = 0; i < listProduct.length(); i++) {
						product = new ProductInfo();
						JSONObject item = listProduct.getJSONObject(i);

						product.set_id(item.getString("id"));
						product.set_description(item.getString("coin_number"));
						product.set_price(item.getString("price"));
						result.add(product);
					}
				}
			} catch (JSONException e) {
			}
		} else
			result = null;
		return result;
	}
}
