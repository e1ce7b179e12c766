/*
 * Stand-in for the Egret native runtime (a game engine, not served). It loads and renders nothing:
 * it keeps the bridge calls that the app registers, lets the game's side make one (call, as the game's
 * egret.ExternalInterface.call(name, value) would) and logs under the tag "EgretNative" what the app
 * asks of it, among that each message sent back to the game (callExternalInterface).
 */
package org.egret.egretnativeandroid;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.HashMap;
import java.util.Map;

public class EgretNativeAndroid {
    private static final String TAG = "EgretNative";

    public static class Config {
        public boolean showFPS = true;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache = true;
        public long loadingTimeout;
    }

    public final Config config = new Config();
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private final FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
    }

    /**
     * This is always true in this stub; the Egret runtime checks whether the device supports the
     * OpenGL ES version it needs.
     */
    public boolean checkGlEsVersion() {
        return true;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
        Log.i(TAG, "setExternalInterface " + name);
    }

    public void callExternalInterface(String name, String value) {
        Log.i(TAG, "callExternalInterface " + name + " " + value);
    }

    public boolean initialize(String url) {
        Log.i(TAG, "initialize " + url);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void exitGame() {
        Log.i(TAG, "exitGame");
    }

    /** The game's side: runs the interface registered under name with value. */
    public void call(String name, String value) {
        INativePlayer.INativeInterface callback = interfaces.get(name);
        if (callback == null) {
            Log.w(TAG, "no interface " + name);
            return;
        }
        callback.callback(value);
    }
}
