/*
 * greenDAO mapping between BarnerNews objects and the BARNER_NEWS table, keyed by the Long id.
 * Properties lists the columns with ordinals that equal cursor positions; bindValues writes an
 * object into a statement, readEntity builds one from a row, and updateKeyAfterInsert copies the
 * SQLite row id back after an insert.
 */
package com.norvelia.edushi.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.norvelia.edushi.bean.BarnerNews;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class BarnerNewsDAO extends AbstractDao<BarnerNews, Long> {

	public static final String TABLENAME = "BARNER_NEWS";

	public static class Properties {
		/**
		 * The true argument marks ordinal 0 as the primary key; each column's bind index in
		 * bindValues is its ordinal plus one.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "ID");// 服务器的id
		public final static Property Term = new Property(1, String.class, "term", false, "TERM");// 分类名
		public final static Property Post_title = new Property(2, String.class, "post_title", false, "POST_TITLE");
		public final static Property ImgUrl1 = new Property(3, String.class, "imgUrl1", false, "IMG_URL1");
	}

	public BarnerNewsDAO(DaoConfig config) {
		super(config);
	}

	public BarnerNewsDAO(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// true adds IF NOT EXISTS, so calling this on an existing table is a no-op instead of an
		// SQL error.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "'BARNER_NEWS' ("
				+ "'ID' INTEGER PRIMARY KEY ," // 0: id
				+ "'TERM' TEXT," // 1: term
				+ "'POST_TITLE' TEXT," // 2: post_title
				+ "'IMG_URL1' TEXT);"); // 3: imgUrl1
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BARNER_NEWS'";
		db.execSQL(sql);
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, BarnerNews entity) {
		// Clearing matters because the statement is reused: a null field is skipped, and without
		// the clear it would keep the previous entity's value instead of NULL.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// A null id leaves parameter 1 unbound, so SQLite assigns a new row id for the INTEGER
			// PRIMARY KEY.
			stmt.bindLong(1, id);
		}

		String term = entity.getTerm();
		if (term != null) {
			stmt.bindString(2, term);
		}

		String post_title = entity.getPost_title();
		if (post_title != null) {
			stmt.bindString(3, post_title);
		}

		String imgUrl1 = entity.getImgUrl1();
		if (imgUrl1 != null) {
			stmt.bindString(4, imgUrl1);
		}
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public BarnerNews readEntity(Cursor cursor, int offset) {
		// offset is where this entity's columns start in the cursor; at offset 0, id comes from
		// column 0 and imgUrl1 from column 3.
		BarnerNews entity = new BarnerNews( //
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // 0: id
				cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // 1: term
				cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // 2: post_title
				cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // 3: imgUrl1
		);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, BarnerNews entity, int offset) {
		// Rows are only turned into new objects; filling an existing instance is refused.
		throw new UnsupportedOperationException("BarnerNews is read whole");
	}

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(BarnerNews entity, long rowId) {
		// For example an entity inserted with a null id that SQLite stores as row 7 now reports
		// getId() 7.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(BarnerNews entity) {
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

}
