/*
 * Changes the password of the logged-in user. onClick checks that the new and confirm fields match
 * and that all three fields are filled, then sendMessage shows a dialog and posts the old and new
 * passwords with App's current user mobile on a background thread. On a true status it clears
 * App's login state and blanks the saved credentials, and the handler closes the screen and toasts
 * the server's message. A false status toasts that message instead, and any exception shows a
 * network error toast.
 */
package com.norvelia.edushi.widget.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.norvelia.edushi.App;
import com.norvelia.edushi.R;
import com.norvelia.edushi.bean.MessageT;
import com.norvelia.edushi.utils.HttpUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ModifyPasswordActivity extends Activity implements View.OnClickListener {
	private ImageView imagefanhui;
	private EditText ed_new_pwd;
	private EditText ed_jiu_pwds;
	private EditText ed_queren_pwd;
	private Button btn_tijiao_1;
	/**
	 * These codes go into msg.what: SUCCESS and FAIL carry the server's text in the "message"
	 * bundle entry, while ERROR carries none.
	 */
	protected static final int FAIL = 201;
	protected static final int SUCCESS = 200;
	protected static final int ERROR = 404;
	private App app;
	private ProgressDialog pdWaiting;
	
	
	@SuppressLint("ShowToast")
	private Handler mHandler = new Handler() {
		// Runs on the main thread because the handler is created as a field initializer. Every
		// case dismisses the shared dialog before giving feedback.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SUCCESS:
				if(pdWaiting!=null){
					pdWaiting.dismiss();
				}
				// finish only schedules the close, so the toast after it still shows using the
				// base context.
				finish();
				Toast.makeText(getBaseContext(),msg.getData().getString("message"),
						Toast.LENGTH_SHORT).show();
				break;
			case FAIL: 
				if(pdWaiting!=null){
					pdWaiting.dismiss();
				}
				Toast.makeText(getBaseContext(),
						msg.getData().getString("message"),
						Toast.LENGTH_SHORT).show(); 
				break;
			case ERROR:
				if(pdWaiting!=null){
					pdWaiting.dismiss();
				}
				Toast.makeText(getBaseContext(), "连接超时，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		};
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_modify_password);
		imagefanhui = (ImageView) findViewById(R.id.imagefanhui);
		ed_new_pwd = (EditText) findViewById(R.id.ed_new_pwd);
		ed_jiu_pwds = (EditText) findViewById(R.id.ed_jiu_pwds);
		ed_queren_pwd = (EditText) findViewById(R.id.ed_queren_pwd);
		btn_tijiao_1 = (Button) findViewById(R.id.btn_tijiao_1);
		app = (App) this.getApplication();
		// 设置点击事件
		imagefanhui.setOnClickListener(this);
		btn_tijiao_1.setOnClickListener(this);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imagefanhui:
			// 点击返回，返回到个人中心主界面
			Intent intent = new Intent();
			// Going back opens PersonalCenterActivity explicitly and then finishes this screen.
			intent.setClass(this, PersonalCenterActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_tijiao_1:
			// These fields are not trimmed, unlike the login fields, so spaces count as content.
			String oldPassword = ed_jiu_pwds.getText().toString();
			String newPassword = ed_new_pwd.getText().toString();
			String pwds = ed_queren_pwd.getText().toString();

			String url = "https://edu-platform.example/api/user/resetPassword";
			// The match check runs first: new "a" with confirm "b" gives the mismatch toast even
			// if the old password is empty. Only when they match is emptiness checked.
			if (newPassword.equals(pwds)) {
				if (!oldPassword.equals("") && !newPassword.equals("")
						&& !pwds.equals("")) {
					// The empty mobile argument is not sent; sendMessage takes the mobile from
					// App's login user.
					sendMessage(url, oldPassword, newPassword,"");
				} else {
					Toast.makeText(getApplicationContext(), "信息不完整，请填写完整",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "新密码和确认密码不一致",
						Toast.LENGTH_LONG).show(); 
			}
			break;
		}
	}

	public void sendMessage(final String url, String oldPassword,
			String newPassword, String mobile) {
		if(pdWaiting==null){
			pdWaiting = new ProgressDialog(ModifyPasswordActivity.this);
			pdWaiting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdWaiting.setMessage("正在修改密码，请稍后...");
			pdWaiting.show();
		}else{
			pdWaiting.setMessage("正在修改密码，请稍后...");
			pdWaiting.show();
		}
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("oldPassword", oldPassword);
		map.put("newPassword", newPassword);
		// Requires App to hold a login user; otherwise getMobile is called on null before the
		// thread starts.
		map.put("mobile", app.getLoginUser().getMobile());
		System.out.println("url: "+url);
		new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				try {
					String message = HttpUtil.getMessage(url, map);
					System.out.println(message);
					Gson gson = new Gson();
					// Parsed as a raw MessageT with no type token, because only the status and
					// message are read.
					MessageT<?> user = gson.fromJson(message, MessageT.class);
					if (user.isStatus()) {
						// Logging out after a successful change forces a new login with the new
						// password. Blanking the "EdushiApp" keys removes the credentials
						// LoginActivity saved.
						app.setLogin(false);
						app.setLoginUser(null);
						app.setUserImageBitmap(null);
						SharedPreferences share = getSharedPreferences("EdushiApp",Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = share.edit();
						editor.putString("mobile","");
						editor.putString("password","");
						editor.commit();
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("message", user.getMessage());
						msg.setData(b);
						msg.what = SUCCESS;
						mHandler.sendMessage(msg);
						
					} else {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("message", user.getMessage());
						msg.setData(b);
						msg.what = FAIL;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("网络错误");
					mHandler.obtainMessage(ERROR).sendToTarget();
				}
			}
		}).start();
	}
}
