// Stands in for the phone's contacts provider (authority com.android.contacts): raw_contacts and
// data are written; contacts (one per raw contact: _id, display_name from the structured name,
// has_phone_number) and data/phones (the phone rows, with contact_id and display_name) are read,
// each with an optional /<id>.
package stubs;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class ContactsProvider extends TableProvider {
	static final String NAME = "'vnd.android.cursor.item/name'";
	static final String PHONE = "'vnd.android.cursor.item/phone_v2'";

	@Override
	protected void create(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)");
		db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, (SELECT data1 FROM data d"
				+ " WHERE d.raw_contact_id = r._id AND d.mimetype = " + NAME + " ORDER BY d._id LIMIT 1)"
				+ " AS display_name, EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id"
				+ " AND d.mimetype = " + PHONE + ") AS has_phone_number FROM raw_contacts r WHERE r.deleted = 0");
		db.execSQL("CREATE VIEW view_phones AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name"
				+ " AS display_name FROM data d JOIN contacts c ON c._id = d.raw_contact_id"
				+ " WHERE d.mimetype = " + PHONE);
	}

	@Override
	protected String[] route(Uri uri) {
		List<String> seg = uri.getPathSegments();
		String first = seg.isEmpty() ? "" : seg.get(0);
		if (first.equals("contacts") || first.equals("raw_contacts")) {
			return new String[] { first.equals("contacts") ? "contacts" : "raw_contacts", "raw_contacts", null, null };
		}
		if (first.equals("data")) {
			return new String[] { "view_phones", "data", null, null };
		}
		return null;
	}
}
