package com.norvelia.edushi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.norvelia.edushi.widget.activity.LoginActivity;
import com.norvelia.edushi.widget.activity.PersonalCenterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Drives the app as a user does: its threads talk to the backend in stubs/, so waits run in real time. */
public final class Screens {

	/** Runs the main looper, its clock going on, until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next screen the app started, whatever started it. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the app to start a screen of this type and opens it. */
	public static <T extends Activity> T follow(Class<T> type) {
		Intent[] started = new Intent[1];
		waitFor(type.getSimpleName(), () -> {
			Intent intent = nextStarted();
			while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
				intent = nextStarted();
			}
			started[0] = intent;
			return intent != null;
		});
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	public static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A call to the backend replacement, as a phone, the site's admin or a web view would make it; returns the body. */
	public static String backend(String path, String form) {
		try {
			URL url = new URL(path.startsWith("http") ? path : "http://app.example/" + path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
			if (form != null) {
				conn.setDoOutput(true);
				conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The last code the backend "sent by SMS" to this mobile. */
	public static String smsCode(String mobile) {
		return backend("stub/sms?mobile=" + mobile, null).replace("\"", "");
	}

	/** Runs the action with the app's connections of these schemes refused. */
	private static void refusing(Runnable action, String... schemes) {
		for (String scheme : schemes) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", "9");
		}
		try {
			action.run();
		} finally {
			for (String scheme : schemes) {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
	}

	/** Runs the action with every connection of the app refused, as with the network down. */
	public static void withNetworkDown(Runnable action) {
		refusing(action, "http", "https");
	}

	/** Runs the action on a network that lets only https through, so what the app sends in clear fails. */
	public static void withCleartextRefused(Runnable action) {
		refusing(action, "http");
	}

	/**
	 * Runs the action with the backend answering every api/ call with an error page, waits for the threads the
	 * action started to end, and fails if one of them crashed.
	 */
	public static void withServerError(Runnable action) {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		backend("stub/outage", "on=1");
		try {
			action.run();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
					thread.join(10000);
				}
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		} finally {
			backend("stub/outage", "on=0");
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		if (!crashes.isEmpty()) {
			throw new AssertionError("a thread of the app crashed", crashes.get(0));
		}
	}

	/** Registers a new account on the backend with the code it "sent by SMS"; returns its mobile. */
	public static String newAccount(String password) {
		String mobile = "139" + (10000000 + (int) (Math.random() * 89999999));
		backend("api/user/sendRegisterCode", "mobile=" + mobile);
		backend("api/user/doRegister", "mobile=" + mobile + "&password=" + password + "&verifyCode=" + smsCode(mobile));
		return mobile;
	}

	/** Logs in through the login screen, as a user does; returns the personal centre it opens. */
	public static PersonalCenterActivity logIn(String mobile, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edname)).setText(mobile);
		((EditText) login.findViewById(R.id.edpwd)).setText(password);
		click(login.findViewById(R.id.btn_login));
		return follow(PersonalCenterActivity.class);
	}

	public static String loadedUrl(View webView) {
		return shadowOf((WebView) webView).getLastLoadedUrl();
	}

	public static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}
}
