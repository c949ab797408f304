/*
 * Start screen. On launch it fetches the server's app info on a worker thread and compares its
 * version id with the installed version code. It reports the outcome to mHandler no sooner than
 * two seconds after start. A newer version opens a dialog that can download the package with
 * xUtils, check its package name and signatures against the installed app, and hand it to the
 * system installer. The other outcomes, including declines, network errors and failed downloads,
 * call enter, which waits one more second and then opens GuideUI on the first launch or MainUI
 * afterwards.
 */
package com.norvelia.edushi.widget.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.norvelia.edushi.GuideUI;
import com.norvelia.edushi.MainUI;
import com.norvelia.edushi.R;
import com.norvelia.edushi.bean.AppVersion;
import com.norvelia.edushi.bean.MessageT;
import com.norvelia.edushi.utils.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.Arrays;

public class FirstActivity extends Activity {
	/**
	 * Values for Message.what sent by checkVersion; mHandler acts on 0 (update dialog) and on 2
	 * and 4 (enter), and any other value does nothing.
	 */
	protected static final int CODE_UPDATE_DIALOG = 0;
	protected static final int CODE_URL_ERROR = 1;
	protected static final int CODE_NET_ERROR = 2;
	protected static final int CODE_JSON_ERROR = 3;
	protected static final int CODE_ENTER_HOME = 4;
	/**
	 * Newest version record from the server, set on the worker thread before CODE_UPDATE_DIALOG is
	 * sent and read later by the dialog and the download.
	 */
	private AppVersion versionJson;
	/**
	 * Download progress dialog, created on the first progress callback and dismissed by enter or
	 * on download success.
	 */
	private ProgressDialog pdWaiting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  //去除标题  
		setContentView(R.layout.activity_first);
		
		checkVersion();
	}
	
	/**
	 * 获取版本号名称
	 * @return
	 */
	private String getVersionName(){
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			int versionCode = packageInfo.versionCode;
			String versionName = packageInfo.versionName;
			System.out.println("versionName="+versionName+";versionCode="+versionCode);
			return versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Reached only when the package lookup throws, so callers get an empty string.
		return "";
	}
	
	
	/**
	 * Initialized during construction on the main thread, so dialogs and navigation run on the UI
	 * thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CODE_UPDATE_DIALOG:
				Toast.makeText(getBaseContext(), "有更新", Toast.LENGTH_SHORT).show();
				showUpdateDialog();
				break;
			case CODE_ENTER_HOME:
				enter();
				break;
			case CODE_NET_ERROR:
				// A failed check still proceeds into the app, so startup does not depend on the
				// server.
				enter();
				break;
			}
		};
	};
	
	/**
	 * Called from several callbacks; it dismisses the download dialog if one exists and delays
	 * navigation by 1000 ms.
	 */
	public void enter(){
		if(pdWaiting!=null){
		             pdWaiting.dismiss();  
		          } 
		new Handler().postDelayed(new Runnable() {
			public void run() {
				//判断程序，true为第一次，false不是第一次
				SharedPreferences sp = getSharedPreferences("EdushiApp", Context.MODE_PRIVATE);
				// A missing key reads as true, so the first launch with no saved flag sees true
				// and writes false before leaving, which sends later launches to MainUI.
				boolean isFirstStart = sp.getBoolean("isFirstStart", true);
				if(isFirstStart){
					//1.保存状态
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("isFirstStart", false);
					// commit writes synchronously, so the flag is stored before GuideUI starts.
					editor.commit();
					// 2.跳转到新手引导页面
					Intent intent = new Intent(FirstActivity.this, GuideUI.class);
					startActivity(intent);
					FirstActivity.this.finish();
				}else{
					// 2.跳转到MainUI页面
					Intent intent = new Intent(FirstActivity.this, MainUI.class);
					startActivity(intent);
					FirstActivity.this.finish();
				}		
			}
		}, 1*1000);
	}
	
	private void checkVersion() {
		// The start time lets the finally block pad the wait to two seconds.
		final long startTime = System.currentTimeMillis();
		new Thread(new Runnable() {
			public void run() {
				Message msg = Message.obtain();
				String version_url = "https://app.example/api/app/info";
				try {
					// The reply is parsed as MessageT<AppVersion> through a TypeToken, so getData
					// yields AppVersion records rather than generic maps.
					String json = HttpUtil.getMessage(version_url,null,3);
					System.out.println("json: " + json);
					MessageT<AppVersion> fromJson = new Gson().fromJson(json, new TypeToken<MessageT<AppVersion>>(){}.getType());
					if(fromJson.isStatus()){
						// Only the first record is used; an empty list throws here, and the catch
						// turns that into CODE_NET_ERROR.
						versionJson = fromJson.getData().get(0);
						int localCode = getVersionCode();
						// Example: a server version_id of "12" against an installed code of 11
						// gives 12 > 11, so the update dialog opens. "11" gives enter, and a
						// non-number throws NumberFormatException, which is caught and also leads
						// to enter.
						int versionID=Integer.parseInt(versionJson.getVersion_id());
						if (versionID > localCode) {
							msg.what = CODE_UPDATE_DIALOG;
							System.out.println("有更新的版本");
						} else {
							msg.what = CODE_ENTER_HOME;
							System.out.println("没有更新");
						}
					} else {
						msg.what = CODE_ENTER_HOME;
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = CODE_NET_ERROR;
				} finally {
					// 启动页至少显示2秒
					long endTime = System.currentTimeMillis();
					// Example: a reply after 500 ms sleeps another 1500 ms, while a reply after
					// 2500 ms is sent at once. The finally block runs for every outcome, so
					// exactly one message is sent.
					long timeUsed = endTime - startTime;
					if (timeUsed < 2000) {
						try {
							Thread.sleep(2000 - timeUsed);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * 获取当前应用程序的版本号
	 * @return
	 */
	private int getVersionCode(){
		// 需求，获取手机中应用程序的版本号
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			int versionCode = packageInfo.versionCode;
			return versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A result of -1 on lookup failure makes any non-negative server version id count as
		// newer.
		return -1;
	}
	
	/**
	 * 安装包须与当前应用包名相同且签名一致
	 */
	private boolean isSignedUpdate(File apk) {
		// Returns false unless the archive can be parsed, carries signatures and has this app's
		// package name. It returns true only if the archive's signature array equals the installed
		// one element by element, in order.
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 弹出更新的对话框
	 */
	protected void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(FirstActivity.this);
		// The title shows the server's version id kept in versionJson.
		builder.setTitle("最新版本:"+versionJson.getVersion_id());
		builder.setMessage("是否更新");
		// 2.设置2个按钮
		// 立即更新
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				System.out.println("立即更新");
				download();
			}
		});
		// Declining, like cancelling with back or an outside tap, continues into the app through
		// enter.
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				enter();
			}
		});
		// 监听用户点击取消的按钮，强制进入mainUI
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				enter();
			}
		});
		builder.show(); // 一定别忘
	}
	/**
	 * 使用xUtils下载
	 */
	protected void download() {
		/**
		 * Environment获取SD卡状态 
		 * getExternelStorageState获取SD卡状态  
		 * MOUNTED有SD卡并且可以读写  
		 * getExternelStorageDirectory获取当前SD卡路径
		 */
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Fixed path in the external storage root; file points at the same path so the success
			// callback can check and install it.
			String target = Environment.getExternalStorageDirectory() + "/update.apk";

			HttpUtils utils = new HttpUtils();
			final File file = new File(target);
			utils.download(versionJson.getDownload(), target, new RequestCallBack<File>() {

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
					System.out.println("下载进度:"+current+"/"+total);
					// Example: 2,500,000 of 10,000,000 bytes gives 2500000*100/10000000 = 25,
					// shown as 25%. The dialog is created on the first callback and shown only
					// while hidden.
					if(pdWaiting==null){
						pdWaiting=new ProgressDialog(FirstActivity.this);
					    pdWaiting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					    pdWaiting.setMessage("正在下载   "+"下载进度:"+(int)(current*100/total)+"%");
					    if(!pdWaiting.isShowing()){  
						       pdWaiting.show();  
						    }
					}else{
						pdWaiting.setMessage("正在下载   "+":"+(int)(current*100/total)+"%");
						if(!pdWaiting.isShowing()){  
						       pdWaiting.show();  
						   } 
					}
				}

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					Toast.makeText(FirstActivity.this, "下载失败!", Toast.LENGTH_SHORT).show();
					enter();
				}

				@Override
				public void onSuccess(ResponseInfo<File> arg0) {
					if(pdWaiting!=null){
					             pdWaiting.dismiss();  
					          }  

					// The install prompt is reached only after the package name and signature
					// check passes; a rejected file is deleted and the app continues through
					// enter.
					if (!isSignedUpdate(file)) {
						file.delete();
						Toast.makeText(FirstActivity.this, "下载失败!", Toast.LENGTH_SHORT).show();
						enter();
						return;
					}

					//提示用户安装
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The package-archive MIME type makes the system offer its installer for the
					// file URI.
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					startActivityForResult(intent, 0);
				}
			});
		} else {
			// Without mounted external storage there is nowhere to save the file, so the app is
			// entered directly.
			enter();
		}
	}
	
}
