/*
 * Lets a user recover a password by phone number through two server calls, each run on a worker
 * thread and reported back through one Handler. The countdown button requests a verification code.
 * The submit button sends the number and code; on success it opens ResetPasswordActivity with both
 * values and closes this screen. Both request methods share one progress dialog, created on first
 * use and reused, which every handler branch dismisses. Worker threads pass results only as
 * Message objects with a what code and a Bundle, so all toasts and navigation happen on the main
 * thread.
 */
package com.norvelia.edushi.widget.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.norvelia.edushi.R;
import com.norvelia.edushi.bean.MessageT;
import com.norvelia.edushi.daojishi.TimeButton;
import com.norvelia.edushi.utils.HttpUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 找回密码
 */
@SuppressLint("HandlerLeak")
public class FindPasswordActivity extends Activity implements View.OnClickListener{
    /**
     * Countdown button that triggers the code request; its texts, length and start flag are set in
     * onCreate and onClick.
     */
    private Button btn_tijiao;
    private TimeButton btn_daojishi;
    private EditText edname;
    private EditText edyzm;
    private ImageView imagefanhui;
    /**
     * Shared spinner dialog shown by both request methods and dismissed by the handler; it stays
     * null until the first request.
     */
    private ProgressDialog pdWaiting;

    /**
     * Values for Message.what: 0 and 1 report the password-recovery check, 2 and 3 the code
     * request, and 404 any exception on a worker thread.
     */
    private final static int SUCCESS = 0;
    private final static int FAIL = 1;
    private final static int GET_CODE_SUCCESS = 2;
    private final static int GET_CODE_FAIL = 3;
    private static final int ERROR = 404;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //去除标题  
        setContentView(R.layout.activity_find_password);
        // Views must be looked up before the listeners below are attached, or the fields would
        // still be null.
        init();
        imagefanhui.setOnClickListener(this);
        btn_tijiao.setOnClickListener(this);
        // Hands the saved instance state to the countdown button; the length set on the next line
        // is 30*1000 = 30000.
        btn_daojishi.onCreate(savedInstanceState);
        btn_daojishi.setTextAfter("秒后重新获取").setTextBefore("获取验证码").setLength(30*1000);
        btn_daojishi.setOnClickListener(this);
    }
    private void init() {
        btn_tijiao=(Button)this.findViewById(R.id.btn_tijiao);
        imagefanhui=(ImageView)this.findViewById(R.id.imagefanhui);
        btn_daojishi=(TimeButton)this.findViewById(R.id.btn_daojishi);
        edname=(EditText)this.findViewById(R.id.edname2);
        edyzm=(EditText)this.findViewById(R.id.edpwd2);	
    }
    @SuppressLint("ShowToast")
    @Override
    public void onClick(View v) {
    	String url;
        switch(v.getId()){
      //返回
        case R.id.imagefanhui:
        	finish();
        	break;
        case R.id.btn_daojishi:
        	String mobile;
        	// An empty phone field stops here with a toast and a false start flag, so no request
        	// is sent. The check uses the untrimmed text, so a field of only spaces passes and is
        	// trimmed to "" below.
        	if(edname.getText().toString().equals("")){
	  		   Toast.makeText(getApplicationContext(), "手机号不能为空", Toast.LENGTH_SHORT).show();
	  		 btn_daojishi.setCanStart(false);
	  		   break;
	  	   }
        	btn_daojishi.setTextColor(Color.parseColor("#FFFFFF"));
        	btn_daojishi.setBackgroundColor(Color.parseColor("#7B7B7B"));
        	btn_daojishi.setBackgroundResource(R.drawable.border);
            // The flag is set to true before the request is sent, whatever the server later
            // replies.
            btn_daojishi.setCanStart(true);
        	mobile=edname.getText().toString().trim();
        	// The current content of the code field is sent along with the number even for this
        	// request, and it may be empty.
        	String verifyCode1=edyzm.getText().toString().trim();
        	url="https://app.example/api/user/sendGetPasswordCode";
        	//获取手机验证码
        	sendMessage(url,mobile,verifyCode1);
        	break;
      //提交按钮
        case R.id.btn_tijiao:
        	// Both fields are checked in order, phone first, so a click shows at most one toast.
        	if(edname.getText().toString().equals("")){
		   		   Toast.makeText(getApplicationContext(), "手机号不能为空", Toast.LENGTH_SHORT).show();
		   		   break;
        	}
        	if(edyzm.getText().toString().equals("")){
        		 Toast.makeText(getBaseContext(), "验证码不能为空", Toast.LENGTH_SHORT).show();
        		 break;
        	}
        	//验证验证码是否正确
        	mobile=edname.getText().toString().trim();
        	String verifyCode=edyzm.getText().toString().trim();
        	url="https://app.example/api/user/getBackPassword";
        	// Server check of number and code; only a SUCCESS reply moves on to the reset screen.
        	getBackPassword(url,mobile,verifyCode);
    	  			break;
    	   default:
    	  			break;
        }
    }
    
    /**
     * Shows the shared dialog, then posts mobile and verifyCode to url on a new thread. It reports
     * SUCCESS with both values, FAIL with the server message, or ERROR on any exception. url is
     * copied to the final url1 because the anonymous Runnable can only capture final locals.
     */
    private void getBackPassword(String url,final String mobile,final String verifyCode) {
		// A dialog from an earlier request is reused rather than recreated, so repeated clicks
		// keep a single dialog instance.
		if(pdWaiting==null){
			pdWaiting=new ProgressDialog(FindPasswordActivity.this);
			pdWaiting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdWaiting.setMessage("正在请求服务器，请稍后...");
			pdWaiting.show();
		}else{
			pdWaiting.setMessage("正在请求服务器，请稍后...");
			pdWaiting.show();
		}
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("mobile", mobile);
		map.put("verifyCode", verifyCode);
		final String url1 = url;
	    new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						System.out.println("mobile"+map.get("mobile")+",verifyCode"+map.get("verifyCode"));
						// Blocking network call; it runs on this worker thread because the main
						// thread must not block.
						String message = HttpUtil.getMessage(url1, map);
						System.out.println("message"+message);
						Gson gson = new Gson();
						// Only the status flag and message of the reply are read. A null reply
						// string makes Gson return null, so isStatus throws and the catch reports
						// ERROR.
						MessageT<?> fromJson = gson.fromJson(message, MessageT.class);
						if(fromJson.isStatus()){
							Message msg = new Message();
							Bundle b = new Bundle();// 存放数据
							// Both inputs travel back in the Bundle so the handler can forward
							// them to ResetPasswordActivity.
							b.putString("mobile", mobile);
							b.putString("verifyCode", verifyCode);
							msg.setData(b);
							msg.what = SUCCESS;
							mhandler.sendMessage(msg);
						}else{
							Message msg = new Message();
							Bundle b = new Bundle();// 存放数据
							b.putString("message", fromJson.getMessage());
							msg.setData(b);
							msg.what = FAIL;
							mhandler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure, whether network or parsing, ends as ERROR, which the
						// handler shows as a connection-timeout toast.
						mhandler.obtainMessage(ERROR).sendToTarget();
					}
				}
			}).start();
	}
    /**************************************************获取验证码****************************************************************/
    private void sendMessage(String url,final String mobile,String verifyCode1) {
		if(pdWaiting==null){
			pdWaiting=new ProgressDialog(FindPasswordActivity.this);
			pdWaiting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdWaiting.setMessage("正在请求服务器，请稍后...");
			pdWaiting.show();
		}else{
			pdWaiting.setMessage("正在请求服务器，请稍后...");
			pdWaiting.show();
		}
		// Same pattern as getBackPassword, except both outcomes carry only the server message.
		// GET_CODE_SUCCESS and GET_CODE_FAIL are both shown as a toast.
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("mobile", mobile);
		map.put("verifyCode", verifyCode1);
		final String url1 = url;
	    new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String message = HttpUtil.getMessage(url1, map);
					System.out.println("message"+message);
					Gson gson = new Gson();
					MessageT<?> fromJson = gson.fromJson(message, MessageT.class);
					if(fromJson.isStatus()){
						Message msg = new Message();
						Bundle b = new Bundle();// 存放数据
						b.putString("message", fromJson.getMessage());
						msg.setData(b);
						msg.what = GET_CODE_SUCCESS;
						mhandler.sendMessage(msg);
					}else{
						Message msg = new Message();
						Bundle b = new Bundle();// 存放数据
						b.putString("message", fromJson.getMessage());
						msg.setData(b);
						msg.what = GET_CODE_FAIL;
						mhandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mhandler.obtainMessage(ERROR).sendToTarget();
				}
			}
		}).start();
	}
    
    /**
     * Built as a field while the activity is constructed on the main thread, so handleMessage runs
     * there. Every branch first dismisses the shared dialog if one exists.
     */
    private Handler mhandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case ERROR:
				if(pdWaiting!=null){
	  	             pdWaiting.dismiss();  
	  	          }
				Toast.makeText(FindPasswordActivity.this.getBaseContext(), "连接超时，请检查网络", Toast.LENGTH_SHORT).show();
				break;
				/**************找回密码***************/
			case SUCCESS:
				if(pdWaiting!=null){
	  	             pdWaiting.dismiss();  
	  	          }
				// The phone number and code the server accepted are passed on as extras. Finishing
				// afterwards removes this screen from the back stack.
				Intent myIntent=new Intent(FindPasswordActivity.this,ResetPasswordActivity.class);
				myIntent.putExtra("mobile", msg.getData().getString("mobile"));
				myIntent.putExtra("verifyCode", msg.getData().getString("verifyCode"));
				startActivity(myIntent);
				FindPasswordActivity.this.finish();
				break;
			case FAIL:
				if(pdWaiting!=null){
	  	             pdWaiting.dismiss();  
	  	          }
				// Shows the server's reason for rejecting the number or code.
				Toast.makeText(FindPasswordActivity.this.getBaseContext(),msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
		    	break;
		    	/**************获取验证码***************/
			case GET_CODE_SUCCESS:
				if(pdWaiting!=null){
	  	             pdWaiting.dismiss();  
	  	          }
				Toast.makeText(FindPasswordActivity.this.getBaseContext(), msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
				break;
				
			case GET_CODE_FAIL:
				if(pdWaiting!=null){
	  	             pdWaiting.dismiss();  
	  	          }
				Toast.makeText(FindPasswordActivity.this.getBaseContext(), msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
		    	break;
			default:
				if(pdWaiting!=null){
	  	             pdWaiting.dismiss();  
	  	          }
				Toast.makeText(FindPasswordActivity.this.getBaseContext(), msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
}
