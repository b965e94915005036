package com.seltavio.pushups;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * The more-apps page: ThanksActivity's web screen showing another page of the same site.
 */
public class More extends ThanksActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (fallbackMode) {
			return;
		}
		((WebView) findViewById(R.id.More_webView)).loadUrl("https://pushups.example/website/app/more_apps.html");
	}
}
