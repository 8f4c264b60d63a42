// Working replacement for the library net.cnki.common (not served by any registry), written from
// the app's callers: runs a query and gives its rows as text.
package net.cnki.common.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CnkiADO {
	private SQLiteOpenHelper helper;

	public CnkiADO(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	/** Every row of the query, each as column name to text value. */
	public List<HashMap<String, String>> getTable(String sql) {
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
		try {
			String[] cols = c.getColumnNames();
			while (c.moveToNext()) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < cols.length; i++)
					row.put(cols[i], c.getString(i));
				rows.add(row);
			}
		} finally {
			c.close();
			helper.close();
		}
		return rows;
	}

	/** The one row of the query, or null when it gives none or more than one. */
	public HashMap<String, String> getRow(String sql) {
		List<HashMap<String, String>> rows = getTable(sql);
		return rows.size() == 1 ? rows.get(0) : null;
	}
}
