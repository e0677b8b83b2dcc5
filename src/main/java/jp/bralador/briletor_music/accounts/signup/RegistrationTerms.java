/*
 * Shows the policy page, whose URL is a string resource, in a WebView; the back button just closes
 * the activity.
 */
package jp.bralador.briletor_music.accounts.signup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import jp.bralador.briletor_music.R;

public class RegistrationTerms extends Activity
{
	private WebView _webView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_terms);

		_webView = (WebView) findViewById(R.id.webView);
		// A scale of 1 percent starts the page fully zoomed out.
		_webView.setInitialScale(1);
		_webView.loadUrl(getString(R.string.PAGE_POLICY));
	}

	public void onBackClicked(View view)
	{
		finish();
	}
}
