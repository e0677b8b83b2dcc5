/*
 * Sends one HTTP request to a stored address and returns the reply body as text, and separately
 * reads a nonce out of a JSON reply. The constructor fixes the address, the parameter map and the
 * GET/POST choice. requestAPI turns the map into a form-encoded string, puts it in the query (GET)
 * or the body (POST), and reads the body only on status 200, unzipping it when the reply is
 * gzip-encoded. In its finally block requestAPI always calls cleanUp, which disconnects and drops
 * the connection; stop() runs the same teardown.
 */
package com.bralador.billing.service;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class APIService {
	/**
	 * Held in a field so that cleanUp and stop() can disconnect it; cleanUp sets it back to null.
	 */
	private HttpURLConnection _connection;
	private String _actionURI;
	private boolean _isGet =false;
	protected  boolean _connecting = false;
    private  Map<String, String> _params;
    public static boolean SERVER_TEST=false;
	public APIService (String actionURI, Map <String,String> params , boolean isGet) {
		_actionURI = actionURI;
		_params = params;
		_isGet = isGet;
	}
	
	/**
	 * Returns the decoded body on 200, an empty string on any other status, and null when any
	 * exception is thrown, so callers can tell "server answered badly" apart from "request
	 * failed".
	 */
	public String requestAPI () {
		String result = null;		
		try{
	        String urlAddr=_actionURI;
	        String paramsString = getParamsString(_params);
	        // The query is added only for GET and only when the map produced text, so {a=1} gives
	        // "address?a=1&", trailing ampersand included.
	        if ((paramsString != null) && _isGet && !paramsString.equals("")){
	        	 urlAddr += "?" + paramsString;
	        }
	        
	        Log.d("APIService","Req:"+urlAddr);
	        
	        String charset = "UTF-8";
	        URL url = new URL(urlAddr);
	        _connection = (HttpURLConnection)url.openConnection();
	        _connection.setConnectTimeout(15000);//15 sec
	        _connection.setRequestProperty("Accept-Charset", charset);
	        _connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);
	        _connection.setRequestMethod( _isGet ? "GET" : "POST" );
	        _connection.setDoInput(true);
	        
	        // For POST the same encoded string becomes the request body; a null map sends an empty
	        // body.
	        if (!_isGet) {
	  	        Log.d("Service","Params:"+paramsString);

	        	_connection.setDoOutput(true);
	        	//write parameters
	        	OutputStream out = new BufferedOutputStream(_connection.getOutputStream());
	     	    if (paramsString != null)
	     	        out.write(paramsString.getBytes());
	     	    out.flush();
	     	    out.close();
	        }
	        // The request is actually sent here, after the body has been written and closed.
	        int code = _connection.getResponseCode();
	        Log.d("Service","code="+code);
	        String header = _connection.getHeaderFields().toString();
	        Log.d("Service","header="+header);
	        String type = _connection.getContentType();
	        Log.d("Service","type="+type);	        
	        
	        // On 200 a few HTML entities are turned back into characters in a fixed order; "&amp;"
	        // becomes the word "and", so "A &amp; B" reads "A and B".
	        if (code == HttpURLConnection.HTTP_OK) {
	        	// The Content-Encoding header is trimmed and lower-cased first, so " GZIP " also
	        	// selects the gzip reader.
	        	InputStream in; // InputStream
	        	//when gzip
	        	if ((_connection.getHeaderField("Content-Encoding") != null) && 
	        			_connection.getHeaderField("Content-Encoding").trim().toLowerCase().equals("gzip")) {
	        		in = new GZIPInputStream(_connection.getInputStream()); 
	        	} else {
	    		    in = new BufferedInputStream(_connection.getInputStream());	        		
	        	}
	    		    //build data
				result = convertStreamToString(in)
						.replace("&quot;", "\"")
						.replace("&lt;", "<")
						.replace("&gt;", ">")
						.replace("&apos;", "'")
						.replace("&amp;", "and");

				}
			// HTTP_NOT_FOUND
			else if (code == 404) {
					// Any status other than 200 (404, 500 or another) gives "", never null.
					result = "";
			}				
			// INTERNAL SERVER ERROR
			else if (code == 500) {
					result = "";
			}	
			else {
					result = "";
			}
			}
			catch (Exception e)
			{
				Log.e("APIService", "" + e.toString());
				result = null;
			}
			finally{
				// Runs on every path, success, non-200 or exception, so each call leaves no open
				// connection behind.
				cleanUp();
			}	
			
			return result;
			
	}
    /**
     * A null map gives null and an empty map gives "". Otherwise each entry becomes
     * key=encodedValue& in the map's iteration order, with keys left unencoded, e.g. {q=a b} gives
     * "q=a+b&".
     */
    private String getParamsString (Map<String, String> params) {
    	String ret;
    	if (params == null) {
    		ret = null;
    	} else {
    		ret = "";
            for (String key:params.keySet()) {
           	 String value = params.get(key);
           	 ret += key + "=" + URLEncoder.encode(value) + "&";
            }    		
    	}
    	return ret;
    }

	
public String convertStreamToString(InputStream is) {
	/*
	 * To convert the InputStream to String we use the
	 * Reader.read(char[] buffer) method. We iterate until the
	 * Reader return -1 which means there's no more data to
	 * read. We use the StringWriter class to produce the string.
	 */
	String ret="";
	if (is != null) {
		Writer writer = new StringWriter();

		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// A read error discards whatever was already read and returns "" instead of partial
			// text.
			return "";
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		ret = writer.toString();
	}
	
	return ret;
}

 /**
  * The null check makes a second call skip disconnect, and any exception from disconnect is
  * ignored, so teardown always finishes by clearing the flag.
  */
 private void cleanUp () {
	 if (_connection != null) {
		 try {
			 _connection.disconnect();
		 } catch (Exception e) {}
		 _connection = null;
	 }
	 _connecting = false;
     Log.d("Service", "StopService");
 }
 public boolean isConnecting(){
	 return _connecting;
 }
 public void stop(){
	 cleanUp();
 }
 
 /**
  * Returns the "nonce" value only when "status" equals "success". For
  * {"status":"success","nonce":"abc"} it returns "abc"; for {"status":"error"}, for a missing key
  * or for malformed JSON the JSONException is caught and it returns null.
  */
 public String parseNonce(String result) {
     String nonce = null;
     Log.d("APIService", "JSON = " + result);
     try {
         JSONObject root = new JSONObject(result);
         String status = root.getString("status");
         if (status.equals("success")) {
             nonce = root.getString("nonce");
         }
     }
     catch (JSONException e) {
         e.printStackTrace();
     }
     return nonce;
 }
}
