/*
 * Robolectric tests of the account screens: login, third-party login, registration with the
 * countdown code button, password recovery and change, logout, nickname, avatar, feedback and
 * version info. Each test drives a real screen through the Screens helpers, then checks toasts,
 * started screens, the App login state and the saved credentials, and for server-side effects logs
 * in or queries the backend directly. Failure paths run inside withServerError or withNetworkDown
 * and must end in the network timeout toast; most success paths run inside withCleartextRefused.
 */
package com.norvelia.edushi;

import static com.norvelia.edushi.Screens.backend;
import static com.norvelia.edushi.Screens.click;
import static com.norvelia.edushi.Screens.follow;
import static com.norvelia.edushi.Screens.logIn;
import static com.norvelia.edushi.Screens.newAccount;
import static com.norvelia.edushi.Screens.nextStarted;
import static com.norvelia.edushi.Screens.smsCode;
import static com.norvelia.edushi.Screens.text;
import static com.norvelia.edushi.Screens.waitFor;
import static com.norvelia.edushi.Screens.waitForToast;
import static com.norvelia.edushi.Screens.withCleartextRefused;
import static com.norvelia.edushi.Screens.withNetworkDown;
import static com.norvelia.edushi.Screens.withServerError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.norvelia.edushi.daojishi.TimeButton;
import com.norvelia.edushi.widget.activity.CollectionActivity;
import com.norvelia.edushi.widget.activity.FindPasswordActivity;
import com.norvelia.edushi.widget.activity.HistoryActivity;
import com.norvelia.edushi.widget.activity.LoginActivity;
import com.norvelia.edushi.widget.activity.ModifyPasswordActivity;
import com.norvelia.edushi.widget.activity.ModifyUsernameActivity;
import com.norvelia.edushi.widget.activity.PersonalCenterActivity;
import com.norvelia.edushi.widget.activity.RegistActivity;
import com.norvelia.edushi.widget.activity.ResetPasswordActivity;
import com.norvelia.edushi.widget.activity.SuggestionActivity;
import com.norvelia.edushi.widget.activity.VersionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Cast to App so that the login state, the logged-in user and the avatar bitmap can be read.
	 */
	private final App app = (App) RuntimeEnvironment.getApplication();
	/**
	 * Same preferences file the app keeps login credentials in, as the assertions on mobile and
	 * password show.
	 */
	private final SharedPreferences saved = app.getSharedPreferences("EdushiApp", Context.MODE_PRIVATE);

	/**
	 * Throws ClassCastException if id names a view that is not an EditText.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static boolean logsIn(String mobile, String password) {
		// Plain text match: the response must contain the status flag written with exactly one
		// space after the colon, so a change in the server's JSON spacing makes this false.
		return backend("api/user/doLogin", "mobile=" + mobile + "&password=" + password).contains("\"status\": true");
	}

	/** With the server answering an error page, the click ends in the network toast and no thread crashes. */
	private static void failsWithTheServerDown(View button) {
		withServerError(() -> {
			// Cleared first so that a matching toast left from an earlier step cannot satisfy the
			// wait.
			ShadowToast.reset();
			click(button);
			waitForToast("连接超时，请检查网络");
		});
	}

	@Test
	public void loginOpensThePersonalCentreAndSavesTheCredentialsElseSaysWhy() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edname, "13800000000");
		type(login, R.id.edpwd, "wrong");
		click(login.findViewById(R.id.btn_login));
		// Rejected by the server, so the toast is awaited and the app stays logged out.
		waitForToast("账号或密码有误,请重新输入");
		assertFalse(app.isLogin());

		withNetworkDown(() -> {
			click(login.findViewById(R.id.btn_login));
			waitForToast("连接超时，请检查网络");
		});
		// A network failure leaves the login screen open for another try.
		assertFalse(login.isFinishing());

		type(login, R.id.edpwd, "123456");
		// One-element array because a lambda can only read effectively final locals and so cannot
		// assign a plain variable.
		PersonalCenterActivity[] opened = new PersonalCenterActivity[1];
		withCleartextRefused(() -> {
			click(login.findViewById(R.id.btn_login));
			opened[0] = follow(PersonalCenterActivity.class);
		});
		assertEquals("小明", text(opened[0], R.id.tvUsername));
		assertTrue(app.isLogin());
		assertEquals("13800000000", saved.getString("mobile", ""));
		assertEquals("123456", saved.getString("password", ""));
		assertTrue(login.isFinishing());

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(again.findViewById(R.id.btn_zhuce));
		// The register and forgot-password buttons each start their own screen.
		assertEquals(RegistActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(again.findViewById(R.id.btn_wangjimima));
		assertEquals(FindPasswordActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void thirdPartyLoginGoesThroughTheServerAndHidesThePasswordEntry() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		GridView grid = login.findViewById(R.id.gv_tubiao);
		// Position 0 ends with the wait dialog closed and no screen started.
		grid.performItemClick(null, 0, 0);
		waitFor("the wait dialog to go", () -> !ShadowAlertDialog.getLatestDialog().isShowing());
		assertNull(nextStarted());
		assertEquals(Wechat.NAME, ShareSDK.getPlatform(Wechat.NAME).getName());

		// Calls the platform error callback directly; an authorization failure surfaces as the
		// network toast.
		login.onError(ShareSDK.getPlatform(QQ.NAME), Platform.ACTION_AUTHORIZING, new Throwable("denied"));
		waitForToast("连接超时，请检查网络");

		// An account with an empty token is refused by the server, and the wait dialog is
		// dismissed.
		ShareSDK.getPlatform(QQ.NAME).setAccount(new PlatformDb("qq-open-id", "", "QQ 用户", "http://q.example/i.png"));
		try {
			grid.performItemClick(null, 1, 1);
			waitForToast("账号或密码有误,请重新输入");
			assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
			// With a token the same item logs in and opens the centre with the password-change row
			// hidden.
			ShareSDK.getPlatform(QQ.NAME).setAccount(new PlatformDb("qq-open-id", "qq-token", "QQ 用户", "http://q.example/i.png"));
			PersonalCenterActivity[] opened = new PersonalCenterActivity[1];
			withCleartextRefused(() -> {
				grid.performItemClick(null, 1, 1);
				opened[0] = follow(PersonalCenterActivity.class);
			});
			PersonalCenterActivity centre = opened[0];
			assertEquals("QQ 用户", text(centre, R.id.tvUsername));
			assertEquals(View.GONE, centre.findViewById(R.id.rlPCModifyPassword).getVisibility());
			// split takes a regex, so the pipe is escaped; the ticket must have exactly four
			// pipe-separated parts, such as a|b|c|d.
			assertEquals(4, app.getLoginUser().getTicket().split("\\|").length);
		} finally {
			// Resets the QQ account so that later tests start without it.
			ShareSDK.getPlatform(QQ.NAME).setAccount(null);
		}
	}

	@Test
	public void registeringTakesACodeByCountdownAndTheNewAccountLogsIn() {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		TimeButton code = regist.findViewById(R.id.btn_daojishi);
		// With no mobile entered the page does not allow the countdown, so the button stays
		// enabled with its first label.
		click(code);
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(code.isEnabled());
		assertEquals("获取验证码", code.getText().toString());

		// Submit checks the fields in the order mobile, password, code; each toast is read at
		// once, so these checks happen before any request.
		click(regist.findViewById(R.id.btn_tijiao));
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		// Fresh number per run so that registration does not hit an existing account; a remainder
		// of 12345678 gives 13712345678, and a smaller remainder gives a shorter number.
		String mobile = "137" + System.nanoTime() % 100000000;
		type(regist, R.id.edname1, mobile);
		click(regist.findViewById(R.id.btn_tijiao));
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(regist, R.id.edpwd1, "pw1");
		click(regist.findViewById(R.id.btn_tijiao));
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		type(regist, R.id.edyzm, "000000");
		failsWithTheServerDown(regist.findViewById(R.id.btn_tijiao));

		withCleartextRefused(() -> {
			click(code);
			// The button is disabled and shows 30 right after the click, because start runs the
			// first tick synchronously.
			assertFalse(code.isEnabled());
			assertEquals("30秒后重新获取", code.getText().toString());
			waitForToast("验证码已发送");
			type(regist, R.id.edyzm, smsCode(mobile));
			click(regist.findViewById(R.id.btn_tijiao));
			waitForToast("注册成功");
		});
		assertTrue(regist.isFinishing());
		// Confirms on the server that the new account accepts its password.
		assertTrue(logsIn(mobile, "pw1"));
	}

	@Test
	public void aRunningCountdownGoesOnWhenTheScreenIsRecreatedThenEnds() {
		ActivityController<RegistActivity> first = Robolectric.buildActivity(RegistActivity.class).setup();
		type(first.get(), R.id.edname1, "137" + System.nanoTime() % 100000000);
		click(first.get().findViewById(R.id.btn_daojishi));
		// Ten seconds of ticks after the first one at 30 leave the label at 20 and time at 19000;
		// destroying the screen saves 20000 in the App map.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		first.pause().stop().destroy();

		RegistActivity again = Robolectric.buildActivity(RegistActivity.class).setup().get();
		TimeButton code = again.findViewById(R.id.btn_daojishi);
		assertFalse(code.isEnabled());
		// The new screen subtracts the time elapsed since saving, so the label reads 20, or 19 if
		// any milliseconds passed.
		assertTrue(code.getText().toString(), code.getText().toString().matches("(19|20)秒后重新获取"));
		// 21 seconds cover the remaining ticks, ending with the button enabled and labelled as at
		// first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertTrue(code.isEnabled());
		assertEquals("获取验证码", code.getText().toString());
	}

	@Test
	public void recoveringAPasswordChecksTheCodeThenSetsTheNewOne() {
		String mobile = newAccount("old");
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		type(find, R.id.edname2, mobile);
		// Sending a code and verifying it must each fail cleanly when the server errors.
		failsWithTheServerDown(find.findViewById(R.id.btn_daojishi));
		type(find, R.id.edpwd2, "000000x");
		failsWithTheServerDown(find.findViewById(R.id.btn_tijiao));
		ResetPasswordActivity[] opened = new ResetPasswordActivity[1];
		withCleartextRefused(() -> {
			click(find.findViewById(R.id.btn_daojishi));
			waitForToast("验证码已发送");
			click(find.findViewById(R.id.btn_tijiao));
			// A made-up code is rejected by the server; the code from smsCode passes and opens the
			// reset screen, which shows the mobile.
			waitForToast("验证码错误");
			type(find, R.id.edpwd2, smsCode(mobile));
			click(find.findViewById(R.id.btn_tijiao));
			opened[0] = follow(ResetPasswordActivity.class);
		});
		ResetPasswordActivity reset = opened[0];
		assertEquals(mobile, text(reset, R.id.text));

		type(reset, R.id.edpwd, "new1");
		type(reset, R.id.edpwds, "new2");
		click(reset.findViewById(R.id.btn_tijiao_1));
		// The mismatch is caught locally, since the toast is read without waiting.
		assertEquals("密码不相同", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.edpwds, "new1");
		failsWithTheServerDown(reset.findViewById(R.id.btn_tijiao_1));
		withCleartextRefused(() -> {
			click(reset.findViewById(R.id.btn_tijiao_1));
			waitForToast("密码修改成功");
		});
		assertTrue(reset.isFinishing());
		assertTrue(logsIn(mobile, "new1"));
		// The new password works and the old one no longer does.
		assertFalse(logsIn(mobile, "old"));
	}

	@Test
	public void thePersonalCentreOpensTheUsersPages() {
		PersonalCenterActivity centre = logIn("13800000000", "123456");
		String ticket = app.getLoginUser().getTicket();
		// A mobile account shows the password-change row, unlike the third-party login above.
		assertEquals(View.VISIBLE, centre.findViewById(R.id.rlPCModifyPassword).getVisibility());
		click(centre.findViewById(R.id.rlPCEvent));
		// Event and notice both open HistoryActivity with different titles; each page's web view
		// loads a portal address carrying the login ticket as a query parameter.
		HistoryActivity event = follow(HistoryActivity.class);
		assertEquals("活动", text(event, R.id.tvHistoryTitle));
		assertEquals("https://app.example/portal/activity?ticket=" + ticket, Screens.loadedUrl(event.findViewById(R.id.wv_lishi)));
		click(centre.findViewById(R.id.rlPCNotice));
		HistoryActivity notice = follow(HistoryActivity.class);
		assertEquals("通知", text(notice, R.id.tvHistoryTitle));
		assertEquals("https://app.example/portal/notice?ticket=" + ticket, Screens.loadedUrl(notice.findViewById(R.id.wv_lishi)));
		click(centre.findViewById(R.id.rlPCCollection));
		CollectionActivity collection = follow(CollectionActivity.class);
		assertEquals("https://app.example/portal/index/collect?ticket=" + ticket,
				Screens.loadedUrl(collection.findViewById(R.id.wvCollection)));
		click(centre.findViewById(R.id.rlPCSuggestion));
		follow(SuggestionActivity.class);
	}

	@Test
	public void logoutEndsTheSessionOnTheServerAndForgetsTheCredentials() {
		PersonalCenterActivity centre = logIn("13800000000", "123456");
		String ticket = app.getLoginUser().getTicket();
		click(centre.findViewById(R.id.btn_exit));
		// Logout asks for confirmation; pressing the positive button performs it.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor("logout", () -> centre.isFinishing());
		assertFalse(app.isLogin());
		// The default x tells a removed key from a stored empty string, so the credentials must be
		// kept as empty strings, not removed.
		assertEquals("", saved.getString("mobile", "x"));
		assertEquals("", saved.getString("password", "x"));
		// The server refuses the old ticket afterwards, so the session really ended there.
		assertTrue(backend("api/post/doFavorite", "id=1&ticket=" + ticket).contains("请先登录"));
	}

	@Test
	public void aNewNicknameIsSavedAndShownInThePersonalCentre() {
		String mobile = newAccount("pw");
		PersonalCenterActivity centre = logIn(mobile, "pw");
		click(centre.findViewById(R.id.rlPCModifyUsername));
		Intent request = nextStarted();
		// Built from the intent the centre sent, so the nickname screen gets the same extras.
		ModifyUsernameActivity modify = Robolectric.buildActivity(ModifyUsernameActivity.class, request).setup().get();
		type(modify, R.id.ednc, "新昵称");
		failsWithTheServerDown(modify.findViewById(R.id.btn_nicheng_tijiao));
		click(modify.findViewById(R.id.btn_nicheng_tijiao));
		waitFor("the nickname screen to close", modify::isFinishing);
		assertEquals(1, shadowOf(modify).getResultCode());
		// Result code 1 and its intent are delivered to the centre by hand; the centre then shows
		// the new name and stores it on the login user.
		shadowOf(centre).receiveResult(request, 1, shadowOf(modify).getResultIntent());
		assertEquals("新昵称", text(centre, R.id.tvUsername));
		assertEquals("新昵称", app.getLoginUser().getUser_nicename());
		// The server's login response now carries the new name.
		assertTrue(backend("api/user/doLogin", "mobile=" + mobile + "&password=pw").contains("新昵称"));
	}

	@Test
	public void changingThePasswordNeedsMatchingFieldsThenLogsOut() {
		String mobile = newAccount("pw");
		click(logIn(mobile, "pw").findViewById(R.id.rlPCModifyPassword));
		ModifyPasswordActivity modify = follow(ModifyPasswordActivity.class);
		type(modify, R.id.ed_jiu_pwds, "pw");
		type(modify, R.id.ed_new_pwd, "pw2");
		type(modify, R.id.ed_queren_pwd, "pw3");
		click(modify.findViewById(R.id.btn_tijiao_1));
		// Each validation toast is read at once, so these checks run before any request.
		assertEquals("新密码和确认密码不一致", ShadowToast.getTextOfLatestToast());
		type(modify, R.id.ed_jiu_pwds, "");
		type(modify, R.id.ed_queren_pwd, "pw2");
		click(modify.findViewById(R.id.btn_tijiao_1));
		assertEquals("信息不完整，请填写完整", ShadowToast.getTextOfLatestToast());
		type(modify, R.id.ed_jiu_pwds, "bad");
		click(modify.findViewById(R.id.btn_tijiao_1));
		// A wrong old password is only caught by the server, and the user stays logged in.
		waitForToast("原密码错误");
		assertTrue(app.isLogin());

		type(modify, R.id.ed_jiu_pwds, "pw");
		failsWithTheServerDown(modify.findViewById(R.id.btn_tijiao_1));
		withCleartextRefused(() -> {
			click(modify.findViewById(R.id.btn_tijiao_1));
			waitFor("the change", modify::isFinishing);
		});
		// A successful change logs the user out and blanks the saved password.
		assertFalse(app.isLogin());
		assertEquals("", saved.getString("password", "x"));
		assertTrue(logsIn(mobile, "pw2"));
	}

	@Test
	public void aPickedAndCroppedAvatarIsUploadedAndShown() {
		String mobile = newAccount("pw");
		PersonalCenterActivity centre = logIn(mobile, "pw");
		click(centre.findViewById(R.id.iv_photos));
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Picking an image starts the crop intent.
		shadowOf(centre).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/me.png")));
		Intent crop = nextStarted();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// A 24 by 24 solid red bitmap, so that its centre pixel (12, 12) can be checked on the
		// served copy.
		Bitmap photo = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		withServerError(() -> {
			shadowOf(centre).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
			waitForToast("连接超时，请检查网络");
		});
		shadowOf(centre).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		waitForToast("头像修改成功");
		// The same Bitmap object is kept by App and shown in the avatar view.
		assertEquals(photo, app.getUserImageBitmap());
		assertEquals(photo, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) centre
				.findViewById(R.id.iv_photos)).getDrawable()).getBitmap());
		// Fetches the avatar the server now serves for this user through MainUI's download method.
		Bitmap served = new MainUI().returnBitMap("http://api.example/user/public/avatar/id/" + app.getLoginUser().getId());
		assertEquals(Color.RED, served.getPixel(12, 12));
	}

	@Test
	public void feedbackNeedsBothFieldsAndReachesTheServerWithTheTicket() {
		logIn("13800000000", "123456");
		SuggestionActivity suggestion = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
		type(suggestion, R.id.etSuggestion, "希望增加夜间模式");
		click(suggestion.findViewById(R.id.fasong));
		assertEquals("意见或联系方式不能为空", ShadowToast.getTextOfLatestToast());
		type(suggestion, R.id.etEmail, "me@example.org");
		failsWithTheServerDown(suggestion.findViewById(R.id.fasong));
		click(suggestion.findViewById(R.id.fasong));
		waitForToast("感谢您的反馈");
		// The stub's record shows user 1 with both fields; after sending, the main screen opens.
		assertTrue(backend("stub/feedback", null).contains(
				"{\"user\": 1, \"content\": \"希望增加夜间模式\", \"contact\": \"me@example.org\"}"));
		follow(MainUI.class);
	}

	@Test
	public void versionShowsTheServersAppInfo() {
		withServerError(() -> {
			Robolectric.buildActivity(VersionActivity.class).setup();
			waitForToast("连接超时，请检查网络");
		});
		VersionActivity version = Robolectric.buildActivity(VersionActivity.class).setup().get();
		// The version loads asynchronously, so the test waits until the name field is filled.
		waitFor("the version", () -> !text(version, R.id.tv_app_name).isEmpty());
		assertEquals("教育资讯", text(version, R.id.tv_app_name));
		assertEquals("1.0", text(version, R.id.tv_app_banben));
		assertEquals("http://app.example/", text(version, R.id.tv_app_wangzhi));
	}
}
