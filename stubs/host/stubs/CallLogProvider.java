// Stands in for the phone's call log provider (authority call_log): content://call_log/calls and
// calls/<id>, with the CallLog.Calls columns number, date, duration, type, new, name.
package stubs;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CallLogProvider extends TableProvider {
	@Override
	protected void create(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
				+ " date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT,"
				+ " numbertype INTEGER, numberlabel TEXT, is_read INTEGER)");
	}

	@Override
	protected String[] route(Uri uri) {
		return "calls".equals(uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0))
				? new String[] { "calls", "calls", null, null } : null;
	}
}
