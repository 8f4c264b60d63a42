/*
 * Wraps a writable SQLite database that is opened through FarmDBHelper at construction. exesql
 * runs raw SQL without bind arguments. getTable and getRow turn the cursor rows into maps from
 * column name to string value. The webimage helpers record and list image ids linked to a foreign
 * id and a flag, with "i" as the default flag. Call close to release the database.
 */
package com.drarorel.hebeifarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class FarmDAL {
	Context cxt;
	private SQLiteDatabase database;

	public FarmDAL(Context cxt) {
		FarmDBHelper dbHelper = new FarmDBHelper(cxt);
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Returns an empty list, not null, when nothing matches; SQL NULLs become null map values.
	 */
	public List<HashMap<String, String>> getTable(String sql) {
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		Cursor c = exesql(sql);
		if (c != null) {
			int n = c.getCount();
			if (n > 0) {
				int k = c.getColumnCount();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					HashMap<String, String> row = new HashMap<String, String>(k);
					for (int i = 0; i < k; i++) {
						row.put(c.getColumnName(i), c.getString(i));
					}
					rows.add(row);
					c.moveToNext();
				}
			}
			c.close();
		}
		return rows;
	}

	/**
	 * Returns null unless the query yields exactly one row; for example, a query matching two rows
	 * gives null.
	 */
	public HashMap<String, String> getRow(String sql) {
		HashMap<String, String> row = null;
		Cursor c = exesql(sql);
		if (c != null) {
			if (c.getCount() == 1) {
				int k = c.getColumnCount();
				row = new HashMap<String, String>(k);
				c.moveToFirst();
				for (int i = 0; i < k; i++) {
					row.put(c.getColumnName(i), c.getString(i));
				}
			}
			c.close();
		}
		return row;
	}

	public Cursor exesql(String sql) {
		return database.rawQuery(sql, null);
	}

	public SQLiteDatabase getDB() {
		return this.database;
	}

	public void close() {
		this.database.close();
	}

	public HashSet<String> getImages(String topicid) {
		return this.getImages(topicid, "i");
	}

	/**
	 * The HashSet collapses duplicate ids. String.valueOf turns a null argument into the text
	 * null, which is then matched literally.
	 */
	public HashSet<String> getImages(String fk_id, String flag) {
		HashSet<String> images = new HashSet<String>();
		// quotes are doubled so values cannot break out of the SQL literals
		List<HashMap<String, String>> rows = this
				.getTable("select _id from webimage where foreign_flag='"
						+ String.valueOf(flag).replace("'", "''")
						+ "' and foreign_id='"
						+ String.valueOf(fk_id).replace("'", "''") + "'");
		if (rows != null) {
			for (HashMap<String, String> map : rows) {
				images.add(map.get("_id"));
			}
		}
		return images;
	}

	public long saveImage(String topicid, String imgid) {
		return this.saveImage(topicid, imgid, "i");
	}

	/**
	 * Returns the new row id, or -1 when insert fails. The width, height, size and dt columns stay
	 * NULL, and nothing prevents the same _id from being inserted twice.
	 */
	public long saveImage(String topicid, String imgid, String flag) {
		ContentValues values = new ContentValues();
		values.put("_id", imgid);
		values.put("foreign_id", topicid);
		values.put("foreign_flag", flag);
		return this.getDB().insert("webimage", null, values);
	}
}
