/*
 * Hosts a WebView on the URL passed in EXTRA_URL and watches each navigation. The first navigation
 * to a URL beginning with CALLBACK_URL ends the activity with RESULT_OK and the verifier query
 * parameter; any other URL loads normally in the view.
 */
package com.ralvilio.matrix_exits.free;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the Twitter sign-in page given as EXTRA_URL. When the page goes on to the app's callback,
 * the oauth_verifier is handed back as the result.
 */
public class WebViewActivity extends Activity {
	public static final String EXTRA_URL = "extra_url";
	static final String CALLBACK_URL = "oauth://t4jnearest";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		setTitle("Sign in to Twitter");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the callback URL itself; a missing
				// oauth_verifier parameter puts a null extra in the result.
				if(url.startsWith(CALLBACK_URL)) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("oauth_verifier", Uri.parse(url).getQueryParameter("oauth_verifier"));
					setResult(RESULT_OK, resultIntent);
					finish();
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}
}
