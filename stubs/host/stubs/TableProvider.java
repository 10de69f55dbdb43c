// Shared base of the device content provider stand-ins (call log, SMS, contacts): the phone's
// providers are absent under Robolectric, so each stand-in keeps its rows in an in-memory SQLite
// database and answers the URIs the app uses. A subclass names its tables and maps a URI to the
// table or view it reads, the table it writes, and the row filter the URI implies. The app never
// updates or deletes through a provider: update and delete do nothing.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TableProvider extends ContentProvider {
	private static final List<SQLiteDatabase> OPEN = new ArrayList<SQLiteDatabase>();
	protected SQLiteDatabase db;

	/** Closes the databases of stand-ins installed before (they are replaced by fresh ones). */
	static synchronized void closeAll() {
		for (SQLiteDatabase d : OPEN) {
			d.close();
		}
		OPEN.clear();
	}

	/** Creates the tables and views. */
	protected abstract void create(SQLiteDatabase db);

	/**
	 * {read table or view, write table, filter column, filter value} for the URI; null when the URI
	 * is not served. A trailing numeric segment always filters on _id.
	 */
	protected abstract String[] route(Uri uri);

	/** Lets a subclass set values the URI implies (an SMS box's type) before an insert. */
	protected void fill(Uri uri, ContentValues values) {
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		synchronized (TableProvider.class) {
			OPEN.add(db);
		}
		create(db);
		return true;
	}

	private String[] routeOrFail(Uri uri) {
		String[] r = route(uri);
		if (r == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return r;
	}

	/** Joins the URI's filter (and _id) with the caller's selection; fills args in order. */
	private String where(Uri uri, String[] r, String selection, String[] selectionArgs, List<String> args) {
		List<String> parts = new ArrayList<String>();
		if (r[2] != null) {
			parts.add(r[2] + "=?");
			args.add(r[3]);
		}
		String last = uri.getLastPathSegment();
		if (last != null && TextUtils.isDigitsOnly(last)) {
			parts.add("_id=?");
			args.add(last);
		}
		if (!TextUtils.isEmpty(selection)) {
			parts.add("(" + selection + ")");
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] r = routeOrFail(uri);
		List<String> args = new ArrayList<String>();
		String w = where(uri, r, selection, selectionArgs, args);
		Cursor c = db.query(r[0], projection, w, args.toArray(new String[0]), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] r = routeOrFail(uri);
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		fill(uri, v);
		long id = db.insert(r[1], "_id", v);
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
