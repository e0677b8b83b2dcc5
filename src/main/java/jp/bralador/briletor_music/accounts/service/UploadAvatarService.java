/*
 * Uploads an avatar bitmap as a multipart POST on a background thread and reports the parsed
 * result to a listener through a Handler. Each public upload method records the action and bitmap,
 * builds the endpoint URL from the token, and calls request, which starts a thread that runs run()
 * only when no request is in progress. run() writes the JPEG-compressed bitmap as one multipart
 * part, reads the body of a 200 response and hands it to dispatchResult; any other outcome goes to
 * processError. The shared _connecting flag gates both new requests and the delivery of results,
 * and cleanUp resets it after every run. UploadToSNS is a separate, synchronous upload of a file
 * on disk with its own boundary and no listener.
 */
package jp.bralador.briletor_music.accounts.service;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.briletor.dt.Configs;
import jp.bralador.briletor_music.accounts.data.DataType;

public class UploadAvatarService implements Runnable {

	/**
	 * Chosen once, when the class loads, from Configs.SERVER_TEST: the test host with its port, or
	 * the production host.
	 */
	private static String API_URL = (Configs.SERVER_TEST) ? "http://api-test.example:8080/api" : "http://api.example/api";

	private UploadAvatarListener _listener;

	public static interface UploadAvatarListener {
		public void onCompleted(UploadAvatarService service, ServiceResponse response);
	}

	/**
	 * Holds this, so the anonymous Handler can pass the outer instance to the listener.
	 */
	private UploadAvatarService _service;
	/**
	 * Set true in request and cleared in cleanUp. While it is true, request rejects new calls.
	 * processError and dispatchResult post only while it is still true, so after stop() a late
	 * result is not delivered.
	 */
	private boolean _connecting;
	/**
	 * Set by the worker thread so that stop(), called from another thread, can disconnect an
	 * upload that is in flight.
	 */
	private HttpURLConnection _connection;
	private Bitmap _bitmap;

	private Thread _thread;
	private ServiceAction _action;
	private String _actionURI;
	private Map<String, String> _params;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the service, so
	 * onCompleted runs on that thread, not on the worker. msg.obj is always a ServiceResponse.
	 * Both senders check _listener before posting.
	 */
	final Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			_listener.onCompleted(_service, (ServiceResponse)msg.obj);
		}

	};

	public UploadAvatarService() {
		// With no listener, both posting methods skip delivery until setListener is called.
		this(null);
	}

	public UploadAvatarService(UploadAvatarListener listener) {
		super();
		_listener = listener;
		_connecting = false;
		_service = this;
	}

	/**
	 * @param listener セットする listener
	 */
	public void setListener(UploadAvatarListener listener) {
		_listener = listener;
	}

	/**
	 * @return 通信実行中かどうかを確認します。
	 */
	public boolean isConnecting() {
		return _connecting;
	}

	/**
	 * Runs from stop(), from dispatchResult through stop(), and from run's finally block, so it
	 * can run twice for one request. The second call only clears the flag again, because the
	 * connection field is already null.
	 */
	private void cleanUp() {
		if(_connection != null) {
			try {
				_connection.disconnect();
			} catch(Exception e) {}
			_connection = null;
		}
		_connecting = false;
	}

	public void stop() {
		cleanUp();
	}

	/**
	 * 何も行わない．
	 * @param _username
	 * @param _password
	 * @param index
	 * @param bitmapAvatar
	 */
	public void updateAvatar(String _username, String _password, int index, Bitmap bitmapAvatar) {
	}

	/**
	 * upload/virtual_pic アップロードのみ行う事
	 * @param token
	 * @param bitmapAvatar
	 */
	public void uploadVirtualAvatar(String token, Bitmap bitmapAvatar) {
		_action = ServiceAction.ActionUploadVirtualAvatar;
		// The params map stays empty; only _action and _bitmap shape the request body for this
		// endpoint.
		Map<String, String> params = new HashMap<String, String>();
		_bitmap = bitmapAvatar;

		request(API_URL + "/upload/virtual_pic/" + token, params);
	}

	/**
	 * upload/virtual_upload_pic_and_set_avatar/token アップロードと avatar に設定.
	 * @param token
	 * @param bitmapAvatar
	 */
	public void uploadAndSetVirtualAvatar(String token, Bitmap bitmapAvatar) {
		_action = ServiceAction.ActionUploadAndSetVirtualAvatar;
		Map<String, String> params = new HashMap<String, String>();
		_bitmap = bitmapAvatar;

		request(API_URL + "/upload/virtual_upload_pic_and_set_avatar/" + token, params);
	}

	/**
	 * upload/real_upload_pic_and_set_avatar/token アップロードと avatar に設定．group_type も送信する
	 * @param token
	 * @param bitmapAvatar
	 * @param group_type
	 */
	public void uploadAndSetRealAvatar(String token, Bitmap bitmapAvatar, String group_type) {
		_action = ServiceAction.ActionUploadAndSetRealAvatar;
		Map<String, String> params = new HashMap<String, String>();
		// Stored in params; run() reads it back from _params and writes it as its own multipart
		// part, only for this action.
		params.put("group_type", group_type);
		_bitmap = bitmapAvatar;

		request(API_URL + "/upload/real_upload_pic_and_set_avatar/" + token, params);
	}

	/**
	 * upload/real_pic アップロードのみ
	 * @param token
	 * @param bitmapAvatar
	 */
	public void uploadRealAvatar(String token, Bitmap bitmapAvatar) {
		_action = ServiceAction.ActionUploadRealAvatar;
		_bitmap = bitmapAvatar;
		Map<String, String> params = new HashMap<String, String>();

		request(API_URL + "/upload/real_pic/" + token, params);
	}

	/**
	 * Returns false, and starts nothing, when a request is already running. Otherwise it stores
	 * the URI and params in the fields that the new thread reads in run().
	 */
	private boolean request(String uri, Map<String, String> params) {
		boolean accepted = true;

		// 既にリクエスト中なら何もせずに終了
		if(_connecting == true) {
			accepted = false;
		} else {
			_connecting = true;
			_actionURI = uri;
			_params = params;

			_thread = new Thread(this);
			_thread.start();
		}

		return accepted;

	}

	/**
	 * Posts a response with a null result and the given code. It does not reset state itself;
	 * run's finally block does that.
	 */
	private void processError(ResultCode errorCode) {
		if(_listener != null && _connecting == true) {
			if(_action != ServiceAction.ActionNone) {
				Message msg = handler.obtainMessage(0, new ServiceResponse(_action, null, errorCode));
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * A null body, a failed JSON parse, an action outside the four upload actions, or a null
	 * status all give Failed. Example: a body that parses, under ActionUploadRealAvatar, with a
	 * non-null status string gives Success carrying that string.
	 */
	private void dispatchResult(String result) {
		if(_listener != null && _connecting == true) {

			Log.d("UploadService", result);

			ServiceAction act = _action;
			String resObj = null;
			ServiceResponse response;

			if(result == null) {
				response = new ServiceResponse(act, null, ResultCode.Failed);
			} else {
				DataParser parser = new DataParser();
				boolean isOK = parser.parse(result, DataType.JSON);
				if(isOK == true) {
					switch (act) {
						case ActionUploadVirtualAvatar:
							resObj = parser.getStatus();
							break;
						case ActionUploadRealAvatar:
							resObj = parser.getStatus();
							break;
						case ActionUploadAndSetVirtualAvatar:
							resObj = parser.getStatus();
							break;
						case ActionUploadAndSetRealAvatar:
							resObj = parser.getStatus();
							break;
						default:
							break;
					}
				}

				if(resObj == null) {
					response = new ServiceResponse(act, null, ResultCode.Failed);
				} else {
					// 処理成功
					response = new ServiceResponse(act, resObj, ResultCode.Success);
				}
			}

			// Clearing the state before posting means isConnecting() is already false when
			// onCompleted runs, so the listener can start another upload from the callback.
			stop();
			Message msg = handler.obtainMessage(0, response);
			handler.sendMessage(msg);

		}
	}

	/**
	 * Returns null for a null map. Otherwise it returns key=value& for each entry, with the value
	 * URL-encoded and a trailing ampersand. Example: {"group_type":"a b"} gives "group_type=a+b&".
	 * The order follows HashMap iteration.
	 */
	private String getParamsString(Map<String, String> params) {
		if(params == null) {
			return null;
		}

		String result = "";
		String key;
		String value;

		Set<String> keySet = params.keySet();
		Iterator<String> iterator = keySet.iterator();

		while(iterator.hasNext()) {
			key = iterator.next();
			value = params.get(key);
			result = result + key + "=" + URLEncoder.encode(value) + '&';
		}

		return result;
	}

	public void run() {
		try {

			HttpURLConnection conn = null;

			try {

				String urlString = _actionURI;

				Log.d("UploadService", "Req:" + _action);

				URL url = new URL(urlString);
				// Published to the field so that stop() on another thread can disconnect it.
				_connection = conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");

				// The delimiter lines written below must stay in step with this boundary value;
				// changing one without the others breaks how the server splits the parts.
				conn.setRequestProperty("Content-Type", "multipart/form-data; charset=\"UTF-8\"; boundary=---------------------------10102754414578508781458777923");

				conn.connect();

				// ここでPOSTパラメータを記述する

				StringBuffer buff = new StringBuffer();

				buff.append("\r\n-----------------------------10102754414578508781458777923\r\n");

				// The image goes in the form field named datafile.
				buff.append("Content-Disposition: form-data; name=\"datafile\"; filename=\"avatar.png\";\r\n");

				buff.append("Content-Type: image/jpeg\r\n\r\n");



				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.write(buff.toString().getBytes("UTF-8"));

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Compresses at JPEG quality 100 into memory, so the whole encoded image is held
				// as one byte array before it is written.
				_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] buffer2 = baos.toByteArray();
				dos.write(buffer2);

				// Only the real set-avatar action sends group_type, as a second form part after
				// the image.
				if(_action == ServiceAction.ActionUploadAndSetRealAvatar) {
					dos.writeBytes("\r\n-----------------------------10102754414578508781458777923\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"group_type\"\r\n\r\n" + _params.get("group_type"));
				}

				// The trailing two hyphens mark the closing delimiter that ends the multipart
				// body.
				dos.writeBytes("\r\n-----------------------------10102754414578508781458777923--\r\n");

				baos.close();

				dos.flush();
				dos.close();

			}
			catch (Exception e)
			{
				// Any failure while connecting or writing reports NetworkError and returns; the
				// finally block still runs cleanUp.
				String msg = e.getMessage();
				Log.v("DEBUG", String.valueOf(msg));
				processError(ResultCode.NetworkError);
				return;
			}

			try {
				// Blocks until the server replies to the uploaded body.
				int code = conn.getResponseCode();
				Log.v("UploadService", "ResultCode=" + code);

				// Only HTTP 200 reads a body; every other status reports NetworkError.
				if(code == HttpURLConnection.HTTP_OK){
					DataInputStream dis = null;
					try {
						//サーバーから取得したレスポンスを読み出す
						dis = new DataInputStream(conn.getInputStream());
						StringBuffer buffer = new StringBuffer();
						byte[] tmp = new byte[1024];
						int rsize;
						while(true) {
							// Reads 1024-byte chunks until read returns -1 at end of stream.
							rsize = dis.read(tmp);
							if(rsize <= 0) {
								break;
							}
							buffer.append(new String(tmp, 0, rsize, "UTF-8"));
						}
						String body = buffer.toString();
						dis.close();
						dispatchResult(body);
						return;
					}catch(IOException e){
						e.printStackTrace();
						Log.v("UploadService", e.toString());
						// No return is needed here: control leaves the try blocks and reaches the
						// finally block.
						processError(ResultCode.NetworkError);
					}catch(Exception e){
						Log.e("UploadService", e.toString());
						processError(ResultCode.NetworkError);
						return;
					}
				} else {
					processError(ResultCode.NetworkError);
				}

			}
			catch (Exception e)
			{
				Log.e("UploadService", e.toString());
				processError(ResultCode.NetworkError);
				return;
			}

		}
		finally {
			// Runs on every exit path, including the early returns, so _connecting is cleared
			// after each request.
			cleanUp();
		}
	}

	/**
	 * Runs on the caller's thread and blocks for the whole upload. It sends email, password, a
	 * fixed imgid of 1, and the photo file. Errors are only logged; nothing is reported to
	 * _listener.
	 */
	public void UploadToSNS( String photoPath , String user , String pass ) {

    	Log.v("DEBUG", "UploadToSNS");

		// Used in the Content-Type header and in every delimiter below, with two leading hyphens
		// as multipart requires.
		String boundary = "MiKMuc6adsUsxErYygDU5XAerqtRgKCx";

		HttpURLConnection conn = null;

        //	URL に接続する（その後の処理はtry-catchの中で）
        try {
          URL url=new URL("http://images.example/cgi-bin/upload.cgi");
          conn=(HttpURLConnection)url.openConnection();
          conn.setDoOutput(true);
          conn.setDoInput(true);
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type","multipart/form-data; charset=\"UTF-8\"; boundary=" + boundary);
          conn.connect();

          // ここでPOSTパラメータを記述する

		  StringBuffer buff = new StringBuffer();

		  /* パラメータ */
		  buff.append("--" + boundary + "\r\n");
		  buff.append("Content-Disposition: form-data; name=\"email\"\r\n\r\n");
		  buff.append(user);

		  buff.append("\r\n--" + boundary + "\r\n");
		  buff.append("Content-Disposition: form-data; name=\"password\"\r\n\r\n");
		  buff.append(pass);


		  String imgid = "1";
		  buff.append("\r\n--" + boundary + "\r\n");
		  buff.append("Content-Disposition: form-data; name=\"imgid\"\r\n\r\n");
		  buff.append(imgid);

		  buff.append("\r\n--" + boundary + "\r\n");
		  buff.append("Content-Disposition: form-data; name=\"photo\"; filename=\"mm-upload.jpg\";\r\n");
		  buff.append("Content-Type: image/jpg\r\n\r\n");

          DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		  dos.write(buff.toString().getBytes("UTF-8"));

          // Streams the file in 512-byte chunks instead of loading it whole.
          FileInputStream fileInputStream = new FileInputStream(photoPath);

          byte[] buffer = new byte[512];
          int len = 0;

          while( true ) {
            len = fileInputStream.read(buffer);
            if (len <= 0) {
              break;
            }
            dos.write(buffer,0,len);
          }

          dos.writeBytes("\r\n--" + boundary + "--\r\n");

          fileInputStream.close();

          dos.flush();
          dos.close();

        }
        catch (Exception e)
        {
          String msg = e.toString();
          Log.v("DEBUG", msg);
        }

        // サーバーからレスポンスを受け取る
        try {
          int code = conn.getResponseCode();
          Log.v("DEBUG", "3code="+code);

          if(code == HttpURLConnection.HTTP_OK){
            DataInputStream dis = null;
            String text = null;
            try {

                //サーバーから取得したレスポンスを読み出す
                dis = new DataInputStream(conn.getInputStream());
                // Reads the response line by line and discards it; only the success message below
                // is logged.
                while (null != (text = dis.readLine())) {
	              text.concat("");
                }
                dis.close();

              Log.v("DEBUG", String.format("The file %s has been uploaded", photoPath));

            }catch(IOException e){
              e.printStackTrace();
              Log.v("DEBUG", e.toString());
            }
          }

        }
        catch (IOException e)
        {
          e.printStackTrace();
          Log.v("DEBUG", e.toString());
        }

  }

}
