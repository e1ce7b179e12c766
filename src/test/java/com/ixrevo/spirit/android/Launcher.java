package com.ixrevo.spirit.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README), not a test: launches MainActivity under Robolectric, then plays the game's part.
 * It makes the bridge calls given as -Dcalls="name message;name message;..." in order, lets the main looper
 * run after each, and prints what the runtime was asked (among that what the app sent back to the game),
 * each toast, dialog, vibration and started activity, and the views on screen when they change.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * The content view's child count at the last report. "on screen" lines print only when it
     * changes.
     */
    private int views;

    @Test
    public void play() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        report(activity);
        // A missing or empty property gives one empty call, which is skipped below.
        for (String call : System.getProperty("calls", "").split(";")) {
            // The call splits at the first space only, so a message may hold spaces: "openGDTV
            // pos,app" gives name openGDTV and message pos,app.
            String[] nameMessage = call.trim().split(" ", 2);
            if (nameMessage[0].isEmpty()) continue;
            System.out.println("game: " + call.trim());
            // A call with no message passes "" rather than null.
            activity.nativeAndroid.call(nameMessage[0], nameMessage.length > 1 ? nameMessage[1] : "");
            // Runs what the call posted to the main looper, such as ad callbacks, before
            // reporting.
            shadowOf(getMainLooper()).idle();
            report(activity);
        }
    }

    private void report(MainActivity activity) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EgretNative")) {
            System.out.println("  runtime: " + item.msg);
        }
        // Cleared so that each report prints only the runtime lines added since the last one.
        ShadowLog.clear();
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
            // Dismissed so the same dialog is not printed again at the next report.
            dialog.dismiss();
        }
        // Drains every activity started since the last report, not just the latest.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("  started: " + started + " " + started.getExtras());
        }
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        if (shadowOf(vibrator).isVibrating()) {
            System.out.println("  vibrating: " + shadowOf(vibrator).getMilliseconds() + " ms");
            // Cancelled so that one vibration is printed once.
            vibrator.cancel();
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content.getChildCount() != views) {
            views = content.getChildCount();
            for (int i = 0; i < views; i++) {
                View view = content.getChildAt(i);
                // The cast assumes every child of the content view has FrameLayout parameters.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                System.out.println("  on screen: " + view.getClass().getSimpleName() + " " + params.width + "x"
                        + params.height + (params.gravity == Gravity.BOTTOM ? " at the bottom" : ""));
            }
        }
    }
}
