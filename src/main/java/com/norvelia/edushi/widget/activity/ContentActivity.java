/*
 * Displays the article URL passed in the "url" extra and offers comment, favorite and share
 * actions on it. A WebViewClient switches between the loading, error and content views; when a
 * page finishes without error it runs a script that calls JavaScriptKit.setData, filling the
 * title, description and image URL that showShare passes to ShareSDK. Favoriting posts the article
 * id and ticket through HttpUtil on a worker thread, and mHandler carries the reply back to the UI
 * thread as a toast. Links inside the page load in the same WebView, and the back key walks that
 * history.
 */
package com.norvelia.edushi.widget.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.norvelia.edushi.App;
import com.norvelia.edushi.R;
import com.norvelia.edushi.bean.MessageT;
import com.norvelia.edushi.utils.HttpUtil;
import com.norvelia.edushi.widget.components.ExtraWebChromeClient;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("JavascriptInterface")
public class ContentActivity extends Activity {
	private ImageView imagefanhui, iv_pl, iv_sc, iv_fx, iv_quxiao;
	private WebView wv;
	private PopupWindow window;
	private LinearLayout activity_relayout;

	private LinearLayout layout;
	private View contentview;
	private GridView gridView;
	private String url;
	private String title;
	private String description = "";
	private String imgUrl;
	private Context context;
	private App app;

	private RelativeLayout loadingView;
	private RelativeLayout errorView;
	private View bottomLine;

	/**
	 * Parallel arrays: the icon at each index belongs to the share target label at the same index.
	 */
	private int[] pic = { R.drawable.fx_qq, R.drawable.fx_pengyouquan, R.drawable.fx_xinglangweibo };
	private String[] tvname = { "QQ", "微信", "新浪微博" };

	/**
	 * Codes for mHandler's what: SUCCESS shows the server's message, ERR shows a login prompt, and
	 * any other code, including VER, is ignored.
	 */
	protected static final int SUCCESS = 200;
	protected static final int ERR = 500;
	protected static final int VER = 201;

	@SuppressLint({ "HandlerLeak", "ShowToast" })
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				Toast.makeText(ContentActivity.this, msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
				break;
			case ERR:
				Toast.makeText(ContentActivity.this, "您还未登录，请先登录", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		setContentView(R.layout.activity_content);

		context = this;
		app = (App) getApplication();

		layout = (LinearLayout) findViewById(R.id.activity_linerlayout);
		contentview = LayoutInflater.from(context).inflate(R.layout.neirong_popup, null);
		gridView = (GridView) contentview.findViewById(R.id.gv_tubiao);
		bottomLine = findViewById(R.id.bottomLine);

		loadingView = (RelativeLayout) findViewById(R.id.loadingView);
		errorView = (RelativeLayout) findViewById(R.id.errorView);

		wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Page scripts reach JavaScriptKit as window.jsKit; the script run in onPageFinished
		// depends on this name.
		wv.addJavascriptInterface(new JavaScriptKit(), "jsKit");
		imagefanhui = (ImageView) findViewById(R.id.imagefanhui);
		iv_quxiao = (ImageView) contentview.findViewById(R.id.iv_quxiao);
		iv_pl = (ImageView) findViewById(R.id.iv_pl);
		iv_sc = (ImageView) findViewById(R.id.iv_sc);
		iv_fx = (ImageView) findViewById(R.id.iv_fx);

		url = getIntent().getStringExtra("url");
		iv_pl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Works only if the loaded page defines a global scrollToComment function.
				wv.loadUrl("javascript:scrollToComment()");
			}
		});
		iv_sc.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (app.isLogin()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Map<String, Object> params = new HashMap<String, Object>();
							// The article id is everything after the first "id=" in the URL; for
							// example "...?id=42" gives "42".
							params.put("id", url.substring(url.indexOf("id=") + 3, url.length()));
							params.put("ticket", app.getLoginUser().getTicket());
							String message;
							try {
								// 发送HttpPost，返回值
								message = HttpUtil.getMessage(HttpUtil.ROOT_URL + "api/post/doFavorite", params);
								System.out.println(message);
								// Only the reply's message field is used, passed under "message"
								// for the SUCCESS case. If the request or parsing throws, the
								// exception is printed and no toast appears.
								MessageT<?> msg = new Gson().fromJson(message, MessageT.class);
								Message msg2 = new Message();
								Bundle b = new Bundle();
								b.putString("message", msg.getMessage());
								msg2.setData(b);
								msg2.what = SUCCESS;
								mHandler.sendMessage(msg2);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				} else {
					Toast.makeText(ContentActivity.this, "您还未登录，请先登录", Toast.LENGTH_SHORT).show();
				}
			}
		});

		iv_fx.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showShare();
			}
		});
		iv_quxiao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Restores full window alpha and dim before dismissing the share popup.
				WindowManager.LayoutParams lp = ContentActivity.this.getWindow().getAttributes();
				lp.alpha = 1.0f;
				lp.dimAmount = 1.0f;
				ContentActivity.this.getWindow().setAttributes(lp);
				window.dismiss();
			}
		});

		imagefanhui.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// Only URLs under HttpUtil.ROOT_URL get the user's ticket, appended as "&ticket=", so
		// pages from other hosts are loaded without it.
		if (app.getLoginUser() != null && isAppUrl(url)) {
			wv.loadUrl(url + "&ticket=" + app.getLoginUser().getTicket());
		} else {
			wv.loadUrl(url);
		}
		wv.setWebViewClient(new WebViewClient() {
			// Carries a load failure from onReceivedError to onPageFinished so the content views
			// stay hidden after an error.
			private boolean isError = false;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				isError = false;
				if (!isError) {
					wv.setVisibility(View.GONE);
					layout.setVisibility(View.GONE);
					bottomLine.setVisibility(View.GONE);
					loadingView.setVisibility(View.VISIBLE);
					errorView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				isError = true;
				errorView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
				wv.setVisibility(View.GONE);
				layout.setVisibility(View.GONE);
				bottomLine.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!isError) {
					wv.setVisibility(View.VISIBLE);
					layout.setVisibility(View.VISIBLE);
					bottomLine.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.GONE);
					errorView.setVisibility(View.GONE);
					// 读取页面的分享图片、标题和描述，供分享使用
					view.loadUrl("javascript:window.jsKit.setData("
							+ "document.getElementById('shareImg').src, document.title, "
							+ "document.getElementsByName('description')[0].content);");
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links load in this WebView and build history for the back key; unlike the first
				// load, no ticket is added to them.
				view.loadUrl(url);
				return true;
			}
		});

		ExtraWebChromeClient myWebChromeClient = new ExtraWebChromeClient();
		wv.setWebChromeClient(myWebChromeClient);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through history and finishes once none is left; every key returns false, and
		// super.onKeyDown is never called.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	private static boolean isAppUrl(String u) {
		// A null URL counts as not belonging to the app; otherwise this is a plain prefix match.
		return u != null && u.startsWith(HttpUtil.ROOT_URL);
	}

	/**
	 * 调用ShareSDK 时在此方法中实现分享
	 */
	private void showShare() {
		// title, description and imgUrl come from JavaScriptKit; before a page finishes without
		// error they still hold null, "" and null.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setTitle(title);
		oks.setTitleUrl(url);
		oks.setText(description);
		oks.setUrl(url);
		oks.setComment(description);
		oks.setImageUrl(imgUrl);
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(url);
		System.out.println("**************abc***************" + wv);
		oks.show(this);
	}

	class JavaScriptKit {
		@JavascriptInterface
		public void setData(String img, String _title, String des) {
			imgUrl = img;
			title = _title;
			description = des;
		}

	}
}
