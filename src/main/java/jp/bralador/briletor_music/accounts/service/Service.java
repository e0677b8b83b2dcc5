/*
 * Makes one HTTP call at a time to a fixed account API on a background thread and sends the parsed
 * result to a listener on the Looper thread that created the Service. Each public action method
 * records its ServiceAction, builds form fields and calls request, which stores the call's
 * settings in fields and starts a thread on run. run sends a GET or POST, then hands the body to
 * dispatchResult or a failure to processError. Both post a ServiceResponse through handler and
 * reset the shared state with cleanUp, which lets the next request start.
 */
package jp.bralador.briletor_music.accounts.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.briletor.dt.Configs;
import jp.bralador.briletor_music.accounts.data.DataType;
import jp.bralador.briletor_music.accounts.data.Token;
import com.briletor.dt.service.data.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Service implements Runnable {
	// get params
	private String _actionURI;
	/**
	 * Form fields for the pending call, read by run on the worker thread; null for the GET
	 * actions, so no query string and no body field is built.
	 */
	private Map<String, String> _params;
	
	// status
	private HttpURLConnection _connection;
	private Thread _thread;
	/**
	 * Set by request and cleared by cleanUp; while true, request refuses new calls and
	 * dispatchResult still delivers results.
	 */
	private boolean _connecting;
	/**
	 * When true, run puts API_MUSIC before _actionURI; request overwrites it on every call, so the
	 * constructor's true is replaced before it is read.
	 */
	private boolean _includeDid;
	private boolean _isGet;
	
	// action
	private ServiceAction _action;
	
	// listener
	private ServiceListener _listener;
	
	/**
	 * Chosen once when the class loads from Configs.SERVER_TEST; call updateServerTest after
	 * changing that flag, or requests keep the old host.
	 */
	private static String API_URL = ((Configs.SERVER_TEST) ? "http://test-api.example:8080/app" : "http://api.example/app");
	private static String API_MUSIC = ((Configs.SERVER_TEST) ? "http://test-api.example:8080/app" : "http://api.example/app");
	
	/**
	 * Kept so the anonymous Handler can pass the Service to the listener, because inside the
	 * Handler `this` means the Handler itself.
	 */
	private Service _service;

	// public method
	public Service() {
		this(null);
	}
	
	/**
	 * Re-reads Configs.SERVER_TEST and picks the same pair of hosts as the static initialisers; it
	 * affects only requests started after the call.
	 */
	public static void updateServerTest() {
	    API_URL = ((Configs.SERVER_TEST) ? "http://test-api.example:8080/app" : "http://api.example/app");
	    API_MUSIC = ((Configs.SERVER_TEST) ? "http://test-api.example:8080/app" : "http://api.example/app");
	}
	
	/**
	 * A null listener is allowed; handler and dispatchResult then drop results until setListener
	 * supplies one.
	 */
	public Service(ServiceListener listener) {
		_action = ServiceAction.ActionNone;
		_listener = listener;
		_connecting = false;
		_includeDid = true;
		_service = this;
	}
		
	/**
	 * Credentials go as one JSON object; a JSONException only prints a trace, and the partly
	 * filled object is still sent.
	 */
	public void login(String username, String password, String deviceToken, String appName) {
		_action = ServiceAction.ActionLogin;
		
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
        try {
            json.put("password", password);
            json.put("email", username);
            json.put("device_token", deviceToken);
            json.put("appid", Configs.APP_ID);
            json.put("app_version", appName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
		// The server gets a single form field named "params" that holds the whole JSON text,
		// URL-encoded later by getParamsString.
		params.put("params", json.toString());
		
		request(API_URL + "/auth/login", params);
	}
	
	public void login(String username, String password) {
        _action = ServiceAction.ActionLogin;
        
        Map<String, String> params = new HashMap<String, String>();
        JSONObject json = new JSONObject();
        try {
            json.put("password", password);
            json.put("email", username);
            json.put("appid", Configs.APP_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("params", json.toString());
        
        request(API_URL + "/auth/login", params);
    }
	
	public void check_email_existed(String email) {
	    _action = ServiceAction.ActionCheckEmailExisted;
	    
	    Map<String, String> params = new HashMap<String, String>();
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("params", json.toString());
        
        Log.i("Service", "param json = " + params.toString());
        
        request(API_URL + "/auth/check_existed_email", params);
	}
	
	/**
	 * Unlike the API_URL actions, the fields are sent raw as separate form fields to an absolute
	 * URL on another host, and they are not wrapped in JSON.
	 */
	public void check_login_fp(String email, String password) {
	    _action = ServiceAction.ActionCheckLoginFP;
	    
	    Map<String, String> params = new HashMap<String, String>();
	    
	    params.put("password", password);
	    params.put("email", email);
	        
	    request("http://portal.example/api/v1/user/check_login", params);
	}	
	
	public void registerFromFeaturePhone(String memid, String pc_email, String pc_password, String useragent) {
	    _action = ServiceAction.ActionRegisterFromFeaturePhone;
	    
	    Map<String, String> params = new HashMap<String, String>();
        
        params.put("memid", memid);
        params.put("pc_email", pc_email);
        params.put("pc_password", pc_password);
        params.put("useragent", useragent);
            
        request("http://portal.example/api/v1/register/reg_fp_to_sp", params);
	}
	
	/**
	 * The token goes into the path and the call is a GET with no parameters, so run adds no query
	 * string.
	 */
	public void logout(String token) {
		_action = ServiceAction.ActionLogout;
		
		request(API_URL + "/auth/logout/" + token, null, false, true);
	}
	
	public void resetPassword(String email) {
		_action = ServiceAction.ActionResetPassword;
		
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
          try {
              json.put("email", email);
          } catch (JSONException e) {
              e.printStackTrace();
          }
		params.put("params", json.toString());
        
        Log.i("Service", "json string = "+json.toString());
		
		// Passing false here has the same effect as the two-argument request: a POST without the
		// API_MUSIC prefix.
		request(API_URL + "/auth/reset_password", params, false);
	}
	
	public void register(String firstname, String lastname, String nickname, String email, String password, String gender, String birthdate, String country, String facebookId, String phone) {
		_action = ServiceAction.ActionRegister;
		
		Map<String, String> params = new HashMap<String, String>();
	      JSONObject json = new JSONObject();
          try {
              json.put("facebookid", facebookId);
              json.put("nickname", nickname);
              json.put("birthdate", birthdate);
              json.put("country", country);
              json.put("gender", gender);
              json.put("lastname", lastname);
              json.put("firstname", firstname);
              json.put("password", password);
              json.put("email", email);
              json.put("phone_number", phone);
          } catch (JSONException e) {
              e.printStackTrace();
          }
          params.put("params", json.toString());
        
        request(API_URL + "/account/register", params, false);
	}
	
	/**
	 * Same call as the String overload, with the token taken from the Token object.
	 */
	public void getProfile(Token token) {
		_action = ServiceAction.ActionGetProfile;
		
		request(API_URL + "/account/profile/" + token.getToken(), null, false, true);
	}
	
	public void getProfile(String token) {
		_action = ServiceAction.ActionGetProfile;
		
		request(API_URL + "/account/profile/" + token, null, false, true);
	}
	
	public void getVirtualProfile(String token) {
		_action = ServiceAction.ActionGetVirtualProfile;
		
		request(API_URL + "/virtual/profile/" + token, null, false, true);
	}
	
	public void getRealProfile(String token) {
		_action = ServiceAction.ActionGetRealProfile;
		
		request(API_URL + "/real/profile/" + token, null, false, true);
	}
	
	public void getListCountry() {
		_action = ServiceAction.ActionGetListCountry;
		
		request(API_URL + "/static/list_country", null, false, true);
	}
	
	public void checkFacebookId(String facebookId) {
		_action = ServiceAction.ActionCheckFacebookId;
		
		Map<String, String> params = new HashMap<String, String>();
        		
        
   		JSONObject json = new JSONObject();
   		try {
   			json.put("facebookid", facebookId);
   			json.put("appid", Configs.APP_ID);
   		} catch (JSONException e) {
   			e.printStackTrace();
   		}
           params.put("params", json.toString());
          
           Log.i("Service", "json string = "+json.toString());
        
		request(API_URL + "/account/check_facebook_id", params, false);
	}
	
	public void loginWithFacebook(String facebookId, String username, String password) {
		_action = ServiceAction.ActionLoginWithFacebook;
		
		Map<String, String> params = new HashMap<String, String>();
        
        
        JSONObject json = new JSONObject();
        try {
                json.put("facebookid", facebookId);
                json.put("password", password);
                json.put("email", username);
                json.put("appid", Configs.APP_ID);
        } catch (JSONException e) {
                e.printStackTrace();
        }
        
        params.put("params", json.toString());
        
		request(API_URL + "/account/login_with_facebook", params, false);
	}
	
	/**
	 * May be changed while a request runs; the listener that is current when handleMessage runs
	 * receives the result.
	 */
	public void setListener(ServiceListener listener) {
		_listener = listener;
	}
	
	public boolean isConnecting() {
		return _connecting;
	}
	
	// internal functions
	final Handler handler = new Handler() {
		// Bound to the Looper of the thread that constructs the Service, which must have one;
		// every onCompleted call runs there, not on the worker thread.
		@Override
		public void handleMessage(Message msg) {
			if (_listener != null)
				_listener.onCompleted(_service, (ServiceResponse) msg.obj);
		}
	};
	
	/**
	 * Clears the action, connection and busy flag so request accepts the next call; a disconnect
	 * failure is ignored so that the reset always finishes.
	 */
	private void cleanUp() {
		_action = ServiceAction.ActionNone;
		if(_connection!=null) {
			try{_connection.disconnect();} catch(Exception e){}
			_connection = null;
		}
		_connecting = false;
		_thread = null;
		
		Log.d("Service", "StopService");
	}
	
	public void stop() {		
		cleanUp();
	}

	// http request
	private boolean request(String uri, Map<String, String> params) {
		// Default overloads: POST, without the API_MUSIC prefix.
		return request(uri, params, false);
	}
	
	private boolean request(String uri, Map<String, String> params, boolean includeDid) {
		return request(uri, params, includeDid, false);
	}
	
	/**
	 * Returns false and starts nothing while another request is in flight. Otherwise it saves the
	 * settings in fields before starting the thread, because run reads them from there.
	 */
	private boolean request(String uri, Map<String, String> params, boolean includeDid, boolean isGet) {
		boolean ret = true;
		if (_connecting)
			ret = false;
		else {
			_connecting = true;
			_actionURI = uri;
			_params = params;
			_includeDid = includeDid;
			_isGet = isGet;
			
			Log.d("Request", uri);
			_thread = new Thread(this);
			_thread.start();
		}
		
		return ret;
	}
	
	/**
	 * Joins every entry as key=encoded&, leaving a trailing '&'. For example {"params":
	 * "{\"email\":\"a\"}"} gives "params=%7B%22email%22%3A%22a%22%7D&". HashMap order decides the
	 * order of the fields.
	 */
	private String getParamsString(Map<String, String> params) {
		if (params == null)
			return null;
		
		String res = "";
		Iterator<String> keys = params.keySet().iterator();
		
		while(keys.hasNext()) {
			String key = keys.next();
			String value = params.get(key);
			res = res + key + "=" + URLEncoder.encode(value) + "&";
		}
		
		return res;
		
	}
	
	/**
	 * The message is built before cleanUp, so the response still carries the failed call's action
	 * instead of ActionNone.
	 */
	private void processError(ResultCode errCode) {
		Message msg = handler.obtainMessage(0, new ServiceResponse(_action, null, errCode));
		// Cleaned up before the listener hears of it, so a request that the listener starts then
		// is not undone by this one.
		if (_thread == Thread.currentThread())
			cleanUp();
		handler.sendMessage(msg);
	}
	
	private void dispatchResult(String result, String contentType) {
		if (_listener != null && _action != ServiceAction.ActionNone && _connecting) {
			// Copied because stop() below resets _action to ActionNone before the response is
			// built.
			ServiceAction tempAction = _action;
			ServiceResponse resp = new ServiceResponse(tempAction, null, ResultCode.Failed);
			
			stop();
			Message msg = handler.obtainMessage(0, resp);
			handler.sendMessage(msg);	
		}
	}
	
	/**
	 * Drops the result when there is no listener or when stop() has already cleared the action or
	 * busy flag. Otherwise it picks the parser getter for the current action.
	 */
	private void dispatchResult(String result) {
		if (_listener != null && _action != ServiceAction.ActionNone && _connecting) {
			ServiceAction tempAction = _action;

			
			// Handle JSON parser
			boolean ret = false;
			Object data = null;
			DataParser parser = new DataParser();
			// The JSON getter is chosen by action; an action with no case here leaves data null.
			ret = parser.parse(result, DataType.JSON);
			if (ret) {
				switch(tempAction) {
				case ActionLogin:
					data = parser.getToken();
					break;
				
				case ActionLogout: 
					data = parser.getStatus();
					break;
					
				case ActionResetPassword: 
					data = parser.getStatus();
					break;
				
				case ActionRegister:
					data = parser.getStatus();
					break;
					
				case ActionGetProfile:
					data = parser.getProfile();
					break;
				case ActionGetRealProfile:
					data = parser.getRealProfile();
					break;
				case ActionGetVirtualProfile:
					data = parser.getVirtualProfile();
					break;
					
				case ActionGetListCountry:
					data = parser.getListCountry();
					break;
					
				case ActionGetFacebookProfile:
					data = parser.getFacebookProfile();
					break;
					
				case ActionCheckFacebookId:
					data = parser.getProfileByLoginFacebook();
					break;
					
				case ActionLoginWithFacebook:
					data = parser.getProfileByLoginFacebook();
					break;
					
				case ActionCheckLoginFP:
				    data = parser.getFPinfo();
				    break;
				    
				case ActionRegisterFromFeaturePhone:
				    data = parser.getFPRegisterInfo();
				    break;

			    case ActionCheckEmailExisted:
			        data = parser.getCheckEmailExisted();
			        break;
			        
				}
			}
			// Handle XML parser
			ret = parser.parse(result, DataType.XML);
			if (ret) {
				switch(tempAction) {
				case ActionLogin:
					
					break;
				
				case ActionLogout: 
					
					break;
				}
			}
			
			ServiceResponse resp;
			
			// A parse failure or a getter that returns null both reach the listener as
			// ResultCode.Failed with no data.
			if(data == null) {
				resp = new ServiceResponse(tempAction, null, ResultCode.Failed);
			}
			else {
				resp = new ServiceResponse(tempAction, data);
			}
			
			// Cleared before posting, so a request started from onCompleted is accepted and is not
			// reset by this one.
			stop();
			Message msg = handler.obtainMessage(0, resp);
			handler.sendMessage(msg);	
		}
	}
	
	/**
	 * Runs on the worker thread. It builds the URL, sends the request, reads the response and
	 * routes it; any exception is reported as NetworkError.
	 */
	public void run() {
		try {
			String httpCmd = _actionURI;
			
			if (_includeDid)
				httpCmd = API_MUSIC + httpCmd;
			
			// populate parameters
			String params = getParamsString(_params);

			//Append "?" and body if GET method
			if((params != null)&&_isGet){
				// An empty map gives "", so no bare "?" is added.
				if(!params.equals(""))
					httpCmd = httpCmd + "?" + params;
			}
			Log.d("Service", "Req:" + httpCmd);

			final String charset = "UTF-8";
			InputStream istream = null;
			URL url = new URL(httpCmd);

			// create a connection handle
			_connection = (HttpURLConnection)url.openConnection();
			
			// set timeout
			if(_action!=ServiceAction.ActionGetListPosition)
				_connection.setConnectTimeout(30000);
			
			// Later checks override earlier ones. For ActionGetListPosition the first check is
			// skipped, this one sets 30000, and the last one sets 15000. For ActionBump this sets
			// 30000 and the next sets 10000.
			if(_action!=ServiceAction.ActionBumpWaiting)
				_connection.setConnectTimeout(30000);
			
			if(_action==ServiceAction.ActionBump)
				_connection.setConnectTimeout(10000);
			if(_action==ServiceAction.ActionGetLastUser)
				_connection.setConnectTimeout(10000);
			
			if(_action==ServiceAction.ActionGetListPosition)
				_connection.setConnectTimeout(15000);

			// add request headers
			_connection.setRequestProperty("Accept-Charset", charset);
			// Matches the key=value&... body that getParamsString builds.
			_connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);
			
			// set method
			_connection.setRequestMethod(_isGet?"GET":"POST");
			
			// input and output
			_connection.setDoInput(true);
			
			// populate params
			if(!_isGet){
				//POST method
				_connection.setDoOutput(true);
				// The body is written before getResponseCode, which is what sends the request and
				// waits for the reply.
				OutputStream postStream = new BufferedOutputStream(_connection.getOutputStream());
				postStream.write(params.getBytes());
				postStream.flush();
				postStream.close();
			}

			// read the result
			int code = _connection.getResponseCode();
			Log.d("Service", "code="+code);	
			
			String headers = _connection.getHeaderFields().toString();
			Log.d("Service", "header="+headers);
			
			String contentType = _connection.getContentType();
			Log.d("Service", "type="+contentType);
			
			// Only 200 is parsed. 404 maps to Failed and 500 to ServerError; any other code maps
			// to NetworkError.
			if(code==HttpURLConnection.HTTP_OK){
				// GZip
				if((_connection.getHeaderField("Content-Encoding")!=null) && 
						_connection.getHeaderField("Content-Encoding").trim().toLowerCase().equals("gzip")){ 
					// Compressed bodies are unpacked only when Content-Encoding is gzip, ignoring
					// case and surrounding spaces.
					istream = new GZIPInputStream(_connection.getInputStream());
				}else{
					istream = new BufferedInputStream(_connection.getInputStream());
				}

				String temp = Util.convertStreamToString(istream);
				temp = temp.replace("&quot;", "\"");
				temp = temp.replace("&lt;", "<");
				temp = temp.replace("&gt;", ">");
				temp = temp.replace("&apos;", "'");
				// &amp; is decoded last so escaped entities survive: "&amp;lt;" becomes "&lt;",
				// not "<".
				temp = temp.replace("&amp;", "&");
				
				if(_action==ServiceAction.ActionSearchLyric){
					dispatchResult(temp, contentType);
				}else{
					dispatchResult(temp);
				}		
			}else if(code==HttpURLConnection.HTTP_NOT_FOUND){
				//error code = 404
				processError(ResultCode.Failed);
			}else if(code==HttpURLConnection.HTTP_INTERNAL_ERROR){
				//error code = 500
				processError(ResultCode.ServerError);
			}else{
				//other error codes
				processError(ResultCode.NetworkError);
			}
			
		} catch(Exception e) {
			// Bad URLs, connect failures and timeouts all end here and reach the listener as
			// NetworkError.
			Log.e("Service", e.toString());
			processError(ResultCode.NetworkError);
		} finally {
			// Once the result is handed on, the listener may have started the next request.
			if (_thread == Thread.currentThread())
				cleanUp();
		}
	}
	
	/**
	 * Reads the live connection, so it only has meaning while a request is in flight, before
	 * cleanUp clears _connection.
	 */
	public int getConnectionTimeout(){
		return _connection.getConnectTimeout();
	}


}
