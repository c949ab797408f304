/*
 * Lets the user change their nickname. The submit button sends the typed text and the login ticket
 * to the server on a worker thread. The worker reports back through a main-thread Handler using
 * the codes SUCCESS, FAIL and ERROR. On success the new name is stored on the logged-in user and
 * handed back to the calling screen with result code 1, while the back icon returns code 0 with no
 * data. One progress dialog is shown before each request and dismissed by whichever handler case
 * arrives.
 */
package com.norvelia.edushi.widget.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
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

public class ModifyUsernameActivity extends Activity {

	/**
	 * Message codes for mHandler; ERROR is sent for any exception thrown by the request or by
	 * parsing its reply.
	 */
	protected static final int ERROR = 9;
	protected static final int SUCCESS = 0;
	private static final int FAIL = 1;
	private App app;
	private ImageView imagefanhui;
	private Button btn_nicheng_tijiao;
	private ProgressDialog pdWaiting;
	private EditText ednc;

	/**
	 * Runs on the main thread that created it, so worker results can safely update views and
	 * finish the activity here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			//修改成功
			case SUCCESS:
				Toast.makeText(getBaseContext(), "修改成功", Toast.LENGTH_SHORT)
						.show();

				/**
				 * 1.通过Intent对象装载数据,setResult()方法传过去 2.intent主要用来传递数据
				 * 3.第一个参数，可根据需求来设置，一般是请求结果标识(resultCode)
				 * 4.第二个参数是Intent对象，从Intent对象中可以获得数据 5.有了这些数据就可以在onActivityResult()中合适的位置来处理
				 */
				Intent intent = new Intent();
				Bundle myBundle = new Bundle();
				myBundle.putString("username", msg.getData().getString(
						"username"));
				System.out.println("================msg: "
						+ msg.getData().getString("username"));
				intent.putExtras(myBundle);
				// Result code 1 is the value PersonalCenterActivity matches as its REQUESTCODE
				// case to read the "username" extra and update its label.
				ModifyUsernameActivity.this.setResult(1, intent);
				
				if (pdWaiting != null) {
					pdWaiting.dismiss();
				}
				ModifyUsernameActivity.this.finish();
				break;
			//修改失败
			case FAIL:
				if (pdWaiting != null) {
					pdWaiting.dismiss();
				}

				Toast.makeText(getBaseContext(), msg.getData().getString("message"),
						Toast.LENGTH_SHORT).show();
				break;
			//连接超时，连接失败
			case ERROR:
				if (pdWaiting != null) {
					pdWaiting.dismiss();
				}
				Toast.makeText(getBaseContext(), "连接超时，请检查网络",
						Toast.LENGTH_SHORT).show();

				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = (App) getApplication();
		setContentView(R.layout.activity_modify_username);
		imagefanhui = (ImageView) findViewById(R.id.imagefanhui);
		btn_nicheng_tijiao = (Button) findViewById(R.id.btn_nicheng_tijiao);
		ednc = (EditText) findViewById(R.id.ednc);

		imagefanhui.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ModifyUsernameActivity.this.setResult(0);
				ModifyUsernameActivity.this.finish();
			}
		});

		btn_nicheng_tijiao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is sent exactly as typed; an empty field is not rejected here.
				String user_nicename = ednc.getText().toString();
				//服务器url
				String url = "https://api.learning-portal.example/api/user/changeNiceName";
				sendMessage(url, user_nicename);
			}

		});
	}

	public void sendMessage(final String url, final String nicename) {

		// The dialog is created once and reused, so a second submit only resets its message and
		// shows it again.
		if (pdWaiting == null) {
			pdWaiting = new ProgressDialog(this);
			pdWaiting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdWaiting.setMessage("正在修改，请稍后....");
			pdWaiting.show();
		} else {
			pdWaiting.setMessage("正在修改，请稍后...");
			pdWaiting.show();
		}

		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("nicename", nicename);
		// getLoginUser() is dereferenced directly, so this screen expects a logged-in user.
		String ticket = app.getLoginUser().getTicket();
		map.put("ticket", ticket);

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					String ret = HttpUtil.getMessage(url,
							map);
					System.out.println(ret);
					Gson gson = new Gson();
					MessageT<?> messageT = gson.fromJson(ret,
							MessageT.class);
					if (messageT.isStatus()) {
						// The shared App copy of the user is updated on the worker before the
						// handler runs, so the new name is stored even before the toast appears.
						app.getLoginUser().setUser_nicename(nicename);
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("username", nicename);
						msg.setData(b);
						msg.what = SUCCESS;
						mHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						Bundle b = new Bundle();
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
