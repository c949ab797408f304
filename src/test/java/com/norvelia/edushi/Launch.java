/*
 * Runs the app from its launcher through the guide to the main screen, as a test that prints
 * rather than asserts. It waits for the first news type's list to hold more than three rows. It
 * then prints the visible text of the guide, the menu, the tabs, the type indicator and every list
 * row, each collected by texts().
 */
package com.norvelia.edushi;

import static com.norvelia.edushi.Screens.follow;
import static com.norvelia.edushi.Screens.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelia.edushi.widget.activity.FirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: runs the launcher, follows it to the main screen and prints what that shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		Robolectric.buildActivity(FirstActivity.class).setup();
		GuideUI guide = follow(GuideUI.class);
		System.out.println("== GuideUI: " + texts(guide.getWindow().getDecorView()));
		guide.findViewById(R.id.btnGuideEnter).performClick();
		MainUI main = follow(MainUI.class);
		// The news list is looked up only after this wait, because the first type's page is not
		// present as soon as MainUI is followed.
		waitFor("the first type's page", () -> main.findViewById(R.id.newsListView) != null);
		ListView news = ((com.handmark.pulltorefresh.library.PullToRefreshListView) main
				.findViewById(R.id.newsListView)).getRefreshableView();
		// More than three entries are needed, and the count includes any header and footer rows
		// the list adapter wraps around the news.
		waitFor("news rows", () -> news.getAdapter() != null && news.getAdapter().getCount() > 3);
		System.out.println("== MainUI menu: " + texts(main.findViewById(R.id.main_menu)));
		System.out.println("== MainUI tabs: " + texts(main.findViewById(R.id.rg)) + " | news types: "
				+ texts(main.findViewById(R.id.tabPageIndicator)));
		for (int i = 0; i < news.getAdapter().getCount(); i++) {
			// Passing null as the recycled view makes the adapter build a new row for each index,
			// so each one can be printed on its own.
			View row = news.getAdapter().getView(i, null, news);
			System.out.println("== news row: " + texts(row));
		}
	}

	/**
	 * Collects text depth-first: a hidden or gone view adds nothing, including its children, and a
	 * TextView adds its text and a space without its children being searched. Any other group
	 * concatenates its children in order, so a plain non-text view yields "".
	 */
	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}
}
