/*
 * Static helpers that act through one stored main Activity: vibration, a network check, dialogs,
 * ending the game, and a file download that reports its percent progress as message 2 to
 * UpdateManager's handler. init must run before any method that reads mainActivity.
 */
package com.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;

import com.ixrevo.common.RvADActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ObjectUtil {
	public static Activity mainActivity;

	public static void init(Activity activity) {
		mainActivity = activity;
	}

	public static void vibrate(long ms) {
		((Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ms);
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null info, which counts as unavailable, and so does a network
		// that exists but is not connected.
		return info != null && info.isConnected();
	}

	// 交给UpdateManager的mHandler在主线程处理
	public static void sendToMain(int what, String text) {
		UpdateManager.getInstance().mHandler.obtainMessage(what, text).sendToTarget();
	}

	public static void showConfirm(String title, String text) {
		new AlertDialog.Builder(mainActivity).setTitle(title).setMessage(text).setPositiveButton("确定", null).show();
	}

	public static void showConfirmUpdate(String title, String text) {
		new AlertDialog.Builder(mainActivity).setTitle(title).setMessage(text)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UpdateManager.getInstance().start2gDownLoad();
					}
				}).show();
	}

	// 下载url到dir+name，边下载边报告进度（百分比），失败返回null
	public static File downLoadFile(String url, String dir, String name) {
		File file = new File(dir + name);
		try {
			URLConnection conn = new URL(url).openConnection();
			// getContentLength gives -1 when the server sends no length, and then the total > 0
			// check below skips every progress report.
			int total = conn.getContentLength();
			try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
				byte[] buf = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
					done += n;
					// Example: 4096 of 8192 bytes done gives 4096 * 100 / 8192 = 50; done is a
					// long, so done * 100 stays exact for large files.
					if (total > 0)
						sendToMain(2, String.valueOf(done * 100 / total));
				}
			}
			return file;
		} catch (Exception e) {
			// Any failure, whether a bad URL, the network or the file write, is printed and turned
			// into a null result for the caller.
			e.printStackTrace();
			return null;
		}
	}

	// 与退出对话框的确定一样：结束游戏并关闭Activity，可在下载线程中调用
	public static void exitGame() {
		// Posting to the UI thread lets a download thread call this, since the exit and finish
		// then run on the main thread; mainActivity must be an RvADActivity or the cast throws.
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				((RvADActivity) mainActivity).nativeAndroid.exitGame();
				mainActivity.finish();
			}
		});
	}
}
