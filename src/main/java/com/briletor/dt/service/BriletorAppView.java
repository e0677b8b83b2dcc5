/*
 * Shows an app's icon with rounded corners and opens its install link when tapped. init puts a
 * bundled icon in place; downloadByAvatarLink then shows a cached image file named by the link's
 * hash, or starts a DownloadTask. onCompleted also starts a DownloadTask when a service returns an
 * avatar path. The task fetches the bitmap in the background, then crops it, rounds it and shows
 * it on the UI thread. _connection and _connecting are shared between the task and cleanUp.
 */
package com.briletor.dt.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.briletor.dt.R;
import com.briletor.dt.service.data.BriletorApp;
import com.briletor.dt.service.data.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BriletorAppView extends ImageView implements
		View.OnClickListener, ServiceListener {

	/**
	 * Source of the install link read by onClick; set through setBriletorApp.
	 */
	BriletorApp _briletorApp;
	Context _context;
	String _id;
	/**
	 * Lets the inner DownloadTask set the image on this view.
	 */
	BriletorAppView _self;
	Service _serviceGetPath;
	Bitmap _bitmap;
	boolean _connecting;
	HttpURLConnection _connection;
	boolean _isReadyLoad;
	private boolean[] _listSelected;

	public BriletorAppView(Context context) {
		super(context);
		init(context);
	}

	public void setBriletorApp(BriletorApp briletorApp) {
		_briletorApp = briletorApp;
	}

	public BriletorAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	/**
	 * Called from both constructors, so the rounded placeholder icon (corner radius 10) shows
	 * until a real image arrives.
	 */
	public void init(Context context) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
		Bitmap roundedCorner = Util.getRoundedCornerBitmap(bitmap, 10);
		setImageBitmap(roundedCorner);
		_context = context;
		setBackgroundColor(Color.TRANSPARENT);
		setClickable(true);
		setOnClickListener(this);
		_self = this;
	}

	public boolean _isReadyLoad() {
		return _isReadyLoad;
	}

	public void downloadByAvatarLink(String aLink) {
		String directory = _context.getCacheDir().toString();

		// The cache file name is the link's hash inside the app cache directory, so the same link
		// always maps to the same file.
		_id = Util.hashString(aLink);
		String filename = directory + "/" + _id;

		File fileSaved = new File(filename);

		// A cached image is shown as decoded, without the 80x80 crop and rounding that downloaded
		// images get.
		if (fileSaved.exists()) {
			_bitmap = BitmapFactory.decodeFile(filename);
			this.setImageBitmap(_bitmap);
			_isReadyLoad = true;
		} else {
			// A null or blank link starts no download and leaves the placeholder in place.
			if (aLink != null && aLink.trim().length() > 0)
				new DownloadTask().execute(aLink);
		}

	}

	public class DownloadTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				URL url = new URL(params[0]);
				_connection = (HttpURLConnection) url.openConnection();
				_connection.setRequestMethod("GET");
				_connection.setDoInput(true);
				_connection.setDoOutput(false);

				// Any response other than 200, or any exception, makes the task return null, so
				// onPostExecute keeps the current image.
				if (_connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = new BufferedInputStream(_connection
							.getInputStream());
					_bitmap = BitmapFactory.decodeStream(in);
					return _bitmap;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block runs after the stream has been decoded, so disconnecting here
				// does not cut the read short.
				cleanUp();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap buff) {
			super.onPostExecute(buff);
			String filepath = "";

			if (buff != null) {
				try{
				// The image is cropped to 80x80 and then given corners of radius 10; buff and the
				// cropped bitmap are each recycled right after the next bitmap is built from them.
				Bitmap croppedBitmap = Util.cropBitmap(buff, 80, 80);
				buff.recycle();
				Bitmap outBitmap = Util.getRoundedCornerBitmap(croppedBitmap,10);
				croppedBitmap.recycle();
				_self.setImageBitmap(outBitmap);
				_isReadyLoad = true;
				}catch (Exception e)
				{
					e.printStackTrace();
				}
				 finally {
					File fileSaved = new File(filepath);
					if (fileSaved.exists()) {
						cleanUp();
					}
				}
			}
		}
	}

	public boolean isConnecting() {
		return _connecting;
	}

	private void cleanUp() {
		if (_connection != null) {
			try {
				_connection.disconnect();
			} catch (Exception ignore) {
			}
			_connection = null;
		}
		_connecting = false;
	}

	@Override
	public void onCompleted(Service service, ServiceResponse result) {
		ServiceAction action = result.getAction();

		// Only a successful ActionGetAvatarPath response triggers a download; the string form of
		// its data is used as the link.
		if (action == ServiceAction.ActionGetAvatarPath && result.isSuccess()) {
			String avLink = result.getData().toString();
			if (avLink != null && !avLink.isEmpty())
				new DownloadTask().execute(avLink);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (_serviceGetPath != null)
			_serviceGetPath.stop();

		if (_connecting)
			cleanUp();

		super.finalize();
	}

	/**
	 * setBriletorApp must be called before a click, because the install link is read from
	 * _briletorApp.
	 */
	@Override
	public void onClick(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Throws if _briletorApp is null, because the link is read from it.
		Uri	 u = Uri.parse(_briletorApp._installLink);
		i.setData(u);
		this.getContext().startActivity(i);
	}

	private void gotoProfile() {
	}
}
