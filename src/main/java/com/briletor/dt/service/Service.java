/*
 * Runs one HTTP call at a time for the app's account and coin services on a background thread, and
 * hands the parsed result back through a Handler to a ServiceListener. Each public call sets
 * _action and then calls request(), which stores the target and starts run() on a new thread
 * unless a call is already connecting. run() sends a GET or a form POST and reads the body,
 * unzipping gzip. It passes the body to dispatchResult(), which parses the JSON by action, or to
 * processError() on a bad status or an exception. cleanUp() resets the shared fields once a result
 * is handed on, so onCompleted may start the next call.
 */
package com.briletor.dt.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.briletor.dt.Configs;
import com.briletor.dt.DreamTownApplication;
import com.briletor.dt.service.data.DataType;
import com.briletor.dt.service.data.Util;

import jp.bralador.briletor_music.accounts.service.ResultCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class Service implements Runnable

{

	/**
	 * Recomputes both base URLs from Configs.SERVER_TEST, since the field initialisers read the
	 * flag only once when the class loads; call this after changing the flag. A URI already stored
	 * by request() keeps its old host.
	 */
	public static void updateServerTest()
	{
		DREAM_TOWN_URL = Configs.SERVER_TEST ? "http://gps.test-server.example"
				: "http://dt.app-server.example";
		API_URL = Configs.SERVER_TEST ? "http://api.test-server.example:8080/gateway"
				: "http://api.app-server.example/gateway";
	}

	protected static String DREAM_TOWN_URL = Configs.SERVER_TEST ? "http://gps.test-server.example"
			: "http://dt.app-server.example";
	protected static String API_URL = Configs.SERVER_TEST ? "http://api.test-server.example:8080/gateway"
			: "http://api.app-server.example/gateway";
	/**
	 * Names the call in flight: run() uses it to pick the connect timeout and dispatchResult() to
	 * pick the parser getter, and cleanUp() resets it to ActionNone.
	 */
	protected ServiceAction _action = ServiceAction.ActionNone;
	/**
	 * True from request() until cleanUp(); while it is set, request() starts nothing and returns
	 * false.
	 */
	protected boolean _connecting;
	protected ServiceListener _listener;
	protected static final int HANDLE_DISPATCH_DONE = 0;
	/**
	 * Lets the anonymous Handler below pass this Service, because inside that class this means the
	 * Handler.
	 */
	private Service _service;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this Service, so
	 * onCompleted runs there and not on the worker thread; building it on a thread without a
	 * Looper throws.
	 */
	protected final Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{

			if (_listener != null)
				_listener.onCompleted(_service, (ServiceResponse) (msg.obj));
		}

	};

	private String _actionURI;
	private Map<String, String> _params;
	private Thread _thread;
	private HttpURLConnection _connection;
	private boolean _isGet;

	public Service()

	{
		this(null);
	}

	public Service(ServiceListener listener)

	{
		_listener = listener;
		_connecting = false;
		set_includeDid(true);
		_service = this;
	}

	public void setListener(ServiceListener listener)

	{
		_listener = listener;
	}

	public boolean isConnecting()

	{
		return _connecting;
	}

	/**
	 * Errors from disconnect are ignored so the fields are always reset. Clearing _connecting lets
	 * request() start a new call, and clearing _thread tells the worker's finally block that
	 * cleanup already happened.
	 */
	private void cleanUp()

	{
		_action = ServiceAction.ActionNone;
		if (_connection != null)

		{
			try {
				_connection.disconnect();
			} catch (Exception e) {
			}
			_connection = null;
		}

		_connecting = false;
		_thread = null;

		Log.d("Service", "StopService");
	}

	public void stop()

	{
		cleanUp();
	}

	protected boolean request(String uri, Map<String, String> params,
			boolean includeDid)

	{
		return request(uri, params, includeDid, false);
	}

	protected static final String kHTTPHeader_AppID = "X-GNT-APPID";
	protected static final String kHTTPHeader_UID = "X-GNT-UID";
	protected static final String kHTTPHeader_Hardware = "X-GNT-MODEL";
	protected static final String kHTTPHeader_DeviceID = "X-GNT-DEVID";
	protected static final String kHTTPHeader_DeviceType = "X-GNT-DEVTYPE";
	protected static final String kHTTPHeader_OSVersion = "X-GNT-OSVER";
	protected static final String kHTTPHeader_AppVersion = "X-GNT-APPVER";

	/**
	 * Returns false and ignores every argument when a call is already connecting. The fields are
	 * filled before start(), so the new thread sees them in run().
	 */
	protected boolean request(String uri, Map<String, String> params,
			boolean includeDid, boolean isGet)

	{
		boolean ret = !_connecting;

		if (_connecting == false)

		{
			_connecting = true;
			_actionURI = uri;
			_params = params;
			set_includeDid(includeDid);
			_isGet = isGet;

			_thread = new Thread(this);
			_thread.start();
		}

		return ret;
	}

	/**
	 * Builds key=value& pairs in the map's iteration order, URL-encoding each value and leaving a
	 * trailing ampersand; for example {memId=42} gives memId=42&. A null map gives null, and an
	 * empty map gives an empty string, which run() treats as no query.
	 */
	private String getParamsString(Map<String, String> params)

	{
		String ret;

		if (params == null)

		{
			ret = null;
		} else

		{
			ret = "";

			for (String key : params.keySet())

			{
				String value = params.get(key);
				ret += key + "=" + URLEncoder.encode(value) + "&";
			}

		}

		return ret;
	}

	private void processError(ResultCode errorCode)

	{
		// The message is built before cleanUp() so it still carries the current _action, which
		// cleanUp() resets to ActionNone.
		Message msg = handler.obtainMessage(HANDLE_DISPATCH_DONE,
				new ServiceResponse(_action, null, errorCode));
		// Cleaned up before the listener hears of it, so a request that the listener starts then
		// is not undone by this one.
		if (_thread == Thread.currentThread())
			cleanUp();
		handler.sendMessage(msg);

	}

	protected void dispatchResult(String result)

	{
		// Nothing is dispatched when there is no listener or once stop() has cleared the action;
		// the finally block in run() then does the cleanup.
		if (_listener != null && _action != ServiceAction.ActionNone
				&& _connecting == true)

		{
			Log.d("Service", result);

			Object o = null;
			// Kept in a local because stop() below resets _action before the response is built.
			ServiceAction act = _action;
			DataParser parser = new DataParser();
			boolean isSuccess = parser.parse(result, DataType.JSON);

			if (isSuccess)

			{
				switch (act)

				{
				// Both app queries read the same getBriletorApp() result. An action not listed
				// here, or a failed JSON parse, leaves o null and yields ResultCode.Failed.
				case ActionGetBriletorApp:
					o = parser.getBriletorApp();
					break;
				case ActionGetAccountApps:
					o = parser.getBriletorApp();
					break;
				case ActionCheckUserPlayGame:
					o = parser.getStatus();
					break;
				case ActionGetListProductID:
					o = parser.getListProduct();

					break;
				case ActionCheckBuyCoinInMonth:
					o = parser.getStatus();
					break;

				default:
					break;
				}
			}

			boolean isOK = parser.parse(result, DataType.XML);

			if (isOK) {

				switch (act)

				{

				default:
					break;
				}
			}

			ServiceResponse response;

			if (o == null)

			{
				response = new ServiceResponse(act, null, ResultCode.Failed);
			} else

			{
				response = new ServiceResponse(act, o);
			}

			stop();
			Message msg = handler.obtainMessage(HANDLE_DISPATCH_DONE, response);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void run()

	{
		try {
			String urlString = _actionURI;
			String data = getParamsString(_params);

			// Only GET appends a query. An empty map adds no "?", so the "?device=adr" already in
			// getBriletorApp's URI stands alone.
			if (data != null && _isGet && !data.equals(""))
				urlString += "?" + data;

			Log.d("Service", "Req:" + new URL(urlString).getHost());

			String charset = "UTF-8";
			URL url = new URL(urlString);
			_connection = (HttpURLConnection) url.openConnection();
			// Traced case by case: ActionShake and ActionGetLastUser end at 10000 ms.
			// ActionGetListPosition skips the first test, is set to 30000 by the second, and ends
			// at 15000. Every other action gets 30000.
			if (_action != ServiceAction.ActionGetListPosition) {
				_connection.setConnectTimeout(30000);
			}
			if (_action != ServiceAction.ActionBumpWaiting) {
				_connection.setConnectTimeout(30000);
			}
			if (_action == ServiceAction.ActionShake) {
				_connection.setConnectTimeout(10000);
			}
			if (_action == ServiceAction.ActionGetLastUser) {
				_connection.setConnectTimeout(10000);
			}
			if (_action == ServiceAction.ActionGetListPosition) {
				_connection.setConnectTimeout(15000);
			}

			_connection.setRequestProperty("Accept-Charset", charset);
			_connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=" + charset);

			_connection.setRequestMethod(_isGet ? "GET" : "POST");

			_connection.setDoInput(true);

			if (_isGet == false)

			{

				Log.d("Service", "Params:" + (_params != null ? _params.keySet() : null));

				// The body is the encoded params string; the POST callers here always pass a map.
				_connection.setDoOutput(true);

				OutputStream out = new BufferedOutputStream(
						_connection.getOutputStream());
				out.write(data.getBytes());
				out.flush();
				out.close();
			}

			int httpCode = _connection.getResponseCode();

			Log.d("Service", "code=" + httpCode);

			String header = _connection.getHeaderFields().toString();
			Log.d("Service", "header=" + header);

			String type = _connection.getContentType();
			Log.d("Service", "type=" + type);

			// Only a 200 reaches dispatchResult(). A 404 maps to Failed and a 500 to ServerError;
			// any other status, or an exception, maps to NetworkError.
			if (httpCode == 200) {
				InputStream in;
				if (_connection.getHeaderField("Content-Encoding") != null
						&& _connection.getHeaderField("Content-Encoding")
								.trim().toLowerCase().equals("gzip")) {
					in = new GZIPInputStream(_connection.getInputStream());
				} else
					in = new BufferedInputStream(_connection.getInputStream());
				// Replace HTML entities in the response body
				String temp = Util.convertStreamToString(in);
				temp = temp.replace("&quot;", "\"");
				temp = temp.replace("&lt;", "<");
				temp = temp.replace("&gt;", ">");
				temp = temp.replace("&apos;", "'");
				// &amp; is replaced last so an escaped entity is decoded only one level: &amp;lt;
				// becomes &lt;, not <.
				temp = temp.replace("&amp;", "&");

				dispatchResult(temp);
			} else if (httpCode == 404) {
				processError(ResultCode.Failed);
			} else if (httpCode == 500) {
				processError(ResultCode.ServerError);
			} else {
				processError(ResultCode.NetworkError);
			}
		} catch (Exception e) {
			Log.e("Service", e.toString());
			processError(ResultCode.NetworkError);
		} finally {
			// Once the result is handed on, the listener may have started the next request.
			if (_thread == Thread.currentThread())
				cleanUp();
		}
	}

	/**
	 * Only valid while a request is in flight: cleanUp() sets _connection to null, and calling
	 * this afterwards throws NullPointerException.
	 */
	public int getConnectionTimeout() {
		return this._connection.getConnectTimeout();
	}

	public void getAccountApps(String token, String uid)

	{
		_action = ServiceAction.ActionGetAccountApps;
		// The token and uid go into the path and query as given, without URL-encoding; params is
		// null, so nothing else is added.
		request(API_URL + "/virtual/get_account_apps/" + token
				+ "?accountid=" + uid + "&device=adr", null, false, true);
	}

	public void checkUserPlayGame(String virtualID)

	{
		_action = ServiceAction.ActionCheckUserPlayGame;
		Map<String, String> params = new HashMap<String, String>();
		params.put("memId", virtualID);

		// Sent as a form POST with memId in the body, and the reply is read with getStatus().
		request(DREAM_TOWN_URL + "/api/v1.0/checkUserPlayGame", params, false,
				false);
	}

	public void getListProduct() {
		this._action = ServiceAction.ActionGetListProductID;
		request(DREAM_TOWN_URL + "/api/v1.0/android/dtcoinpackage", null, false, true);

	}

	public void getBriletorApp() {
		this._action = ServiceAction.ActionGetBriletorApp;
		Map<String, String> params = new HashMap<String, String>();

		// Reads the token from the application's current Briletor user; the empty map adds no
		// query parameters.
		request(API_URL + "/virtual/get_app_by_device/" + DreamTownApplication.Instance().getBriletorUser()._token
				+ "?device=adr", params, false, true);
	}

	public void checkCoinCanBuyInMonth(String token, String coinnum)

	{
		_action = ServiceAction.ActionCheckBuyCoinInMonth;
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("coinnum", coinnum);

		// Posts token and coinnum as form fields, and the reply is read with getStatus().
		request(DREAM_TOWN_URL + "/api/v1.0/checkCoinCanBuyInMonth", params,
				false, false);
	}

	public void set_includeDid(boolean _includeDid) {
		this._includeDid = _includeDid;
	}

	public boolean is_includeDid() {
		return _includeDid;
	}

	private boolean _includeDid;

}
