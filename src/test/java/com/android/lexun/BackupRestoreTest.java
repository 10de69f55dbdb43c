/*
 * Robolectric tests drive SolranoBackupActivity and SolranoRestoreActivity through their views,
 * then check both the files under ContactInfo.BACKUPDATAPATH and the device providers. Helpers
 * seed contacts, messages and calls through the ContentResolver, and snapshot flattens provider
 * rows for comparison. waitFor pumps the main looper while background work finishes, and setUp
 * gives every test a fresh start.
 */
package com.android.lexun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.solrano.R;
import com.android.solrano.SolranoRootActivity;
import com.android.solrano.entity.RestoreDataEntity;
import com.android.solrano.util.AppUtil;
import com.android.solrano.util.ContactInfo;
import com.android.solrano.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.CallLogProvider;
import stubs.DeviceProviders;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	/**
	 * The root message URI, so snapshot reads all boxes in one query.
	 */
	private static final Uri SMS = Uri.parse("content://sms");
	private ContentResolver cr;

	@Before
	public void setUp() {
		DeviceProviders.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each test starts without a backup folder, so backup groups from earlier tests cannot
		// leak in.
		FileUtil.deleteFile(ContactInfo.BACKUPDATAPATH);
		// Non-root by default; only the rooted test turns it on.
		SolranoRootActivity.isRootable = false;
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Polls up to 1000 times with 10 ms sleeps, about 10 seconds in all, idling the main looper
	 * each round so posted results reach the views. The final idle and assert fail the test on
	 * timeout.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.call());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the title view of the custom toast layout; returns null when no toast has been shown.
	 */
	private static String toastTitle() {
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_title)).getText().toString();
	}

	private void contact(String name, String... numbers) {
		long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(Data.CONTENT_URI, v);
		// RAW_CONTACT_ID stays in the reused values, so each phone row joins the same raw contact.
		for (String n : numbers) {
			v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			v.put(Phone.NUMBER, n);
			cr.insert(Data.CONTENT_URI, v);
		}
	}

	private void sms(String box, String address, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		// The box is part of the path; no type column is set here.
		cr.insert(Uri.parse("content://sms/" + box), v);
	}

	private void call(String number, long date, int duration, int type) {
		ContentValues v = new ContentValues();
		v.put(Calls.NUMBER, number);
		v.put(Calls.DATE, date);
		v.put(Calls.DURATION, duration);
		v.put(Calls.TYPE, type);
		v.put(Calls.NEW, 1);
		cr.insert(Calls.CONTENT_URI, v);
	}

	/** Rows of the device's providers as text, in a stable order. */
	private List<String> snapshot() {
		List<String> rows = new ArrayList<String>();
		// Each query has a sort column, so the before and after lists can be compared position by
		// position.
		rows.addAll(rows(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, "_id"));
		rows.addAll(rows(SMS, new String[] { "address", "person", "body", "date", "type" }, "date"));
		rows.addAll(rows(Calls.CONTENT_URI, new String[] { Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE, Calls.NEW }, "date"));
		return rows;
	}

	private List<String> rows(Uri uri, String[] cols, String sort) {
		List<String> rows = new ArrayList<String>();
		Cursor c = cr.query(uri, cols, null, null, sort);
		while (c.moveToNext()) {
			// The URI authority prefixes each row so that rows from the three providers stay
			// distinguishable in one list.
			StringBuilder sb = new StringBuilder(uri.getAuthority());
			for (int i = 0; i < cols.length; i++) {
				sb.append('|').append(c.getString(i));
			}
			rows.add(sb.toString());
		}
		c.close();
		return rows;
	}

	@Test
	public void backupThenRestoreEveryKindThroughTheScreens() throws Exception {
		contact("张三", "138 0013 8000", "010-12345678");
		// The comma, semicolon and quotes in this name exercise vCard escaping.
		contact("O'Neil, Jr; \"Bob\"", "+1 555 0100");
		// Quotes, commas, LF and CR LF in these bodies exercise the CSV quoting, and the draft's
		// null address exercises the empty-field-to-null rule.
		sms("inbox", "10086", "您好, \"流量\"提醒\n第二行, 结束", 1000L);
		sms("sent", "13800138000", "ok,\"\"\r\nbye", 2000L);
		sms("draft", null, "草稿", 3000L);
		call("+86 138 0013 8000", 500L, 61, Calls.INCOMING_TYPE);
		call("10086", 600L, 0, Calls.MISSED_TYPE);
		// A one-package install whose sourceDir points at a small temp file gives the app backup
		// something to copy into apk/.
		File apk = File.createTempFile("app", ".apk");
		FileOutputStream out = new FileOutputStream(apk);
		out.write(new byte[] { 'P', 'K', 3, 4 });
		out.close();
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.notes";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.sourceDir = apk.getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		List<String> before = snapshot();

		final SolranoBackupActivity backup = Robolectric.buildActivity(SolranoBackupActivity.class).setup().get();
		// Counts load asynchronously; once contacts show 2, the message and call counts are read
		// directly.
		waitFor(() -> "2".equals(text(backup, R.id.one_key_tool_contact_count)));
		assertEquals("3", text(backup, R.id.one_key_tool_mms_count));
		assertEquals("2", text(backup, R.id.one_key_tool_calllog_count));
		View start = backup.findViewById(R.id.start_backup);
		// Start is enabled before each of the four kind toggles and disabled after the last one;
		// the select-all view then enables it again.
		for (int id : new int[] { R.id.one_key_back_contacts_id, R.id.one_key_back_mms_id,
				R.id.one_key_back_calllog_id, R.id.one_key_back_app_id }) {
			assertTrue(start.isEnabled());
			backup.findViewById(id).performClick();
		}
		assertFalse(start.isEnabled());
		backup.findViewById(R.id.one_key_tool_back_all_id).performClick();
		assertTrue(start.isEnabled());
		start.performClick();
		waitFor(() -> backup.getString(R.string.one_key_tool_backupsuccess_text).equals(toastTitle()));
		assertEquals(100, ((ProgressBar) backup.findViewById(R.id.androidlexunviewVerticalSeekBar2)).getProgress());
		// One group, keyed by the backup time that also appears in each file name.
		HashMap<String, RestoreDataEntity> data = FileUtil.getRstoreData(ContactInfo.BACKUPDATAPATH);
		assertEquals(1, data.size());
		String time = data.keySet().iterator().next();
		for (String name : new String[] { "contact_backup_" + time + ".vcf", "sms_backup_" + time + ".csv",
				"calllog_backup_" + time + ".csv", "apk/com.example.notes.apk" }) {
			assertTrue(name, new File(ContactInfo.BACKUPDATAPATH, name).isFile());
		}

		// Providers are installed again before restore, and the snapshot assertion below then
		// requires them to hold exactly the rows captured before backup.
		DeviceProviders.install();
		// Clears the backup toast so the wait below sees only the restore result.
		ShadowToast.reset();
		final SolranoRestoreActivity restore = Robolectric.buildActivity(SolranoRestoreActivity.class).setup().get();
		final ListView list = (ListView) restore.findViewById(R.id.one_key_tool_backup_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		// The row shows counts for contacts, messages and calls: 2, 3 and 2.
		assertEquals(Arrays.asList("2", "3", "2"), Arrays.asList(text(row, R.id.contacts_count),
				text(row, R.id.mms_count), text(row, R.id.calllog_count)));
		list.performItemClick(row, 0, 0);
		restore.findViewById(R.id.app_check).performClick();
		restore.findViewById(R.id.start_restore).performClick();
		waitFor(() -> restore.getString(R.string.one_key_tool_restore_success_tips).equals(toastTitle()));
		assertEquals(before, snapshot());
		List<String> installs = new ArrayList<String>();
		// Drains every started activity; with isRootable false, the apk must have been opened with
		// ACTION_VIEW at its backup path.
		for (Intent i; (i = shadowOf(restore).getNextStartedActivity()) != null;) {
			installs.add(i.getAction() + " " + i.getData().getPath());
		}
		assertTrue(installs.toString(), installs.contains(Intent.ACTION_VIEW + " " + ContactInfo.BACKUPDATAPATH + "/apk/com.example.notes.apk"));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void storageStateDrivesTheBackupHead() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		call("10086", 600L, 0, Calls.MISSED_TYPE);
		final SolranoBackupActivity backup = Robolectric.buildActivity(SolranoBackupActivity.class).setup().get();
		// Counts still load while storage is unmounted.
		waitFor(() -> "1".equals(text(backup, R.id.one_key_tool_calllog_count)));
		TextView head = (TextView) backup.findViewById(R.id.sdcard_text);
		assertEquals(View.VISIBLE, head.getVisibility());
		assertEquals(backup.getString(R.string.one_key_tool_sdcardmounting_text), head.getText().toString());
		assertFalse(backup.findViewById(R.id.start_backup).isEnabled());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Once the state flips and the mount broadcast is handled on the main looper, the head
		// hides and start is enabled.
		backup.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, head.getVisibility());
		assertTrue(backup.findViewById(R.id.start_backup).isEnabled());
	}

	/** A call log that answers no query while a test holds its class lock, as a slow one would. */
	public static class SlowCallLog extends CallLogProvider {
		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String sort) {
			// Java monitors are reentrant, so a query from the thread holding the lock passes, and
			// only other threads wait.
			synchronized (SlowCallLog.class) {
				return super.query(uri, cols, sel, args, sort);
			}
		}
	}

	@Test
	public void startTappedBeforeTheCountsArriveStillBacksUp() throws Exception {
		Robolectric.setupContentProvider(SlowCallLog.class, CallLog.AUTHORITY);
		call("10086", 600L, 0, Calls.MISSED_TYPE);
		final SolranoBackupActivity backup;
		// While this block holds the lock, the activity is built and start is tapped, and call log
		// queries from other threads wait until the 300 ms sleep ends. The backup must still
		// finish and write a call log file once the lock is released.
		synchronized (SlowCallLog.class) {
			backup = Robolectric.buildActivity(SolranoBackupActivity.class).setup().get();
			backup.findViewById(R.id.start_backup).performClick();
			Thread.sleep(300);
		}
		waitFor(() -> backup.getString(R.string.one_key_tool_backupsuccess_text).equals(toastTitle()));
		assertTrue(Arrays.toString(new File(ContactInfo.BACKUPDATAPATH).list()).contains("calllog_backup_"));
	}

	@Test
	public void restoreWithNoBackupShowsNoDataAndTheChooseTip() throws Exception {
		// setUp removed the backup folder, so the no-data tip appears.
		final SolranoRestoreActivity restore = Robolectric.buildActivity(SolranoRestoreActivity.class).setup().get();
		waitFor(() -> restore.getString(R.string.one_key_tool_nodata_need_restore_text)
				.equals(text(restore, R.id.one_key_tool_download_rom_tips_view)));
		restore.findViewById(R.id.start_restore).performClick();
		// This tip is plain toast text, read without toastTitle.
		assertEquals(restore.getString(R.string.one_key_tool_restore_no_choose_tips), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rootedRestoreInstallsTheBackedUpAppsThroughTheRootShell() throws Exception {
		SolranoRootActivity.isRootable = true;
		// The only file in the backup folder is this apk.
		write("apk/com.example.game.apk", "PK");
		final SolranoRestoreActivity restore = Robolectric.buildActivity(SolranoRestoreActivity.class).setup().get();
		waitFor(() -> restore.findViewById(R.id.app_mainView).getVisibility() == View.VISIBLE);
		assertEquals("1", text(restore, R.id.textView_app_count));
		restore.findViewById(R.id.app_view).performClick();
		restore.findViewById(R.id.start_restore).performClick();
		waitFor(() -> restore.getString(R.string.one_key_tool_restore_success_tips).equals(toastTitle()));
		// The test expects target/su.log to contain a pm install -r command for the apk under
		// AppUtil.BACKPATH, and expects no activity to start.
		String su = new String(Files.readAllBytes(Paths.get("target/su.log")), "UTF-8");
		assertTrue(su.contains("pm install -r \"" + AppUtil.BACKPATH + "/com.example.game.apk\""));
		assertEquals(null, shadowOf(restore).getNextStartedActivity());
	}

	private static void write(String name, String content) throws Exception {
		// Writes UTF-8 text at a path relative to the backup folder, creating subfolders such as
		// apk/.
		File f = new File(ContactInfo.BACKUPDATAPATH, name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void backupFilesGroupByTheTimeInTheirNames() throws Exception {
		// Two cards, one with an escaped comma and a TEL and one with no TEL, count as two
		// contacts.
		write("contact_backup_100.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Li\\, Lei;;;;\r\nFN:Li\\, Lei\r\n"
				+ "TEL;TYPE=CELL:010-8888\r\nEND:VCARD\r\nBEGIN:VCARD\r\nVERSION:3.0\r\nN:Wang;;;;\r\nFN:Wang\r\nEND:VCARD\r\n");
		// One record whose quoted body holds a comma, doubled quotes and an LF, so the count is 1
		// even though the file has two lines.
		write("sms_backup_100.csv", "\"10086\",\"\",\"a,\"\"b\"\"\nc\",\"5\",\"1\"\n");
		write("calllog_backup_200.csv", "\"110\",\"7\",\"3\",\"2\",\"0\"\n");
		write("sms_backup_300.csv", "");
		write("notes.txt", "x");
		HashMap<String, RestoreDataEntity> data = FileUtil.getRstoreData(ContactInfo.BACKUPDATAPATH);
		// Two groups, 100 and 200: neither the empty file for 300 nor notes.txt adds a key.
		assertEquals(2, data.size());
		assertEquals(2, data.get("100").getContactsCount());
		assertEquals(1, data.get("100").getMmsCount());
		assertEquals(1, data.get("200").getCalllogCount());
	}
}
