/*
 * Loads a rewarded video ad when the game asks, plays it at once and reports each outcome to the
 * script's openGDTVBack callback as JSON. createAD resets the flags and starts a load, and
 * onADLoad then calls showAD, which checks that the ad is loaded, not yet shown and at least one
 * second from expiry. onVideoComplete sets playComple, so onADClose can tell a finished video from
 * one closed early. The static activity field and nativeAndroid, which MainActivity assigns, must
 * be set before createAD or any callback runs.
 */
package com.ixrevo.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;
import com.util.IDUtil;

import java.util.Date;
import java.util.Locale;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;

public class RvADActivity extends Activity implements
        RewardVideoADListener,
        AdapterView.OnItemSelectedListener {
    private final String TAG ="RvADActivity" ;
    /**
     * Holds the most recently created instance; the openGDTV script callback calls createAD
     * through it.
     */
    public static RvADActivity activity;

	/*
	 * 声明RewardVideoAD对象，展示激励视频广告是需要此对象，注意它的生命周期；
	 */
    private RewardVideoAD rewardVideoAD;

    /**
     * adLoaded gates showAD and playComple picks the close status; createAD resets both, so state
     * from a previous ad does not carry over.
     */
    private boolean adLoaded, playComple;
    public EgretNativeAndroid nativeAndroid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }

    /**
     * SDK events go to whatever IDUtil.context holds, cast to the listener type, and a context
     * that does not implement it throws ClassCastException; the flags are reset before loadAD
     * starts the request.
     */
    public void createAD(String appID, String posID){
        // 监听器为IDUtil.context
        rewardVideoAD = new RewardVideoAD(IDUtil.context, appID, posID, (RewardVideoADListener)IDUtil.context, false);

        adLoaded = false;
        playComple = false;
        rewardVideoAD.loadAD();
    }

    // 广告事件－广告拉取成功，可调用 showAD 展示广告
    @Override
    public void onADLoad() {
        // Must be set before showAD, which otherwise reports adtype 2.
        adLoaded = true;
        showAD();	//直接显示广告
        String log = "load ad success ! expireTime = "
                + new Date(System.currentTimeMillis() + rewardVideoAD.getExpireTimestamp() - SystemClock.elapsedRealtime());
        Log.d(TAG, "eCPM = " + rewardVideoAD.getECPM() + " , eCPMLevel = " + rewardVideoAD.getECPMLevel());
    }

    // 广告事件－视频素材缓存成功，可在此回调后进行广告展示
    @Override
    public void onVideoCached() {
        Log.i(TAG, "onVideoCached");
    }

    // 广告事件－激励视频广告曝光
    @Override
    public void onADShow() {
        Log.i(TAG, "onADShow");
    }

    // 广告事件－激励视频广告有效曝光
    @Override
    public void onADExpose() {
        Log.i(TAG, "onADExpose");
    }

    // 广告事件－激励视频激励发放
    @Override
    public void onReward() {
        Log.i(TAG, "onReward");
    }

    // 广告事件－激励视频广告被点击
    @Override
    public void onADClick() {
        String clickUrl = (String) rewardVideoAD.getExts().get("clickUrl");
        Log.i(TAG, "onADClick clickUrl: " + clickUrl);
    }

    // 激励视频广告视频播放完成
    @Override
    public void onVideoComplete() {
        playComple = true;	//广告播放完成
        Log.i(TAG, "onVideoComplete");
    }

    // 广告事件－广告关闭
    @Override
    public void onADClose() {
        // Example: a video played to its end sends {"adtype":3}, and one closed before
        // onVideoComplete sends {"adtype":4}.
        reportADStat(playComple ? 3:4);	//点击了关闭按钮
        Log.i(TAG, "onADClose");
    }

    @Override
    public void onError(AdError adError) {
        String log =
                String.format(
                        Locale.getDefault(),
                        "onError, error code: %d, error msg: %s",
                        adError.getErrorCode(),
                        adError.getErrorMsg());
        // Load and play errors report adtype 2 together with the SDK's error code.
        reportADStat(2, adError.getErrorCode());
    }

    /**
     * These empty handlers exist only because the class declares
     * AdapterView.OnItemSelectedListener.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    // 展示广告
    private void showAD() {
        if (adLoaded && rewardVideoAD != null ) {	//开始展示广告
            if (!rewardVideoAD.hasShown()) {	//广告一次只能展示一次
                long delta = 1000;	//距过期至少预留1秒
                // The expiry is compared on the elapsedRealtime clock: with delta 1000, an ad
                // expiring at 50000 ms is shown only while elapsedRealtime is below 49000.
                if (SystemClock.elapsedRealtime() < (rewardVideoAD.getExpireTimestamp() - delta)) {
                    rewardVideoAD.showAD();
                    // A successful show makes two openGDTVBack calls, first the plain string "1"
                    // and then {"adtype":1}.
                    nativeAndroid.callExternalInterface("openGDTVBack", "1");
                    reportADStat(1);	//广告展示成功
                } else {
                    reportADStat(2);	//广告过期了
                }
            } else {
                reportADStat(2);	//广告已经展示过
            }
        } else {
            reportADStat(2);//广告没准备好
        }
    }

    /**
     * Status codes sent: 1 shown, 2 failed, 3 finished then closed, 4 closed early.
     */
    private void reportADStat(int playstat){
        JSONObject json = new JSONObject();
        try {
            json.put("adtype", playstat);
        }catch (Exception e){}
        nativeAndroid.callExternalInterface("openGDTVBack", json.toString());
    }

    private void reportADStat(int playstat, int errorCode){
        JSONObject json = new JSONObject();
        try {
            json.put("adtype", playstat);
            json.put("errorCode", errorCode);
        }catch (Exception e){}
        nativeAndroid.callExternalInterface("openGDTVBack", json.toString());
    }
}
