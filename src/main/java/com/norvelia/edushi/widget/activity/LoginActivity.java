/*
 * Runs the login screen, which has two ways in: phone number and password, or authorization
 * through one of three ShareSDK platforms. For a password login, onClick reads the fields and
 * sendMessage posts them on a background thread. The reply is parsed with Gson, the user is stored
 * in App, the credentials are saved and the avatar is downloaded. For a platform login, a grid tap
 * goes to thirdLogin, the SDK calls onComplete, and a second thread sends the platform identity to
 * the server. Both paths share one progress dialog and report through mHandler, which dismisses it
 * and either toasts or opens PersonalCenterActivity.
 */
package com.norvelia.edushi.widget.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.norvelia.edushi.App;
import com.norvelia.edushi.R;
import com.norvelia.edushi.bean.MessageT;
import com.norvelia.edushi.bean.UserBean;
import com.norvelia.edushi.utils.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CutPasteId")
public class LoginActivity extends Activity implements View.OnClickListener,
		PlatformActionListener {

	private Button btn_zhuce;
	private Button btn_login;
	private EditText edname;
	private EditText edpwd;
	private ImageView imagefanhui;
	private App app;
	private Button btn_wangjimima;
	private ProgressBar pb_wait;
	/**
	 * One dialog serves both login paths: it is created lazily, reused, and every handler case
	 * except default dismisses it.
	 */
	private ProgressDialog pdWaiting;
	private GridView gridView;
	private TextView tvtoubu;
	/**
	 * These codes go into msg.what so that background threads can tell mHandler which outcome to
	 * show on the main thread.
	 */
	protected static final int ERR = 500;
	protected static final int SUCCESS = 200;
	protected static final int VER = 201;
	private static final int MSG_ACTION_CALLBACK = 300;
	private static final int LOGIN_SUCCESS = 400;
	private String userName;
	/**
	 * token, userId, userIcon and userName are filled by onComplete and read afterwards by the
	 * upload thread it starts.
	 */
	private String token;
	private String userId;
	private String userIcon;
	/**
	 * Becomes "1" for QQ, "2" for Wechat or "3" for SinaWeibo; for any other platform name it
	 * keeps its earlier value, which is null at first.
	 */
	private String TYPE;
	/**
	 * Has the same value, 300, as MSG_ACTION_CALLBACK, so handleMessage treats a message with
	 * either code the same way.
	 */
	protected static final int QQSUCCESS = 300;
	protected static final int MSG_AUTH_CANCEL = 800;

	@SuppressLint({ "HandlerLeak", "ShowToast" })
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 登录成功
			case SUCCESS:
				if (pdWaiting != null) {
					pdWaiting.dismiss();
				}
				// 界面跳转
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, PersonalCenterActivity.class);
				startActivity(intent);
				Toast.makeText(getBaseContext(), "登录成功", Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			// 登录失败
			case VER:
				if (pdWaiting != null) {
					pdWaiting.dismiss();
				}
				Toast.makeText(getBaseContext(), "账号或密码有误,请重新输入", Toast.LENGTH_SHORT)
						.show();
				break;
			// 连接超时
			case ERR:
				if (pdWaiting != null) {
					pdWaiting.dismiss();
				}
				Toast.makeText(getBaseContext(), "连接超时，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			// Goes to the personal center just like SUCCESS, but shows no toast.
			case MSG_ACTION_CALLBACK:
				if (pdWaiting != null) {
					pdWaiting.dismiss();
				}
				Intent intent1 = new Intent();
				intent1.setClass(LoginActivity.this, PersonalCenterActivity.class);
				startActivity(intent1);
				finish();
				break;
			// Sent by the platform login thread after App holds the user and avatar.
			case LOGIN_SUCCESS:
				if (pdWaiting != null) {
					pdWaiting.dismiss();
				}
				Toast.makeText(getBaseContext(), "登陆成功", Toast.LENGTH_SHORT)
						.show();
				Intent intent2 = new Intent();
				intent2.setClass(LoginActivity.this, PersonalCenterActivity.class);
				startActivity(intent2);
				finish();
				break;
			// Posted by onCancel; it only dismisses the dialog and leaves the screen as it was.
			case MSG_AUTH_CANCEL: {
				// 取消授权
				if (pdWaiting != null) {
					pdWaiting.dismiss();
				}
			}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Parallel to menu_image_array, so index i pairs a label with its icon; the order must match
	 * the positions in MyOnItemClickListener (0 Wechat, 1 QQ, 2 SinaWeibo).
	 */
	String[] menu_name_array = { "微信账号", "QQ账号", "新浪微博" };
	int[] menu_image_array = { R.drawable.fx_pengyouquan, R.drawable.fx_qq,
			R.drawable.fx_xinglangweibo };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化分享SDK
		ShareSDK.initSDK(this);
		// Android requires requestWindowFeature to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = (App) getApplication();
		setContentView(R.layout.activity_login);
		// 初始化控件
		chushihua();
		imagefanhui.setOnClickListener(this);
		btn_zhuce.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		btn_wangjimima.setOnClickListener(this);
		gridView.setOnItemClickListener(new MyOnItemClickListener());
		tvtoubu.setText("登录");

		initGridView();
	}

	// 第三方平台授权登录
	private void thirdLogin(Platform pf) {
		System.out.println("**thirdLogin*****name:" + pf.getName());
		// If an authorization is already stored, it is removed so that authorize runs again and
		// onComplete reads fresh PlatformDb values.
		if (pf.isValid()) {
			pf.removeAccount();
		}
		pf.SSOSetting(false);
		pf.setPlatformActionListener(this);
		pf.authorize();
		// The dialog is shown after authorize starts and stays up until onComplete, onCancel or
		// onError posts a code to mHandler.
		if (pdWaiting == null) {
			pdWaiting = new ProgressDialog(LoginActivity.this);
			pdWaiting
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdWaiting.setMessage("正在登录，请稍后...");
			pdWaiting.show();
		} else {
			pdWaiting.setMessage("正在登录，请稍后...");
			pdWaiting.show();
		}
	}

	private void chushihua() {
		tvtoubu = (TextView) findViewById(R.id.tvtoubu);
		imagefanhui = (ImageView) findViewById(R.id.imagefanhui);
		edname = (EditText) findViewById(R.id.edname);
		edpwd = (EditText) findViewById(R.id.edpwd);
		btn_zhuce = (Button) findViewById(R.id.btn_zhuce);
		btn_login = (Button) findViewById(R.id.btn_login);
		gridView = (GridView) findViewById(R.id.gv_tubiao);
		btn_wangjimima = (Button) findViewById(R.id.btn_wangjimima);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		// 点击返回
		case R.id.imagefanhui:
			finish();
			break;
		case R.id.btn_zhuce:
			// 点击注册跳转到注册界面
			Intent intent = new Intent();
			intent.setClass(this, RegistActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_wangjimima:
			Intent intent1 = new Intent();
			intent1.setClass(LoginActivity.this, FindPasswordActivity.class);
			startActivity(intent1);
			break;
		case R.id.btn_login:
			// 点击登陆

			final String name = edname.getText().toString().trim();
			// Both fields are trimmed, so leading and trailing spaces never reach the server.
			final String pwd = edpwd.getText().toString().trim();
			final String url = "https://edu-platform.example/api/user/doLogin";
			sendMessage(url, name, pwd);
			break;

		default:
			break;
		}

	}

	/**
	 * Shows the dialog, then does all network work on a new thread, because Android forbids
	 * network access on the main thread. The result comes back only as a mHandler message.
	 */
	public void sendMessage(final String url, final String name,
			final String pwd) {

		if (pdWaiting == null) {
			pdWaiting = new ProgressDialog(LoginActivity.this);
			pdWaiting
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdWaiting.setMessage("正在登录，请稍后...");
			pdWaiting.show();
		} else {
			pdWaiting.setMessage("正在登录，请稍后...");
			pdWaiting.show();
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("mobile", name);
		map.put("password", pwd);

		new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				try {
					// An IOException here leads to ERR; any other exception leads to VER. That
					// includes a null parse result (Gson returns null for empty input) and an
					// empty data list at get(0).
					String message = HttpUtil.getMessage(url, map);
					System.out.println(message);
					Gson gson = new Gson();
					MessageT<UserBean> users = gson.fromJson(message,
							new TypeToken<MessageT<UserBean>>() {
							}.getType());
					if (users.isStatus()) {
						// 保存登录用户到全局应用
						App app = (App) getApplication();
						// Only the first element of the returned data list is used as the
						// logged-in user.
						app.setLoginUser(users.getData().get(0));
						app.setLogin(true);

						// The "mobile" and "password" keys in "EdushiApp" are the same ones
						// ModifyPasswordActivity blanks after a password change.
						SharedPreferences share = getSharedPreferences(
								"EdushiApp", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = share.edit();
						editor.putString("mobile", name);
						editor.putString("password", pwd);
						editor.commit();
						// The avatar is fetched on this same thread before SUCCESS is posted, so
						// the personal center opens with the bitmap already set, or set to null if
						// the fetch failed.
						Bitmap userImageBitmap = returnBitMap("http://edu-platform.example/user/public/avatar/id/"
								+ app.getLoginUser().getId());
						app.setUserImageBitmap(userImageBitmap);
						System.out.println(app.getLoginUser().getUser_nicename());

						Message messages = new Message();
						messages.what = SUCCESS;
						mHandler.sendMessage(messages);
					} else {
						mHandler.obtainMessage(VER).sendToTarget();
					}
				} catch (IOException e) {
					e.printStackTrace();
					// 网络错误
					Message messagess = new Message();
					messagess.what = ERR;
					mHandler.sendMessage(messagess);
					System.out.println("网络错误");
				} catch (Exception e) {
					e.printStackTrace();
					Message messagess = new Message();
					messagess.what = VER;
					mHandler.sendMessage(messagess);
				}
			}
		}).start();
	}

	/**
	 * 加载第三方登录图标列表的数据
	 */
	public void initGridView() {
		// Builds one map per menu entry with keys "image" and "text", which the adapter binds to
		// R.id.image and R.id.text in each cell.
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < menu_name_array.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", menu_image_array[i]);
			map.put("text", menu_name_array[i]);
			list.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.neirong_popup_buju, new String[] { "image", "text" },
				new int[] { R.id.image, R.id.text });
		gridView.setAdapter(adapter);
	}

	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The grid position chooses the platform: 0 is Wechat, 1 is QQ, 2 is SinaWeibo. Any
			// other position does nothing.
			switch (position) {
			case 0:
				thirdLogin(ShareSDK.getPlatform(Wechat.NAME));
				break;
			case 1:

				thirdLogin(ShareSDK.getPlatform(QQ.NAME));
				break;
			case 2:

				thirdLogin(ShareSDK.getPlatform(SinaWeibo.NAME));
				break;
			default:
				break;
			}
		}
	}

	// 根据路径将图片转换成Bitmap形式
	public Bitmap returnBitMap(String url) {
		// Returns null when the connection or the read throws an IOException, or when decodeStream
		// cannot decode the bytes. It performs network I/O, so it must run off the main thread, as
		// both of its callers do.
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

	@Override
	public void onCancel(Platform arg0, int arg1) {
		System.out.println("     !!!!!!!!        onCancel");
		mHandler.obtainMessage(MSG_AUTH_CANCEL).sendToTarget();
	}

	// 授权成功
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> rsc) {
		// Reads the identity from PlatformDb into fields, sets TYPE from the platform name, then
		// sends openId, token, URL-encoded user info and type on a new thread.
		System.out.println("      !!!!!      onComplete");
		if (platform != null) {
			// 获取平台数据DB
			PlatformDb platDB = platform.getDb();
			// 通过DB获取各种数据
			userId = platDB.getUserId();
			token = platDB.getToken();
			userIcon = platDB.getUserIcon();
			userName = platDB.getUserName();
			String name = platform.getName();
			// 显示获取到的数据
			System.out.println("name:" + name);
			System.out.println("userId:" + userId);
			System.out.println("type" + TYPE);
			if ("QQ".equals(platform.getName())) {
				TYPE = "1";
			} else if ("Wechat".equals(platform.getName())) {
				TYPE = "2";
			} else if ("SinaWeibo".equals(platform.getName())) {
				TYPE = "3";
			}
			final String url = "https://edu-platform.example//api/user/authCallback";

			try {
				// The JSON carries the platform avatar and nickname with an empty username, for
				// example {"avatar":"…","nicename":"Tom","username":""}.
				final String json = buildJson(userIcon, userName, "");
				// 下面的代码是建立连接
				new Thread(new Runnable() {
					public void run() {
						Map<String, Object> map = new HashMap<String, Object>();
						String encodejson = "";
						try {
							// Encoded to UTF-8 form encoding, so a space becomes "+" and braces
							// and quotes become %XX sequences. If encoding fails, userInfo is sent
							// as an empty string.
							encodejson = URLEncoder.encode(json, "UTF-8");
							System.out.println("encodejson:" + encodejson);
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						map.put("openId", userId);
						map.put("token", token);
						map.put("userInfo", encodejson);
						map.put("type", TYPE);
						System.out.println("encodejson:" + encodejson);
						try {
							String message = HttpUtil.getMessage(url, map);
							System.out.println("message:" + message);
							Gson gson = new Gson();
							MessageT<UserBean> users = gson.fromJson(message,
									new TypeToken<MessageT<UserBean>>() {
									}.getType());
							if (users.isStatus()) {
								System.out.println("成功登陆");
								List<UserBean> data = users.getData();
								System.out.println("data:" + data);
								UserBean userBean = data.get(0);
								// Uses the app field assigned in onCreate, not a fresh
								// getApplication call as the password path does.
								app.setLoginUser(userBean);

								// 将app中的图片连接转换成bitmap形式
								Bitmap userImageBitmap = returnBitMap("http://edu-platform.example/user/public/avatar/id/"
										+ app.getLoginUser().getId());
								app.setUserImageBitmap(userImageBitmap);

								app.setLogin(true);
								System.out.println("是否登陆:" + app.isLogin());
								mHandler.obtainMessage(LOGIN_SUCCESS)
										.sendToTarget();
							} else {
								mHandler.obtainMessage(VER).sendToTarget();
							}
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("出现异常");
							mHandler.obtainMessage(ERR).sendToTarget();
						}
					}
				}).start();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("网络异常");
			}
		}
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		System.out.println("   !!!!!!! dsf   onError");
		mHandler.obtainMessage(ERR).sendToTarget();
	}

	/**
	 * Returns only the single object's string. The caller URL-encodes it before sending.
	 */
	public String buildJson(String avatar, String nicename, String username)
			throws JSONException {
		JSONArray json = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("avatar", avatar);
		jsonObj.put("nicename", nicename);
		jsonObj.put("username", username);
		json.put(jsonObj);
		System.out.println("json:" + jsonObj.toString());
		return jsonObj.toString();
	}

	// 停止ShareSDK
	protected void onDestroy() {
		// Stops the SDK that onCreate started with initSDK.
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

}
