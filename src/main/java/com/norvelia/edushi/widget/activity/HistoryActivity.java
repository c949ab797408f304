/*
 * Shows a web page inside a WebView, loading the path passed as the "url" extra from the app host.
 * For a logged-in user, the user's ticket is appended as a query parameter. A WebViewClient
 * switches between the loading, error and page views. It sends each link the user follows to
 * ContentActivity instead of navigating here. The back image and the back key both step back
 * through the WebView history before leaving.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvelia.edushi.App;
import com.norvelia.edushi.R;
import com.norvelia.edushi.widget.components.ExtraWebChromeClient;

public class HistoryActivity extends Activity {
	private WebView wv_lishi;
	private ImageView imagefanhui;
	private View loadingView;
	private View errorView;
	private TextView tvHistoryTitle;
	private App app;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  //去除标题  
		setContentView(R.layout.activity_history);
		wv_lishi=(WebView)findViewById(R.id.wv_lishi);
		loadingView = findViewById(R.id.loadingView);
		errorView = findViewById(R.id.errorView);
		imagefanhui=(ImageView)findViewById(R.id.imagefanhui);
		tvHistoryTitle = (TextView) findViewById(R.id.tvHistoryTitle);
		
		tvHistoryTitle.setText(getIntent().getStringExtra("title"));
		app = (App) getApplication();
		
		
		//让网页支持JavaScript脚本 
		WebSettings settings = wv_lishi.getSettings(); 
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		ExtraWebChromeClient myWebChromeClient = new ExtraWebChromeClient();
		wv_lishi.setWebChromeClient(myWebChromeClient);

		// Logged-in and anonymous users get different URLs: only the first carries the ticket, and
		// they use https and http respectively.
		if (app.isLogin()) {
			wv_lishi.loadUrl("https://app.example/" + getIntent().getStringExtra("url") + "?ticket="
					+ app.getLoginUser().getTicket());
		} else {
			wv_lishi.loadUrl("http://app.example/" + getIntent().getStringExtra("url"));
		}
		wv_lishi.setWebViewClient(new WebViewClient() {
			// Set by onReceivedError and reset at each page start; it keeps onPageFinished from
			// replacing the error view with the failed page.
			private boolean isError = false;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				isError = false;
				if (!isError) {
					wv_lishi.setVisibility(View.GONE);
					errorView.setVisibility(View.GONE);
					loadingView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				isError = true;
				wv_lishi.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!isError) {
					wv_lishi.setVisibility(View.VISIBLE);
					errorView.setVisibility(View.GONE);
					loadingView.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent(HistoryActivity.this,
						ContentActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);

				return true;
			}

		});
		//返回
		imagefanhui.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View arg0) {
				if (wv_lishi.canGoBack()) {
					wv_lishi.goBack();// 返回上一页面
				} else {
					finish();
				}
			}
		});

	}
	/**
	 * 设置webView所承载的Activity在用户点击返回键的时候处理逻辑
	 * ，如果不设置，用户点击返回键值会返回到主界面
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes back in web history only when there is history; otherwise default
		// handling closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv_lishi.canGoBack()) {
			wv_lishi.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	

		
}
