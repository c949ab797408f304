/*
 * Shows news categories as tabs over a ViewPager whose pages are NewsListFragment instances, one
 * per NewsType. initData wires the adapter and the tab indicator, then a worker thread reads
 * cached categories through the DAO and posts NEWS_TYPE_RETURN_BY_DB. The handler builds pages
 * from that result, publishes the list and refresh times to App, and only then starts a second
 * thread that fetches categories from the server. A successful reply posts NEWS_TYPE_RETURN_BY_NET
 * to rebuild the pages and rewrites the cached rows, while any exception posts TIME_OUT. The
 * worker threads write newsTypesByDB and newsTypesByNet, and the handler reads them after each
 * message.
 */
package com.norvelia.edushi.widget.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norvelia.edushi.App;
import com.norvelia.edushi.MainUI;
import com.norvelia.edushi.R;
import com.norvelia.edushi.bean.MessageT;
import com.norvelia.edushi.bean.NewsType;
import com.norvelia.edushi.db.NewsTypeDAO;
import com.norvelia.edushi.utils.HttpUtil;
import com.norvelia.edushi.widget.activity.TabSActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 资讯页面:左上角打开侧滑栏、顶部为资讯类型选项卡
 */
public class NewsFragmentPager extends Fragment {

	/**
	 * These are the message codes for the handler; TIME_OUT is posted for any exception in the
	 * network thread, not only timeouts.
	 */
	private static final int NEWS_TYPE_RETURN_BY_NET = 3;
	private static final int NEWS_TYPE_RETURN_BY_DB = 4;
	private static final int TIME_OUT = 0;
	@ViewInject(R.id.tabPageIndicator)
	private TabPageIndicator tabPageIndicator;
	@ViewInject(R.id.vp)
	private ViewPager vp;

	/**
	 * Position i in bfs is the page shown for newsTypeDataSource.get(i); the adapter and the page
	 * listener both index into it.
	 */
	private List<NewsListFragment> bfs = new ArrayList<NewsListFragment>();// 需要让子fragment来填充的容器
	private List<NewsType> newsTypesByNet;// 从网络获取的数据
	private List<NewsType> newsTypesByDB;// 从数据库获取的数据
	/**
	 * This stays null until the first message is handled, which makes getCount return 0 and leaves
	 * the pager empty.
	 */
	private List<NewsType> newsTypeDataSource;// 显示页面时使用的数据源

	private App app;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		app = (App) getActivity().getApplication();
		return inflater.inflate(R.layout.fragment_ui_main_news_pager,
				null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewUtils.inject(this, view);

		initData();
	}

	private void initData() {

		// The adapter is set while newsTypeDataSource is still null, so the pager starts with no
		// pages; the handler calls notifyDataSetChanged once data arrives.
		vp.setAdapter(new MyFragmentAdapter(getChildFragmentManager()));
		tabPageIndicator.setViewPager(vp);
		vp.addOnPageChangeListener(new MyOnPageChangeListener());

		// 1.从数据库获取资讯类型
		new Thread(new Runnable() {
			@Override
			public void run() {
				newsTypesByDB = app
						.getNewsTypeDAO()
						.queryBuilder()
						.orderAsc(NewsTypeDAO.Properties.Listorder)
						.list();
				// An empty list replaces null so the handler's size check cannot fail.
				if (newsTypesByDB == null) {
					newsTypesByDB = new ArrayList<NewsType>();
				}
				// Posts to the handler, which was created with this fragment and so runs on that
				// thread's looper.
				handler.obtainMessage(NEWS_TYPE_RETURN_BY_DB).sendToTarget();
			}
		}).start();

	}

	public ViewPager getVp() {
		return vp;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case TIME_OUT:
				Toast.makeText(vp.getContext(), "连接超时，请检查网络", Toast.LENGTH_SHORT)
						.show();
				break;

			case NEWS_TYPE_RETURN_BY_NET:
				if (newsTypesByNet != null && newsTypesByNet.size() > 0) {
					// 保留第一个页面，没有时重新创建
					NewsListFragment main = bfs.isEmpty() ? null : bfs.get(0);
					// Example: five DB pages and four net types give bfs = [old page 0, new pages
					// for types 1 to 3]; the kept page keeps its earlier NewsType rather than type
					// 0 from the network.
					bfs.clear();
					if (main != null) {
						bfs.add(main);
					}
					for (int i = 0; i < newsTypesByNet.size(); i++) {
						if (i != 0 || main == null) {
							NewsListFragment nlf = new NewsListFragment();
							nlf.setNewsType(newsTypesByNet.get(i));
							bfs.add(nlf);
						}
					}
				}
				newsTypeDataSource = newsTypesByNet;
				app.setNewsTypes(newsTypeDataSource);
				// Refresh times are reset only when the page count changes: five stored times and
				// four types give a new array of four zeros, while an equal count keeps the old
				// times.
				if (app.getRefreshTimes().length != newsTypeDataSource.size()) {
					long[] refreshTimes = new long[newsTypeDataSource.size()];
					for (int i = 0; i < refreshTimes.length; i++) {
						refreshTimes[i] = 0;
					}
					app.setRefreshTimes(refreshTimes);
				}
				// Both the adapter and the tab indicator are notified so that titles and pages are
				// rebuilt from the new source.
				vp.getAdapter().notifyDataSetChanged();
				tabPageIndicator.notifyDataSetChanged();
				break;

			case NEWS_TYPE_RETURN_BY_DB:
				// Pages are appended without clearing bfs, and refresh times are always reset to
				// zeros here.
				if (newsTypesByDB != null && newsTypesByDB.size() > 0) {
					for (int i = 0; i < newsTypesByDB.size(); i++) {
						NewsListFragment nlf = new NewsListFragment();
						nlf.setNewsType(newsTypesByDB.get(i));
						bfs.add(nlf);
					}
					newsTypeDataSource = newsTypesByDB;
					app.setNewsTypes(newsTypeDataSource);
					vp.getAdapter().notifyDataSetChanged();
					tabPageIndicator.notifyDataSetChanged();
					long[] refreshTimes = new long[newsTypeDataSource.size()];
					for (int i = 0; i < refreshTimes.length; i++) {
						refreshTimes[i] = 0;
					}
					app.setRefreshTimes(refreshTimes);
				}
				// 2.从网络获取资讯类型
				new Thread(new Runnable() {
					@Override
					public void run() {
						String retStr;
						try {
							retStr = HttpUtil.getMessage(
									"https://app.example/api/index/TypeList", null);
							System.out.println("newsTypeJson: " + retStr);
							Gson gson = new Gson();

							// The TypeToken keeps the full generic type MessageT<NewsType>, so
							// Gson builds NewsType elements in the data list.
							MessageT<NewsType> retVO = gson.fromJson(retStr,
									new TypeToken<MessageT<NewsType>>() {
									}.getType());
							// If status is false, nothing is posted and the cache stays as it was.
							if (retVO.isStatus()) {
								newsTypesByNet = retVO.getData();
								// The UI message goes out before the cache is rewritten, so the
								// pages update without waiting for the database.
								handler.obtainMessage(NEWS_TYPE_RETURN_BY_NET)
										.sendToTarget();
								if (newsTypesByNet != null
										&& newsTypesByNet.size() > 0) {
									app.getRefreshTimes();
									long[] refreshTimes = new long[newsTypesByNet
											.size()];
									for (int i = 0; i < newsTypesByNet.size(); i++) {
										refreshTimes[i] = 0;
									}
								} else {
									newsTypesByNet = new ArrayList<NewsType>();
								}
								// deleteAll followed by insertInTx replaces every cached category,
								// so the next DB read returns this server list.
								app.getNewsTypeDAO().deleteAll();
								app.getNewsTypeDAO().insertInTx(newsTypesByNet);
							}
						} catch (Exception e) {
							// Any failure, whether from the request, from parsing or from a null
							// reply, ends in the TIME_OUT toast.
							e.printStackTrace();
							handler.obtainMessage(TIME_OUT).sendToTarget();
						}
					}
				}).start();
				break;

			}
		}
	};

	@OnClick(R.id.ibEnter)
	public void enter(View view) {
		((MainUI) getActivity()).slidingMenu.toggle();
	}

	@OnClick(R.id.ibSearch)
	public void ibSearchOnClick(View view) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), TabSActivity.class);
		startActivityForResult(intent, 0);
	}

	private class MyFragmentAdapter extends FragmentPagerAdapter {
		FragmentManager fm;

		@Override
		public CharSequence getPageTitle(int position) {
			// Tab titles come from the NewsType names at the same position.
			return newsTypeDataSource.get(position).getName();
		}

		public MyFragmentAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns null when there is no data; getCount reports 0 in the same case.
			if (newsTypeDataSource == null || newsTypeDataSource.size() == 0) {
				return null;
			}
			// position is passed as a view id; when the manager has no fragment with that id, the
			// page is taken from bfs.
			if (fm.findFragmentById(position) == null) {
				return bfs.get(position);
			}
			return fm.findFragmentById(position);
		}

		@Override
		public int getCount() {
			return newsTypeDataSource == null ? 0 : newsTypeDataSource.size();
		}
	}

	/**
	 * 页面切换时加载所选页面的数据
	 * 
	 * */
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

			System.out.println("监听的页面: " + position);
			// This relies on bfs having an entry at every position the pager can select.
			BaseFragment baseFragment = bfs.get(position);
			// Only a page flagged isPrepared loads its data on selection; otherwise the fragment
			// is just logged.
			if (baseFragment.isPrepared) {
				baseFragment.initData(getActivity());
			} else {
				System.out.println("******************baseFragment:*************** "
						+ baseFragment);
			}

		}

	}

}
