/*
 * Builds the requests for the shake, bump and greeting calls and turns each server reply into a
 * typed result for the listener. Every request method first records its kind in the shared _action
 * field and then calls the inherited request(). When the reply arrives, dispatchResult reads that
 * same _action to choose which parsed object to return. For that reason a reply should come back
 * before the next request method is called. The result is then posted through the handler rather
 * than passed to the listener directly.
 */
package com.briletor.dt.shake.service;

import android.os.Message;
import android.util.Log;

import com.briletor.dt.Configs;
import jp.bralador.briletor_music.accounts.service.ResultCode;
import com.briletor.dt.service.Service;
import com.briletor.dt.service.ServiceAction;
import com.briletor.dt.service.ServiceListener;
import com.briletor.dt.service.ServiceResponse;
import com.briletor.dt.service.data.DataType;
import com.briletor.dt.service.data.GPSInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShakeService extends Service {
	private static String LOG_TAG = "Shake Service";
	/**
	 * The base URL is chosen once, from Configs.SERVER_TEST, when the class loads.
	 */
	protected static String DREAM_TOWN_URL = Configs.SERVER_TEST ? "http://gps.test-server.example" : "http://dt.app-server.example";
	
	/**
	 * Recomputes both base URLs, including the inherited API_URL, so that requests built later
	 * follow a change to Configs.SERVER_TEST.
	 */
	public static void updateServerTest() {
		DREAM_TOWN_URL = Configs.SERVER_TEST ? "http://gps.test-server.example" : "http://dt.app-server.example"; 
		
		API_URL = Configs.SERVER_TEST ? "http://api.test-server.example:8080/app" : "http://api.app-server.example/app";
	} 	
	
	public ShakeService(ServiceListener listener) {
		super(listener);
	}

	@Override
	protected void dispatchResult(String result) {
		// Replies are dropped when there is no listener, no pending action, or no open connection.
		if (_listener == null || _action == ServiceAction.ActionNone || !_connecting) {
			return;
		}
		Log.d(LOG_TAG, result);
		//BEGIN JSON
		ServiceResponse response;

		Object o = null;
		
		boolean isSuccess = false;
		ShakeDataParser parser = new ShakeDataParser();
		// If the JSON parse fails, o stays null and the reply is reported as Failed.
		isSuccess = parser.parse(result, DataType.JSON);
		
		if (isSuccess) {
			switch (_action) {
			case ActionShakeCheckReady:
				o = parser.getShakeCheck();
				break;
			case ActionShake:
				o = parser.getShakeInfo(); 	
				break; 
			// All three bump status actions read the same status object.
			case ActionBumpWaiting:
				o = parser.getStatus();
				break;
			case ActionBumpConnect:
				o = parser.getStatus();
				break;
			case ActionBumpDeny:
				o = parser.getStatus();
				break;
			case ActionBumpMatch:
				o = parser.getBumpMatch();
				break;
			case ActionGetShakeAndAdHistory:
				o = parser.getListShakeAndAdHistory();
				break;
			case ActionSendMessageGreeting:
				o = parser.getInfoSendMessageGreeting();
				break;
			case ActionGetMessageDefault:
				o = parser.getMessageDefault();
				break;
			// Any other action leaves o null, so it ends as a Failed response.
			default:
				break;
			}
		}
		
		//BEGIN XML
		parser.parse(result, DataType.XML);
		//END XML

		if (o == null) {
			// A parse failure and an empty parser result both produce a Failed response with null
			// data.
			response = new ServiceResponse(_action, null, ResultCode.Failed);
		} else {
			response = new ServiceResponse(_action, o);
		}
		
		stop();
		// The response is sent as a HANDLE_DISPATCH_DONE message, so the listener gets it on the
		// handler's looper thread and not on the thread that called dispatchResult.
		Message msg = handler.obtainMessage(HANDLE_DISPATCH_DONE, response);
		handler.sendMessage(msg);
		
		super.dispatchResult(result);		
	}
	
	public void checkShakeReady(String token, GPSInfo gpsInfo) {
		_action = ServiceAction.ActionShakeCheckReady;
		Map<String, String> params = new HashMap<String, String>();
		JSONObject obj = new JSONObject();
		try {
			// A missing location is replaced by a default GPSInfo, so lat and lon are always sent.
			if (gpsInfo == null) {
				gpsInfo = new GPSInfo();
			}
			obj.put("lat", String.valueOf(gpsInfo.getLat()));
			obj.put("lon", String.valueOf(gpsInfo.getLng()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The whole object goes as one form field, e.g. params={"lat":"35.6","lon":"139.7"}.
		params.put("params", obj.toString());
		Log.i(LOG_TAG, "json string = "+ obj.toString());	 
		// The token is sent as the last path segment, not as a form field.
		request(API_URL + "/game/ready_shake/" + token, params, false, false);
	}

	public void shake(String token, String countryCode) {
		_action = ServiceAction.ActionShake;
		Map<String, String> params = new HashMap<String, String>();
		JSONObject obj = new JSONObject();
		try {
			// A null country code is sent as the empty string "".
			if (countryCode == null) {
				countryCode = "";
			}
			
			obj.put("country_code", countryCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("params", obj.toString());
		Log.i(LOG_TAG, "json string = "+ obj.toString());	 
		request(API_URL + "/game/shake/" + token, params, false, false);
	}
	
	
	public void bumpWaitting(String token, String accountid, List<Object> _singers) {
		_action = ServiceAction.ActionBumpWaiting;
		Map<String, String> params = new HashMap<String, String>();
		JSONObject obj = new JSONObject();
		try {
			if (accountid == null) {
				accountid = "";
			} 
			obj.put("accountid", accountid);
			
			// A null singer list becomes an empty JSON array, so the "singers" key is still
			// present.
			if (_singers == null) {
				_singers = new ArrayList<Object>();
			}
			JSONArray list = new JSONArray();
			for (int i = 0; i < _singers.size(); i++) {
				list.put(_singers.get(i));
			}
			obj.put("singers", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("params", obj.toString());
		Log.i("Service", "json string = "+ obj.toString());	 
		request(API_URL + "/account/bump_waiting_connect/" + token, params, false, false);
	}
	
	public void bumpConnect(String token, String accountid) {
		_action = ServiceAction.ActionBumpConnect;
		Map<String, String> params = new HashMap<String, String>();
		// Unlike the JSON-wrapped calls, accountid is sent as a plain form field, and a null value
		// becomes "".
		params.put("accountid", accountid == null ? "" : accountid);
		request(API_URL + "/account/bump_connect/" + token, params, false, true);
	}

	public void bumpDeny(String token, String accountid) {
		_action = ServiceAction.ActionBumpDeny;
		Map<String, String> params = new HashMap<String, String>();
		params.put("accountid", accountid == null ? "" : accountid);
		request(API_URL + "/account/bump_deny/" + token, params, false, true);
	}
	
	public void bumpMatch(String token) {
		_action = ServiceAction.ActionBumpMatch;
		Map<String, String> params = new HashMap<String, String>();
		// Only the token in the path identifies the caller, and the form body is empty.
		request(API_URL + "/account/get_bump_match/" + token, params, false, true);
	}
	
	public void getShakeAvertiseHistory(String token) {
		_action = ServiceAction.ActionGetShakeAndAdHistory;
		Map<String, String> params = new HashMap<String, String>();
		// These calls use the other base URL and put the token in the body.
		params.put("token", token);
		request(DREAM_TOWN_URL + "/api/v1.0/advhistory", params, false, false);
	}
	
	public void sendMessageToFriend(String token, String friendId, String message) {
		_action = ServiceAction.ActionSendMessageGreeting;
		Map<String, String> params = new HashMap<String, String>();
		// Values are passed on unchanged, with no substitute for null.
		params.put("token", token);
		params.put("friendId", friendId);
		params.put("message", message);
		request(DREAM_TOWN_URL + "/api/v1.0/shakegreeting", params, false, false);
	}
	
	public void getMessageDefault(String token) {
		_action = ServiceAction.ActionGetMessageDefault;
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		request(DREAM_TOWN_URL + "/api/v1.0/greetingdefaultmsg", params, false, false);
	}
}
