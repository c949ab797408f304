/*
 * Shows the logged-in user's profile hub: nickname, avatar, rows that open other account and
 * content screens, and a logout button. Changing the avatar is a chain of activity results. A
 * gallery pick (request 200) records the file path and opens a square crop (request 600), and the
 * cropped bitmap goes to dealImage, which encodes it and uploads it on a worker thread. Worker
 * threads report to mhandler, which runs on the main thread to dismiss the shared progress dialog,
 * show a toast and refresh the avatar from App. The rename screen's reply comes back through the
 * same onActivityResult.
 */
package com.norvelia.edushi.widget.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.edushi.App;
import com.norvelia.edushi.R;
import com.norvelia.edushi.bean.MessageT;
import com.norvelia.edushi.utils.HttpUtil;
import com.norvelia.edushi.widget.components.CircleImageView;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 个人中心
 */
@SuppressWarnings("deprecation")
public class PersonalCenterActivity extends Activity {

	private RelativeLayout rlPCModifyUsername,rlPCModifyPassword,rlPCEvent, rlPCNotice, rlPCCollection, rlPCSuggestion;
	private TextView tvUsername;
	private ImageView ivBack;
	private App app;
	private CircleImageView iv_photos;
	private Button btn_exit;

	/**
	 * Request code for the rename screen. Its value 1 is also matched against the result code in
	 * onActivityResult, because ModifyUsernameActivity returns 1 on success.
	 */
	private static final int REQUESTCODE = 1;
	private Intent MyIntent;

	public static final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * Request code for the crop step started by startPhotoZoom.
	 */
	private static final int PHOTORESULT = 600;
	private static final int RETURN = 0;

	/**
	 * Codes handled by mhandler; the upload worker sends ERROR when it throws.
	 */
	protected static final int SUCCESS = 200;
	protected static final int ERROR = 404;
	private static final int UPDATE_IMG_SUCCESS = 2;
	private static final int UPDATE_IMG_FAIL = 3;
	private ProgressDialog pdWaiting;

	private static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	/**
	 * Set during the gallery pick and read later by dealImage to choose the encoding, so a pick
	 * must come before the crop result.
	 */
	private String imagePathString;

	private Bitmap imageBitmap;

	/**
	 * Runs on the main thread. The avatar-success case reads the bitmap back from App, where the
	 * worker stored it before posting.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			String tips = (String) msg.obj;

			switch (msg.what) {
			case SUCCESS:
				//更新成功。。
				Toast.makeText(getBaseContext(), "修改成功",
						Toast.LENGTH_SHORT).show();

				break;
			case UPDATE_IMG_SUCCESS:
				if (pdWaiting != null) {
					pdWaiting.dismiss();
				}

				iv_photos.setImageBitmap(app.getUserImageBitmap());

				Toast.makeText(getBaseContext(),
						msg.getData().getString("message"), Toast.LENGTH_SHORT)
						.show();
				break;
			case UPDATE_IMG_FAIL:
				if (pdWaiting != null) {
					pdWaiting.dismiss();
				}

				Toast.makeText(getBaseContext(),
						msg.getData().getString("message"), Toast.LENGTH_SHORT)
						.show();
				break;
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
		setContentView(R.layout.activity_personal_center);
		app = (App) getApplication();

		btn_exit = (Button) findViewById(R.id.btn_exit);

		ivBack = (ImageView) findViewById(R.id.ivBack);
		rlPCModifyUsername = (RelativeLayout) findViewById(R.id.rlPCModifyUsername);
		rlPCModifyPassword = (RelativeLayout) findViewById(R.id.rlPCModifyPassword);
		
		//登入用户的ticket信息
		String ticket = app.getLoginUser().getTicket();
		// A ticket with exactly four '|'-separated parts, such as "a|b|c|d", hides the password
		// row; any other count leaves it visible.
		if(ticket.split("\\|").length == 4){
			rlPCModifyPassword.setVisibility(View.GONE);
		}
		
		rlPCEvent = (RelativeLayout) findViewById(R.id.rlPCEvent);
		rlPCNotice = (RelativeLayout) findViewById(R.id.rlPCNotice);
		rlPCCollection = (RelativeLayout) findViewById(R.id.rlPCCollection);
		rlPCSuggestion = (RelativeLayout) findViewById(R.id.rlPCSuggestion);

		tvUsername = (TextView) findViewById(R.id.tvUsername);
		iv_photos = (CircleImageView) findViewById(R.id.iv_photos);

		if (app.getLoginUser() != null) {
			tvUsername.setText(app.getLoginUser().getUser_nicename());
		}
		
		// Only a bitmap cached in App is shown; otherwise the layout's default image stays.
		if(app.getUserImageBitmap() != null){
			iv_photos.setImageBitmap(app.getUserImageBitmap());
		}

		ivBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// 选择头像
		iv_photos.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openPicture();
			}
		});

		rlPCModifyUsername.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MyIntent = new Intent();
				MyIntent.setClass(PersonalCenterActivity.this,
						ModifyUsernameActivity.class);
				// Started for a result so the new nickname can be shown on return without
				// reloading the user.
				startActivityForResult(MyIntent, REQUESTCODE);
			}
		});
		
		rlPCModifyPassword.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(PersonalCenterActivity.this, ModifyPasswordActivity.class);
				startActivity(intent);
				// This screen finishes after opening the password screen, so pressing back there
				// does not return here.
				finish();
			}
		});

		rlPCEvent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("title", "活动");
				// The event and notice rows open the same HistoryActivity and differ only in their
				// title and url extras.
				intent.putExtra("url", "portal/activity");
				intent.setClass(PersonalCenterActivity.this,
						HistoryActivity.class);
				startActivity(intent);
			}
		});

		rlPCNotice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("title", "通知");
				intent.putExtra("url", "portal/notice");
				intent.setClass(PersonalCenterActivity.this,
						HistoryActivity.class);
				startActivity(intent);
			}
		});

		rlPCCollection.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(PersonalCenterActivity.this,
						CollectionActivity.class);
				startActivity(intent);
			}
		});

		rlPCSuggestion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(PersonalCenterActivity.this,
						SuggestionActivity.class);
				startActivity(intent);
			}
		});

		btn_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				new AlertDialog.Builder(PersonalCenterActivity.this)
						.setTitle("提示")
						.setMessage("确定退出吗")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										 // The logout request runs on a worker. Session state is
										 // cleared only if the request returns without an
										 // IOException, so a failed request leaves the user logged
										 // in and this screen open.
										 new Thread(new Runnable() {
											
											@Override
											public void run() {
												try {
													String ret = HttpUtil
															.getMessage("https://api.learning-portal.example/api/user/doLogout", null);
													System.out.println(ret);
													
													App app = (App) getApplication();
													app.setLogin(false);
													app.setLoginUser(null);
													app.setUserImageBitmap(null);
													
													// Overwrites the saved mobile and password with
													// empty strings. commit() writes synchronously,
													// which is acceptable because this code is already
													// off the main thread.
													SharedPreferences sp = getSharedPreferences(
															"EdushiApp", MODE_PRIVATE);
													Editor editor = sp.edit();
													editor.putString("mobile", "");
													editor.putString("password", "");
													editor.commit();
													
													
													PersonalCenterActivity.this
													.finish();
													
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										}).start();
										
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create().show();

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch tests resultCode. RESULT_OK (-1) handles the two image steps, and 1 handles
		// the rename screen, which returns 1 rather than RESULT_OK. A result of 0, such as the
		// rename screen's back icon, matches neither case and is ignored.
		switch (resultCode) {
		case Activity.RESULT_OK:
			// 选图片
			if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE && (data != null)) {
				try {
					Uri selectedImage = data.getData();
					// The path is kept only to pick the encoding in dealImage; the crop step
					// receives the Uri itself.
					imagePathString = getRealPathFromURI(selectedImage);

					System.out.println("imagePathString: " + imagePathString);
					startPhotoZoom(selectedImage);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The crop result carries the bitmap itself in the "data" extra, because
			// startPhotoZoom sets return-data to true. An exception while preparing the upload
			// closes the wait dialog.
			if (requestCode == PHOTORESULT) {
				System.out.println("开始处理图片--" + resultCode);

				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap photo = (Bitmap) extras.getParcelable("data");

						try {
							dealImage(photo);
						} catch (Exception e) {
							if (pdWaiting != null) {
								pdWaiting.dismiss();
							}
						}
					}
				}

			}

			break;
		case REQUESTCODE:
			// 处理从ModifyUsernameActivity的数据
			String Name = data.getExtras().getString("username");
			tvUsername.setText(Name);
			break;
		}
	}

	/**
	 * Runs on the main thread. It shows the wait dialog, encodes the cropped bitmap as a data URI,
	 * and starts a worker that uploads it and reports UPDATE_IMG_SUCCESS, UPDATE_IMG_FAIL or ERROR
	 * to mhandler. An exception thrown before the worker starts goes to onActivityResult, which
	 * dismisses the dialog.
	 */
	public void dealImage(final Bitmap realBitmap) throws IOException {
		if (pdWaiting == null) {
			pdWaiting = new ProgressDialog(this);
			pdWaiting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdWaiting.setMessage("正在上传新头像，请稍后...");
			pdWaiting.show();
		} else {
			pdWaiting.setMessage("正在上传新头像，请稍后...");
			pdWaiting.show();
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final String s;

		// The suffix is the text after the last '.'. For example, "/sdcard/a.jpg" gives "jpg" and
		// JPEG encoding; any other suffix, or none, gives PNG and the suffix "png".
		String suffix = imagePathString.substring(
				imagePathString.lastIndexOf(".") + 1, imagePathString.length());
		// The match is case-sensitive, so "a.JPG" or "a.JPEG" is encoded as PNG.
		if (suffix.equals("jpg") || suffix.equals("jpeg")) {
			// Quality 100 is the highest JPEG setting; PNG is lossless and ignores the quality
			// value.
			realBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		} else {
			realBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			suffix = "png";
		}

		bos.flush();
		bos.close();
		byte[] bitmapByte = bos.toByteArray();
		// The suffix goes into the prefix, e.g. "data:image/jpg;base64,...".
		// Base64.DEFAULT wraps its output with line breaks.
		s = "data:image/" + suffix + ";base64,"
				+ Base64.encodeToString(bitmapByte, Base64.DEFAULT);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				Map<String,Object> params = new HashMap<>();
				params.put("avatar", s);
				// The ticket is read on the worker at send time, not when the bitmap was encoded.
				params.put("ticket", app.getLoginUser().getTicket());
				
				try {
					String message = HttpUtil.getMessage(
							"https://api.learning-portal.example/api/user/changeAvatar",
							params);
					System.out.println("message: " + message);
					Gson gson = new Gson();
					MessageT<?> messageT = gson.fromJson(message, MessageT.class);
					if (messageT.isStatus()) {
						// The App bitmap is set before posting, so the handler can read it back to
						// refresh the avatar.
						app.setUserImageBitmap(realBitmap);
						
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("message", messageT.getMessage());
						msg.setData(b);
						msg.what = UPDATE_IMG_SUCCESS;

						mhandler.sendMessage(msg);
					}else {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("message", messageT.getMessage());
						msg.setData(b);
						msg.what = UPDATE_IMG_FAIL;

						mhandler.sendMessage(msg);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception here, including a reply that fails to parse, ends in the
					// network-timeout toast.
					mhandler.obtainMessage(ERROR).sendToTarget();
				}
			}
		}).start();

	}

	private void startPhotoZoom(Uri uri) {

		// The image Uri comes from the gallery pick, and the crop result returns to
		// onActivityResult with request code 600.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESULT);
	}

	/**
	 * 选择照片
	 */
	public void openPicture() {
		Intent intent = new Intent();
		// ACTION_PICK on the external images collection returns the chosen item's content Uri in
		// data.getData().
		intent.setAction(Intent.ACTION_PICK);
		intent.setData(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * 把URI转换成文件的路径
	 */
	public String getRealPathFromURI(Uri contentUri) {
		// Asks the media provider for the DATA column of the first row. If anything in the query
		// or lookup throws, the Uri's own path is returned instead.
		String res;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			// managedQuery ties the cursor to the activity's lifecycle, which is why it is not
			// closed here.
			Cursor cursor = managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			res = cursor.getString(column_index);
		} catch (Exception e) {
			res = contentUri.getPath();
		}
		return res;
	}
}
