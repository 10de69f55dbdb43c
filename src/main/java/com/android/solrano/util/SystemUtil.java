/*
 * Static helpers for an Android app: running shell commands through su or sh, probing for root,
 * checking connectivity, listing installed user or system packages, backing up, installing and
 * uninstalling packages, reading device and storage figures, showing a two-button dialog, reading
 * a stored parameter and fetching phone details over HTTP. Package listings build
 * SolranoApplicationInfo entries whose size text comes from formatFileSize, and getUserAppNum
 * counts getUserAppInfo's list. Storage paths derive from defaultPath, the external storage root:
 * getSdcardRootPath takes its parent, and FindBackUpData scans sibling directories there and moves
 * their solrano files under defaultPath through copyFile. sdcardRootPath and SolranoPath are
 * static caches filled on first use.
 */
package com.android.solrano.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.solrano.SolranoApplication;
import com.android.solrano.R;
import com.android.solrano.download.DownLoadDBHelper;
import com.android.solrano.entity.SolranoApplicationInfo;
import com.android.solrano.entity.PhoneDetailEntity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 系统工具类
 */
public class SystemUtil {

	/**
	 * Three-valued root state: unknown (-1), disabled (0), enabled (1); systemRootState starts as
	 * unknown.
	 */
	private static final int kSystemRootStateUnknow = -1;
	private static final int kSystemRootStateDisable = 0;
	private static final int kSystemRootStateEnable = 1;
	private static int systemRootState = kSystemRootStateUnknow;

	/**
	 * Folder name placed under a storage root to form the app's directories, e.g. defaultPath +
	 * "/solrano/backup" or "/solrano/download".
	 */
	public static final String BasePath = "solrano";
	/**
	 * Absolute path of the external storage directory, read once when the class loads.
	 */
	public static final String defaultPath = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Parent directory of defaultPath, computed lazily and cached by getSdcardRootPath.
	 */
	public static String sdcardRootPath = null;
	/**
	 * Cached base path for getSolranoBaseSDCardPath; set to defaultPath on its first call.
	 */
	private static String SolranoPath = null;

	/**
	 * 静默执行Root命令, su 不可用时改用 sh
	 * 
	 * @param cmd
	 *            the cmd
	 * @return int the ret value
	 */
	public static int execRootCmdSilent(String cmd) {
		// Stays -1 whenever starting the shell, writing to it or waiting for it throws.
		int result = -1;
		DataOutputStream dos = null;
		try {
			Process p = null;
			try {
				// If starting su throws, for example because the binary is absent, a plain sh
				// process is started instead, so the command then runs without root.
				p = Runtime.getRuntime().exec("su");
			} catch (Exception e) {
				p = Runtime.getRuntime().exec("sh");
			}
			dos = new DataOutputStream(p.getOutputStream());
			// The command goes to the shell's standard input, followed by "exit" so the shell
			// terminates; without it waitFor would block indefinitely.
			dos.writeBytes(cmd + "\n");
			dos.flush();
			dos.writeBytes("exit\n");
			dos.flush();
			p.waitFor();
			// With a bare exit, the shell's status is that of the last command run, so this
			// reports the command's own exit code.
			result = p.exitValue();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only the output stream is closed; the process's output is never read.
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		return result;
	}

	/**
	 * 检查是否是root
	 * 
	 * @return true 是
	 */
	public static boolean isRootSystem() {
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			// Starts su and sends "id"; a first output line beginning "uid=0(root)" means the
			// shell runs as root. If su cannot start, the exception is caught and false is
			// returned.
			Process p = Runtime.getRuntime().exec("su");
			dos = new DataOutputStream(p.getOutputStream());
			dis = new DataInputStream(p.getInputStream());
			dos.writeBytes("id\n");
			dos.flush();
			if (dis != null) {
				// readLine blocks until su prints a line or closes its output.
				String info = dis.readLine();
				if (info != null && info.startsWith("uid=0(root)")) {
					// Returns early without sending exit; the finally block still closes both
					// streams.
					return true;
				}
			}
			// Reached only when id printed nothing or a non-root identity.
			dos.writeBytes("exit\n");
			dos.flush();
			p.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dos != null)
					dos.close();
				if (dis != null)
					dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * 检查网络是否连接
	 * 
	 * @param context
	 * @return boolean
	 * 
	 */
	public static boolean CheckNetwork(Context context) {
		boolean network = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// True only when an active network exists and reports itself available; with no active
		// network the result is false.
		if (cm.getActiveNetworkInfo() != null)
			network = cm.getActiveNetworkInfo().isAvailable();
		return network;
	}

	/**
	 * Builds one entry per package whose FLAG_SYSTEM bit is set, with label, package name,
	 * version, icon, APK path and formatted APK size. An exception for any package silently drops
	 * just that package.
	 */
	public static ArrayList<SolranoApplicationInfo> getSystemAppInfo(
			Context context) {

		ArrayList<SolranoApplicationInfo> appList = new ArrayList<SolranoApplicationInfo>();
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			try {

				PackageInfo packageInfo = packages.get(i);
				// 系统应用
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					// 添加应用的信息到信息类
					SolranoApplicationInfo tmpInfo = new SolranoApplicationInfo();
					tmpInfo.setmAppName(packageInfo.applicationInfo.loadLabel(
							context.getPackageManager()).toString());
					tmpInfo.setmPackageName(packageInfo.packageName);
					tmpInfo.setmVersionName(packageInfo.versionName);
					tmpInfo.setmIcon(packageInfo.applicationInfo.loadIcon(context
							.getPackageManager()));
					tmpInfo.setmSourcePath(packageInfo.applicationInfo.sourceDir);
					// Size is the length of the base APK at sourceDir; File.length gives 0 for a
					// missing file, which formats as "0B".
					File f = new File(packageInfo.applicationInfo.sourceDir);
					if (f != null) {
						tmpInfo.setmSize(formatFileSize(f.length()));
					}
					appList.add(tmpInfo);

				}
			} catch (Exception e) {
			}
		}
		return appList;
	}

	/**
	 * 获取用户应用的个数
	 * 
	 * @param context
	 * @return int
	 * 
	 */
	public static int getUserAppNum(Context context) {
		// A null context counts as zero user apps.
		if (context != null) {
			ArrayList<SolranoApplicationInfo> userAppList = SystemUtil
					.getUserAppInfo(context);
			if (userAppList == null) {
				return 0;
			}
			return userAppList.size();

		}
		return 0;
	}

	/**
	 * 备份应用
	 * 
	 * @param packageName
	 * @param backPath
	 * @param context
	 * @return void
	 * 
	 */
	public static void backUpPackage(String packageName, String backPath,
			Context context) {
		// Copies the APK of the user-installed package named packageName to backPath/<apk file
		// name>; system packages are never copied, and nothing happens when no user package
		// matches.
		if (packageName == null || backPath == null || context == null) {
			return;
		}
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);

		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);

			// 只备份用户安装的程序
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			if (!packageName.equals(packageInfo.packageName)) {
				continue;
			}
			File sourceFile = new File(packageInfo.applicationInfo.sourceDir);
			if (!sourceFile.exists()) {
				continue;
			}

			File destFile = new File(backPath);
			if (destFile != null && !destFile.exists()) {
				// Creates the whole destination directory chain when it is missing.
				destFile.mkdirs();
			}

			File newFile = new File(backPath + File.separator
					+ sourceFile.getName());
			if (newFile != null) {
				// An earlier backup of the same name is replaced.
				newFile.delete();
			}
			try {
				// Creation or copy errors are printed and ignored, so the caller gets no signal of
				// failure.
				newFile.createNewFile();
				AppUtil.copy(sourceFile, newFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * 获取用户应用的信息
	 * 
	 * @param context
	 * @return ArrayList<SolranoApplicationInfo>
	 * 
	 */
	public static ArrayList<SolranoApplicationInfo> getUserAppInfo(Context context) {
		// Counterpart of getSystemAppInfo for packages without FLAG_SYSTEM; getUserAppNum counts
		// this list.
		ArrayList<SolranoApplicationInfo> appList = new ArrayList<SolranoApplicationInfo>();
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);

		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				try {
					// 添加应用的信息到信息类
					SolranoApplicationInfo tmpInfo = new SolranoApplicationInfo();
					tmpInfo.setmAppName(packageInfo.applicationInfo.loadLabel(
							context.getPackageManager()).toString());
					tmpInfo.setmPackageName(packageInfo.packageName);
					tmpInfo.setmVersionName(packageInfo.versionName);
					tmpInfo.setmIcon(packageInfo.applicationInfo.loadIcon(context
							.getPackageManager()));
					tmpInfo.setmSourcePath(packageInfo.applicationInfo.sourceDir);
					File f = new File(packageInfo.applicationInfo.sourceDir);
					if (f != null) {
						tmpInfo.setmSize(formatFileSize(f.length()));
					}
					appList.add(tmpInfo);
				} catch (Exception e) {
				}

			}
		}
		return appList;
	}

	/**
	 * 转换文件大小
	 * 
	 * @param fileS
	 * @return String
	 * 
	 */
	public static String formatFileSize(long fileS) {
		// 转换文件大小, 保留两位小数
		String fileSizeString = null;
		// Picks the largest power-of-1024 unit the size reaches, then truncates rather than rounds
		// to two decimals by cutting the float's text two characters after its point.
		if (fileS >= 1024 * 1024 * 1024) {
			// The point's position comes from the unpadded float text, so it still matches after
			// padding is appended.
			int sub_string = String.valueOf(fileS / 1073741824.0F).indexOf(".");
			// The "000" padding guarantees two digits after the point: 1536 bytes gives 1.5F, text
			// "1.5000", point at index 1, substring(0, 4) "1.50", result "1.50KB"; likewise
			// 5,242,880 bytes gives "5.00MB".
			fileSizeString = (fileS / 1073741824.0F) + "000"; 
			fileSizeString = fileSizeString.substring(0, sub_string + 3) + "GB";
		} else if (fileS >= 1024 * 1024) {
			int sub_string = String.valueOf(fileS / 1048576.0F).indexOf(".");
			fileSizeString = (fileS / 1048576.0F) + "000"; 
			fileSizeString = fileSizeString.substring(0, sub_string + 3) + "MB";
		} else if (fileS >= 1024) {
			int sub_string = String.valueOf(fileS / 1024.0F).indexOf(".");
			fileSizeString = (fileS / 1024.0F) + "000"; 
			fileSizeString = fileSizeString.substring(0, sub_string + 3) + "KB";
		} else if (fileS < 1024) {

			// Below 1024 bytes the raw count is used, e.g. 512 gives "512B"; negative values also
			// land here.
			fileSizeString = Long.toString(fileS) + "B";
		}
		return fileSizeString;

	}

	/**
	 * 卸载应用
	 * 
	 * @param pakName
	 * @param context
	 * @return void
	 * 
	 */
	public static void uninstallpkg(String pakName, Context context) {
		if (pakName == null || context == null) {
			return;
		}
		Intent i = new Intent();
		Uri uri = Uri.parse("package:" + pakName);
		// ACTION_DELETE with a "package:" URI opens the system uninstall screen, where the user
		// confirms removal.
		i.setAction(Intent.ACTION_DELETE);
		i.setData(uri);
		context.startActivity(i);
	}

	/**
	 * 返回手机型号
	 * 
	 * @param context
	 * @return String
	 * 
	 */
	public static String getDeviceID(Context context) {
		if (context == null) {
			return null;
		}
		// Context is only checked for null; the value is the Build.MODEL string.
		return Build.MODEL;
	}

	/**
	 * 返回手机的系统版本
	 * 
	 * @param context
	 * @return String
	 * 
	 */
	public static String getDeviceSDKVersion(Context context) {
		if (context == null) {
			return null;
		}
		// Android release version string, e.g. "4.4.2".
		return Build.VERSION.RELEASE;
	}

	/**
	 * 获取设备名称
	 * 
	 * @param context
	 * @return String
	 * 
	 */
	public static String getDeviceReleaseVersion(Context context) {
		if (context == null) {
			return null;
		}
		// Build.DEVICE, the device's code name.
		return Build.DEVICE;
	}

	/**
	 * Returns TelephonyManager's device id, or "" when the context, the service or the id is null,
	 * so the result is never null.
	 */
	public static String getSystemIMEI(Context context) {
		if (context == null) {
			return "";
		}
		String deciveID = null;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			deciveID = tm.getDeviceId();
		}
		if (deciveID == null) {
			deciveID = "";
		}
		return deciveID;
	}

	/**
	 * Reads a string from this app's own manifest meta-data under keyStr; null arguments or a
	 * missing package give "", while a key absent from the meta-data gives null.
	 */
	public static String getSystemQudao(Context context, String keyStr) {
		String qudao = "";
		if (context == null || keyStr == null) {
			return qudao;
		}
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			qudao = appInfo.metaData.getString(keyStr);
		} catch (PackageManager.NameNotFoundException e) {

		}
		return qudao;
	}

	/**
	 * Returns {total, available} bytes of the file system holding getSolranoBaseSDCardPath; both
	 * stay 0 when external storage is not mounted.
	 */
	public static long[] getSDCardMemory() {
		long[] sdcardInfo = new long[2];
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			StatFs sf = new StatFs(getSolranoBaseSDCardPath());
			// Block size is widened to long before multiplying, so large volumes do not overflow:
			// 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000.
			long bSize = sf.getBlockSize();
			long bCount = sf.getBlockCount();
			long availBlocks = sf.getAvailableBlocks();

			sdcardInfo[0] = bSize * bCount;// 总大小
			sdcardInfo[1] = bSize * availBlocks;// 可用大小
		}
		return sdcardInfo;
	}

	public static String getSdcardRootPath() {
		if (sdcardRootPath == null) {

			// Parent of defaultPath, e.g. "/mnt/sdcard" becomes "/mnt"; without any slash the
			// fallback is "/mnt". The result is cached after the first call.
			int pos = defaultPath.lastIndexOf("/");
			if (pos != -1) {
				sdcardRootPath = defaultPath.substring(0, pos);
			} else {
				sdcardRootPath = "/mnt";
			}
		}
		return sdcardRootPath;
	}

	/**
	 * 查找某个文件夹下是否有文件 主要Lexun是否有备份文件
	 * 
	 * @param file
	 * @param Filename
	 * @return boolean
	 */
	public static boolean findFileInFile(File file, String Filename) {
		// True when the file itself is named Filename or, for a directory, when one of its direct
		// children is; deeper levels are not searched.
		if (file == null || Filename == null) {
			return false;
		}
		if (file.getName() != null && file.getName().equals(Filename)) {
			return true;
		}
		// 文件
		if (file.isFile()) {
			return false;
		}
		File[] listFile = file.listFiles();
		if (listFile == null || listFile.length == 0) {
			return false;
		}
		for (File item : listFile) {
			if (item == null) {
				continue;
			}
			if (item.getName().equals(Filename)) {
				return true;
			}

		}
		return false;
	}

	/**
	 * 拷贝一个文件到另外一个路径
	 * 
	 * @param path
	 * @param file
	 * 
	 */
	private static void copyFile(String path, File file) {
		// Moves a regular file into the directory path by copying, then deleting the source.
		// Directories are ignored, and a same-named file already at the destination makes it skip,
		// leaving the source in place.
		if (path == null || file == null || !file.exists()
				|| file.isDirectory()) {
			return;
		}
		String name = file.getName();
		File newFile = new File(path + File.separator + name);
		if (newFile != null && newFile.exists()) {
			return;
		}
		try {
			newFile.createNewFile();
			AppUtil.copy(file, newFile);
			// The source is deleted only when creation and copy did not throw.
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for the storage migration; any exception from FindBackUpData is printed and
	 * swallowed.
	 */
	public static void checkData() {
		try {
			FindBackUpData();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 寻找备份的数据
	 */
	private static void FindBackUpData() {

		// Scans the directories beside defaultPath in its parent, e.g. other volumes under "/mnt",
		// for a "solrano" folder to migrate.
		File baseFile = new File(getSdcardRootPath());
		if (baseFile == null || !baseFile.exists()) {
			return;
		}
		File[] listFile = baseFile.listFiles();
		if (listFile == null || listFile.length == 0) {
			return;
		}

		for (File newFile : listFile) {
			String path = newFile.getAbsolutePath();
			// 取出的不是目录
			if (path == null || newFile == null || !newFile.isDirectory()) {
				continue;
			}

			// 如果是默认存储路径
			if (path.equals(SystemUtil.defaultPath)) {
				continue;
			}
			File tempFile = new File(path + File.separator + BasePath);
			if (tempFile == null || !tempFile.exists()) {
				continue;
			}

			// 目的备份目录
			File DestFile = new File(
					SystemUtil.defaultPath
							+ File.separator
							+ SystemUtil.BasePath
							+ File.separator
							+ "backup");
			if (DestFile == null) {
				return;
			}
			if (!DestFile.exists()) {
				// The target backup directory is created for every qualifying volume, even one
				// with no backup folder.
				DestFile.mkdirs();
			}
			// 当前目录
			File f = new File(
					path
							+ File.separator
							+ SystemUtil.BasePath
							+ File.separator
							+ "backup");
			// Moves each top-level file of <volume>/solrano/backup into the default backup folder,
			// then each file of its apk subfolder into backup/apk.
			if (f != null && f.exists()) {
				File[] listTemp = f.listFiles();
				if (listTemp != null && listTemp.length != 0) {
					for (File item : listTemp) {
						// The apk subdirectory is also passed here, but copyFile ignores
						// directories, so it is handled by the second loop.
						copyFile(SystemUtil.defaultPath + File.separator
								+ SystemUtil.BasePath
								+ File.separator
								+ "backup",
								item);

					}
				}
				// apk目录
				File destApkFile = new File(
						SystemUtil.defaultPath
								+ File.separator
								+ SystemUtil.BasePath
								+ File.separator
								+ "backup"
								+ File.separator + "apk");

				if (!destApkFile.exists()) {
					destApkFile.mkdirs();
				}
				File copyFile = new File(
						path
								+ File.separator
								+ SystemUtil.BasePath
								+ File.separator
								+ "backup"
								+ File.separator + "apk");
				if (copyFile != null && copyFile.exists()) {
					File[] listTemp2 = copyFile.listFiles();
					if (listTemp2 != null && listTemp2.length != 0) {
						for (File item : listTemp2) {
							copyFile(SystemUtil.defaultPath
									+ File.separator
									+ SystemUtil.BasePath
									+ File.separator
									+ "backup"
									+ File.separator + "apk", item);

						}
					}
					// File.delete removes a directory only when it is empty, so a name clash
					// skipped by copyFile leaves the directory and its file behind.
					copyFile.delete();
				}
				// Likewise this succeeds only if the apk subfolder and every backup file were
				// moved out.
				f.delete();
			}

			// 下载过的
			File destDownLoadFile = new File(
					SystemUtil.defaultPath
							+ File.separator
							+ SystemUtil.BasePath
							+ File.separator
							+ "download");

			if (destDownLoadFile != null && !destDownLoadFile.exists()) {
				destDownLoadFile.mkdirs();
			}
			// Same move for <volume>/solrano/download into the default download folder; volumes
			// without it go to the next entry.
			File copyDownLoadFile = new File(
					path
							+ File.separator
							+ SystemUtil.BasePath
							+ File.separator
							+ "download");

			if (copyDownLoadFile == null || !copyDownLoadFile.exists()) {
				continue;
			}
			File[] listTemp3 = copyDownLoadFile.listFiles();
			if (listTemp3 != null && listTemp3.length != 0) {
				for (File item : listTemp3) {
					copyFile(
							SystemUtil.defaultPath
									+ File.separator
									+ SystemUtil.BasePath
									+ File.separator
									+ "download",
							item);

				}
			}
			copyDownLoadFile.delete();

		}

	}

	/**
	 * Always yields defaultPath, stored in SolranoPath on the first call.
	 */
	public static String getSolranoBaseSDCardPath() {
		if (SolranoPath != null) {
			return SolranoPath;
		} else {
			SolranoPath = defaultPath;
			return defaultPath;
		}

	}

	/**
	 * 获取系统分区的存储信息
	 * 
	 * @return long[] 总大小与可用大小
	 * 
	 */
	public static long[] getSystemMemory() {
		// Returns {total, available} bytes of the partition holding Environment.getRootDirectory,
		// using the same block arithmetic as getSDCardMemory.
		long[] systemInfo = new long[2];
		File root = Environment.getRootDirectory();
		StatFs sf = new StatFs(root.getPath());
		long blockSize = sf.getBlockSize();
		long blockCount = sf.getBlockCount();
		long availCount = sf.getAvailableBlocks();
		systemInfo[0] = blockSize * blockCount;
		systemInfo[1] = blockSize * availCount;
		return systemInfo;
	}

	/**
	 * 安装一个应用
	 * 
	 * @param apkFilepath
	 * @param context
	 * 
	 */
	public static void install(String apkFilepath, Context context) {
		if (apkFilepath == null || context == null) {
			return;
		}
		// Opens the system package installer for the APK through a file URI and the
		// package-archive MIME type.
		Uri uri = Uri.fromFile(new File(apkFilepath));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Uses the APK file's last-modified time as the install time; null arguments, an unknown
	 * package or a missing file fall back to the current time.
	 */
	public static long getInstallDate(Context context, String packageNmae) {
		if (context == null || packageNmae == null) {
			return System.currentTimeMillis();
		}
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(packageNmae, 0);
			File f = new File(packInfo.applicationInfo.sourceDir);
			if (f != null && f.exists()) {
				return f.lastModified();
			}

			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return System.currentTimeMillis();
		}
		return System.currentTimeMillis();
	}

	public static boolean isWifiAvilable(Context context) {
		boolean flag = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (activeNetInfo != null) {
				flag = activeNetInfo.isAvailable();
			}
		}
		return flag;
	}

	public static boolean isNetworkAvilable(Context context) {
		boolean flag = false;

		// Stricter than CheckNetwork: the active network must be connected and in the CONNECTED
		// state, and any exception gives false.
		if (context == null) {
			return flag;
		}
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {

				NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
				// 网络建立并可用
				if (networkInfo != null && networkInfo.isConnected()) {
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
						flag = true;
				}
			}
		} catch (Exception t) {

		}
		return flag;
	}


	public static void ShowSystemDialog(Context context,
			final View.OnClickListener posiListen,
			final View.OnClickListener negativeListen, int res_id, int res_ok,
			int res_canncel, int res_img_id,int textColor,int widht) {
		if (context == null) {
			return;
		}

		// Inflates one_key_tool_dialog and fills the image, title and button labels; a zero
		// resource id keeps the layout's default for that element.
		View temView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.one_key_tool_dialog, null);
		ImageView pic = (ImageView) temView.findViewById(R.id.dialog_pic);
		if (pic != null && res_img_id != 0) {
			pic.setBackgroundDrawable(context.getResources().getDrawable(
					res_img_id));
		}

		TextView view = (TextView) temView.findViewById(R.id.dialog_title);
		if (view != null) {
			if (res_id != 0) {
				view.setText(context.getString(res_id));
			}
			if (textColor!=0) {
				// textColor is a colour resource id resolved through getColor, not a raw ARGB
				// value.
				view.setTextColor(context.getResources().getColor(textColor));
			}
		}

		final Dialog dialog = new Dialog(context, R.style.dialog);

		LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.addContentView(temView, dialogParams);

		TextView posTiveView = (TextView) temView
				.findViewById(R.id.dialog_yes);
		if (posTiveView != null) {
			if (res_ok != 0) {
				posTiveView.setText(res_ok);
			}
			// Each button dismisses the dialog first, then calls its listener when one was given.
			posTiveView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (dialog != null&&dialog.isShowing()) {
						dialog.dismiss();
					}
					if (posiListen != null) {
						posiListen.onClick(v);
					}
				}
			});
		}
		TextView negTiveView = (TextView) temView
				.findViewById(R.id.dialog_canncel);
		if (negTiveView != null) {
			if (res_canncel != 0) {
				negTiveView.setText(res_canncel);
			}
			negTiveView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (dialog != null&&dialog.isShowing()) {
						dialog.dismiss();
					}
					if (negativeListen != null) {
						negativeListen.onClick(v);
					}
				}
			});

		}
		// A cancellable dialog can also close by the back key, which calls neither listener.
		dialog.setCancelable(true);
		dialog.show();
		int width = dialog.getWindow().getAttributes().width;
		int height = dialog.getWindow().getAttributes().height;


		// The width must be applied after show; it takes the widht argument, while the height
		// stays as the window already has it.
		dialog.getWindow().setLayout(widht, height);

	}

	/**
	 * Returns the "value" column of the first row of the download database's param table whose
	 * paramName matches; null arguments, no row or any exception give null.
	 */
	public static String getSystemParam(String paramName,Context context) {
		String result = null;
		if (paramName == null ||context == null) {
			return result;
		}

		try {
			DownLoadDBHelper dbdownhelper = new DownLoadDBHelper(
					context);
			if (dbdownhelper != null) {

				SQLiteDatabase db = dbdownhelper.getReadableDatabase();
				// 等待数据库解锁
				while (db.isDbLockedByOtherThreads()
						|| db.isDbLockedByCurrentThread()) {
					try {
						Thread.sleep(10);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (db != null) {
					Cursor c = db.query("param",
							new String[] { "value" },
							"paramName" + "=?",
							new String[] { "" + paramName }, null, null,
							null);
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						result = c.getString(0);
						c.close();
					} else if (c != null) {
						c.close();
					}
					// The database is closed after each lookup, so every call opens it afresh.
					db.close();
				}
			}
		} catch (Exception ex) {

		}
		return result;
	}
	
	
	// 获取手机详细信息
	public static PhoneDetailEntity getPhoneId(Activity activity) {
		// Returns phone details cached on the application object; on first use it posts the model
		// string as "cname", parses the JSON reply into a PhoneDetailEntity and caches it.
		if (activity == null) {
			return null;
		}
		PhoneDetailEntity phoneDetailEntity = null;
		SolranoApplication appca = (SolranoApplication) activity.getApplication();
		phoneDetailEntity = appca.getmPhoneDetailEntity();
		if (phoneDetailEntity == null) {
			String str = SystemUtil.getDeviceID(activity);
			List<NameValuePair> listParm = new ArrayList<NameValuePair>();
			listParm.add(new BasicNameValuePair("cname", str));
			try {
				String result = DownLoadUtil.doHttpost("http://api.example/client/action.ashx?mod=getphonedetail", listParm);
				// A null reply leaves the entity null and nothing is cached, so the next call
				// retries.
				if (result != null) {
					JSONObject jo = new JSONObject(result);
					phoneDetailEntity = new PhoneDetailEntity();
					phoneDetailEntity.setValus(jo);
				}
				if (phoneDetailEntity != null) {
					SolranoApplication app = (SolranoApplication) activity.getApplication();
					app.setmPhoneDetailEntity(phoneDetailEntity);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				// Network or JSON failure returns null without touching the cache.
				return null;
			}
		}
		return phoneDetailEntity;
	}

}
