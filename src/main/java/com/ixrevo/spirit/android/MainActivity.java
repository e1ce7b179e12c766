/*
 * Starts the game in an EgretNativeAndroid runtime and connects the script's named calls to device
 * features and to the ad code inherited from BannerActivity and RvADActivity. onCreate builds the
 * runtime and stops early with a toast if OpenGL ES 2.0 is missing. Otherwise it sets the runtime
 * options, registers the interfaces and initializes ObjectUtil and IDUtil. Only after that does it
 * load the game page and make the runtime's frame the content view, stopping with a toast if
 * initialization fails. Each interface takes one string from the script, and the ones that answer
 * reply through callExternalInterface. Pause and resume are forwarded to the runtime.
 */
package com.ixrevo.spirit.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ixrevo.common.BannerActivity;
import com.ixrevo.common.RvADActivity;
import com.ixrevo.common.WebDetailActivity;
import com.util.IDUtil;
import com.util.ObjectUtil;
import com.util.UpdateManager;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

public class MainActivity extends BannerActivity {
    private final String TAG = "MainActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned to the inherited field so the banner and video code can report to the script;
        // it must exist before any ad callback fires.
        nativeAndroid = new EgretNativeAndroid(this);
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        /**
         * 运行配置：不显示FPS，不清缓存，无加载超时
         */

        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;

        /**
         * 注册客户端与egret.js之间的接口
         */
        setExternalInterfaces();

        // Initialized before the game page loads, since the registered callbacks use ObjectUtil
        // and IDUtil.
        ObjectUtil.init(this);
        IDUtil.init(this);
        if (!nativeAndroid.initialize("https://tool.egret-labs.org/Weiduan/game/index.html")) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        // Reached only when both checks pass; otherwise no runtime view is shown.
        setContentView(nativeAndroid.getRootFrameLayout());
    }

    @Override
    protected void onPause() {
        super.onPause();
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }

    @Override
    public boolean onKeyDown(int keyc, KeyEvent e) {
        boolean t;
        // Back is always consumed and opens the exit dialog instead of closing the activity; other
        // keys keep the default handling.
        if (keyc == KeyEvent.KEYCODE_BACK) {
            t = true;
            showConfirm(getString(R.string.app_name), "确定要退出吗？", null);
        } else {
            t = super.onKeyDown(keyc, e);
        }
        return t;
    }

    private void setExternalInterfaces() {

        // Each name must match the string the game script calls, and the script's message arrives
        // as the callback argument.
        nativeAndroid.setExternalInterface("updateVersion", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The message is handed unchanged to the UpdateManager instance obtained for
                // ObjectUtil.mainActivity.
                UpdateManager.getInstance(ObjectUtil.mainActivity).init(message);
            }
        });

        //短震动
        nativeAndroid.setExternalInterface("vibrateShort", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                ObjectUtil.vibrate(100);
            }
        });

        //长震动
        nativeAndroid.setExternalInterface("vibrateLong", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                ObjectUtil.vibrate(500);
            }
        });

        //打开网页
        nativeAndroid.setExternalInterface("openUrl", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The message is the page address, put under "URL" in both the intent extras and
                // the start-options bundle; a failed start is only logged.
                Bundle b = new Bundle();
                b.putString("URL", message);
                Intent in = new Intent(IDUtil.context, WebDetailActivity.class);
                in.putExtras(b);
                try {
                    IDUtil.context.startActivity(in, b);
                }catch (Exception e){
                    Log.d(TAG, e.toString());
                }
            }
        });

        //获取账户、设备信息
        nativeAndroid.setExternalInterface("login", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Replies to loginBack with openid, an empty session_key, deviceid built from the
                // first three getIDArr entries (a, b, c gives "a+b+c") and deviceInfo; if a step
                // throws, the fields already put are still sent.
                JSONObject json = new JSONObject();
                try {
                    json.put("openid", IDUtil.getID());
                    json.put("session_key", "");
                    String[] idArr = IDUtil.getIDArr();
                    json.put("deviceid", idArr[0]+"+"+idArr[1]+"+"+idArr[2]);
                    json.put("deviceInfo", IDUtil.getDeviceInfo());
                }catch (Exception e){
                    Log.d(TAG, "---error:" + e.toString());
                }
                String json_string = json.toString();
                Log.d(TAG, "---json_string:" + json_string);
                nativeAndroid.callExternalInterface("loginBack", json_string);
            }
        });

        //打开广点通视频广告
        nativeAndroid.setExternalInterface("openGDTV", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The message is "adID,appID" and the order is swapped for the call, so "p1,a1"
                // gives createAD("a1", "p1"); a message without a comma throws
                // ArrayIndexOutOfBoundsException, which is not caught here.
                String[] adArr = message.split(",");
                String adID = adArr[0];
                String appID = adArr[1];
                RvADActivity.activity.createAD(appID, adID);
            }
        });

        //创建广点通Banner广告
        nativeAndroid.setExternalInterface("createBanner", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Same "adID,appID" format as openGDTV, swapped into createBanner(appID, adID).
                String[] adArr = message.split(",");
                String adID = adArr[0];
                String appID = adArr[1];
                BannerActivity.activity.createBanner(appID, adID);
            }
        });

        //隐藏、显示广点通Banner广告
        nativeAndroid.setExternalInterface("changeBanner", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Passed as-is: "1" shows the banner and "2" hides it.
                BannerActivity.activity.changeBanner(message);
            }
        });
    }

    // 存储权限授权后开始之前申请权限的下载
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks grantResults[1], so the request must have asked for at least two permissions; the
        // request code then chooses the foreground or the background download.
        if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == UpdateManager.REQUEST_EXTERNAL_STORAGE)
                UpdateManager.getInstance().start2gDownLoad();
            else if (requestCode == UpdateManager.REQUEST_BACKGROUND_STORAGE)
                UpdateManager.getInstance().backgroundDownLoad();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Confirm stops the runtime through exitGame and then finishes the activity, while cancel only
     * dismisses the dialog.
     */
    public AlertDialog showConfirm(String title, String msg, final Object callback) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                nativeAndroid.exitGame();
                                finish();
                            }
                        }).setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();

        return alertDialog;
    }

}
