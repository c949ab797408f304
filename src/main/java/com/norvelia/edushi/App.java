/*
 * Application subclass that sets up state shared by the whole app before any activity starts.
 * onCreate stores itself as the singleton, opens the "im.db" database through DaoMaster and a
 * DaoSession, loads the saved identifier, measures image widths from the screen, and then keeps
 * one DAO per news table. After that, other code reads and writes the login flag, current user,
 * avatar bitmap, news types and refresh times through the getters and setters. getInstance returns
 * null until onCreate has run.
 */
package com.norvelia.edushi;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.norvelia.edushi.bean.NewsType;
import com.norvelia.edushi.bean.UserBean;
import com.norvelia.edushi.db.BarnerNewsDAO;
import com.norvelia.edushi.db.DaoMaster;
import com.norvelia.edushi.db.DaoSession;
import com.norvelia.edushi.db.NewsDAO;
import com.norvelia.edushi.db.NewsTypeDAO;

import java.util.List;
import java.util.Map;

public class App extends Application {
	
	private NewsDAO newsDAO;
	private NewsTypeDAO newsTypeDAO;
	private BarnerNewsDAO barnerNewsDAO;
	private boolean isLogin = false;
	public static String identifier;
	private int newsListImgWidth;
	private int eqWidth;
	private UserBean loginUser;
	private Bitmap userImageBitmap;
	private List<NewsType> newsTypes;
	/**
	 * Setter and getter pass the array reference itself, so the caller and App share one array and
	 * changes through either are seen by both.
	 */
	private long[] refreshTimes;
	
	public static class Attribute {

		/*-----------------------------http请求-----------------------------*/
		public static final int HTTP_CONNECTION_TIME_OUT = 10;

		/*-------------------------连接超时提示信息-------------------------*/
		public static final String TIME_OUT_MESSAGE = "连接超时，请检查网络";

		public static final int NEWS_PAGE_SIZE = 10;

		public static final int BARNER_PAGE_SIZE = 4;
		
		public static final int REFRESH_TIME = 30;

		/*-------------------------------修改---------------------------------*/

		public static final String MODIFY_SUCCESS = "修改成功";

	}

	/**
	 * Assigned in onCreate and never cleared; the Application object lives as long as the process.
	 */
	private static App app;

	public static App getInstance() {
		return app;
	}

	public static Map<String,Long> map;
	
	@Override
	public void onCreate() {
		super.onCreate();
		app = this;

		// DevOpenHelper creates "im.db" if it does not exist; the writable handle backs the
		// session whose DAOs are kept below.
		SQLiteDatabase db = new DaoMaster.DevOpenHelper(this, "im.db", null)
				.getWritableDatabase();
		DaoMaster daoMaster = new DaoMaster(db);
		DaoSession daoSession = daoMaster.newSession();
		
		initIdentifier();
		calculateImgSize();
		newsDAO = daoSession.getNewsDao();
		newsTypeDAO = daoSession.getNewsTypeDao();
		barnerNewsDAO = daoSession.getBarnerNewsDao();
	}

	private void calculateImgSize() {
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		eqWidth = dm.widthPixels;
		// Three thumbnails share the width left after 50dp of margins, with dp converted to pixels
		// and rounded. Example: 1080 px wide at density 3.0 gives 50*3+0.5 = 150.5, truncated to
		// 150, then (1080-150)/3 = 310 px per image.
		newsListImgWidth = (dm.widthPixels - (int)(50*dm.density + 0.5f))/3;
		System.out.println("newsListImgWidth: "+newsListImgWidth+", eqWidth: "+eqWidth);
	}

	private void initIdentifier() {
		SharedPreferences sp = getSharedPreferences("EdushiApp", 0);
		// Yields an empty string when no identifier has been saved yet.
		identifier = sp.getString("identifier", "");
	}
 
	/**
	 * Updates the static copy first, so readers in this process see the new value at once, then
	 * persists it so initIdentifier restores it on the next launch.
	 */
	public void setIdentifier(String identifier1) {
		identifier = identifier1;
		SharedPreferences sp = getSharedPreferences("EdushiApp", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("identifier", identifier1);
		// commit writes synchronously on the calling thread; its boolean result is not checked.
		editor.commit();
	}

	/**
	 * Banner images span the full screen width measured in calculateImgSize.
	 */
	public int getBarnerImgWidth() {
		return eqWidth;
	}
	
	public int getNewsListImgWidth() {
		return newsListImgWidth;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
	
	public static Map<String, Long> getMap() {
		return map;
	}

	public static void setMap(Map<String, Long> map1) {
		map = map1;
	}

	public UserBean getLoginUser() {
		return loginUser;
	}

	public void setLoginUser(UserBean loginUser) {
		this.loginUser = loginUser;
	}

	public Bitmap getUserImageBitmap() {
		return userImageBitmap;
	}

	public void setUserImageBitmap(Bitmap userImageBitmap) {
		this.userImageBitmap = userImageBitmap;
	}
	
	public NewsDAO getNewsDAO(){
		return newsDAO;
	}
	public NewsTypeDAO getNewsTypeDAO(){
		return newsTypeDAO;
	}
	
	public BarnerNewsDAO getBarnerNewsDAO(){
		return barnerNewsDAO;
	}
	public List<NewsType> getNewsTypes() {
		return newsTypes;
	}

	public void setNewsTypes(List<NewsType> newsTypes) {
		this.newsTypes = newsTypes;
	}
	
	public long[] getRefreshTimes(){
		return refreshTimes;
	}
	public void setRefreshTimes(long[] refreshTimes1){
		refreshTimes = refreshTimes1;
	}
}
