/*
 * Maps NewsType entities to the NEWS_TYPE SQLite table for greenDAO, with TERM_ID as the Long
 * primary key. createTable builds the table and inserts one starting row with key 0 and listorder
 * 0. greenDAO then calls bindValues to write entities and readKey or readEntity to read rows back,
 * all using the same column positions 0 to 2 that Properties declares. After an insert,
 * updateKeyAfterInsert copies the SQLite row id into the entity.
 */
package com.norvelia.edushi.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.norvelia.edushi.bean.NewsType;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class NewsTypeDAO extends AbstractDao<NewsType, Long> {

	public static final String TABLENAME = "NEWS_TYPE";

	/**
	 * Each Property ordinal must match the column order in createTable and the cursor offsets in
	 * readEntity; changing one without the others reads or writes the wrong column.
	 */
	public static class Properties {
		public final static Property Term_id = new Property(0, Long.class, "term_id", true, "TERM_ID");// term_id
		public final static Property Name = new Property(1, String.class, "name", false, "NAME");// 分类名
		public final static Property Listorder = new Property(2, Integer.class, "listorder", false, "LISTORDER");
	}

	public NewsTypeDAO(DaoConfig config) {
		super(config);
	}

	public NewsTypeDAO(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** 创建数据库表，并插入默认的“首页”分类 */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		System.out.println("==========createTable===========");
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// Because TERM_ID is INTEGER PRIMARY KEY, SQLite uses it as the row id, so a row inserted
		// with a null key gets a generated id.
		db.execSQL("CREATE TABLE " + constraint + "'NEWS_TYPE' ("
				+ "'TERM_ID' INTEGER PRIMARY KEY ," // 0: term_id
				+ "'NAME' TEXT," // 1: name
				+ "'LISTORDER' INTEGER);"); // 2: listorder
		// The starting category row gets key 0, so a freshly created table holds one category
		// before any sync.
		db.execSQL("INSERT INTO NEWS_TYPE VALUES (0,'首页',0);");
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NEWS_TYPE'";
		db.execSQL(sql);
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, NewsType entity) {
		// The statement is reused between entities, so old bindings are cleared first; a null
		// field stays unbound and is stored as NULL. Bind indexes are 1-based, so ordinal 0 binds
		// at 1.
		stmt.clearBindings();

		Long term_id = entity.getTerm_id();
		if (term_id != null) {
			// Leaving the key unbound stores NULL in TERM_ID, which makes SQLite assign a new row
			// id on insert.
			stmt.bindLong(1, term_id);
		}

		String name = entity.getName();
		if (name != null) {
			stmt.bindString(2, name);
		}

		Integer listorder = entity.getListorder();
		if (listorder != null) {
			stmt.bindLong(3, listorder);
		}
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		// offset lets the same reader work when this entity's columns start partway into a wider
		// row.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public NewsType readEntity(Cursor cursor, int offset) {
		// Each column is checked with isNull so an SQL NULL becomes a Java null rather than 0 or
		// an empty value.
		NewsType entity = new NewsType( //
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // 0: term_id
				cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // 1: name
				cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // 2: listorder
		);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, NewsType entity, int offset) {
		entity.setTerm_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setListorder(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
	}

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(NewsType entity, long rowId) {
		// The generated row id is written back so the in-memory entity carries the key of its
		// stored row.
		entity.setTerm_id(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(NewsType entity) {
		if (entity != null) {
			return entity.getTerm_id();
		} else {
			return null;
		}
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		// Returning true lets greenDAO run update statements for existing NewsType rows.
		return true;
	}

}
