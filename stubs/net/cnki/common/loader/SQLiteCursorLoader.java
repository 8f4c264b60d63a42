// Working replacement for the library net.cnki.common (not served by any registry), written from
// the app's callers: a support-v4 AsyncTaskLoader that runs an SQL query off the main thread.
package net.cnki.common.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.AsyncTaskLoader;

public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {
	private final SQLiteOpenHelper helper;
	private final String sql;
	private final String[] args;
	private Cursor cursor;

	public SQLiteCursorLoader(Context cxt, SQLiteOpenHelper helper, String sql, String[] args) {
		super(cxt);
		this.helper = helper;
		this.sql = sql;
		this.args = args;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor c = helper.getReadableDatabase().rawQuery(sql, args);
		// Fills the cursor window here, off the main thread.
		c.getCount();
		return c;
	}

	@Override
	public void deliverResult(Cursor c) {
		cursor = c;
		if (isStarted())
			super.deliverResult(c);
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null)
			deliverResult(cursor);
		else
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
}
