/*
 * Shows a titled full-screen WebView that loads a page built from the "url" extra, switching
 * between the loading, error and content views as pages load. Links containing "detail" open
 * ContentActivity instead. Both the on-screen back arrow and the hardware back key step back
 * through WebView history before closing the screen.
 */
package com.norvelia.edushi.widget.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvelia.edushi.App;
import com.norvelia.edushi.R;
import com.norvelia.edushi.widget.components.ExtraWebChromeClient;

/**
 * 全屏搜索
 */
public class SearchActivity extends Activity {
	private ImageView ivSearchBack;
	private TextView tvSearchTitle;
	private App app;
	private WebView wvSearch;
	private View loadingView;
	private View errorView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		app = (App) getApplication();
		
		loadingView = findViewById(R.id.loadingView);
		errorView = findViewById(R.id.errorView);

		ivSearchBack = (ImageView) findViewById(R.id.ivSearchBack);
		tvSearchTitle = (TextView) findViewById(R.id.tvSearchTitle);
		tvSearchTitle.setText(getIntent().getStringExtra("title"));
		ivSearchBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (wvSearch.canGoBack()) {
					wvSearch.goBack();
				} else {
					finish();
				}
			}
		});

		wvSearch = (WebView) findViewById(R.id.wvSearch);
		wvSearch.getSettings().setJavaScriptEnabled(true);
		wvSearch.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wvSearch.setWebViewClient(new WebViewClient() {
			// The flag is set by onReceivedError and cleared at each page start, so onPageFinished
			// shows the page only when the current load reported no error.
			private boolean isError = false;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Because the flag was just cleared, the loading view is always shown here and the
				// WebView stays hidden until the page finishes.
				isError = false;
				if (!isError) {
					wvSearch.setVisibility(View.GONE);
					errorView.setVisibility(View.GONE);
					loadingView.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				this.isError = true;
				wvSearch.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!isError) {
					wvSearch.setVisibility(View.VISIBLE);
					errorView.setVisibility(View.GONE);
					loadingView.setVisibility(View.GONE);
				}
			}

			// Returning true means the WebView never loads the URL by itself. Any URL containing
			// "detail" anywhere goes to ContentActivity, and every other URL is loaded explicitly
			// in this WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("======searchUrl: "+url);
				if (url.contains("detail")) {
					Intent intent = new Intent(SearchActivity.this,
							ContentActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				} else {
					view.loadUrl(url);
				}
				return true;
			}

		});
		
		
		ExtraWebChromeClient myWebChromeClient = new ExtraWebChromeClient();
		wvSearch.setWebChromeClient(myWebChromeClient);
		
		// The extra is appended to the fixed prefix; if it is missing, string concatenation
		// appends the text null.
		wvSearch.loadUrl("http://app.example/"
				+ getIntent().getStringExtra("url"));
	}

	/**
	 * Consumes the back key while the WebView has history; otherwise the default handling applies,
	 * which normally closes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && wvSearch.canGoBack()) {
			wvSearch.goBack();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

}
