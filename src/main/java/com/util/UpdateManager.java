/*
 * Checks a JSON version descriptor against the installed app's version code and, when asked,
 * downloads the APK it names and passes it to the system installer. init parses the descriptor
 * into map, and start2gDownLoad and backgroundDownLoad later read apkurl and apkname from it, so
 * init must succeed first. Both downloads first check storage permission, then download on a new
 * thread and return to the UI thread through runOnUiThread. The foreground path uses a progress
 * dialog driven by mHandler's message codes, and installAPK starts the installer and then exits
 * the game.
 */
package com.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixrevo.spirit.android.R;

import java.io.File;
import java.util.Map;

public class UpdateManager {
	/**
	 * volatile lets the double-checked lock in getInstance(Activity) publish a fully built
	 * instance to other threads.
	 */
	private static volatile UpdateManager instance;

	public Map<String, Object> getMap() {
		return this.map;
	}

	/**
	 * Filled by init from the descriptor. Gson stores JSON numbers in it as Double, hence the
	 * casts when codes are read.
	 */
	private Map<String, Object> map;
	private Activity mainActivity;
	private ProgressDialog mypDialog;
	/**
	 * Created by initHandler on each init call and null until then.
	 */
	public Handler mHandler;
	public static final int REQUEST_EXTERNAL_STORAGE = 1;
	public static final int REQUEST_BACKGROUND_STORAGE = 2;
	/**
	 * Both permissions are requested together, though only the write permission is checked.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Only the first call's activity is kept. Later calls return the existing instance and ignore
	 * their argument.
	 */
	public static UpdateManager getInstance(Activity activity) {
		if (instance == null)
			synchronized (UpdateManager.class) {
				if (instance == null) {
					instance = new UpdateManager(activity);
				}
			}
		return instance;
	}

	/**
	 * Returns null until getInstance(Activity) has run; the handler and dialog callbacks rely on
	 * it.
	 */
	public static UpdateManager getInstance() {
		return instance;
	}

	public UpdateManager(Activity activity) {
		mainActivity = activity;
	}

	private void initHandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// msg.obj is cast to String before the switch for every code. Codes other than 0,
				// 1, 2, 3 and 5 are ignored.
				String words = ((String) msg.obj);
				switch (msg.what) {
				case 0:
					ObjectUtil.showConfirm("系统提示", words);
					break;
				case 1:
					UpdateManager.getInstance().showLoadingUI();
					break;
				case 2:
					// Code 2 carries progress as a decimal string, so "40" sets the bar to 40. A
					// non-numeric string throws NumberFormatException here.
					UpdateManager.getInstance().updateLoadingUI(Integer.parseInt(words));
					break;
				case 3:
					UpdateManager.getInstance().updateLoadingMessage(words);
					break;
				case 5:
					ObjectUtil.showConfirmUpdate("温馨提示", words);
					break;
				}
			}
		};
	}

	@SuppressWarnings("unchecked")
	public void init(String sb) {
		// Without a network no handler is created and map stays unset.
		if (!ObjectUtil.isNetworkAvailable())
			return;
		initHandler();
		try {
			// An empty descriptor skips every check. A null one throws inside the try and is only
			// logged.
			if (!sb.equals("")) {
				Gson gson = new Gson();
				map = (Map<String, Object>) gson.fromJson(sb, Map.class);
				// Example: code 12 and min_code 10 with installed versionCode 11 pass the min_code
				// test (11 >= 10) but hit 11 < 12, so the toast shows. With versionCode 12, code 6
				// is sent instead. A missing key throws on intValue and lands in the catch.
				int currentCode = ((Double) map.get("code")).intValue();
				int minCode = ((Double) map.get("min_code")).intValue();
				PackageManager manager = mainActivity.getPackageManager();
				PackageInfo info = manager.getPackageInfo(mainActivity.getPackageName(), 0);
				if (info.versionCode < minCode)
					Toast.makeText(IDUtil.context, "游戏已上线新版本，建议前往应用商店下载", Toast.LENGTH_LONG).show();
				else if (info.versionCode < currentCode) {
					Toast.makeText(IDUtil.context, "游戏已上线新版本，建议前往应用商店下载", Toast.LENGTH_LONG).show();
				} else {
					ObjectUtil.sendToMain(6, "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 未授权时申请存储权限并返回false，授权后由MainActivity.onRequestPermissionsResult按requestCode重新开始下载
	public static boolean verifyStoragePermissions(Activity activity, int requestCode) {
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, requestCode);
			return false;
		}
		return true;
	}

	/**
	 * Returns at once while the permission request is pending. The blocking download runs on a new
	 * thread.
	 */
	public void start2gDownLoad() {
		if (!verifyStoragePermissions(ObjectUtil.mainActivity, REQUEST_EXTERNAL_STORAGE))
			return;
		new Thread(new Runnable() {
			public void run() {
				downAndOpen(false);
			}
		}).start();
	}

	public void backgroundDownLoad() {
		if (!verifyStoragePermissions(ObjectUtil.mainActivity, REQUEST_BACKGROUND_STORAGE))
			return;
		new Thread(new Runnable() {
			public void run() {
				// Read on the worker thread, so init must already have parsed a descriptor or map
				// is null here.
				String apkurl = (String) map.get("apkurl");
				final String apkname = (String) map.get("apkname");
				String savePath = "";
				try {
					// The trailing slash makes this a directory path for downLoadFile. If the
					// lookup throws, savePath stays empty.
					savePath = Environment.getExternalStorageDirectory().toString() + "/";
				} catch (Exception e) {
				}
				// The URL is a plain concatenation: apkurl "files/" and apkname "a.apk" give
				// "files/a.apk". A null result shows nothing.
				final File apkfile = ObjectUtil.downLoadFile(apkurl + apkname, savePath, apkname);
				if (apkfile != null) {
					mainActivity.runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(mainActivity).setTitle("温馨提示").setMessage("系统为你下载了最新版本，是否安装？")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											UpdateManager.getInstance().installAPK(apkfile);
										}
									}).show();
						}
					});
				}
			}
		}).start();
	}

	private void downAndOpen(boolean alertloading) {
		try {
			String apkurl = (String) map.get("apkurl");
			final String apkname = (String) map.get("apkname");
			// Codes 1 and 3 match the handler cases that open the progress dialog and replace its
			// message.
			ObjectUtil.sendToMain(1, "");
			ObjectUtil.sendToMain(3, "开始下载安装包，完成后自动安装");
			String savePath = "";
			try {
				savePath = Environment.getExternalStorageDirectory().toString() + "/";
			} catch (Exception e) {
			}
			final File apkfile = ObjectUtil.downLoadFile(apkurl + apkname, savePath, apkname);
			// A failed download offers only an exit button, and setCancelable(false) stops the
			// back key from dismissing the dialog.
			if (apkfile == null) {
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						hideLoadingUI();
						new AlertDialog.Builder(mainActivity).setTitle("温馨提示").setMessage("更新失败")
								.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										ObjectUtil.exitGame();
									}
								}).show().setCancelable(false);
					}
				});
			} else {
				installAPK(apkfile);
			}
		} catch (Exception e) {
			// An exception hides the dialog and shows a plain failure notice instead of forcing an
			// exit.
			e.printStackTrace();
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					hideLoadingUI();
					ObjectUtil.showConfirm("温馨提示", "更新失败");
				}
			});
		}
	}

	public void showLoadingUI() {
		// Each call creates a new dialog and replaces the reference.
		mypDialog = new ProgressDialog(this.mainActivity);
		mypDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mypDialog.setTitle(R.string.app_name);
		mypDialog.setMessage("游戏有更新，正在下载文件...");
		mypDialog.setIndeterminate(false);
		mypDialog.setCancelable(false);
		mypDialog.show();
		mypDialog.setProgress(0);
	}

	public void updateLoadingUI(int value) {
		if (mypDialog != null) // backgroundDownLoad shows no progress dialog
			mypDialog.setProgress(value);
	}

	public void updateLoadingMessage(String str) {
		// Needs showLoadingUI to have run first, or mypDialog is null.
		mypDialog.setMessage(str);
	}

	public void hideLoadingUI() {
		if (mypDialog != null)
			mypDialog.hide();
	}

	/**
	 * Installs only when a file exists at the given path; otherwise does nothing.
	 */
	private void installAPK(String fileUrl) {
		File apkfile = new File(fileUrl);
		if (apkfile.exists()) {
			installAPK(apkfile);
		}
	}

	private void installAPK(File apkfile) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		mainActivity.startActivity(i);
		ObjectUtil.exitGame();
	}
}
