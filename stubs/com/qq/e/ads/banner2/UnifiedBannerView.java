/*
 * Stand-in for the GDT ad SDK (an ad service, not served): a banner that fetches nothing and shows a
 * plain grey bar. loadAD() reports a received ad, or no ad for an empty ad id, after the call returns.
 */
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class UnifiedBannerView extends FrameLayout {
    private static final int NO_AD_ID = 1;

    private final String appId;
    private final String posId;
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
        setBackgroundColor(Color.GRAY);
    }

    /**
     * The seconds argument is ignored in this stub; the GDT banner reloads itself at that
     * interval.
     */
    public void setRefresh(int seconds) {
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                    listener.onNoAD(new AdError(NO_AD_ID, "empty ad id"));
                } else {
                    listener.onADReceive();
                }
            }
        });
    }

    public Map<String, Object> getExt() {
        return new HashMap<>();
    }
}
