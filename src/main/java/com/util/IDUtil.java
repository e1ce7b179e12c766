/*
 * Static helpers that identify the device: getID keeps one random openid in private preferences,
 * while getIDArr and getDeviceInfo read system values. init must run first, because getID and
 * getIDArr use the stored context.
 */
package com.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public class IDUtil {
	// 主Activity，也是激励视频广告的监听器
	public static Context context;

	public static void init(Activity activity) {
		context = activity;
	}

	// 本机玩家的openid：首次生成后保存，以后每次登录都相同
	public static String getID() {
		SharedPreferences sp = context.getSharedPreferences("IDUtil", Context.MODE_PRIVATE);
		String id = sp.getString("openid", null);
		// A null here means no id was saved yet, so only the first call makes a UUID and every
		// later call returns that same string.
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString("openid", id).apply();
		}
		return id;
	}

	public static String[] getIDArr() {
		return new String[] {
				Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
				Build.DEVICE, Build.FINGERPRINT };
	}

	public static String getDeviceInfo() {
		return Build.BRAND + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}
}
