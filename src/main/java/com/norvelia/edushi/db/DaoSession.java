/*
 * Builds one DAO of each kind for a single session from the master's config map and registers each
 * under its entity class, so generic session calls on an entity reach the matching DAO.
 */
package com.norvelia.edushi.db;

import android.database.sqlite.SQLiteDatabase;

import com.norvelia.edushi.bean.BarnerNews;
import com.norvelia.edushi.bean.News;
import com.norvelia.edushi.bean.NewsType;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Holds the DAOs of one session.
 */
public class DaoSession extends AbstractDaoSession {

	private final NewsDAO newsDao;
	private final NewsTypeDAO newsTypeDao;
	private final BarnerNewsDAO barnerNewsDao;

	public DaoSession(SQLiteDatabase db, IdentityScopeType type,
			Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);

		// Cloned so that the identity scope set up next belongs to this session only and the
		// master's shared config is left untouched; a DAO class missing from the map makes get
		// return null and this line throw.
		DaoConfig newsDaoConfig = daoConfigMap.get(NewsDAO.class).clone();
		newsDaoConfig.initIdentityScope(type);
		DaoConfig newsTypeDaoConfig = daoConfigMap.get(NewsTypeDAO.class).clone();
		newsTypeDaoConfig.initIdentityScope(type);
		DaoConfig barnerNewsDaoConfig = daoConfigMap.get(BarnerNewsDAO.class).clone();
		barnerNewsDaoConfig.initIdentityScope(type);

		newsDao = new NewsDAO(newsDaoConfig, this);
		newsTypeDao = new NewsTypeDAO(newsTypeDaoConfig, this);
		barnerNewsDao = new BarnerNewsDAO(barnerNewsDaoConfig, this);

		registerDao(News.class, newsDao);
		registerDao(NewsType.class, newsTypeDao);
		registerDao(BarnerNews.class, barnerNewsDao);
	}

	public NewsDAO getNewsDao() {
		return newsDao;
	}

	public NewsTypeDAO getNewsTypeDao() {
		return newsTypeDao;
	}

	public BarnerNewsDAO getBarnerNewsDao() {
		return barnerNewsDao;
	}

}
