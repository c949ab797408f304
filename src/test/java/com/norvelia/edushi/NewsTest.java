/*
 * Tests the news pages of the main screen, reached through the launcher as a later start so its
 * update check goes first. Type names come first from the database and then from the server, which
 * saves them back. Each type's page shows a banner pager with dots and a pull-to-refresh list
 * whose rows and banners are cached. Pulling down fetches newer items and pulling up reads older
 * cached ones. Many results arrive from worker threads, so checks wait on waitFor, toasts or a
 * hand-run main looper rather than asserting at once. The remaining tests cover load-failure
 * toasts, relative row times and the type chooser with its search entry.
 */
package com.norvelia.edushi;

import static com.norvelia.edushi.Screens.backend;
import static com.norvelia.edushi.Screens.click;
import static com.norvelia.edushi.Screens.follow;
import static com.norvelia.edushi.Screens.loadedUrl;
import static com.norvelia.edushi.Screens.nextStarted;
import static com.norvelia.edushi.Screens.waitFor;
import static com.norvelia.edushi.Screens.waitForToast;
import static com.norvelia.edushi.Screens.withNetworkDown;
import static com.norvelia.edushi.Screens.withServerError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvelia.edushi.bean.BarnerNews;
import com.norvelia.edushi.bean.News;
import com.norvelia.edushi.bean.NewsType;
import com.norvelia.edushi.utils.StringUtil;
import com.norvelia.edushi.widget.activity.FirstActivity;
import com.norvelia.edushi.widget.activity.SearchActivity;
import com.norvelia.edushi.widget.activity.TabSActivity;
import com.norvelia.edushi.widget.fragment.NewsFragmentPager;
import com.norvelia.edushi.widget.fragment.NewsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * A new test instance per method means each test launches its own MainUI and reads the App it
	 * runs in.
	 */
	private final MainUI main = launch();
	private final App app = (App) main.getApplication();

	/** A later start from the launcher, whose update check is the app's first request. */
	private static MainUI launch() {
		RuntimeEnvironment.getApplication().getSharedPreferences("EdushiApp", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstStart", false).commit();
		Robolectric.buildActivity(FirstActivity.class).setup();
		return follow(MainUI.class);
	}

	private ViewPager types() {
		// The ViewPager holding one page per news type inside the home screen's news pager
		// fragment.
		return main.homeFragment.getNewsFragmentPager().getVp();
	}

	private static List<String> names(List<NewsType> types) {
		List<String> names = new ArrayList<>();
		for (NewsType type : types) {
			names.add(type.getName());
		}
		return names;
	}

	@Test
	public void theTypesComeFromTheDatabaseThenFromTheServerWhichIsSavedBack() {
		waitFor("the types in the database", () -> types().getAdapter().getCount() > 0);
		assertEquals("首页", types().getAdapter().getPageTitle(0));
		// The database supplies the first type at once, and the server's reply replaces the list
		// with five types. This reply is also what the App and the type DAO then hold.
		waitFor("the server's types", () -> types().getAdapter().getCount() == 5);
		assertEquals(List.of("首页", "教育", "科技", "文化", "健康"), names(app.getNewsTypes()));
		assertEquals(List.of("首页", "教育", "科技", "文化", "健康"), names(app.getNewsTypeDAO().loadAll()));
	}

	/** A pull down or up as the list's gesture ends it: refreshing, then the app's listener. */
	@SuppressWarnings("unchecked")
	private static void pull(PullToRefreshListView pull, boolean down) {
		pull.setRefreshing(false);
		try {
			// The app's two-way refresh listener is read from the library's private field by
			// reflection and called for the chosen direction. A missing field or denied access
			// fails the test as an AssertionError.
			Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
			listener.setAccessible(true);
			PullToRefreshBase.OnRefreshListener2<ListView> app = (PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(pull);
			if (down) {
				app.onPullDownToRefresh(pull);
			} else {
				app.onPullUpToRefresh(pull);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aTypesPageShowsAndCachesBannersAndRowsThenPagesAndOpensThem() throws InterruptedException {
		waitFor("the first type's page", () -> types().getChildCount() > 0);
		View page = types().getChildAt(0);
		PullToRefreshListView pull = page.findViewById(R.id.newsListView);
		ListView list = pull.getRefreshableView();
		// The adapter count is two rows before the ten news rows and one after them. News rows
		// therefore start at position 2, and positions 1 and the last open nothing.
		waitFor("the server's news", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2 + 10 + 1);
		LinearLayout dots = page.findViewById(R.id.dotLayout);
		waitFor("the server's banners", () -> dots.getChildCount() == 4);
		ViewPager banners = page.findViewById(R.id.viewPager);
		// Rounds the current banner item down to a multiple of the four banners, for example item
		// 9 gives 8. Item 7 then shows the fourth banner with the fourth dot focused.
		int first = banners.getCurrentItem() - banners.getCurrentItem() % 4;
		banners.setCurrentItem(first - 1);
		assertEquals("新型芯片研发成功", Screens.text(main, R.id.tvBarnerNewsTitle));
		assertEquals(R.drawable.dot_focus, shadowOf(dots.getChildAt(3).getBackground()).getCreatedFromResId());
		// Advancing the main looper by four seconds lets the banner auto-scroll move on by one, to
		// the first banner again with the focus moved back to dot 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(first, banners.getCurrentItem());
		assertEquals("新学期课程改革启动", Screens.text(main, R.id.tvBarnerNewsTitle));
		assertEquals("教育", Screens.text(main, R.id.tvBarnerNewsType));
		assertEquals(R.drawable.dot_focus, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.dot_blur, shadowOf(dots.getChildAt(3).getBackground()).getCreatedFromResId());
		click(banners.getChildAt(0));
		assertEquals("http://news.example/portal/detail?id=1", nextStarted().getStringExtra("url"));
		// the next type's page, 教育, loads beside it and caches its older item 13 too
		waitFor("the cache", () -> app.getNewsDAO().count() >= 11 && app.getBarnerNewsDAO().count() >= 4);

		ListAdapter rows = list.getAdapter();
		// Position 2 is the first news row, built here as a layout without an image; positions 3
		// and 4 use one image layout and position 5 another.
		View noImage = rows.getView(2, null, list);
		assertEquals("新学期课程改革启动", ((android.widget.TextView) noImage.findViewById(R.id.tvTitle0)).getText());
		assertEquals("编辑部", ((android.widget.TextView) noImage.findViewById(R.id.tvAuthor0)).getText());
		assertEquals("0评论", ((android.widget.TextView) noImage.findViewById(R.id.tvCommentNum0)).getText());
		assertEquals("12月06日", ((android.widget.TextView) noImage.findViewById(R.id.tvCreateTime0)).getText());
		assertNotNull(rows.getView(3, null, list).findViewById(R.id.ivImg1));
		assertNotNull(rows.getView(4, null, list).findViewById(R.id.ivImg1));
		assertNotNull(rows.getView(5, null, list).findViewById(R.id.ivImg33));

		// Clicking news row 5 opens its detail address, while the header at 1 and the footer at
		// the end start nothing.
		list.performItemClick(rows.getView(5, null, list), 5, 5);
		assertEquals("http://news.example/portal/detail?id=4", nextStarted().getStringExtra("url"));
		list.performItemClick(rows.getView(1, null, list), 1, 1);
		list.performItemClick(rows.getView(rows.getCount() - 1, null, list), rows.getCount() - 1, rows.getCount() - 1);
		assertNull(nextStarted());

		// Pulling up appends older items read from the cache, so the list grows past its first 13
		// entries and its last news row is older than the given sort date.
		pull(pull, false);
		waitFor("older cached news", () -> !pull.isRefreshing());
		assertTrue(list.getAdapter().getCount() > 13);
		long last = ((News) list.getAdapter().getItem(list.getAdapter().getCount() - 2)).getSort_date();
		assertTrue(last < 1763444800L);
		int older = list.getAdapter().getCount();
		// A second pull up finds nothing older and leaves the count unchanged.
		pull(pull, false);
		waitFor("nothing older", () -> !pull.isRefreshing());
		assertEquals(older, list.getAdapter().getCount());

		// Pulling down with nothing new on the server shows the up-to-date toast without adding
		// rows.
		pull(pull, true);
		waitForToast("已更新至最新");
		assertEquals(older, list.getAdapter().getCount());
		// The stub now publishes one new item, so the next pull down must add exactly one row.
		backend("stub/news", "post_term=1&post_title=校园开放日");
		long cached = app.getNewsDAO().count();
		pull(pull, true);
		// the worker caches the rows after handing them over; the list changes only on the main thread
		for (long end = System.currentTimeMillis() + 20000; app.getNewsDAO().count() == cached && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		assertEquals(older, list.getAdapter().getCount());
		waitFor("the news published since", () -> list.getAdapter().getCount() == older + 1);
		// The new item is placed first among the news rows, at position 2 after the two leading
		// rows.
		assertEquals("校园开放日", ((News) list.getAdapter().getItem(2)).getPost_title());
	}

	@Test
	public void fewerBannersFromTheServerReplaceTheCachedOnesWhileALaterOneIsShown() throws InterruptedException {
		for (int i = 0; i < 4; i++) {
			// Four cached banners for the third type are stored before its page loads, so that
			// page shows them first and the server's reply then replaces them.
			app.getBarnerNewsDAO().insertWithoutSettingPk(new BarnerNews(null, "科技", "旧横幅" + i, "img/banner2.png"));
		}
		waitFor("the server's types", () -> types().getAdapter().getCount() == 5);
		types().setCurrentItem(2);
		// one main looper task at a time, so the cached banners can be swiped before the server's are shown
		View[] page = new View[1];
		long end = System.currentTimeMillis() + 20000;
		// Runs at most one main-looper task per pass, or sleeps while the looper is idle so worker
		// threads can post. It stops once the page showing four dots for the cached banners
		// exists, failing after 20 seconds.
		while (page[0] == null || ((LinearLayout) page[0].findViewById(R.id.dotLayout)).getChildCount() != 4) {
			assertTrue("the cached banners", System.currentTimeMillis() < end);
			for (Fragment fragment : main.homeFragment.getNewsFragmentPager().getChildFragmentManager().getFragments()) {
				// Every child fragment of the news pager is cast to NewsListFragment to compare
				// its type name.
				if ("科技".equals(((NewsListFragment) fragment).getNewsType().getName())) {
					page[0] = fragment.getView();
				}
			}
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		ViewPager banners = page[0].findViewById(R.id.viewPager);
		// Moving to a later cached banner before the server's single banner arrives checks that
		// the replacement still works while a later item is shown.
		banners.setCurrentItem(banners.getCurrentItem() + 1);
		waitFor("the server's banner", () -> ((LinearLayout) page[0].findViewById(R.id.dotLayout)).getChildCount() == 1);
		assertEquals("高考志愿填报指南", ((TextView) page[0].findViewById(R.id.tvBarnerNewsTitle)).getText().toString());
	}

	@Test
	public void aFailedLoadShowsTheNetworkToastEvenAfterTheScreenHasGone() {
		withServerError(() -> {
			// With the server failing, a new main screen shows the timeout toast.
			Robolectric.buildActivity(MainUI.class).setup();
			waitForToast("连接超时，请检查网络");
		});
		ActivityController<MainUI> screen = Robolectric.buildActivity(MainUI.class).setup();
		ViewPager pager = screen.get().homeFragment.getNewsFragmentPager().getVp();
		waitFor("the first type's page", () -> pager.getChildCount() > 0);
		PullToRefreshListView pull = pager.getChildAt(0).findViewById(R.id.newsListView);
		withNetworkDown(() -> {
			// The toast record is cleared so the next wait sees only the toast caused by this
			// pull, which must appear even though the screen is destroyed straight after it.
			ShadowToast.reset();
			pull(pull, true);
			screen.pause().stop().destroy();
			waitForToast("连接超时，请检查网络");
		});
	}

	@Test
	public void rowTimesAreSecondsMinutesHoursAgoThenTheDate() {
		long now = System.currentTimeMillis() / 1000;
		// Times are rounded up: five seconds back must read 6 or 7 seconds, 150 seconds reads 3
		// minutes, and 2 hours 1 minute reads 3 hours. Older times show the month and day.
		assertTrue(StringUtil.processCreateTime(now - 5).matches("[67]秒前"));
		assertEquals("3分钟前", StringUtil.processCreateTime(now - 150));
		assertEquals("3小时前", StringUtil.processCreateTime(now - 2 * 3600 - 60));
		assertEquals("12月06日", StringUtil.processCreateTime(1765000000L));
	}

	@Test
	public void theTypeChooserSwitchesTheNewsPagerOrOpensSearch() {
		waitFor("the server's types", () -> types().getAdapter().getCount() == 5);
		NewsFragmentPager news = main.homeFragment.getNewsFragmentPager();
		click(news.getView().findViewById(R.id.ibSearch));
		Intent request = nextStarted();
		// The chooser is started with the intent the search button sent, so its result can be
		// handed back to the main screen.
		TabSActivity chooser = Robolectric.buildActivity(TabSActivity.class, request).setup().get();
		LinearLayout rows = chooser.findViewById(R.id.ll_tab);
		// Five types fill four cells per row, so there are two rows, and the second row's second
		// cell has no button.
		assertEquals(2, rows.getChildCount());
		assertEquals(4, ((LinearLayout) rows.getChildAt(0)).getChildCount());
		Button science = (Button) ((RelativeLayout) ((LinearLayout) rows.getChildAt(0)).getChildAt(2)).getChildAt(0);
		assertEquals("科技", science.getText().toString());
		assertEquals(0, ((RelativeLayout) ((LinearLayout) rows.getChildAt(1)).getChildAt(1)).getChildCount());
		click(science);
		assertTrue(chooser.isFinishing());
		assertEquals(200, shadowOf(chooser).getResultCode());
		// The chooser's result code 200 and result intent, delivered to the main screen, select
		// type index 2 in the pager.
		shadowOf(main).receiveResult(request, 200, shadowOf(chooser).getResultIntent());
		assertEquals(2, types().getCurrentItem());

		// Built without an intent, the chooser's search button opens SearchActivity, and its
		// cancel button only finishes it.
		TabSActivity again = Robolectric.buildActivity(TabSActivity.class).setup().get();
		click(again.findViewById(R.id.ibSearch));
		SearchActivity search = follow(SearchActivity.class);
		assertEquals("搜索", Screens.text(search, R.id.tvSearchTitle));
		assertEquals("http://app.example/portal/search/index", loadedUrl(search.findViewById(R.id.wvSearch)));
		click(again.findViewById(R.id.ivCancle));
		assertTrue(again.isFinishing());
		assertNull(nextStarted());
	}
}
