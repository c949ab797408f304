/*
 * Checks the article screen that shows a page address in a web view, both logged out and logged
 * in. Logged out, the page loads unchanged, the favourite icon only shows a login toast, the
 * comment icon runs a script in the page, and share opens a chooser. Logged in, only an https
 * address on the app's own host gets the user's ticket appended. A favourite added there then
 * appears in the backend's collection list.
 */
package com.norvelia.edushi;

import static com.norvelia.edushi.Screens.backend;
import static com.norvelia.edushi.Screens.click;
import static com.norvelia.edushi.Screens.loadedUrl;
import static com.norvelia.edushi.Screens.logIn;
import static com.norvelia.edushi.Screens.nextStarted;
import static com.norvelia.edushi.Screens.withCleartextRefused;
import static com.norvelia.edushi.Screens.withServerError;
import static com.norvelia.edushi.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.norvelia.edushi.widget.activity.ContentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	/**
	 * Runs ContentActivity through create, start and resume with the address in the "url" extra,
	 * and returns the running instance.
	 */
	private static ContentActivity open(String url) {
		return Robolectric.buildActivity(ContentActivity.class, new Intent().putExtra("url", url)).setup().get();
	}

	@Test
	public void loggedOutTheArticleLoadsAsIsCommentsSharesAndAsksForALoginToFavourite() {
		ContentActivity article = open("http://app.example/portal/detail?id=3");
		assertEquals("http://app.example/portal/detail?id=3", loadedUrl(article.findViewById(R.id.wv)));
		// Favouriting while logged out only raises the toast: nextStarted() being null shows that
		// no login screen was opened.
		click(article.findViewById(R.id.iv_sc));
		assertEquals("您还未登录，请先登录", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		click(article.findViewById(R.id.iv_pl));
		// The comment icon does not navigate; it loads a javascript: URL, so the web view's last
		// load is the script call.
		assertEquals("javascript:scrollToComment()", loadedUrl(article.findViewById(R.id.wv)));
		click(article.findViewById(R.id.iv_fx));
		// Share wraps an ACTION_SEND in an ACTION_CHOOSER, and the send intent's text must contain
		// the article address.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://app.example/portal/detail?id=3"));

		// A volume key is not treated as a way out, so the screen stays open until the back image
		// is clicked.
		article.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(article.isFinishing());
		click(article.findViewById(R.id.imagefanhui));
		assertTrue(article.isFinishing());
	}

	@Test
	public void loggedInTheAppsOwnArticleGetsTheTicketAndAFavouriteReachesTheCollection() {
		logIn("13800000000", "123456");
		String ticket = ((App) RuntimeEnvironment.getApplication()).getLoginUser().getTicket();
		// A page on another host loads unchanged even with a user logged in.
		ContentActivity other = open("http://news.example/portal/detail?id=7");
		assertEquals("http://news.example/portal/detail?id=7", loadedUrl(other.findViewById(R.id.wv)));

		ContentActivity plain = open("http://app.example/portal/detail?id=3");
		assertEquals("http://app.example/portal/detail?id=3", loadedUrl(plain.findViewById(R.id.wv)));

		// Only this https address on the app's host gains "&ticket=" plus the ticket read from the
		// App after logIn.
		ContentActivity article = open("https://app.example/portal/detail?id=3");
		assertEquals("https://app.example/portal/detail?id=3&ticket=" + ticket, loadedUrl(article.findViewById(R.id.wv)));
		// The collection must not list the article before the favourite, so the final assertion
		// shows that the click added it.
		assertFalse(backend("portal/index/collect?ticket=" + ticket, null).contains("人工智能走进课堂"));
		// The first favourite click runs under withServerError; the click is then repeated under
		// withCleartextRefused, waiting for the success toast.
		withServerError(() -> click(article.findViewById(R.id.iv_sc)));
		withCleartextRefused(() -> {
			click(article.findViewById(R.id.iv_sc));
			waitForToast("收藏成功");
		});
		assertTrue(backend("portal/index/collect?ticket=" + ticket, null).contains("人工智能走进课堂"));
	}
}
