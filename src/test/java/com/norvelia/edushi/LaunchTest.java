/*
 * Checks the launcher's three paths: a first start goes to the guide and then to the main screen,
 * even with the network down. When the backend publishes a newer version, an update dialog
 * appears. A later start with nothing newer goes straight to the main screen. Declining the
 * update, a failed download and a download attempted without network each still end on the next
 * screen.
 */
package com.norvelia.edushi;

import static com.norvelia.edushi.Screens.backend;
import static com.norvelia.edushi.Screens.click;
import static com.norvelia.edushi.Screens.follow;
import static com.norvelia.edushi.Screens.nextStarted;
import static com.norvelia.edushi.Screens.waitFor;
import static com.norvelia.edushi.Screens.waitForToast;
import static com.norvelia.edushi.Screens.withNetworkDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import android.content.Context;

import com.norvelia.edushi.widget.activity.FirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstStartWithTheNetworkDownShowsTheGuideThenMainScreen() {
		// The whole first-start path runs inside withNetworkDown, so the guide and main screen
		// must appear without any reply from the backend.
		withNetworkDown(() -> {
			Robolectric.buildActivity(FirstActivity.class).setup();
			GuideUI guide = follow(GuideUI.class);
			click(guide.findViewById(R.id.btnGuideEnter));
			follow(MainUI.class);
			assertTrue(guide.isFinishing());
		});
	}

	@Test
	public void aNewerVersionAsksToUpdateAndRefusesADownloadNotSignedLikeTheApp() {
		// The stub backend is set to publish version 2 so the launcher's update check finds a
		// newer one; the finally block puts version 1 back even when an assertion fails.
		backend("stub/publish", "version_id=2");
		try {
			Robolectric.buildActivity(FirstActivity.class).setup();
			waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("最新版本:2", shadowOf(dialog).getTitle().toString());
			// Declining the update still continues the start, here to the guide because this is
			// the first start.
			click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
			follow(GuideUI.class);

			Robolectric.buildActivity(FirstActivity.class).setup();
			// getLatestAlertDialog still returns the first dialog, so the wait is for a different
			// instance from this second launch.
			waitFor("a second dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
			// Storage is reported as mounted so that accepting the update goes on to a download
			// instead of stopping earlier.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
			waitForToast("下载失败!");
			// After the failure toast no update.apk may be left in external storage, and nothing
			// such as an installer may have been started.
			assertFalse(new File(Environment.getExternalStorageDirectory(), "update.apk").exists());
			assertNull(nextStarted());
			// This second launch goes to MainUI, not the guide, so the first launch's visit to the
			// guide has ended the first-start state.
			follow(MainUI.class);

			Robolectric.buildActivity(FirstActivity.class).setup();
			AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
			waitFor("a third dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != second);
			// Accepting the update with the network down must still reach the main screen.
			withNetworkDown(() -> {
				click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
				follow(MainUI.class);
			});
		} finally {
			backend("stub/publish", "version_id=1");
		}
	}

	@Test
	public void laterStartsWithNoNewerVersionOpenTheMainScreen() {
		// Clearing "isFirstStart" in the "EdushiApp" preferences makes this a later start, which
		// must skip the guide and finish the launcher.
		RuntimeEnvironment.getApplication().getSharedPreferences("EdushiApp", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstStart", false).commit();
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		follow(MainUI.class);
		assertTrue(first.isFinishing());
	}
}
