package com.norvelia.edushi;

import static com.norvelia.edushi.Screens.click;
import static com.norvelia.edushi.Screens.follow;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvelia.edushi.widget.activity.FirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstStartWithTheNetworkDownShowsTheGuideThenMainScreen() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		try {
			Robolectric.buildActivity(FirstActivity.class).setup();
			GuideUI guide = follow(GuideUI.class);
			click(guide.findViewById(R.id.btnGuideEnter));
			follow(MainUI.class);
			assertTrue(guide.isFinishing());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void laterStartsWithNoNewerVersionOpenTheMainScreen() {
		RuntimeEnvironment.getApplication().getSharedPreferences("EdushiApp", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstStart", false).commit();
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		follow(MainUI.class);
		assertTrue(first.isFinishing());
	}
}
