/*
 * Represents a contact as one display name plus its phone numbers. The singleton ContactHandler
 * moves contacts between the Contacts provider and vCard 3.0 files in BACKUPDATAPATH, a folder
 * SmsUtil also writes to. A backup is getContactInfo followed by backupContacts; a restore is
 * restoreContacts followed by addContacts for each parsed contact. escape and unescape are the
 * pair that keep text on one vCard line and bring it back.
 */
package com.android.solrano.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * 联系人: 姓名与号码; ContactHandler 负责读取、vCard 备份与还原
 */
public class ContactInfo {

	/** 备份目录 <存储>/solrano/backup */
	public static String BACKUPDATAPATH = SystemUtil.getSolranoBaseSDCardPath()
			+ File.separator + SystemUtil.BasePath + File.separator + "backup";

	/**
	 * Null when the provider has no display name or a restored card has an empty FN; escape writes
	 * null as empty text.
	 */
	private String name;
	/**
	 * Empty, not null, for a contact without phones.
	 */
	private List<String> numbers = new ArrayList<String>();

	public static class ContactHandler {
		private static ContactHandler instance = new ContactHandler();

		public static ContactHandler getInstance() {
			return instance;
		}

		/**
		 * Makes one Contacts query plus one Phone query per contact whose HAS_PHONE_NUMBER is
		 * above 0, so 10 such contacts cost 11 queries. Contacts without phones still appear, and
		 * a null cursor gives an empty list.
		 */
		public List<ContactInfo> getContactInfo(Context context) {
			List<ContactInfo> list = new ArrayList<ContactInfo>();
			ContentResolver cr = context.getContentResolver();
			Cursor c = cr.query(Contacts.CONTENT_URI, new String[] { Contacts._ID,
					Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER }, null, null, null);
			if (c == null) {
				return list;
			}
			while (c.moveToNext()) {
				ContactInfo info = new ContactInfo();
				info.name = c.getString(1);
				if (c.getInt(2) > 0) {
					Cursor p = cr.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
							Phone.CONTACT_ID + "=?", new String[] { c.getString(0) }, null);
					if (p != null) {
						while (p.moveToNext()) {
							info.numbers.add(p.getString(0));
						}
						p.close();
					}
				}
				list.add(info);
			}
			c.close();
			return list;
		}

		/** 写 contact_backup_<time>.vcf, 每写一个联系人发送 what, arg1 为已写个数 */
		public void backupContacts(Context context, List<ContactInfo> list,
				Handler handler, int what, long time) {
			if (list == null) {
				return;
			}
			new File(BACKUPDATAPATH).mkdirs();
			File file = new File(BACKUPDATAPATH, "contact_backup_" + time + ".vcf");
			Writer w = null;
			try {
				w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
				for (int i = 0; i < list.size(); i++) {
					ContactInfo info = list.get(i);
					String n = escape(info.name);
					// N and FN carry the same escaped name, so O'Neil, Jr; "Bob" is written as
					// O'Neil\, Jr\; "Bob" on both lines.
					w.write("BEGIN:VCARD\r\nVERSION:3.0\r\nN:" + n + ";;;;\r\nFN:" + n + "\r\n");
					for (String num : info.numbers) {
						w.write("TEL;TYPE=CELL:" + escape(num) + "\r\n");
					}
					w.write("END:VCARD\r\n");
					if (handler != null) {
						Message msg = handler.obtainMessage(what);
						// arg1 counts the cards written so far, so three contacts send 1, 2 and 3.
						msg.arg1 = i + 1;
						handler.sendMessage(msg);
					}
				}
			} catch (IOException e) {
				// The error is only printed; no message reports it, and the file keeps whatever
				// was already written.
				e.printStackTrace();
			} finally {
				try {
					if (w != null)
						w.close();
				} catch (IOException e) {
				}
			}
		}

		/** 读 vCard 文件, 文件不存在或读失败返回 null */
		public List<ContactInfo> restoreContacts(String path) {
			if (path == null || !new File(path).isFile()) {
				return null;
			}
			List<ContactInfo> list = new ArrayList<ContactInfo>();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
				ContactInfo info = null;
				String l;
				while ((l = br.readLine()) != null) {
					int colon = l.indexOf(':');
					if (colon < 0) {
						continue;
					}
					// A line such as TEL;TYPE=CELL:010-8888 splits at its first colon (index 13),
					// and the parameters after ';' are dropped, which gives key TEL and value
					// 010-8888. Values may contain further colons.
					String key = l.substring(0, colon).toUpperCase();
					if (key.indexOf(';') >= 0) {
						key = key.substring(0, key.indexOf(';'));
					}
					String value = l.substring(colon + 1);
					// A second BEGIN before END drops the open card, and a card with no END by end
					// of file is never added. Only FN sets the name, and a later FN replaces an
					// earlier one.
					if (key.equals("BEGIN") && value.equalsIgnoreCase("VCARD")) {
						info = new ContactInfo();
					} else if (info == null) {
						continue;
					} else if (key.equals("END")) {
						list.add(info);
						info = null;
					} else if (key.equals("FN")) {
						info.name = value.length() == 0 ? null : unescape(value);
					} else if (key.equals("TEL")) {
						info.numbers.add(unescape(value));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException e) {
				}
			}
			return list;
		}

		public void addContacts(Context context, ContactInfo info) {
			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues();
			Uri raw = cr.insert(RawContacts.CONTENT_URI, values);
			// The new raw contact's id links every data row below; the raw contact is inserted
			// even when the contact has no name and no numbers.
			long id = ContentUris.parseId(raw);
			if (info.name != null) {
				values.clear();
				values.put(Data.RAW_CONTACT_ID, id);
				values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
				values.put(StructuredName.DISPLAY_NAME, info.name);
				cr.insert(Data.CONTENT_URI, values);
			}
			for (String num : info.numbers) {
				values.clear();
				values.put(Data.RAW_CONTACT_ID, id);
				values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				values.put(Phone.NUMBER, num);
				values.put(Phone.TYPE, Phone.TYPE_MOBILE);
				cr.insert(Data.CONTENT_URI, values);
			}
		}

		private static String escape(String s) {
			if (s == null) {
				return "";
			}
			// Backslashes are doubled first so the ones added afterwards are not doubled again. CR
			// LF is replaced before LF so that a Windows line break becomes one \n, and the round
			// trip turns a, CR LF, b into a, LF, b.
			return s.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;")
					.replace("\r\n", "\\n").replace("\n", "\\n");
		}

		private static String unescape(String s) {
			StringBuilder sb = new StringBuilder();
			// Each backslash takes the next character literally, except n or N, which become a
			// newline. For example, Li\, Lei gives Li, Lei, and a backslash at the very end is
			// kept.
			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);
				if (ch == '\\' && i + 1 < s.length()) {
					char next = s.charAt(++i);
					sb.append(next == 'n' || next == 'N' ? '\n' : next);
				} else {
					sb.append(ch);
				}
			}
			return sb.toString();
		}
	}
}
