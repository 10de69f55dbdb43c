/*
 * Copies the inbox, sent and draft boxes into one UTF-8 CSV beside the contact backups, parses
 * such a file back into SmsItem objects, and inserts items into the message provider one at a
 * time. The writer's quoting and the reader's character-by-character state machine must stay in
 * step: an LF inside quotes belongs to a field, while one outside ends a record.
 */
package com.android.solrano.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * 短信备份与还原. 文件每行一条: "address","person","body","date","type";
 * 字段中的引号写成两个引号, 逗号与换行留在引号内, 空值写成空字段.
 */
public class SmsUtil {

	/**
	 * The boxes are queried in this order, so the file lists inbox rows first, then sent, then
	 * drafts, each box sorted by date.
	 */
	private static final String[] BOXES = { "content://sms/inbox",
			"content://sms/sent", "content://sms/draft" };
	/**
	 * This order is the field order in each record and the set of indices addItem reads.
	 */
	private static final String[] COLUMNS = { "address", "person", "body",
			"date", "type" };

	/** 写 sms_backup_<time>.csv, 每写一条发送 what, arg1 为已写条数 */
	public static void backUpSmsLog(Context context, Handler handler, int what,
			long time) {
		new File(ContactInfo.BACKUPDATAPATH).mkdirs();
		File file = new File(ContactInfo.BACKUPDATAPATH, "sms_backup_" + time
				+ ".csv");
		Writer w = null;
		// Counts across all boxes, so with two inbox rows and one sent row, arg1 runs 1, 2, 3.
		int count = 0;
		try {
			w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			for (String box : BOXES) {
				Cursor c = context.getContentResolver().query(Uri.parse(box),
						COLUMNS, null, null, "date ASC");
				if (c == null) {
					continue;
				}
				while (c.moveToNext()) {
					for (int i = 0; i < COLUMNS.length; i++) {
						String v = c.getString(i);
						// Every field is quoted, with inner quotes doubled and null written as an
						// empty field, so two quote marks in a row in a body become four inside
						// the field.
						w.write((i > 0 ? "," : "") + "\""
								+ (v == null ? "" : v.replace("\"", "\"\"")) + "\"");
					}
					w.write("\n");
					count++;
					if (handler != null) {
						Message msg = handler.obtainMessage(what);
						msg.arg1 = count;
						handler.sendMessage(msg);
					}
				}
				c.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (w != null)
					w.close();
			} catch (IOException e) {
			}
		}
	}

	/** 读备份文件, 文件不存在返回 null */
	public static ArrayList<SmsItem> getSmsInfoFromFile(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		ArrayList<SmsItem> list = new ArrayList<SmsItem>();
		Reader r = null;
		try {
			r = new InputStreamReader(new FileInputStream(path), "UTF-8");
			ArrayList<String> fields = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			// Inside quotes every character is kept, including commas, CR and LF. Outside quotes,
			// a comma ends a field, LF ends a record and CR is dropped.
			boolean quoted = false;
			int ch;
			while ((ch = r.read()) != -1) {
				if (quoted) {
					if (ch == '"') {
						// 两个引号是内容中的一个引号, 否则引号段结束, 下一个字符照常处理
						int next = r.read();
						if (next == '"') {
							sb.append('"');
							continue;
						}
						// After a closing quote, the next character falls through to the unquoted
						// rules. A field written as a,""b"" then LF then c, in quotes, therefore
						// reads back as a,"b", LF, c.
						quoted = false;
						if (next == -1) {
							break;
						}
						ch = next;
					} else {
						sb.append((char) ch);
						continue;
					}
				}
				if (ch == '"') {
					quoted = true;
				} else if (ch == ',') {
					fields.add(sb.toString());
					sb.setLength(0);
				} else if (ch == '\n') {
					fields.add(sb.toString());
					sb.setLength(0);
					addItem(list, fields);
					fields.clear();
				} else if (ch != '\r') {
					sb.append((char) ch);
				}
			}
			// Keeps a last record that lacks a trailing LF. A file ending in LF adds nothing here,
			// and an empty file gives an empty list.
			if (sb.length() > 0 || fields.size() > 0) {
				fields.add(sb.toString());
				addItem(list, fields);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (r != null)
					r.close();
			} catch (IOException e) {
			}
		}
		return list;
	}

	private static void addItem(ArrayList<SmsItem> list, ArrayList<String> f) {
		// Records without exactly five fields are skipped; a blank line, for example, reads as one
		// empty field.
		if (f.size() != COLUMNS.length) {
			return;
		}
		SmsItem item = new SmsItem();
		item.setAddress(emptyToNull(f.get(0)));
		item.setPerson(emptyToNull(f.get(1)));
		item.setBody(f.get(2));
		item.setDate(emptyToNull(f.get(3)));
		item.setType(emptyToNull(f.get(4)));
		list.add(item);
	}

	private static String emptyToNull(String s) {
		return s.length() == 0 ? null : s;
	}

	public static void restoreItem(Context context, SmsItem item) {
		if (context == null || item == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("address", item.getAddress());
		values.put("person", item.getPerson());
		values.put("body", item.getBody());
		values.put("date", item.getDate());
		values.put("type", item.getType());
		values.put("read", 1);
		context.getContentResolver().insert(Uri.parse("content://sms"), values);
	}
}
