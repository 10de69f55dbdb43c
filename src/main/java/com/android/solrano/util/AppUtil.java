/*
 * Most operations pair a file copy with a root shell command run through
 * SystemUtil.execRootCmdSilent: user apps are backed up to BACKPATH and reinstalled with pm,
 * system apps are backed up to SYSTEMBACKPATH and removed from or restored to a remounted /system,
 * and clearCache empties the app cache and deletes the image cache. Copies go through copyApk and
 * copy, which report failure by a false return or an IOException.
 */
package com.android.solrano.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.android.solrano.entity.SolranoApplicationInfo;
import com.android.solrano.entity.UninstallApkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 应用工具类: 用户应用的备份与还原, 系统应用的卸载/备份/还原, 清除缓存
 */
public class AppUtil {

	/** 用户应用备份目录, 每个应用存为 <包名>.apk */
	public static String BACKPATH = ContactInfo.BACKUPDATAPATH + File.separator + "apk";

	/** 卸载系统应用时的备份目录 */
	public static final String SYSTEMBACKPATH = SystemUtil.getSolranoBaseSDCardPath()
			+ File.separator + SystemUtil.BasePath + File.separator + "systembackup";

	/** 路径含这些关键字的系统应用不能卸载(不显示) */
	public static String[] AppUnDeleteAble = { "SystemUI", "Phone", "Settings",
			"TelephonyProvider", "Contacts", "MediaProvider", "DownloadProvider",
			"PackageInstaller", "Launcher", "LatinIME", "Mms", "CertInstaller" };

	/** 路径含这些关键字的系统应用可以放心卸载 */
	public static String[] AppDeleteAble = { "Email", "Browser", "Music",
			"Gallery", "Calculator", "Calendar", "DeskClock", "SoundRecorder",
			"VoiceDialer", "Camera", "Videos", "Facebook", "Twitter", "Maps",
			"Talk", "Market", "YouTube", "Weather", "News", "Stk" };

	/**
	 * Plain case-sensitive substring match: "/system/app/Phone.apk" matches the key Phone, and so
	 * does any path that merely contains it, such as one with PhoneBook.
	 */
	public static boolean isExistKey(String apkPath, String[] keys) {
		if (apkPath == null || keys == null) {
			return false;
		}
		for (String key : keys) {
			if (key != null && apkPath.contains(key)) {
				return true;
			}
		}
		return false;
	}

	public static void copy(File src, File dest) throws IOException {
		// The input opens before the try, so a missing source throws before dest is created; if
		// opening dest fails, the finally block still closes the input.
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	/** 复制 apk 到目录 dir 下的 name, 成功返回 true */
	private static boolean copyApk(String apkPath, String dir, String name) {
		if (apkPath == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		File src = new File(apkPath);
		if (!src.isFile()) {
			return false;
		}
		// The mkdirs result is not checked; a directory that cannot be made shows up as an
		// IOException from copy and a false return.
		new File(dir).mkdirs();
		try {
			copy(src, new File(dir, name));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 备份全部用户应用的 apk 到 BACKPATH, 每备份一个发送一次 what, arg1 为已处理个数
	 */
	public static void backup_app(Context context, Handler handler, int what) {
		if (context == null) {
			return;
		}
		ArrayList<SolranoApplicationInfo> list = SystemUtil.getUserAppInfo(context);
		for (int i = 0; i < list.size(); i++) {
			SolranoApplicationInfo item = list.get(i);
			copyApk(item.getmSourcePath(), BACKPATH, item.getmPackageName() + ".apk");
			// A message goes out for every app, copied or not, with arg1 counting from 1; for 3
			// apps the handler sees 1, 2 and 3.
			if (handler != null) {
				Message msg = handler.obtainMessage(what);
				msg.arg1 = i + 1;
				handler.sendMessage(msg);
			}
		}
	}

	/** 通过 root 静默安装 */
	public static void restoreUserApp(String apkPath) {
		if (apkPath != null) {
			SystemUtil.execRootCmdSilent("pm install -r \"" + apkPath + "\"");
		}
	}

	public static void unInstallUserApp(String pkg, String apkPath,
			boolean backup, Context context) {
		if (pkg == null) {
			return;
		}
		// The backup runs first and its result is ignored, so a failed backup does not stop the
		// uninstall.
		if (backup) {
			copyApk(apkPath, BACKPATH, pkg + ".apk");
		}
		SystemUtil.execRootCmdSilent("pm uninstall " + pkg);
	}

	public static void unInstallSystemApp(String pkg, String apkPath,
			boolean backup, Context context) {
		if (apkPath == null) {
			return;
		}
		if (backup) {
			copyApk(apkPath, SYSTEMBACKPATH, new File(apkPath).getName());
		}
		// /system is remounted read-write only for the rm and set back to read-only in the same
		// script.
		SystemUtil.execRootCmdSilent("mount -o remount,rw /system\n"
				+ "rm -f \"" + apkPath + "\"\n"
				+ "mount -o remount,ro /system");
	}

	/** 已备份的系统应用 */
	public static ArrayList<UninstallApkInfo> getBackUpSystemAppList(Context context) {
		ArrayList<UninstallApkInfo> list = new ArrayList<UninstallApkInfo>();
		File[] files = new File(SYSTEMBACKPATH).listFiles();
		if (files == null) {
			return list;
		}
		PackageManager pm = context.getPackageManager();
		for (File f : files) {
			if (!f.isFile() || !f.getName().endsWith(".apk")) {
				continue;
			}
			UninstallApkInfo info = new UninstallApkInfo();
			info.setPath(f.getAbsolutePath());
			info.setSize(f.length());
			// Drops the four-character .apk suffix, so Email.apk becomes Email; this name and the
			// default icon stay when the archive cannot be parsed.
			String name = f.getName().substring(0, f.getName().length() - 4);
			info.setApkName(name);
			info.setIcon(pm.getDefaultActivityIcon());
			PackageInfo pi = pm.getPackageArchiveInfo(f.getAbsolutePath(), 0);
			if (pi != null && pi.applicationInfo != null) {
				ApplicationInfo ai = pi.applicationInfo;
				// Pointing sourceDir and publicSourceDir at the archive lets loadLabel and
				// loadIcon read resources from a package that is not installed.
				ai.sourceDir = f.getAbsolutePath();
				ai.publicSourceDir = f.getAbsolutePath();
				try {
					info.setApkName(ai.loadLabel(pm).toString());
					info.setIcon(ai.loadIcon(pm));
				} catch (Exception e) {
				}
			}
			list.add(info);
		}
		return list;
	}

	/** root 把备份拷回 /system/app, 成功后删除备份文件 */
	public static void restoreSystemApp(String apkPath, Context context) {
		if (apkPath == null || !new File(apkPath).isFile()) {
			return;
		}
		String dest = "/system/app/" + new File(apkPath).getName();
		int ret = SystemUtil.execRootCmdSilent("mount -o remount,rw /system\n"
				+ "cp \"" + apkPath + "\" \"" + dest + "\"\n"
				+ "chmod 644 \"" + dest + "\"\n"
				+ "mount -o remount,ro /system");
		// The backup is deleted only when the shell reports exit code 0, so a failed copy keeps it
		// for another try.
		if (ret == 0) {
			new File(apkPath).delete();
		}
	}

	/** 图片缓存目录, 与 AsyncBitmapLoader 相同 */
	public static String getImageCachePath() {
		return SystemUtil.getSolranoBaseSDCardPath() + File.separator + SystemUtil.BasePath + File.separator + "cache";
	}

	/** 清除应用缓存目录与 <存储>/solrano/cache */
	public static void clearCache(Context context) {
		if (context != null && context.getCacheDir() != null) {
			// Only the children are deleted, so the cache directory itself remains; the image
			// cache path is deleted as a whole.
			File[] files = context.getCacheDir().listFiles();
			if (files != null) {
				for (File f : files) {
					FileUtil.deleteFile(f.getAbsolutePath());
				}
			}
		}
		FileUtil.deleteFile(getImageCachePath());
	}
}
