/*
 * Shows one news category as a pull-to-refresh list with a swipeable banner slideshow as its
 * header, drawing on the local DAO cache and the news web API. Setup starts a worker that reads
 * cached banners and news and posts DB_RETURN. The main-thread handler fills the views from that
 * cache and, if this category's refresh interval has passed, starts two workers that fetch fresh
 * banners and news. Each worker hands its result back through a message code before caching it.
 * Pulling down fetches the newest items from the network, pulling up pages older ones out of the
 * database, and a repeating runnable advances the banner while the fragment is started.
 */
package com.norvelia.edushi.widget.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.edushi.App;
import com.norvelia.edushi.R;
import com.norvelia.edushi.bean.BarnerNews;
import com.norvelia.edushi.bean.MessageT;
import com.norvelia.edushi.bean.News;
import com.norvelia.edushi.bean.NewsType;
import com.norvelia.edushi.db.BarnerNewsDAO;
import com.norvelia.edushi.db.NewsDAO;
import com.norvelia.edushi.utils.HttpUtil;
import com.norvelia.edushi.utils.StringUtil;
import com.norvelia.edushi.widget.activity.ContentActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment for a single news type, built from the newsType field; every list and banner query
 * filters on it, with term id 0 meaning no filter.
 */
@SuppressLint("ResourceAsColor")
public class NewsListFragment extends BaseFragment {
	private View mainView;
	private App app;
	private PullToRefreshListView newsListView;
	private NewsListAdapter adapter;
	/**
	 * The NET lists are written by worker threads and read by the handler only after the matching
	 * message arrives; the DB lists follow the same pattern, and the DataSource lists are what the
	 * adapters actually display.
	 */
	private List<News> newsNET;
	private List<News> newsDB;
	private List<News> newsListDataSource;
	private List<BarnerNews> barnerNewsNET;
	private List<BarnerNews> barnerNewsDB;
	private List<BarnerNews> viewPagerDataSource;
	private ViewPager viewPager;
	/**
	 * Absolute ViewPager page that the next BARNER_AUTOCHANGE message jumps to.
	 */
	private int currentItemIndex = 0;
	private LinearLayout dotLayout;
	/**
	 * One dot view per banner, index-aligned with viewPagerDataSource; the list is replaced
	 * whenever the banners are reloaded.
	 */
	private List<View> dots = new ArrayList<View>();
	/**
	 * Holds the id of the banner whose caption is showing; a banner click reads the id from this
	 * view rather than from the page itself.
	 */
	private TextView tvBarnerNewsId;
	private TextView tvBarnerNewsType;
	private TextView tvBarnerNewsTitle;
	private RelativeLayout rlBarner;
	/**
	 * Message codes passed from worker threads and the auto-change runnable to the handler, so
	 * that every view change happens on the handler's thread.
	 */
	private static final int BARNER_AUTOCHANGE = 1;
	private static final int BARNER_RETURN = 2;
	private static final int NEWS_LIST_RETURN = 3;
	private static final int FRESH_RETURN = 4;
	private static final int NO_DATA_FRESH_RETURN = 5;
	private static final int DB_RETURN = 6;
	private static final int NO_DATA_FRESH = 7;
	/**
	 * Used only as a message code in msg.what, not as a duration.
	 */
	private static final int TIME_OUT = 500;
	/**
	 * Milliseconds between automatic banner moves, used as the postDelayed delay.
	 */
	private static final int BARNER_CHANGE_TIME = 4000;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BARNER_AUTOCHANGE:				
				// Jumps without animation to the page computed by barnerAutoChange.
				viewPager.setCurrentItem(currentItemIndex, false);
				break;
			case BARNER_RETURN:
				System.out.println("=======BARNER_RETURN-" + newsType.getName() + "=======");
				if (barnerNewsNET != null && barnerNewsNET.size() > 0) {
					viewPagerDataSource = barnerNewsNET;
					// Rebuilds the dot row from scratch so its count matches the new banner list,
					// with the first dot focused to match the caption of banner 0.
					dots = new ArrayList<View>();
					dotLayout.removeAllViews();
					for (int i = 0; i < viewPagerDataSource.size(); i++) {
						ImageView dotImage = new ImageView(mainView.getContext());
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
						params.setMargins(0, 0, 10, 0);
						dotImage.setLayoutParams(params);
						dotImage.setBackgroundResource(R.drawable.dot_blur);
						dots.add(dotImage);
						dotLayout.addView(dotImage);
					}
					dots.get(0).setBackgroundResource(R.drawable.dot_focus);
					tvBarnerNewsType.setText(viewPagerDataSource.get(0).getTerm());
					tvBarnerNewsTitle.setText(viewPagerDataSource.get(0).getPost_title());
					tvBarnerNewsId.setText(viewPagerDataSource.get(0).getId() + "");
					// The first load attaches the adapter and the page listener; later loads only
					// notify, so no second listener is registered.
					if (viewPager.getAdapter() == null) {
						viewPager.setAdapter(new ImagePagerAdapter());
						viewPager.addOnPageChangeListener(new ImagePageChangeListener());
					} else {
						viewPager.getAdapter().notifyDataSetChanged();
					}				
					// Starts far from position 0 so swiping backwards has room. Because size *
					// 100000 is a multiple of size, it lands on banner 0, matching the caption set
					// above; with 4 banners the page is 400000.
					viewPager.setCurrentItem(viewPagerDataSource.size() * 100000);
				}
				break;
			case NEWS_LIST_RETURN:
				System.out.println("=======NEWS_LIST_RETURN-" + newsNET.size() + "=======");
				// On the first network load the list is used as is; after that, the fetched rows
				// go in front of whatever is already shown.
				if (newsListDataSource == null) {
					newsListDataSource = newsNET;
				} else {
					newsListDataSource.addAll(0, newsNET);
				}
				// A new adapter is attached instead of notifying the old one, so the list redraws
				// against the current newsListDataSource.
				adapter = new NewsListAdapter(mainView.getContext());
				newsListView.setAdapter(adapter);
				break;
			case FRESH_RETURN:
				// msg.obj holds the worker's rows; arg1 is 1 for a pull down (in front), 0 for a
				// pull up (at the end).
				@SuppressWarnings("unchecked")
				List<News> freshNews = (List<News>) msg.obj;
				// Example: three items shown and two arriving from a pull-up are inserted at index
				// 3, so the order becomes old, old, old, new, new.
				newsListDataSource.addAll(msg.arg1 == 1 ? 0 : newsListDataSource.size(), freshNews);
				adapter.notifyDataSetChanged();
				newsListView.onRefreshComplete();
				break;
			case NO_DATA_FRESH:
				// The server answered with no rows or a false status, so the spinner stops and the
				// user is told the list is current.
				newsListView.onRefreshComplete();
				Toast.makeText(mainView.getContext(), "已更新至最新", Toast.LENGTH_SHORT).show();
				break;
			case NO_DATA_FRESH_RETURN:
				// Pull-up found no older rows in the cache; the spinner stops without a message.
				newsListView.onRefreshComplete();
				break;
			case TIME_OUT:
				newsListView.onRefreshComplete();
				Toast.makeText(mainView.getContext(), "连接超时，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			// The cached banners and news are ready; this case runs once per init and then decides
			// whether to go to the network.
			case DB_RETURN:
				System.out.println("=======NEWS_LIST_RETURN-" + newsType.getName() + "=======");
				if (barnerNewsDB != null && barnerNewsDB.size() > 0) {
					viewPagerDataSource = barnerNewsDB;
					dots = new ArrayList<View>();
					dotLayout.removeAllViews();
					for (int i = 0; i < viewPagerDataSource.size(); i++) {
						ImageView dotImage = new ImageView(mainView.getContext());
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
						params.setMargins(0, 0, 10, 0);
						dotImage.setLayoutParams(params);
						dotImage.setBackgroundResource(R.drawable.dot_blur);
						dots.add(dotImage);
						dotLayout.addView(dotImage);
					}
					dots.get(0).setBackgroundResource(R.drawable.dot_focus);
					tvBarnerNewsType.setText(viewPagerDataSource.get(0).getTerm());
					tvBarnerNewsTitle.setText(viewPagerDataSource.get(0).getPost_title());
					tvBarnerNewsId.setText(viewPagerDataSource.get(0).getId() + "");
					// Unlike BARNER_RETURN, this always sets a new adapter and adds a listener.
					viewPager.setAdapter(new ImagePagerAdapter());
					viewPager.addOnPageChangeListener(new ImagePageChangeListener());
					viewPager.setCurrentItem(viewPagerDataSource.size() * 100000);
				}
				// The list adapter is set only when something is cached. With nothing cached,
				// newsListDataSource stays null until NEWS_LIST_RETURN assigns it.
				if ((barnerNewsDB != null && barnerNewsDB.size() > 0) || (newsDB != null && newsDB.size() > 0)) {
					if (newsDB != null && newsDB.size() > 0) {
						newsListDataSource = newsDB;
					} else {
						// With banners cached but no news, an empty list is still supplied, so a
						// later FRESH_RETURN has a list to add to.
						newsListDataSource = new ArrayList<News>();
					}
					adapter = new NewsListAdapter(mainView.getContext());
					newsListView.setAdapter(adapter);
				}
				System.out.println("CurrentPageIndex: " + getIndexByNewsType(newsType));
				System.out.println("refreshTime: " + app.getRefreshTimes()[getIndexByNewsType(newsType)] 
								+ ", sub: " + (System.currentTimeMillis() - app.getRefreshTimes()[getIndexByNewsType(newsType)]));
				// Network reload is throttled per news type. It runs only when at least 30 000 ms
				// have passed since this type's last successful list fetch, as recorded in
				// app.getRefreshTimes().
				if (System.currentTimeMillis() - app.getRefreshTimes()[getIndexByNewsType(newsType)] >= 1000 * App.Attribute.REFRESH_TIME) {
					// Banner fetch. The UI is told first, then the rows are cached, so the display
					// does not wait on database writes.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Map<String, Object> params = new HashMap<>();
								params.put("term", newsType.getTerm_id());
								String retStr = HttpUtil.getMessage("https://news.example/api/index/slide", params);
								System.out.println("retStrBarner: " + retStr);
								MessageT<BarnerNews> retVO = new Gson().fromJson(retStr, new TypeToken<MessageT<BarnerNews>>() {}.getType());
								if (retVO.isStatus()) {
									barnerNewsNET = retVO.getData();
									handler.obtainMessage(BARNER_RETURN).sendToTarget();	
									// An empty banner answer still sends BARNER_RETURN, which
									// ignores it; nothing is cached in that case.
									if (barnerNewsNET == null || barnerNewsNET.size() == 0) return;
									for (BarnerNews bn : retVO.getData()) {
										try {
											// Each row is inserted on its own, so a row that
											// throws is skipped and the rest are still stored.
											app.getBarnerNewsDAO().insertWithoutSettingPk(bn);
										} catch (Exception e) {
										}
									}
								}
							} catch (Exception ioe) {
								ioe.printStackTrace();
							}
						}
					}).start();
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Map<String, Object> params = new HashMap<>();
								params.put("term", newsType.getTerm_id());
								String retStr = HttpUtil.getMessage("https://news.example/api/index/newsList", params);
								System.out.println("term: " + newsType.getName() + ", retStrList: " + retStr);
								MessageT<News> retVO = new Gson().fromJson(retStr, new TypeToken<MessageT<News>>() {}.getType());
								if (retVO.isStatus() && retVO.getData() != null) {
									// The refresh time is stamped only after a successful answer
									// with data, so a failed fetch leaves the throttle open for
									// the next load.
									app.getRefreshTimes()[getIndexByNewsType(newsType)] = System.currentTimeMillis();
									newsNET = retVO.getData();
									handler.obtainMessage(NEWS_LIST_RETURN).sendToTarget();
									for (News news : retVO.getData()) {
										try {
											app.getNewsDAO().insertWithoutSettingPk(news);
										} catch (Exception e) {
										}
									}
								}
							} catch (Exception ioe) {
								ioe.printStackTrace();
								// Sent for any exception from the request or its answer, not only a timeout.
								handler.obtainMessage(TIME_OUT).sendToTarget();
							}
						}
					}).start();
				}
				break;
			}
		}
	};
	private View barner_slideshow;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	@Override
	public View initView(LayoutInflater inflater) {
		mainView = inflater.inflate(R.layout.fragment_news_list, null);
		app = (App) getActivity().getApplication();
		init(mainView);
		isPrepared = true;
		return mainView;
	}
	
	@Override
	public void initData(Activity activity) {
	}

	/** Moves the banner slideshow on by one page every few seconds while the list is shown. */
	private Runnable barnerAutoChange = new Runnable() {
		@Override
		public void run() {
			// Reads the ViewPager's absolute page, not the modulo banner index, so the next page
			// of the endless adapter is always one step further on.
			currentItemIndex = viewPager.getCurrentItem() + 1;
			handler.obtainMessage(BARNER_AUTOCHANGE).sendToTarget();
			// Reposts itself, so one post in onStart keeps the slideshow moving until onStop
			// removes it.
			handler.postDelayed(this, BARNER_CHANGE_TIME);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// The first automatic move happens one interval after the fragment starts.
		handler.postDelayed(barnerAutoChange, BARNER_CHANGE_TIME);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removes the pending runnable, stopping the auto-advance chain while the fragment is not
		// visible.
		handler.removeCallbacks(barnerAutoChange);
	}

	/**
	 * Builds the banner header and list, registers the pull handlers and click handlers, sets up
	 * the image loader, and finally starts the cache read that leads to DB_RETURN.
	 */
	private void init(View view) {
		barner_slideshow = View.inflate(view.getContext(), R.layout.barner_slideshow, null); 
		rlBarner = (RelativeLayout) barner_slideshow.findViewById(R.id.rlBarnerNews);
		// The banner area keeps a 2:1 ratio: a width of 720 gives a height of 360.
		rlBarner.setLayoutParams(new LinearLayout.LayoutParams(app.getBarnerImgWidth(), app.getBarnerImgWidth() / 2));
		System.out.println("====rlBarner: " + rlBarner.getWidth() + ", " + rlBarner.getHeight());
		newsListView = (PullToRefreshListView) view.findViewById(R.id.newsListView);
		View emptyView = View.inflate(view.getContext(), R.layout.empty_view, null);
		newsListView.setEmptyView(emptyView);
		// BOTH turns on pull-down (network refresh) and pull-up (older items from the cache).
		newsListView.setMode(PullToRefreshBase.Mode.BOTH);
		newsListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		newsListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		newsListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
		newsListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		newsListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在加载...");
		newsListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开加载更多...");
		newsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				System.out.println("=======下拉刷新=======");
				// Runs the network call off the handler's thread; the outcome always comes back as
				// FRESH_RETURN, NO_DATA_FRESH or TIME_OUT, and each of these ends the refresh
				// spinner.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Map<String, Object> params = new HashMap<>();
							params.put("term", newsType.getTerm_id());
							String retStr = HttpUtil.getMessage("https://news.example/api/index/newsList", params);
							System.out.println("retStrNews: " + retStr);
							MessageT<News> retVO = new Gson().fromJson(retStr, new TypeToken<MessageT<News>>() {}.getType());
							if (retVO.isStatus()) {
								if (retVO.getData() != null
										&& retVO.getData().size() > 0) {
									// New items go to the handler, which places them above the
									// current ones, and are then written to the cache.
									handler.obtainMessage(FRESH_RETURN, 1, 0, retVO.getData()).sendToTarget();
									for (News news : retVO.getData()) {
										try {
											app.getNewsDAO().insertWithoutSettingPk(news);
										} catch (Exception e) {
										}
									}
								} else {
									handler.obtainMessage(NO_DATA_FRESH).sendToTarget();
								}
							} else {
								handler.obtainMessage(NO_DATA_FRESH).sendToTarget();
							}
						} catch (Exception ioe) {
							ioe.printStackTrace();
							handler.obtainMessage(TIME_OUT).sendToTarget();
						}
					}
				}).start();
			}
	
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				System.out.println("=======上拉加载=======");
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The last shown item is the oldest, since lists are ordered by sort_date
						// descending. Taking items strictly older than it gives the next page;
						// with an empty list, Long.MAX_VALUE makes the query return the newest
						// page.
						long minDate = Long.MAX_VALUE;
						if (newsListDataSource != null && newsListDataSource.size() > 0) {
							minDate = newsListDataSource.get(newsListDataSource.size() - 1).getSort_date();
						}
						List<News> news;
						// Term id 0 reads from every category; otherwise only rows whose Post_term
						// matches are paged in.
						if (newsType.getTerm_id() == 0) {
							news = app.getNewsDAO().queryBuilder().where(NewsDAO.Properties.Sort_date.lt(minDate)).limit(App.Attribute.NEWS_PAGE_SIZE).orderDesc(NewsDAO.Properties.Sort_date).list();
						} else {
							news = app.getNewsDAO().queryBuilder().where(NewsDAO.Properties.Sort_date.lt(minDate), NewsDAO.Properties.Post_term.eq(newsType.getTerm_id())).limit(App.Attribute.NEWS_PAGE_SIZE).orderDesc(NewsDAO.Properties.Sort_date).list();
						}
						if (news != null && news.size() > 0) {
							// arg1 0 makes the handler append these rows at the end of the list.
							handler.obtainMessage(FRESH_RETURN, 0, 0, news).sendToTarget();
						} else {
							handler.obtainMessage(NO_DATA_FRESH_RETURN).sendToTarget();
						}
					}
				}).start();
			}
		});
		viewPager = (ViewPager) barner_slideshow.findViewById(R.id.viewPager);
		ListView lv = newsListView.getRefreshableView();
		// The banner becomes a list header, which is why item positions in the click handler are
		// offset.
		lv.addHeaderView(barner_slideshow);
		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Two header rows come before the news items: the pull-to-refresh list's own
				// header and the banner added with addHeaderView. So list position 2 maps to data
				// index 0; the header and footer rows open nothing.
				if (position < 2 || position - 2 >= newsListDataSource.size())
					return;
				String realUrl = "http://news.example/portal/detail?id="
						+ newsListDataSource.get(position - 2).getId();
				Intent intent = new Intent(getActivity(), ContentActivity.class);
				intent.putExtra("url", realUrl);
				startActivity(intent);
			}
		});
		tvBarnerNewsId = (TextView) barner_slideshow.findViewById(R.id.tvBarnerNewsId);
		tvBarnerNewsType = (TextView) barner_slideshow.findViewById(R.id.tvBarnerNewsType);
		tvBarnerNewsTitle = (TextView) barner_slideshow.findViewById(R.id.tvBarnerNewsTitle);
		dotLayout = (LinearLayout) barner_slideshow.findViewById(R.id.dotLayout);
		// A single placeholder drawable is used while loading, for an empty URI and on failure;
		// decoded images are kept in memory.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.morentu)
		.showImageForEmptyUri(R.drawable.morentu)
		.showImageOnFail(R.drawable.morentu)
		.cacheInMemory(true)
		.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(view.getContext()));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Loads at most one page of cached banners and news; news are ordered newest
				// first, which the pull-up paging depends on.
				if (newsType.getTerm_id() == 0) {
					barnerNewsDB = app.getBarnerNewsDAO().queryBuilder().limit(App.Attribute.BARNER_PAGE_SIZE).list();
					newsDB = app.getNewsDAO().queryBuilder().orderDesc(NewsDAO.Properties.Sort_date).limit(App.Attribute.NEWS_PAGE_SIZE).list();
				} else {
					// Banners are matched on the category name, while news are matched on the
					// numeric term id.
					barnerNewsDB = app.getBarnerNewsDAO().queryBuilder().where(BarnerNewsDAO.Properties.Term.eq(newsType.getName())).limit(App.Attribute.BARNER_PAGE_SIZE).list();
					newsDB = app.getNewsDAO().queryBuilder().where(NewsDAO.Properties.Post_term.eq(newsType.getTerm_id())).orderDesc(NewsDAO.Properties.Sort_date).limit(App.Attribute.NEWS_PAGE_SIZE).list();
				}
				System.out.println("======barnerNewsDB.size: " + barnerNewsDB.size());
				System.out.println("======newsDB.size: " + newsDB.size());
				// Posted only after both queries finish, so the handler sees both DB lists set.
				handler.obtainMessage(DB_RETURN).sendToTarget();
			}
		}).start();
	}
	
	/**
	 * Returns the index of the last type whose term id matches, or 0 when none match. Example:
	 * term ids [0, 5, 9] with term 9 give 2, and term 7 gives 0. The index selects this type's
	 * slot in the refresh-time array.
	 */
	private int getIndexByNewsType(NewsType newsType) {
		int j = 0;
		for (int i = 0; i < app.getNewsTypes().size(); i++) {
			if (app.getNewsTypes().get(i).getTerm_id() == newsType.getTerm_id()) {
				j = i;
			}
		}
		return j;
	}
	
	/**
	 * Binds newsListDataSource to one of three row layouts, chosen by each item's image count.
	 */
	private class NewsListAdapter extends BaseAdapter {
		private static final int NEWS_LIST_ITEM_NO_PHOTO = 0;
		private static final int NEWS_LIST_ITEM_ONE_PHOTO = 1;
		private static final int NEWS_LIST_ITEM_BIG_PHOTO = 2;
		private static final int NEWS_LIST_ITEM_THREE_PHOTO = 3;
		private LayoutInflater mInflater;
		
		public NewsListAdapter (Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return newsListDataSource != null ? newsListDataSource.size() : 0;
		}
		@Override
		public Object getItem(int position) {
			return newsListDataSource != null ? newsListDataSource.get(position) : null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row inflates the layout for its type and sizes its images once. A recycled row
			// already has the right layout and sizes, because ListView only passes back a view of
			// the same type, so that branch only rebinds text and images.
			if (convertView == null) {
				switch (getItemViewType(position)) {
					case NEWS_LIST_ITEM_NO_PHOTO:
						convertView = mInflater.inflate(R.layout.news_list_item_no_photo, null);
						((TextView)convertView.findViewById(R.id.tvTitle0)).setText(newsListDataSource.get(position).getPost_title());
						((TextView)convertView.findViewById(R.id.tvAuthor0)).setText(newsListDataSource.get(position).getPost_author());
						((TextView)convertView.findViewById(R.id.tvCommentNum0)).setText(newsListDataSource.get(position).getComment_count() + "评论");
						((TextView)convertView.findViewById(R.id.tvCreateTime0)).setText(StringUtil.processCreateTime(newsListDataSource.get(position).getPost_date()));
						break;
					case NEWS_LIST_ITEM_ONE_PHOTO:
						convertView = mInflater.inflate(R.layout.news_list_item_one_photo, null);
						((TextView)convertView.findViewById(R.id.tvTitle1)).setText(newsListDataSource.get(position).getPost_title());
						((TextView)convertView.findViewById(R.id.tvAuthor1)).setText(newsListDataSource.get(position).getPost_author());
						((TextView)convertView.findViewById(R.id.tvCommentNum1)).setText(newsListDataSource.get(position).getComment_count() + "评论");
						((TextView)convertView.findViewById(R.id.tvCreateTime1)).setText(StringUtil.processCreateTime(newsListDataSource.get(position).getPost_date()));
					    ImageView ivImg1 = (ImageView) convertView.findViewById(R.id.ivImg1);
					    ViewGroup.LayoutParams params = ivImg1.getLayoutParams();
						params.width = app.getNewsListImgWidth();
						// Images are shown at 3:2; a width of 300 gives a height of 300 / 3 * 2 =
						// 200, and integer division gives 200 for a width of 301 as well.
						params.height = app.getNewsListImgWidth() / 3 * 2;
						ivImg1.setLayoutParams(params);
					    // Item image paths are relative and are appended to the site base URL.
					    imageLoader.displayImage("http://news.example/" + newsListDataSource.get(position).getImgUrl1(), ivImg1, options);
						break;
					case NEWS_LIST_ITEM_THREE_PHOTO:
						convertView = mInflater.inflate(R.layout.news_list_item_three_photo, null);
						((TextView)convertView.findViewById(R.id.tvTitle3)).setText(newsListDataSource.get(position).getPost_title());
						((TextView)convertView.findViewById(R.id.tvAuthor3)).setText(newsListDataSource.get(position).getPost_author());
						((TextView)convertView.findViewById(R.id.tvCommentNum3)).setText(newsListDataSource.get(position).getComment_count() + "评论");
						((TextView)convertView.findViewById(R.id.tvCreateTime3)).setText(StringUtil.processCreateTime(newsListDataSource.get(position).getPost_date()));
						ImageView ivImg31 = (ImageView) convertView.findViewById(R.id.ivImg31);
						ImageView ivImg32 = (ImageView) convertView.findViewById(R.id.ivImg32);
						ImageView ivImg33 = (ImageView) convertView.findViewById(R.id.ivImg33);
						// All three thumbnails share one LayoutParams instance, so they always
						// have the same size.
						ViewGroup.LayoutParams param = ivImg31.getLayoutParams();
						param.width = app.getNewsListImgWidth();
						param.height = app.getNewsListImgWidth() / 3 * 2;
						ivImg31.setLayoutParams(param);
						ivImg32.setLayoutParams(param);
						ivImg33.setLayoutParams(param);
						imageLoader.displayImage("http://news.example/" + newsListDataSource.get(position).getImgUrl1(), ivImg31, options);
						imageLoader.displayImage("http://news.example/" + newsListDataSource.get(position).getImgUrl2(), ivImg32, options);
						imageLoader.displayImage("http://news.example/" + newsListDataSource.get(position).getImgUrl3(), ivImg33, options);
						break;
				}
		    } else {
		    	switch (getItemViewType(position)) {
				case NEWS_LIST_ITEM_NO_PHOTO:
					((TextView)convertView.findViewById(R.id.tvTitle0)).setText(newsListDataSource.get(position).getPost_title());
					((TextView)convertView.findViewById(R.id.tvAuthor0)).setText(newsListDataSource.get(position).getPost_author());
					((TextView)convertView.findViewById(R.id.tvCommentNum0)).setText(newsListDataSource.get(position).getComment_count() + "评论");
					((TextView)convertView.findViewById(R.id.tvCreateTime0)).setText(StringUtil.processCreateTime(newsListDataSource.get(position).getPost_date()));
					break;
				case NEWS_LIST_ITEM_ONE_PHOTO:
					((TextView)convertView.findViewById(R.id.tvTitle1)).setText(newsListDataSource.get(position).getPost_title());
					((TextView)convertView.findViewById(R.id.tvAuthor1)).setText(newsListDataSource.get(position).getPost_author());
					((TextView)convertView.findViewById(R.id.tvCommentNum1)).setText(newsListDataSource.get(position).getComment_count() + "评论");
					((TextView)convertView.findViewById(R.id.tvCreateTime1)).setText(StringUtil.processCreateTime(newsListDataSource.get(position).getPost_date()));
			        imageLoader.displayImage("http://news.example/" + newsListDataSource.get(position).getImgUrl1(), ((ImageView)convertView.findViewById(R.id.ivImg1)), options);				        
					break;
				case NEWS_LIST_ITEM_THREE_PHOTO:
					((TextView)convertView.findViewById(R.id.tvTitle3)).setText(newsListDataSource.get(position).getPost_title());
					((TextView)convertView.findViewById(R.id.tvAuthor3)).setText(newsListDataSource.get(position).getPost_author());
					((TextView)convertView.findViewById(R.id.tvCommentNum3)).setText(newsListDataSource.get(position).getComment_count() + "评论");
					((TextView)convertView.findViewById(R.id.tvCreateTime3)).setText(StringUtil.processCreateTime(newsListDataSource.get(position).getPost_date()));
					imageLoader.displayImage("http://news.example/" + newsListDataSource.get(position).getImgUrl1(), ((ImageView)convertView.findViewById(R.id.ivImg31)), options);
					imageLoader.displayImage("http://news.example/" + newsListDataSource.get(position).getImgUrl2(), ((ImageView)convertView.findViewById(R.id.ivImg32)), options);
					imageLoader.displayImage("http://news.example/" + newsListDataSource.get(position).getImgUrl3(), ((ImageView)convertView.findViewById(R.id.ivImg33)), options);
					break;
				}
            }
			return convertView;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The type comes straight from the item's image count: 0 is no photo, 1 and 2 use the
			// one-photo layout, and 3 uses the three-photo layout.
			News news = newsListDataSource.get(position);
			int type = news.getImgNum();
			// big-photo items are shown with the one-photo layout
			if (type == NEWS_LIST_ITEM_BIG_PHOTO) {
				type = NEWS_LIST_ITEM_ONE_PHOTO;
			}
			return type;
		}
		
		@Override
		public int getViewTypeCount() {
			// Four covers type values 0 to 3, although getItemViewType never returns 2.
			return 4;
		}
	}
	
	/**
	 * Presents the banners as an endless carousel, with pages mapped onto banners by modulo.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// A practically unbounded count, so the user can swipe in either direction for as long
			// as they like starting from the middle page.
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its ImageView, so the view must equal the object.
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		
		/**
		 * Builds a fresh ImageView for each page and adds it to the pager; destroyItem removes it
		 * again when it leaves the pager's window.
		 */
		@Override
		public Object instantiateItem(View view, int position) {
			// Example: with 4 banners, page 400002 shows banner 2.
			int posi = position % viewPagerDataSource.size();
			ImageView imageView = new ImageView(view.getContext());
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String realUrl = "http://news.example/portal/detail?id="
							+ tvBarnerNewsId.getText();
					Intent intent = new Intent(getActivity(), ContentActivity.class);
					intent.putExtra("url", realUrl);
					startActivity(intent);
				}
			});
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageLoader.displayImage("http://news.example/" + viewPagerDataSource.get(posi).getImgUrl1(), imageView, options);
			((ViewPager) view).addView(imageView, 0);
			return imageView;
		}
	}
	
	/**
	 * Keeps the caption, id and focused dot in step with the page that is showing.
	 */
	private class ImagePageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Banner index of the dot that is currently focused, so that it can be blurred on the next
		 * change.
		 */
		private int oldPosition = 0;
		
		@Override
		public void onPageScrollStateChanged(int pState) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// currentItemIndex is given the modulo index here, but barnerAutoChange replaces it
			// with an absolute page before every jump.
			int posi = position % viewPagerDataSource.size();
			currentItemIndex = posi;
			tvBarnerNewsType.setText(viewPagerDataSource.get(posi).getTerm());
			tvBarnerNewsTitle.setText(viewPagerDataSource.get(posi).getPost_title());
			tvBarnerNewsId.setText(viewPagerDataSource.get(posi).getId() + "");
			// The dot list may have been rebuilt smaller since the last change, so the old index
			// is checked before it is used.
			if (oldPosition < dots.size())
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_blur);
			dots.get(posi).setBackgroundResource(R.drawable.dot_focus);
			oldPosition = posi;
		}
	}
}
