/*
 * Fetches the app's name, version and site from a fixed URL when the screen opens and shows them
 * in three text views. onCreate shows a progress dialog and calls sendMessage. sendMessage's
 * worker thread parses the JSON answer and posts SUCCESS, FAIL or ERROR to mHandler. The handler
 * runs on the main thread, closes the dialog, and then fills the fields or shows a toast. The back
 * image only finishes the activity.
 */
package com.norvelia.edushi.widget.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.edushi.R;
import com.norvelia.edushi.bean.AppVersion;
import com.norvelia.edushi.bean.MessageT;
import com.norvelia.edushi.utils.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

public class VersionActivity extends Activity implements View.OnClickListener{
	private ImageView image;
	private TextView tv_app_name;
	private TextView tv_app_banben;
	private TextView tv_app_wangzhi;
	private ProgressDialog pdWaiting;
	/**
	 * These codes belong to this screen's handler alone and differ from the feedback screen's
	 * values; only their distinctness within mHandler matters.
	 */
	private static final int SUCCESS = 0;
	private static final int ERROR = 1;
	private static final int FAIL = 2;
	/**
	 * The handler runs on the main thread it was created on, so it may set the text views that the
	 * worker thread cannot touch.
	 */
	@SuppressLint({ "HandlerLeak", "ShowToast" })
	private Handler mHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case SUCCESS:
				if(pdWaiting!=null){
					pdWaiting.dismiss();
				}
				tv_app_name.setText(msg.getData().getString("app_name"));
				tv_app_banben.setText(msg.getData().getString("version"));
				tv_app_wangzhi.setText(msg.getData().getString("site"));
				break;
			case ERROR:
				if(pdWaiting!=null){
					pdWaiting.dismiss();
				}
				Toast.makeText(getBaseContext(), "连接超时，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			case FAIL:
				if(pdWaiting!=null){
					pdWaiting.dismiss();
				}
				Toast.makeText(getBaseContext(), msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_version);
		image=(ImageView) findViewById(R.id.imagefanhui);
		tv_app_name=(TextView) findViewById(R.id.tv_app_name);
		tv_app_banben=(TextView) findViewById(R.id.tv_app_banben);
		tv_app_wangzhi=(TextView) findViewById(R.id.tv_app_wangzhi);
		// pdWaiting starts null in a fresh instance, so the dialog is built here; whichever of the
		// three messages arrives dismisses it.
		if(pdWaiting==null){
			pdWaiting=new ProgressDialog(this);
			pdWaiting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdWaiting.setMessage("正在获取版本信息，请稍后...");
			pdWaiting.show();
		}else{
			pdWaiting.setMessage("正在获取版本信息，请稍后...");	
			pdWaiting.show();
		}
		String url = "https://api.portal.example/api/app/info";  
		sendMessage(url);
		image.setOnClickListener(this);
	}

	private void sendMessage(final String url) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					String message = HttpUtil.getMessage(url, null);
					System.out.println("message: "+message);
					Gson gson=new Gson();
					// The TypeToken keeps the generic type MessageT<AppVersion>, which a plain
					// class literal would lose.
					MessageT<AppVersion> msg=gson.fromJson(message,new TypeToken<MessageT<AppVersion>>() {}.getType());
					// A false status posts FAIL, which shows the server's message in a toast and
					// leaves the three fields unchanged.
					if(msg.isStatus()){
						Message m=new Message();
						Bundle bundle=new Bundle();
						// Only the first element of the data list is shown; if the list is empty
						// this call throws and the catch reports ERROR instead of FAIL.
						bundle.putString("app_name", msg.getData().get(0).getApp_name());
						bundle.putString("site", msg.getData().get(0).getSite());
						bundle.putString("version", msg.getData().get(0).getVersion());
						m.setData(bundle);
						m.what=SUCCESS;
						mHandler.sendMessage(m);
					}else{
						Message m=new Message();
						Bundle bundle=new Bundle();
						bundle.putString("message", msg.getMessage());
						m.setData(bundle);
						m.what=FAIL;
						mHandler.sendMessage(m);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// If the request or its answer fails, the fields keep their layout text and only a toast is shown.
					mHandler.obtainMessage(ERROR).sendToTarget();
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imagefanhui:
			finish();
			break;
		}
	}
}
