/*
 * Drives the main screen: the sliding menu opened from each tab's enter button, and the radio tabs
 * that swap which pager fragment is attached. It covers back-key handling and the menu entries,
 * which need a login. It also covers the menu after a login or an automatic login from saved
 * credentials, fragment nesting after recreation, and the popup helper. Every test starts from a
 * MainUI already taken through create, start and resume by the controller field.
 */
package com.norvelia.edushi;

import static com.norvelia.edushi.Screens.click;
import static com.norvelia.edushi.Screens.follow;
import static com.norvelia.edushi.Screens.logIn;
import static com.norvelia.edushi.Screens.nextStarted;
import static com.norvelia.edushi.Screens.waitFor;
import static com.norvelia.edushi.Screens.withCleartextRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvelia.edushi.widget.activity.AboutActivity;
import com.norvelia.edushi.widget.activity.HistoryActivity;
import com.norvelia.edushi.widget.activity.LoginActivity;
import com.norvelia.edushi.widget.activity.PersonalCenterActivity;
import com.norvelia.edushi.widget.fragment.ReplaceHomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * JUnit creates a new test instance for each test method, so every test gets its own
	 * controller and freshly resumed MainUI.
	 */
	private final ActivityController<MainUI> controller = Robolectric.buildActivity(MainUI.class).setup();
	private final MainUI main = controller.get();

	@Test
	public void eachTabOpensTheMenuAndTheRadioTabsSwitchThePager() {
		ReplaceHomeFragment home = main.homeFragment;
		// The same enter button toggles the menu: one click shows it, with the collection entry
		// visible, and a second click hides it.
		click(home.getNewsFragmentPager().getView().findViewById(R.id.ibEnter));
		assertTrue(main.slidingMenu.isMenuShowing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.rlCollection).getVisibility());
		click(home.getNewsFragmentPager().getView().findViewById(R.id.ibEnter));
		assertFalse(main.slidingMenu.isMenuShowing());

		// Choosing a radio tab attaches that tab's pager fragment and detaches the previous one,
		// so only the selected pager is added.
		click(home.getRb_media());
		assertTrue(home.getMediaFragmentPager().isAdded());
		assertFalse(home.getNewsFragmentPager().isAdded());
		click(home.getMediaFragmentPager().getView().findViewById(R.id.ibEnter));
		assertTrue(main.slidingMenu.isMenuShowing());
		click(home.getMediaFragmentPager().getView().findViewById(R.id.ibEnter));

		click(home.getRb_care());
		assertTrue(home.getCareFragmentPager().isAdded());
		assertFalse(home.getMediaFragmentPager().isAdded());
		click(home.getCareFragmentPager().getView().findViewById(R.id.ibEnter));
		assertTrue(main.slidingMenu.isMenuShowing());
		// A full back press, down then up, with the menu open closes the menu and leaves the
		// activity running.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(main.slidingMenu.isMenuShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void backGoesBackInTheShownWebTabElseAsksOnceThenExits() {
		ReplaceHomeFragment home = main.homeFragment;
		click(home.getRb_media());
		// Making the media tab's web view report history means back is consumed as goBack() on
		// that view, returns true and shows no exit toast.
		shadowOf(home.getMediaFragmentPager().getWvMedia()).setCanGoBack(true);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(home.getMediaFragmentPager().getWvMedia()).getGoBackInvocations());
		assertNull(ShadowToast.getLatestToast());

		click(home.getRb_news());
		// On the news tab the first back press only shows the press-again toast and does not
		// finish.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		SecurityManager before = System.getSecurityManager();
		// The replacement manager allows every permission but refuses System.exit, turning exit(0)
		// into a SecurityException whose message carries the status. The previous manager is
		// restored in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The second back press must call System.exit(0), so reaching fail() means the app did
			// not try to exit; the activity is also left finishing.
			main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			fail("the second back exits");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(main.isFinishing());
	}

	@Test
	public void loggedOutTheMenuAsksForALoginAndTheAvatarOpensLogin() {
		for (int entry : new int[] { R.id.rlCollection, R.id.rlHistory, R.id.rlSuggestion }) {
			// The toast record is cleared before each entry, so the assertion sees the toast from
			// this click and not the one from the previous loop pass.
			ShadowToast.reset();
			click(main.findViewById(entry));
			assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
			assertNull(nextStarted());
		}
		// Both the avatar and the name line open LoginActivity while logged out.
		click(main.findViewById(R.id.image));
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(main.findViewById(R.id.textView00));
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aboutOpensFromTheMenuAndItsBackButtonClosesIt() {
		click(main.findViewById(R.id.rlAbout));
		AboutActivity about = follow(AboutActivity.class);
		click(about.findViewById(R.id.imagefanhui));
		assertTrue(about.isFinishing());
	}

	@Test
	public void afterALoginTheRestartedMenuShowsTheUserAndOpensTheirScreens() {
		logIn("13800000000", "123456");
		// Cycling the existing activity through pause, stop, restart, start and resume makes the
		// menu pick up the new login without building a new screen.
		controller.pause().stop().restart().start().resume();
		assertEquals("小明", Screens.text(main, R.id.textView00));
		click(main.findViewById(R.id.image));
		follow(PersonalCenterActivity.class);
		click(main.findViewById(R.id.rlHistory));
		HistoryActivity history = follow(HistoryActivity.class);
		assertEquals("历史", Screens.text(history, R.id.tvHistoryTitle));
		// The history page is loaded over https with the logged-in user's ticket, which contains
		// the user's mobile number.
		assertTrue(Screens.loadedUrl(history.findViewById(R.id.wv_lishi))
				.startsWith("https://app.example/portal/index/history?ticket=1|13800000000|"));
	}

	@Test
	public void savedCredentialsLogInOnStartAndTheMenuShowsTheUser() {
		// Saved "mobile" and "password" values in "EdushiApp" make a newly started MainUI log in
		// by itself, after which the menu shows the user's name and a loaded avatar bitmap.
		RuntimeEnvironment.getApplication().getSharedPreferences("EdushiApp", Context.MODE_PRIVATE).edit()
				.putString("mobile", "13800000000").putString("password", "123456").commit();
		MainUI started = Robolectric.buildActivity(MainUI.class).setup().get();
		waitFor("auto-login", () -> "小明".equals(started.menuFragment.textView00.getText().toString()));
		assertTrue(((App) started.getApplication()).isLogin());
		assertNotNull(((BitmapDrawable) started.menuFragment.image.getDrawable()).getBitmap());

		App app = (App) started.getApplication();
		// With the App set back to logged out, a further MainUI started under withCleartextRefused
		// must still log in.
		app.setLogin(false);
		withCleartextRefused(() -> {
			Robolectric.buildActivity(MainUI.class).setup();
			waitFor("the auto-login over https", app::isLogin);
		});
	}

	@Test
	public void theTabsBelongToTheHomeScreenAndComeBackWhenItIsRecreated() {
		// After recreation, controller.get() returns the new activity, whose home fragment must
		// again own the news pager as a child and have it added.
		controller.recreate();
		ReplaceHomeFragment home = controller.get().homeFragment;
		assertSame(home, home.getNewsFragmentPager().getParentFragment());
		assertTrue(home.getNewsFragmentPager().isAdded());
	}

	@Test
	public void aPopupShowsWithTheBackgroundItIsGiven() {
		ColorDrawable background = new ColorDrawable(Color.WHITE);
		// The popup must keep the exact drawable passed in, checked by identity.
		PopupWindow popup = PopupWindowUtils.getInstance().showPopup(main, new TextView(main),
				main.getWindow().getDecorView(), Gravity.CENTER, 4, background);
		assertSame(background, popup.getBackground());
	}
}
