/*
 * Hosts a single JavaScript-enabled WebView as the content of a TCActivity, so the page sits under
 * the action bar.
 */
package com.tc;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web page screen: shows extra KEY_TC_TITLE in the bar and loads extra WEBVIEW_URL; back goes
 * back in the page history first.
 */
public class TCWebViewActivity extends TCActivity {
	protected WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		// A missing extra gives null, which the bar shows as an empty title while still becoming
		// visible.
		setTitle(getIntent().getStringExtra("KEY_TC_TITLE"));
		String url = getIntent().getStringExtra("WEBVIEW_URL");
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
