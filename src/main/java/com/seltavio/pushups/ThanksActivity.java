/*
 * Shows a thanks web page in a WebView, with a progress bar that disappears once loading reaches
 * 100 percent. Links clicked in the page open in the same WebView, and the back key opens
 * OptionsActivity and finishes this screen.
 */
package com.seltavio.pushups;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.seltavio.common.Analytics;

/**
 * 关于界面
 */
public class ThanksActivity extends AppCompatLanguageActivity{
	private static boolean pendingLinkOpen = false;

	private ProgressBar progressBar;
	private WebView webView;
	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FEATURE_PROGRESS has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.more);

		if (fallbackMode) {
			return;
		}

		progressBar = (ProgressBar) findViewById(R.id.More_pb);

		webView = (WebView) findViewById(R.id.More_webView);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// GONE is never undone, so pages loaded later through links show no progress bar.
				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {

			// Loading the URL here and returning true keeps navigation inside this WebView instead
			// of passing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		WebSettings webSettings = webView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);

		webView.loadUrl("https://pushups.example/website/app/language/thanks_pushups.html");
		if (pendingLinkOpen) {
			String url = "https://pushups.example/website/app/language/thanks_pushups.html";
			go(url);
			pendingLinkOpen = false;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			goToOptions();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goToOptions() {
		Intent intent = new Intent(this, OptionsActivity.class);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Hands the URL to whatever app handles ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK starts that app in
	 * its own task.
	 */
	public void go(String url) {
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.setData(uri);
		startActivity(it);
	}

	public void onStart() {
		super.onStart();
		Analytics.sendScreen(this, "Thanks");
	}
}
