/*
 * Sets a new password for a phone number. The number and verification code arrive as intent
 * extras; the number is shown on screen and the code is kept for the request. Submitting checks
 * both password fields, shows a progress dialog and sends the reset on a background thread, which
 * hands the parsed reply to mHandler on the main thread. A successful reset closes the screen,
 * while a failure or exception only shows a toast.
 */
package com.norvelia.edushi.widget.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.edushi.R;
import com.norvelia.edushi.bean.MessageT;
import com.norvelia.edushi.utils.HttpUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ResetPasswordActivity extends Activity {

	
	private static final int SUCCESS = 0;
	private static final int FAIL = 1;
	private static final int ERROR = 9;
	private Button btn_tijiao_1;
	private ImageView imagefanhui;
	private EditText edpwd;
	private EditText edpwds;
	private TextView tvMobile;
	private ProgressDialog pdWaiting;
	/**
	 * The handler is created along with the activity on the main thread, so it can dismiss the
	 * dialog and finish the activity for messages sent from the worker thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				if (pdWaiting != null)
					pdWaiting.dismiss();
				Toast.makeText(getBaseContext(),msg.getData().getString("message"),
						Toast.LENGTH_SHORT).show();
				// Success closes this screen; FAIL and ERROR keep it open for another try.
				finish();
				break;
			case FAIL:

				if (pdWaiting != null)
					pdWaiting.dismiss();
				Toast.makeText(getBaseContext(),msg.getData().getString("message"),
						Toast.LENGTH_SHORT).show();
				
				break;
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
						msg.getData().getString("message"), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reset_password);
		imagefanhui = (ImageView) findViewById(R.id.imagefanhui);
		edpwd = (EditText) findViewById(R.id.edpwd);
		edpwds = (EditText) findViewById(R.id.edpwds);
		btn_tijiao_1 = (Button) findViewById(R.id.btn_tijiao_1);
		// The phone number is shown in this view and later read back from it, trimmed, as the
		// request's mobile value.
		tvMobile = (TextView) findViewById(R.id.text);
		Intent intent = getIntent();
		String mobile = intent.getStringExtra("mobile");
		// This is final so the anonymous click listener can capture it; it is sent unchanged with
		// the reset request.
		final String verifyCode = intent.getStringExtra("verifyCode");
		tvMobile.setText(mobile);
		btn_tijiao_1.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The checks run in order: empty password, empty repeat, mismatch. The comparison
				// uses untrimmed text while the request sends the trimmed password, so "abc "
				// typed twice passes and "abc" is sent.
				if (edpwd.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "密码不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (edpwds.getText().toString().equals("")) {
					Toast.makeText(getBaseContext(), "重复密码不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (!(edpwd.getText().toString().equals(edpwds.getText()
						.toString()))) {
					Toast.makeText(getApplicationContext(), "密码不相同",
							Toast.LENGTH_SHORT).show();
				} else {

					// The dialog is created on the first submission and reused after that; only
					// its message is reset.
					if (pdWaiting == null) {
						pdWaiting = new ProgressDialog(
								ResetPasswordActivity.this);
						pdWaiting
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pdWaiting.setMessage("正在重设密码，请稍后...");
						pdWaiting.show();
					} else {
						pdWaiting.setMessage("正在重设密码，请稍后...");
						pdWaiting.show();
					}
					String mobile = tvMobile.getText().toString().trim();
					String pwd = edpwd.getText().toString().trim();
					String url = "https://app.example/api/user/resetPassword";
					resetPassword(url,mobile,pwd,verifyCode);
				}
			}
				 

			// Declared inside the anonymous listener, so only that listener can call it; the map
			// is final so the worker thread can capture it.
			private void resetPassword(final String url,String mobile,
					String pwd,String verifyCode) {
				// 参数字典
				final Map<String, Object> map = new HashMap<String, Object>();
				map.put("newPassword", pwd);
				map.put("mobile", mobile);
				map.put("verifyCode", verifyCode);
				new Thread(new Runnable() {
					public void run() {
						try {
							// 网络请求的到结果
							String message = HttpUtil.getMessage(url, map);
							System.out.println("message:  " + message);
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
				}).start();// 开启线程
			}
		});
		
		imagefanhui.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

}
