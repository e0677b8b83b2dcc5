package com.briletor.dt.web;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briletor.dt.R;

/**
 * Base of the web screens: a title bar, a toolbar (back, refresh, the notification badge and the
 * profile button) and the WebView that shows the pages. Links open inside the WebView.
 */
public class WebBriletorActivity extends Activity {
	protected WebView _webView;
	/** Shows the notification badge when the screen resumes. */
	protected boolean showBadge;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dream_town_layout);
		_webView = (WebView) findViewById(R.id.web_engine);
		_webView.setWebViewClient(new WebViewClient());
	}

	@Override
	public void onResume() {
		super.onResume();
		findViewById(R.id.idNotify).setVisibility(showBadge ? View.VISIBLE : View.GONE);
	}

	public void onBackClicked(View view) {
		if (_webView.canGoBack())
			_webView.goBack();
		else
			finish();
	}

	public void onRefreshClicked(View view) {
		_webView.reload();
	}

	public void onProfileClicked(View view) {
	}
}
