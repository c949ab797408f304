/*
 * Shows the care web page in a WebView and switches between a loading view, an error view and the
 * page itself as each load runs. Links the page follows open in ContentActivity instead of loading
 * in place. The start URL carries the ticket of App's logged-in user when there is one, and no
 * ticket otherwise. The ibEnter button toggles the host MainUI's sliding menu.
 */
package com.norvelia.edushi.widget.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvelia.edushi.App;
import com.norvelia.edushi.MainUI;
import com.norvelia.edushi.R;
import com.norvelia.edushi.widget.activity.ContentActivity;
import com.norvelia.edushi.widget.components.ExtraWebChromeClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 关怀
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class CareFragmentPager extends Fragment {
	@ViewInject(R.id.loadingView)
	private View loadingView;
	@ViewInject(R.id.errorView)
	private View errorView;

	private App app;

	/**
	 * WebView
	 */
	@ViewInject(R.id.wvCare)
	private WebView wvCare;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The application object is cast to App, so the app must run with App as its application
		// class.
		app = (App) getActivity().getApplication();
		return inflater.inflate(R.layout.fragment_ui_main_care_pager, null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fills the @ViewInject fields and binds enter to ibEnter; it must run before wvCare,
		// errorView or loadingView are touched below.
		ViewUtils.inject(this, view);

		wvCare.getSettings().setJavaScriptEnabled(true);
		wvCare.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		wvCare.setWebViewClient(new WebViewClient() {

			// Tracks whether the current load failed; onPageStarted clears it so an earlier
			// failure does not hide a later successful page.
			private boolean isError = false;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				isError = false;
				if (!isError) {
					wvCare.setVisibility(View.GONE);
					errorView.setVisibility(View.GONE);
					loadingView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// The flag is set so that a following onPageFinished keeps the error view instead
				// of revealing the WebView.
				isError = true;
				wvCare.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!isError) {
					wvCare.setVisibility(View.VISIBLE);
					errorView.setVisibility(View.GONE);
					loadingView.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from navigating, so it stays on the care page
				// while the URL opens in ContentActivity under the url extra.
				Intent intent = new Intent(getActivity(), ContentActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
				return true;
			}
		});
		ExtraWebChromeClient myWebChromeClient = new ExtraWebChromeClient();
		wvCare.setWebChromeClient(myWebChromeClient);

		if (app.getLoginUser() != null) {
			wvCare.loadUrl("https://app.example/portal/index/care?ticket="
					+ app.getLoginUser().getTicket());
		} else {
			wvCare.loadUrl("http://app.example/portal/index/care");
		}

	}

	@OnClick(R.id.ibEnter)
	public void enter(View view) {
		((MainUI) getActivity()).slidingMenu.toggle();
	}

	public WebView getWvCare() {
		return wvCare;
	}

	/**
	 * The client above reads the wvCare field on each callback, so a view passed here becomes the
	 * one it shows and hides.
	 */
	public void setWvCare(WebView wvCare) {
		this.wvCare = wvCare;
	}

}
