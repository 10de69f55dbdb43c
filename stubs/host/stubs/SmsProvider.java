// Stands in for the phone's SMS provider (authority sms): content://sms and the boxes
// content://sms/inbox|sent|draft (type 1..3), each filtered on its type; an insert into a box gets
// that box's type.
package stubs;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class SmsProvider extends TableProvider {
	private static final List<String> BOXES = Arrays.asList("inbox", "sent", "draft");

	@Override
	protected void create(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
				+ " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
				+ " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
				+ " type INTEGER, subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0)");
	}

	private int box(Uri uri) {
		return uri.getPathSegments().isEmpty() ? 0 : BOXES.indexOf(uri.getPathSegments().get(0)) + 1;
	}

	@Override
	protected String[] route(Uri uri) {
		List<String> seg = uri.getPathSegments();
		int box = box(uri);
		if (box > 0) {
			return new String[] { "sms", "sms", "type", "" + box };
		}
		return seg.isEmpty() ? new String[] { "sms", "sms", null, null } : null;
	}

	@Override
	protected void fill(Uri uri, ContentValues values) {
		if (box(uri) > 0) {
			values.put("type", box(uri));
		}
		if (!values.containsKey("date")) {
			values.put("date", System.currentTimeMillis());
		}
	}
}
