/*
 * Loads one bottom banner ad through the ad SDK, shows or hides it when the game asks, and reports
 * each load result to the game script. createBanner builds the banner view on its first call and
 * only reloads it on later calls, while changeBanner adds the view to the activity's content frame
 * or removes it. The refushStat flag links the two: a reload sets it, changeBanner("1") then skips
 * the add, and onADReceive clears it and adds the view itself. The static activity field and
 * bannerContainer are set in onCreate, so that must run before either method is called.
 */
package com.ixrevo.common;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import java.util.Locale;

import org.json.JSONObject;

public class BannerActivity  extends RvADActivity implements UnifiedBannerADListener {
    private static final String TAG = BannerActivity.class.getSimpleName();
    /**
     * Holds the most recently created instance; MainActivity's script callbacks reach createBanner
     * and changeBanner through it.
     */
    public static BannerActivity activity;
    ViewGroup bannerContainer;
    UnifiedBannerView bv;	//banner广告
    String posId;
    String appId;
    /**
     * True while a reload started by a repeated createBanner is pending; onADReceive, onNoAD and a
     * hide request clear it.
     */
    boolean refushStat;

    //创建Banner广告
    public void createBanner(String appid, final String adid){
        posId = adid;
        appId = appid;
        // Only the first call builds the view, with a refresh interval of 0; later calls reuse it
        // and mark the reload so the new ad is attached when it arrives.
        if (bv == null) {		//第一次创建
            bv = new UnifiedBannerView(this, appId, posId, this);
            bv.setRefresh(0);
        } else {
            refushStat = true;
        }
        bv.loadAD();
    }

    //切换Banner广告
    public void changeBanner(String stat){
        if (bv != null){
            try {
                // "1" adds the view unless a reload is pending, "2" removes it and drops any
                // pending show, and other values do nothing; a null stat throws
                // NullPointerException, which the catch logs.
                if (stat.equals("1")){		//显示
                    if (!refushStat){
                        bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
                    }
                }else if (stat.equals("2")){	//隐藏
                    refushStat = false;
                    bannerContainer.removeView(bv);
                }else if (stat.equals("3")){	//销毁
                }
            }catch (Exception e){
                Log.d("EgretNative", "-------error:"+e.toString());
            }
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // The banner's parent is the activity's content frame, the same parent that receives the
        // view passed to setContentView.
        bannerContainer = activity.findViewById(android.R.id.content);
    }

    /**
     * banner的尺寸为宽：高=640：100，宽度满屏，贴底展示
     **/
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        // Full screen width, with the height from the 640:100 ratio: on a 1080-pixel-wide screen
        // 1080 / 6.4 = 168.75 rounds to 169, anchored to the bottom.
        return new FrameLayout.LayoutParams(screenSize.x,
                Math.round(screenSize.x / 6.4f), Gravity.BOTTOM);
    }

    @Override
    public void onNoAD(AdError adError) {
        // Clearing the flag on failure lets a later changeBanner("1") add the view again instead
        // of skipping it.
        refushStat = false;
        String.format(
                Locale.getDefault(),
                "onNoAD, error code: %d, error msg: %s",
                adError.getErrorCode(),
                adError.getErrorMsg());
        reportBannerStat(2, adError.getErrorCode());	//显示BANNER失败
    }

    @Override
    public void onADReceive() {
        // The view is attached here only after a reload, because the first load waits for the
        // script to send changeBanner("1"); the flag is cleared first because changeBanner skips
        // the add while it is set.
        if (refushStat){
            refushStat = false;
            changeBanner("1");
        }
        Log.i(TAG, "onADReceive");
        reportBannerStat(1);	//显示BANNER成功
    }

    @Override
    public void onADExposure() {
        Log.i(TAG, "onADExposure");
    }

    @Override
    public void onADClosed() {
        Log.i(TAG, "onADClosed");
    }

    @Override
    public void onADClicked() {
        Log.i(TAG,
                "onADClicked : "
                        + (bv.getExt() != null ? bv.getExt().get("clickUrl") : ""));
    }

    @Override
    public void onADLeftApplication() {
        Log.i(TAG, "onADLeftApplication");
    }

    @Override
    public void onADOpenOverlay() {
        Log.i(TAG, "onADOpenOverlay");
    }

    @Override
    public void onADCloseOverlay() {
        Log.i(TAG, "onADCloseOverlay");
    }

    /**
     * Reports to the script's createBannerBack callback, e.g. {"adtype":1} when an ad is received.
     */
    private void reportBannerStat(int playstat){
        JSONObject json = new JSONObject();
        try {
            json.put("adtype", playstat);
        }catch (Exception e){}
        nativeAndroid.callExternalInterface("createBannerBack", json.toString());
    }

    /**
     * Adds the SDK error code, e.g. {"adtype":2,"errorCode":<code>}.
     */
    private void reportBannerStat(int playstat, int errorCode){
        JSONObject json = new JSONObject();
        try {
            json.put("adtype", playstat);
            json.put("errorCode", errorCode);
        }catch (Exception e){}
        nativeAndroid.callExternalInterface("createBannerBack", json.toString());
    }
}
