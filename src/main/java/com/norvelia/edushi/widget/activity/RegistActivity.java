/*
 * Registers a user by phone number: one button asks the server to send a verification code, and
 * another submits the phone, password and code. Each request runs on a new background thread that
 * posts the parsed reply to mHandler, which runs on the main thread, dismisses the shared progress
 * dialog and shows a toast. A successful code request leaves the screen open; only a successful
 * registration finishes the activity. pdWaiting is created by whichever request comes first and is
 * reused after that.
 */
package com.norvelia.edushi.widget.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.edushi.R;
import com.norvelia.edushi.bean.MessageT;
import com.norvelia.edushi.daojishi.TimeButton;
import com.norvelia.edushi.utils.HttpUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RegistActivity extends Activity implements View.OnClickListener {

	/**
	 * Message codes that the worker threads post to mHandler; the values only need to differ from
	 * each other.
	 */
	private static final int GET_CODE_SUCCESS = 2;
	private static final int SUCCESS = 0;
	private static final int FAIL = 1;
	private static final int GET_CODE_FAIL = 3;
	private static final int ERROR = 9;
	private TimeButton btn_daojishi;
	private Button btn_tijiao;
	private GridView gridView;
	private ImageView imagefanhui;
	private EditText edyzm;
	private TextView tvtoubu;

	/**
	 * This handler is created during field initialisation on the main thread, so it is bound to
	 * the main looper. Every case can therefore touch views and the dialog even though the
	 * messages come from worker threads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				if (pdWaiting != null)
					pdWaiting.dismiss();
				Toast.makeText(getBaseContext(),
						msg.getData().getString("message"),
						Toast.LENGTH_SHORT).show();
				// Only a successful registration closes the screen; after a failure the typed
				// values stay so the user can retry.
				RegistActivity.this.finish();
				break;
			case FAIL:
				if (pdWaiting != null)
					pdWaiting.dismiss();
				Toast.makeText(getBaseContext(),
						msg.getData().getString("message"),
						Toast.LENGTH_SHORT).show();
				break;
			case GET_CODE_SUCCESS:
				if (pdWaiting != null)
					pdWaiting.dismiss();
				Toast.makeText(getBaseContext(),msg.getData().getString("message"),
						Toast.LENGTH_SHORT).show();
				break;
			case GET_CODE_FAIL:
				if (pdWaiting != null)
					pdWaiting.dismiss();
				Toast.makeText(getBaseContext(),msg.getData().getString("message"),
						Toast.LENGTH_SHORT).show();
				break;
			// ERROR carries no data, so a fixed network-timeout text is shown instead of a server
			// message.
			case ERROR:
				if (pdWaiting != null)
					pdWaiting.dismiss();
				Toast.makeText(getBaseContext(),"连接超时，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				if (pdWaiting != null)
					pdWaiting.dismiss();
				Toast.makeText(getBaseContext(),
						(String)msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	private EditText edname;
	private EditText edpwd;
	private ProgressDialog pdWaiting;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_regist);
		init();
		tvtoubu.setText("注册");
		imagefanhui.setOnClickListener(this);
		btn_daojishi = (TimeButton) findViewById(R.id.btn_daojishi);
		btn_daojishi.onCreate(savedInstanceState);
		// Sets the button's before and after labels and passes a length of 30 * 1000 = 30000.
		btn_daojishi.setTextAfter("秒后重新获取").setTextBefore("获取验证码")
				.setLength(30 * 1000);
		btn_daojishi.setOnClickListener(this);
	}

	/**
	 * Looks up the views from activity_regist; it must run after setContentView, or findViewById
	 * finds nothing.
	 */
	private void init() {

		tvtoubu = (TextView) findViewById(R.id.tvtoubu);
		imagefanhui = (ImageView) findViewById(R.id.imagefanhui);
		btn_daojishi = (TimeButton) findViewById(R.id.btn_daojishi);
		btn_tijiao = (Button) findViewById(R.id.btn_tijiao);
		btn_tijiao.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.gv_tubiao);

		edname = (EditText) findViewById(R.id.edname1);
		edpwd = (EditText) findViewById(R.id.edpwd1);
		edyzm = (EditText) findViewById(R.id.edyzm);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imagefanhui:
			RegistActivity.this.finish();
			break;
		case R.id.btn_daojishi:

			// An empty or whitespace-only phone number stops here and tells the button not to
			// start. Otherwise the button is allowed to start and the code request is sent.
			if (edname.getText().toString().trim().equals("")) {
				Toast.makeText(getApplicationContext(), "手机号不能为空",
						Toast.LENGTH_SHORT).show();
				btn_daojishi.setCanStart(false);
			} else {
				btn_daojishi.setTextColor(Color.parseColor("#FFFFFF"));
				btn_daojishi.setBackgroundColor(Color.parseColor("#7B7B7B"));
				btn_daojishi.setBackgroundResource(R.drawable.border);
				btn_daojishi.setCanStart(true);
				// The dialog is built lazily and shared with doRegister, so the first request
				// creates it and later ones only replace its message.
				if (pdWaiting == null) {
					pdWaiting = new ProgressDialog(this);
					pdWaiting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pdWaiting.setMessage("正在请求服务器，请稍后...");
					pdWaiting.show();
				} else {
					pdWaiting.setMessage("正在请求服务器，请稍后...");
					pdWaiting.show();
				}

				final String url = "https://app.example/api/user/sendRegisterCode";
				// 参数字典
				final Map<String, Object> map = new HashMap<String, Object>();
				map.put("mobile", edname.getText().toString().trim());

				// The network call runs off the main thread, and its results come back only
				// through mHandler.
				new Thread(new Runnable() {
					public void run() {
						try {
							// 网络请求的到结果
							String message = HttpUtil.getMessage(url, map);
							System.out.println("message："+message);
							// 解析数据
							Gson gson = new Gson();
							// Parsing with the raw MessageT.class leaves Gson unaware of the
							// generic payload type; only isStatus and getMessage are used here.
							MessageT<Integer> messageT = gson.fromJson(message,MessageT.class);
							// 判断是否成功
							if(messageT.isStatus()){
								Message msg = new Message();
								Bundle b = new Bundle();// 存放数据
								b.putString("message", messageT.getMessage());
								msg.setData(b);
								msg.what = GET_CODE_SUCCESS;
								mHandler.sendMessage(msg);
							}else{
								Message msg = new Message();
								Bundle b = new Bundle();// 存放数据
								b.putString("message", messageT.getMessage());
								msg.setData(b);
								msg.what = GET_CODE_FAIL;
								mHandler.sendMessage(msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.obtainMessage(ERROR).sendToTarget();
						}
					}
				}).start();
			}
			break;
		case R.id.btn_tijiao:// 注册

			// The fields are checked in the order phone, password, code, and the first empty one
			// produces its toast with no request. For example, a filled phone with a password of "
			// " trims to "" and shows the password toast.
			String account = edname.getText().toString().trim();
			String pwd = edpwd.getText().toString().trim();
			String verifyCode = edyzm.getText().toString().trim();
			if (account.equals("")) {
				Toast.makeText(getApplicationContext(), "手机号不能为空", Toast.LENGTH_SHORT)
						.show();
			} else if (pwd.equals("")) {
				Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_SHORT)
						.show();
			} else if (verifyCode.equals("")) {
				Toast.makeText(getApplicationContext(), "验证码不能为空",
						Toast.LENGTH_SHORT).show();
			} else {
				final String url = "https://app.example/api/user/doRegister";
				doRegister(url, account, pwd, verifyCode);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Performs no validation itself, because onClick checks the values before calling it. It
	 * reports SUCCESS or FAIL with the server's message, or ERROR on any exception.
	 */
	public void doRegister(final String url, String mobile, String password,
			String verifyCode) {
		// 参数字典
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("mobile", mobile);
		map.put("password", password);
		map.put("verifyCode", verifyCode);
		if (pdWaiting == null) {
			pdWaiting = new ProgressDialog(this);
			pdWaiting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdWaiting.setMessage("正在注册，请稍后...");
			pdWaiting.show();
		} else {
			pdWaiting.setMessage("正在注册，请稍后...");
			pdWaiting.show();
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					// 网络请求的到结果
					String message = HttpUtil.getMessage(url, map);

					// 解析数据
					Gson gson = new Gson();
					MessageT<Integer> messageT = gson.fromJson(message,
							MessageT.class);
					// 判断是否成功
					if (messageT.isStatus()) {
						Message msg = new Message();
						Bundle b = new Bundle();// 存放数据
						b.putString("message", messageT.getMessage());
						msg.setData(b);
						msg.what = SUCCESS;
						mHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						Bundle b = new Bundle();// 存放数据
						b.putString("message", messageT.getMessage());
						msg.setData(b);
						msg.what = FAIL;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.obtainMessage(ERROR).sendToTarget();
				}
			}
		}).start();
	}
}
