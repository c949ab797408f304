/*
 * greenDAO mapping between News objects and the NEWS table, keyed by the Long id. Property
 * ordinals equal cursor positions and bind indexes are one higher; bindValues, readEntity and the
 * News constructor must all keep the same eleven-column order. After an insert,
 * updateKeyAfterInsert writes the SQLite row id back into the object.
 */
package com.norvelia.edushi.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.norvelia.edushi.bean.News;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class NewsDAO extends AbstractDao<News, Long> {

	public static final String TABLENAME = "NEWS";

	public static class Properties {
		/**
		 * Changing a column means editing this list, createTable, bindValues and readEntity
		 * together; for example imgUrl1 is ordinal 8, bind index 9 and cursor column offset+8.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "ID");// 服务器的id
		public final static Property Post_term = new Property(1, Long.class, "post_term", false, "POST_TERM");// 分类的term_id
		public final static Property Post_title = new Property(2, String.class, "post_title", false, "POST_TITLE");
		public final static Property Post_author = new Property(3, String.class, "post_author", false, "POST_AUTHOR");
		public final static Property Comment_count = new Property(4, Integer.class, "comment_count", false, "COMMENT_COUNT");
		public final static Property Post_date = new Property(5, long.class, "post_date", false, "POST_DATE");
		public final static Property Sort_date = new Property(6, long.class, "sort_date", false, "SORT_DATE");
		public final static Property ImgNum = new Property(7, int.class, "imgNum", false, "IMG_NUM");
		public final static Property ImgUrl1 = new Property(8, String.class, "imgUrl1", false, "IMG_URL1");
		public final static Property ImgUrl2 = new Property(9, String.class, "imgUrl2", false, "IMG_URL2");
		public final static Property ImgUrl3 = new Property(10, String.class, "imgUrl3", false, "IMG_URL3");
	}

	public NewsDAO(DaoConfig config) {
		super(config);
	}

	public NewsDAO(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// true adds IF NOT EXISTS, turning a repeat call on an existing table into a no-op instead
		// of an SQL error.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// The three NOT NULL columns hold the primitive News fields, which can never be null; the
		// boxed fields map to nullable columns.
		db.execSQL("CREATE TABLE " + constraint + "'NEWS' ("
				+ "'ID' INTEGER PRIMARY KEY ," // 0: id
				+ "'POST_TERM' INTEGER," // 1: post_term
				+ "'POST_TITLE' TEXT," // 2: post_title
				+ "'POST_AUTHOR' TEXT," // 3: post_author
				+ "'COMMENT_COUNT' INTEGER," // 4: comment_count
				+ "'POST_DATE' INTEGER NOT NULL ," // 5: post_date
				+ "'SORT_DATE' INTEGER NOT NULL ," // 6: sort_date
				+ "'IMG_NUM' INTEGER NOT NULL ," // 7: imgNum
				+ "'IMG_URL1' TEXT," // 8: imgUrl1
				+ "'IMG_URL2' TEXT," // 9: imgUrl2
				+ "'IMG_URL3' TEXT);"); // 10: imgUrl3
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NEWS'";
		db.execSQL(sql);
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, News entity) {
		// Clearing matters because the compiled statement is reused between entities: a null field
		// is not bound, and after clearBindings an unbound parameter is NULL rather than the
		// previous entity's value.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// A null id leaves parameter 1 unbound, so SQLite picks a new row id for the INTEGER
			// PRIMARY KEY column.
			stmt.bindLong(1, id);
		}

		Long post_term = entity.getPost_term();
		if (post_term != null) {
			stmt.bindLong(2, post_term);
		}

		String post_title = entity.getPost_title();
		if (post_title != null) {
			stmt.bindString(3, post_title);
		}

		String post_author = entity.getPost_author();
		if (post_author != null) {
			stmt.bindString(4, post_author);
		}

		Integer comment_count = entity.getComment_count();
		if (comment_count != null) {
			// The Integer widens to long; SQLite INTEGER stores both alike.
			stmt.bindLong(5, comment_count);
		}
		// Primitives are bound without a null check, so an unset date or count is written as 0.
		stmt.bindLong(6, entity.getPost_date());
		stmt.bindLong(7, entity.getSort_date());
		stmt.bindLong(8, entity.getImgNum());

		String imgUrl1 = entity.getImgUrl1();
		if (imgUrl1 != null) {
			stmt.bindString(9, imgUrl1);
		}

		String imgUrl2 = entity.getImgUrl2();
		if (imgUrl2 != null) {
			stmt.bindString(10, imgUrl2);
		}

		String imgUrl3 = entity.getImgUrl3();
		if (imgUrl3 != null) {
			stmt.bindString(11, imgUrl3);
		}
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public News readEntity(Cursor cursor, int offset) {
		// Nullable columns are null-checked before reading, while columns 5 to 7 are NOT NULL and
		// read directly; at offset 0, id comes from column 0 and imgUrl3 from column 10.
		News entity = new News( //
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // 0: id
				cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // 1: post_term
				cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // 2: post_title
				cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // 3: post_author
				cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // 4: comment_count
				cursor.getLong(offset + 5), // 5: post_date
				cursor.getLong(offset + 6), // 6: sort_date
				cursor.getInt(offset + 7), // 7: imgNum
				cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // 8: imgUrl1
				cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // 9: imgUrl2
				cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // 10: imgUrl3
		);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, News entity, int offset) {
		// Rows are only turned into new objects; filling an existing News is refused.
		throw new UnsupportedOperationException("News is read whole");
	}

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(News entity, long rowId) {
		// For example a News inserted with a null id and stored as row 42 afterwards reports
		// getId() 42.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(News entity) {
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		// Allows update() on rows that already exist.
		return true;
	}

}
