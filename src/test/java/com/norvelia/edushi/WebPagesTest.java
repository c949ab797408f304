/*
 * Checks the screens that show portal pages in web views, and the web main screen. It works by
 * calling each screen's WebViewClient callbacks directly and reading the URL each web view last
 * loaded, because the Robolectric shadow web view fetches nothing itself. Logging in goes through
 * the login screen via Screens, and pages that need it are expected to carry the logged-in user's
 * ticket, read from App. Where the backend must see a page visit, the test fetches that URL itself
 * with Screens.backend. The last test drives auto-login from saved credentials, first during a
 * server outage and then with only https let through.
 */
package com.norvelia.edushi;

import static com.norvelia.edushi.Screens.backend;
import static com.norvelia.edushi.Screens.click;
import static com.norvelia.edushi.Screens.follow;
import static com.norvelia.edushi.Screens.loadedUrl;
import static com.norvelia.edushi.Screens.logIn;
import static com.norvelia.edushi.Screens.newAccount;
import static com.norvelia.edushi.Screens.nextStarted;
import static com.norvelia.edushi.Screens.waitFor;
import static com.norvelia.edushi.Screens.waitForToast;
import static com.norvelia.edushi.Screens.withCleartextRefused;
import static com.norvelia.edushi.Screens.withServerError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norvelia.edushi.widget.activity.AboutActivity;
import com.norvelia.edushi.widget.activity.CollectionActivity;
import com.norvelia.edushi.widget.activity.ContentActivity;
import com.norvelia.edushi.widget.activity.HistoryActivity;
import com.norvelia.edushi.widget.activity.SearchActivity;
import com.norvelia.edushi.widget.activity.VersionActivity;
import com.norvelia.edushi.widget.fragment.CareFragmentPager;
import com.norvelia.edushi.widget.fragment.MediaFragmentPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screens that show the portal's pages, and the web main screen. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	/**
	 * An article link: opensArticle passes it as a tapped link and expects a ContentActivity that
	 * carries it, unchanged, as the url extra.
	 */
	private static final String DETAIL = "https://app.example/portal/detail?id=3";

	/**
	 * The WebViewClient the screen set on the view, as the Robolectric shadow recorded it; calling
	 * its methods stands in for the web view's own loading events.
	 */
	private static WebViewClient client(View webView) {
		return shadowOf((WebView) webView).getWebViewClient();
	}

	/** After a load that failed and showed the error view, the next load that finishes shows the page again. */
	private static void recoversFromAnError(View root, WebView page) {
		// The error view is looked up under root, so root must contain both it and the page; the
		// sequence error, started, finished checks that a later load that finishes undoes the
		// error state.
		View error = root.findViewById(R.id.errorView);
		client(page).onReceivedError(page, -2, "down", "https://app.example/portal/index/care");
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(View.GONE, page.getVisibility());
		client(page).onPageStarted(page, "https://app.example/portal/index/care", null);
		client(page).onPageFinished(page, "https://app.example/portal/index/care");
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(View.GONE, error.getVisibility());
	}

	/** A link tapped in the page opens the article. */
	private static Intent opensArticle(View webView) {
		// The return value is not checked; the tap only has to start a screen, and nextStarted
		// must give that screen first, so any screen started earlier and not yet taken from the
		// queue would fail the assertion.
		client(webView).shouldOverrideUrlLoading((WebView) webView, DETAIL);
		Intent article = nextStarted();
		assertEquals(ContentActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(DETAIL, article.getStringExtra("url"));
		return article;
	}

	@Test
	public void theTabsLoadTheirPortalPagesWithTheTicketAndSwitchOnLoadingErrorAndFinish() {
		MainUI main = Robolectric.buildActivity(MainUI.class).setup().get();
		// Before any login, the media tab's page is expected over http and with no ticket.
		click(main.homeFragment.getRb_media());
		MediaFragmentPager media = main.homeFragment.getMediaFragmentPager();
		assertEquals("http://app.example/portal/index/weMedia", loadedUrl(media.getWvMedia()));
		opensArticle(media.getWvMedia());

		// Logs in with a fixed account the backend is expected to know; logIn returns only once
		// the personal centre has started.
		logIn("13800000000", "123456");
		String ticket = ((App) main.getApplication()).getLoginUser().getTicket();
		click(main.homeFragment.getRb_care());
		CareFragmentPager care = main.homeFragment.getCareFragmentPager();
		WebView page = care.getWvCare();
		// After login, the care tab must load over https with the current ticket as a query
		// parameter, as in portal/index/care?ticket=<ticket>.
		assertEquals("https://app.example/portal/index/care?ticket=" + ticket, loadedUrl(page));
		opensArticle(page);

		// Page start must hide the web view behind the loading view, and page finish must swap the
		// two back.
		View loading = care.getView().findViewById(R.id.loadingView);
		client(page).onPageStarted(page, "https://app.example/portal/index/care", null);
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertEquals(View.GONE, page.getVisibility());
		client(page).onPageFinished(page, "https://app.example/portal/index/care");
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(View.GONE, loading.getVisibility());
		recoversFromAnError(care.getView(), page);
	}

	@Test
	public void searchCollectionAndHistoryLoadTheirPagesAndOpenArticles() {
		Intent searching = new Intent().putExtra("title", "搜索").putExtra("url", "portal/search/index");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searching).setup().get();
		WebView results = search.findViewById(R.id.wvSearch);
		// A link within the search pages, here page 2, must load in the same web view rather than
		// open an article, so no screen is started.
		client(results).shouldOverrideUrlLoading(results, "http://app.example/portal/search/index?page=2");
		assertEquals("http://app.example/portal/search/index?page=2", loadedUrl(results));
		assertNull(nextStarted());
		opensArticle(results);
		// The activity's content view serves as root, so the error view may sit anywhere in the
		// layout.
		recoversFromAnError(search.findViewById(android.R.id.content), results);

		// A fresh account with a random mobile from newAccount, so its history starts empty for
		// the check below.
		logIn(newAccount("pw"), "pw");
		String ticket = ((App) RuntimeEnvironment.getApplication()).getLoginUser().getTicket();
		CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		assertEquals("收藏", Screens.text(collection, R.id.tvtoubu));
		opensArticle(collection.findViewById(R.id.wvCollection));

		Intent historic = new Intent().putExtra("title", "历史").putExtra("url", "portal/index/history");
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, historic).setup().get();
		// The history page is fetched straight from the backend, ticket included, to read its
		// body.
		String historyPage = loadedUrl(history.findViewById(R.id.wv_lishi));
		assertEquals("https://app.example/portal/index/history?ticket=" + ticket, historyPage);
		assertFalse(backend(historyPage, null).contains("人工智能走进课堂"));
		// The shadow web view does not fetch the article, so the test fetches the URL the article
		// screen loaded; only after that fetch does the history page for this ticket contain the
		// article's text.
		ContentActivity article = Robolectric.buildActivity(ContentActivity.class, opensArticle(history.findViewById(R.id.wv_lishi))).setup().get();
		backend(loadedUrl(article.findViewById(R.id.wv)), null);
		assertTrue(backend(historyPage, null).contains("人工智能走进课堂"));
	}

	@Test
	public void theWebMainScreenSwitchesPagesTogglesItsMenuAndOpensItsScreens() {
		MainActivity web = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView page = web.findViewById(R.id.webview);
		// The web main screen starts on the news site's root.
		assertEquals("https://news.example/", loadedUrl(page));
		click(web.findViewById(R.id.wanles));
		assertEquals("https://news.example/portal/index/wemedia", loadedUrl(page));
		// The selected tab's label turns #FF9224 and the other turns #82858b; switching back swaps
		// the two colours.
		assertEquals(Color.parseColor("#FF9224"), ((TextView) web.findViewById(R.id.wanle_textview)).getCurrentTextColor());
		assertEquals(Color.parseColor("#82858b"), ((TextView) web.findViewById(R.id.xinwen_textview)).getCurrentTextColor());
		click(web.findViewById(R.id.xinwens));
		assertEquals("https://news.example/", loadedUrl(page));
		assertEquals(Color.parseColor("#FF9224"), ((TextView) web.findViewById(R.id.xinwen_textview)).getCurrentTextColor());

		// toggleMenu is called with null, so it must not need its argument; the first call shows
		// the menu, and the second must hide the sliding menu's first child again.
		web.toggleMenu(null);
		assertEquals(View.VISIBLE, web.findViewById(R.id.rlAbout).getVisibility());
		web.toggleMenu(null);
		assertEquals(View.GONE, ((SlidingMenui) web.findViewById(R.id.id_menu)).getChildAt(0).getVisibility());

		click(web.findViewById(R.id.rlCollection));
		// click idles the main looper only once, so the not-logged-in toast must be shown at once,
		// without waiting on background work.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		click(web.findViewById(R.id.rlAbout));
		// follow skips started intents of any other type, so only the screen's type is checked
		// here.
		follow(AboutActivity.class);
		click(web.findViewById(R.id.rlVersion));
		follow(VersionActivity.class);

		// Before login, a detail link opens an article with the link, unchanged, as its url.
		client(page).shouldOverrideUrlLoading(page, "https://news.example/portal/detail?id=3");
		assertEquals("https://news.example/portal/detail?id=3", nextStarted().getStringExtra("url"));
		logIn("13800000000", "123456");
		String ticket = ((App) web.getApplication()).getLoginUser().getTicket();
		// After login, an empty ticket parameter is filled in, and a URL with no query gets
		// ?ticket= and the ticket appended; both load in the same web view.
		client(page).shouldOverrideUrlLoading(page, "https://news.example/portal/index/care?ticket=");
		assertEquals("https://news.example/portal/index/care?ticket=" + ticket, loadedUrl(page));
		client(page).shouldOverrideUrlLoading(page, "https://news.example/portal/index/wemedia");
		assertEquals("https://news.example/portal/index/wemedia?ticket=" + ticket, loadedUrl(page));
		click(web.findViewById(R.id.rlHistory));
		HistoryActivity history = follow(HistoryActivity.class);
		assertEquals("历史", Screens.text(history, R.id.tvHistoryTitle));
		// The history screen uses the app host, not the news host, even when it is opened from the
		// web main screen.
		assertEquals("https://app.example/portal/index/history?ticket=" + ticket, loadedUrl(history.findViewById(R.id.wv_lishi)));
	}

	@Test
	public void theWebMainScreenLogsInWithSavedCredentials() {
		// commit writes the saved mobile and password synchronously, so they are stored before
		// MainActivity reads them on start.
		RuntimeEnvironment.getApplication().getSharedPreferences("EdushiApp", Context.MODE_PRIVATE).edit()
				.putString("mobile", "13800000000").putString("password", "123456").commit();
		// With every api call failing, auto-login must leave the user logged out, and no new
		// thread may crash; withServerError waits for those threads before the check below.
		withServerError(() -> Robolectric.buildActivity(MainActivity.class).setup());
		assertFalse(((App) RuntimeEnvironment.getApplication()).isLogin());
		// With http refused, auto-login succeeds only if it reaches the backend over https; the
		// wait passes once the header text shows the account's name from the backend.
		withCleartextRefused(() -> {
			MainActivity web = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor("auto-login", () -> "小明".equals(Screens.text(web, R.id.textView00)));
		});
	}
}
