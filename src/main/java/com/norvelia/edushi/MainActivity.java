/*
 * Main screen, which shows news pages in a WebView beside a sliding side menu. Two tab buttons
 * swap which page is loaded, and the menu rows open other activities, some only after login. On
 * start, autoLogin sends saved credentials on a background thread; on success it stores the user
 * and avatar in App and posts SUCCESS to mHandler, which fills the header views on the main
 * thread. The WebView client routes taps: links containing "detail" open ContentActivity, and
 * portal links on the news host get the user's ticket appended. onRestart re-reads login state
 * from App because other activities may have changed it.
 */
package com.norvelia.edushi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.edushi.bean.MessageT;
import com.norvelia.edushi.bean.UserBean;
import com.norvelia.edushi.utils.HttpUtil;
import com.norvelia.edushi.widget.activity.AboutActivity;
import com.norvelia.edushi.widget.activity.CollectionActivity;
import com.norvelia.edushi.widget.activity.ContentActivity;
import com.norvelia.edushi.widget.activity.HistoryActivity;
import com.norvelia.edushi.widget.activity.LoginActivity;
import com.norvelia.edushi.widget.activity.PersonalCenterActivity;
import com.norvelia.edushi.widget.activity.SuggestionActivity;
import com.norvelia.edushi.widget.activity.VersionActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

	private SlidingMenui slidingMenu;
	private RelativeLayout rlCollection, rlHistory, rlSuggestion, rlAbout,
			rlVersion;
	
	private ImageView image1;
	private TextView text1;
	private App app;
	protected static final int ERR = 500;
	/**
	 * Only code that mHandler acts on; autoLogin sends it after a successful login.
	 */
	protected static final int SUCCESS = 200;
	protected static final int GET_IMAGE = 300;

	private RelativeLayout xinwens;// 新闻
	private ImageView xinwen_imageview;
	private TextView xinwen_textview;
	private RelativeLayout wanles;// 玩乐
	private ImageView wanle_imageview;
	private TextView wanle_textview;
	private WebView webview;
	protected static final int VER = 201;
	@SuppressLint({ "HandlerLeak", "ShowToast" })
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bitmap bitmap;
			switch (msg.what) {

			case SUCCESS:
				bitmap = app.getUserImageBitmap();
				image1.setImageBitmap(bitmap);
				// Safe to dereference here because SUCCESS is only sent after setLoginUser has
				// stored a user.
				text1.setText(app.getLoginUser().getUser_nicename());
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		slidingMenu = (SlidingMenui) findViewById(R.id.id_menu);

		rlCollection = (RelativeLayout) findViewById(R.id.rlCollection);
		rlHistory = (RelativeLayout) findViewById(R.id.rlHistory);
		rlSuggestion = (RelativeLayout) findViewById(R.id.rlSuggestion);
		rlAbout = (RelativeLayout) findViewById(R.id.rlAbout);
		rlVersion = (RelativeLayout) findViewById(R.id.rlVersion);
		image1 = (ImageView) findViewById(R.id.image);
		text1 = (TextView) findViewById(R.id.textView00);

		xinwens = (RelativeLayout) findViewById(R.id.xinwens);// 新闻
		xinwen_imageview = (ImageView) findViewById(R.id.xinwen_imageview);
		xinwen_textview = (TextView) findViewById(R.id.xinwen_textview);
		wanles = (RelativeLayout) findViewById(R.id.wanles);// 玩乐
		wanle_imageview = (ImageView) findViewById(R.id.wanle_imageview);
		wanle_textview = (TextView) findViewById(R.id.wanle_textview);
		

		app = (App) getApplication();

		// 新闻
		xinwen_imageview.setImageResource(R.drawable.xinwenliang);
		xinwen_textview.setTextColor(Color.parseColor("#FF9224"));
		// Each tab click highlights its own icon and text in orange, greys out the other tab, and
		// loads that tab's page into the same WebView.
		xinwens.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				wanle_imageview.setImageResource(R.drawable.zimeiti_hui);
				wanle_textview.setTextColor(Color.parseColor("#82858b"));

				xinwen_imageview.setImageResource(R.drawable.xinwenliang);
				xinwen_textview.setTextColor(Color.parseColor("#FF9224"));
				webview.loadUrl("https://news.example/");
				
			}
		});
		// 玩乐
		wanles.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				xinwen_imageview.setImageResource(R.drawable.xinwenhui);
				xinwen_textview.setTextColor(Color.parseColor("#82858b"));
				

				wanle_imageview.setImageResource(R.drawable.zimeiti_liang);
				wanle_textview.setTextColor(Color.parseColor("#FF9224"));
				webview.loadUrl("https://news.example/portal/index/wemedia");
			}
		});

		rlCollection.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login-gated menu rows follow one pattern: mark this row with the highlight
				// background, clear the others with resource 0, then open the screen; when logged
				// out, only a toast is shown.
				if (app.isLogin()) {
					rlCollection.setBackgroundResource(R.drawable.cehua_dianji);
					rlHistory.setBackgroundResource(0);
					rlSuggestion.setBackgroundResource(0);
					rlAbout.setBackgroundResource(0);
					rlVersion.setBackgroundResource(0);
					Intent intent = new Intent(MainActivity.this,
							CollectionActivity.class);
					startActivityForResult(intent, 1);
				} else {
					Toast.makeText(getBaseContext(), "请先登录", Toast.LENGTH_SHORT).show();
				}
			}
		});

		rlSuggestion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (app.isLogin()) {
					rlSuggestion
							.setBackgroundResource(R.drawable.cehua_dianji);
					rlCollection.setBackgroundResource(0);
					rlAbout.setBackgroundResource(0);
					rlHistory.setBackgroundResource(0);
					rlVersion.setBackgroundResource(0);
					Intent intent = new Intent(MainActivity.this,
							SuggestionActivity.class);
					startActivityForResult(intent, 1);
				} else {
					Toast.makeText(getBaseContext(), "请先登录", Toast.LENGTH_SHORT).show();
				}

			}
		});
		rlAbout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rlAbout.setBackgroundResource(R.drawable.cehua_dianji);
				rlCollection.setBackgroundResource(0);
				rlSuggestion.setBackgroundResource(0);
				rlHistory.setBackgroundResource(0);
				rlVersion.setBackgroundResource(0);
				Intent intent = new Intent(MainActivity.this,
						AboutActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		// Shared by avatar and nickname: logged-in users go to the personal center with request
		// code GET_IMAGE, and everyone else goes to login with request code 1.
		OnClickListener loginListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (app.isLogin()) {
					Intent intent = new Intent(MainActivity.this,
							PersonalCenterActivity.class);
					startActivityForResult(intent, GET_IMAGE);
				} else {
					Intent intent = new Intent(MainActivity.this,
							LoginActivity.class);
					startActivityForResult(intent, 1);
				}
			}
		};
		image1.setOnClickListener(loginListener);
		text1.setOnClickListener(loginListener);
		rlHistory.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (app.isLogin()) {
					rlHistory.setBackgroundResource(R.drawable.cehua_dianji);
					rlCollection.setBackgroundResource(0);
					rlSuggestion.setBackgroundResource(0);
					rlAbout.setBackgroundResource(0);
					rlVersion.setBackgroundResource(0);
					Intent intent = new Intent(MainActivity.this,
							HistoryActivity.class);
					// The title and relative path tell HistoryActivity what to show.
					intent.putExtra("title", "历史");
					intent.putExtra("url", "portal/index/history");
					startActivityForResult(intent, 1);
				} else {
					Toast.makeText(getBaseContext(), "请先登录", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});

		rlVersion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rlVersion.setBackgroundResource(R.drawable.cehua_dianji);
				rlCollection.setBackgroundResource(0);
				rlSuggestion.setBackgroundResource(0);
				rlAbout.setBackgroundResource(0);
				rlHistory.setBackgroundResource(0);
				Intent intent = new Intent(MainActivity.this,
						VersionActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setSupportZoom(false);
		webview.getSettings().setJavaScriptEnabled(true);
		WebSettings settings = webview.getSettings();
		// Wide viewport with overview mode scales the page to fit the screen width.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		// 证书错误时取消加载
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				handler.cancel();
			}

		});
		// Opens the news tab's page, matching the highlighted tab state set above.
		webview.loadUrl("https://news.example/");

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String ticket = "";
				// Skips the 6 letters of "ticket" plus one more character. Example: for
				// "portal/x?ticket=abc", indexOf points at the 't', +7 lands on 'a', giving "abc".
				if (url.contains("ticket"))
					ticket += url.substring(url.indexOf("ticket")+7, url.length());
				
				// Non-detail portal pages stay in this WebView; a ticket is appended only when a
				// user is logged in, the URL carries no ticket value, and the host matches the
				// news host.
				if (url.contains("portal") && !url.contains("detail")){
					// 登录后为没有 ticket 的链接补上登录票据
					if (app.getLoginUser()!=null && ticket.equals("") && isNewsHost(url)){
						// If "ticket" already appears with an empty value, the user's ticket is
						// concatenated directly; otherwise "?ticket=" or "&ticket=" is added,
						// depending on whether a query string exists. Example: "portal/index?id=2"
						// becomes "portal/index?id=2&ticket=T".
						String _url = url + (url.contains("ticket") ? "" : (url.contains("?") ? "&" : "?") + "ticket=")
								+ app.getLoginUser().getTicket();
						webview.loadUrl(_url);
						
					}else
						webview.loadUrl(url);
				}else if (url.contains("detail")){
					Intent intent = new Intent(MainActivity.this, ContentActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}else
					webview.loadUrl(url);
				// Returning true tells the WebView that navigation was handled here, so it does
				// not load the original URL itself.
				return true;
			}
		});
		
		autoLogin();
	}

	private void autoLogin() {
		final SharedPreferences sp = getSharedPreferences("EdushiApp",
				Context.MODE_PRIVATE);

		final String mobile = sp.getString("mobile", "");
		final String password = sp.getString("password", "");
		// Runs only when both saved values are non-empty; otherwise the header keeps its
		// logged-out state.
		if (!mobile.equals("") && !password.equals("")) {

			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, Object> params = new HashMap<>();
					params.put("mobile", mobile);
					params.put("password", password);
					try {
						String message = HttpUtil.getMessage(
								"https://news.example/api/user/doLogin", params);
						Gson gson = new Gson();
						MessageT<UserBean> obj = gson.fromJson(message,
								new TypeToken<MessageT<UserBean>>() {
								}.getType());
						// The response is parsed as a status flag plus a data list, and the first
						// element is taken as the logged-in user.
						if (obj.isStatus()) {
							App app = (App) getApplication();
							app.setLogin(true);
							app.setLoginUser(obj.getData().get(0));
							System.out.println("autoLogin: "
									+ app.getLoginUser().getUser_nicename());
							// Fetched on this same background thread because returnBitMap does
							// blocking network I/O.
							Bitmap bitmap = returnBitMap("http://news.example/user/public/avatar/id/"
									+ app.getLoginUser().getId());
							app.setUserImageBitmap(bitmap);
							Message messages = new Message();
							messages.what = SUCCESS;
							mHandler.sendMessage(messages);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	protected void onRestart() {
		super.onRestart();
		System.out.println("Restart====================");
		if (app.isLogin()) {
			// A logged-in user is assumed to have a stored UserBean, since login and user are set
			// together.
			text1.setText(app.getLoginUser().getUser_nicename());
		} else
			text1.setText("未登录");

		if (app.getUserImageBitmap() != null) {
			image1.setImageBitmap(app.getUserImageBitmap());
		} else
			image1.setImageResource(R.drawable.yonghu_cehua);
	}
	
	public void toggleMenu(View view) {
		slidingMenu.toggle();

	}

	private boolean isNewsHost(String url) {
		// Host comparison ignores case; a URL with no host gives null, and equalsIgnoreCase(null)
		// returns false.
		String host = Uri.parse(url).getHost();
		return "news.example".equalsIgnoreCase(host);
	}

	/**
	 * Blocking download and decode; returns null on an IOException or when the bytes are not a
	 * decodable image.
	 */
	public Bitmap returnBitMap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	

}
