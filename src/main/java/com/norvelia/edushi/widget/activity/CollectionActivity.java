/*
 * Shows the logged-in user's favorites page in a WebView and opens each tapped link in
 * ContentActivity instead of navigating in place. A WebViewClient switches between the loading,
 * error and page views as a load starts, fails or finishes. The back image and the back key both
 * step back through WebView history before closing. The page URL carries the user's ticket, so
 * getLoginUser must return a user when the activity is created.
 */
package com.norvelia.edushi.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvelia.edushi.App;
import com.norvelia.edushi.R;
import com.norvelia.edushi.utils.HttpUtil;
import com.norvelia.edushi.widget.components.ExtraWebChromeClient;

public class CollectionActivity extends Activity {
	private ImageView imagefanhui;
	private WebView wvCollection;
	private TextView tvtoubu;
	private App app;

	private View loadingView;
	private View errorView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		setContentView(R.layout.activity_collection);

		loadingView = findViewById(R.id.loadingView);
		errorView = findViewById(R.id.errorView);
		imagefanhui = (ImageView) findViewById(R.id.imagefanhui);
		tvtoubu = (TextView) findViewById(R.id.tvtoubu);
		wvCollection = (WebView) findViewById(R.id.wvCollection);
		wvCollection.getSettings().setJavaScriptEnabled(true);
		wvCollection.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		app = (App) getApplication();

		wvCollection.setWebViewClient(new WebViewClient() {
			// isError carries a failure from onReceivedError to onPageFinished, which still fires
			// after a failed load; without it the page would be shown over the error view.
			private boolean isError = false;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Reset at each page start so a failure on an earlier load does not hide the next
				// successful one.
				isError = false;
				if (!isError) {
					wvCollection.setVisibility(View.GONE);
					errorView.setVisibility(View.GONE);
					loadingView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				isError = true;
				wvCollection.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!isError) {
					wvCollection.setVisibility(View.VISIBLE);
					errorView.setVisibility(View.GONE);
					loadingView.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent(CollectionActivity.this, ContentActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
				// Returning true stops the WebView from loading the link itself; the URL goes to a
				// new ContentActivity in the "url" extra, so this list page stays in place.
				return true;
			}
		});

		ExtraWebChromeClient myWebChromeClient = new ExtraWebChromeClient();
		wvCollection.setWebChromeClient(myWebChromeClient);

		// The user's ticket is sent as a query parameter so the server can tell whose favorites to
		// list.
		wvCollection.loadUrl(HttpUtil.ROOT_URL + "portal/index/collect?ticket=" + app.getLoginUser().getTicket());
		tvtoubu.setText("收藏");
		imagefanhui.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (wvCollection.canGoBack()) {
					wvCollection.goBack();
				} else {
					finish();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed only while history remains; otherwise default handling closes
		// the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wvCollection.canGoBack()) {
			wvCollection.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
