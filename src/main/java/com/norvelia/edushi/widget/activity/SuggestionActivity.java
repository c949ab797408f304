/*
 * Collects a feedback text and a contact string, posts them with the logged-in user's ticket to a
 * fixed feedback URL, and reports the server's answer. onClick checks the input and shows a shared
 * progress dialog. sendMessage then makes the request and parses the JSON on a new thread. The
 * result goes back to mhandler as a Message whose what code picks the branch and whose Bundle
 * carries the server text under "message".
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.edushi.App;
import com.norvelia.edushi.MainUI;
import com.norvelia.edushi.R;
import com.norvelia.edushi.bean.MessageT;
import com.norvelia.edushi.utils.HttpUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SuggestionActivity extends Activity implements View.OnClickListener {
	private static final int SUCCESS = 0;
	private static final int FAIL = 1;
	private static final int ERROR = 3;
	private ImageView image;
	private TextView etSuggestion;
	private TextView etEmail;
	private TextView etSend;
	private App app;
	private ProgressDialog pdWaiting;
	/**
	 * Created in a field initializer with no Looper argument, so it binds to the thread building
	 * the activity, the main thread, and handleMessage may update views and show toasts the worker
	 * thread cannot.
	 */
	private Handler mhandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case SUCCESS:
				if(pdWaiting!=null){
					pdWaiting.dismiss();
				}
				// On success the main screen is opened on top and the toast shows the server's
				// text; this activity itself is not finished here.
				Intent intent = new Intent();
				intent.setClass(SuggestionActivity.this, MainUI.class);
				startActivity(intent);
				Toast.makeText(getBaseContext(), msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
				break;
			case FAIL:
				if(pdWaiting!=null){
					pdWaiting.dismiss();
				}
				Toast.makeText(getBaseContext(), msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
				break;
			case ERROR:
				if(pdWaiting!=null){
					pdWaiting.dismiss();
				}
				// ERROR is posted when the request or the reading of its answer throws.
				Toast.makeText(getBaseContext(), "连接超时，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_suggestion);
		app=(App) getApplication();
		image=(ImageView) findViewById(R.id.imagefanhui);
		etSuggestion=(TextView) findViewById(R.id.etSuggestion);
		etEmail=(TextView) findViewById(R.id.etEmail);
		etSend=(TextView) findViewById(R.id.fasong);
		image.setOnClickListener(this);
		etSend.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imagefanhui:
			finish();
			break;
		case R.id.fasong:
			String yijian=etSuggestion.getText().toString().trim();
			String youxiang=etEmail.getText().toString().trim();
			// Both fields are trimmed first, so input of only spaces counts as empty and gets the
			// warning toast instead of a request.
			if(!yijian.equals("")&&!youxiang.equals("")){
				// The dialog is built once and reused by later sends; only its message is reset
				// before it is shown again.
				if(pdWaiting==null){
					pdWaiting=new ProgressDialog(this);
					pdWaiting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pdWaiting.setMessage("正在发送，请稍后...");
					pdWaiting.show();
				}else{
					pdWaiting.setMessage("正在发送，请稍后...");	
					pdWaiting.show();
				}
				 String url = "https://api.portal.example/api/user/doFeedBack";  
				 sendMessage(url, yijian, youxiang);
			}else{
				Toast.makeText(getBaseContext(), "意见或联系方式不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	private void sendMessage(final String url, String content, String contact) {
		  final Map<String, Object> map = new HashMap<String, Object>();  
		map.put("content", content);
		map.put("contact", contact);
		// Needs a logged-in user: the ticket is read on the calling thread, outside the worker's
		// try block, so a failure here never becomes ERROR.
		map.put("ticket", app.getLoginUser().getTicket());
		new Thread(new Runnable(){
			@Override
			public void run() {
				 try {  
					String message = HttpUtil.getMessage(url, map);
					System.out.println("message："+message);
					Gson gson=new Gson();
					// If the response is null or empty, Gson returns null and the isStatus call
					// below throws, which the catch turns into ERROR like a network failure.
					MessageT msg=gson.fromJson(message, MessageT.class);
					if(msg.isStatus()){
						Message m=new Message();
						Bundle bundle=new Bundle();
						bundle.putString("message", msg.getMessage());
						m.setData(bundle);
						m.what=SUCCESS;
						mhandler.sendMessage(m);
					}else{
						Message m=new Message();
						Bundle bundle=new Bundle();
						bundle.putString("message", msg.getMessage());
						m.setData(bundle);
						m.what=FAIL;
						mhandler.sendMessage(m);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mhandler.obtainMessage(ERROR).sendToTarget();
				}  
			}
		}).start();
	}
}
