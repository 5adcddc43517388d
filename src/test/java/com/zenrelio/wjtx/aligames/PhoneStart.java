/*
 * Prints one start of the app rather than asserting outcomes. A VersionServer offers game 1.0.1,
 * and the launcher runs from its launcher intent while each change in its visible views is
 * printed. The game screen opened from the launcher's intent is then printed before and after the
 * game removes the loading image and asks for the uid.
 */
package com.zenrelio.wjtx.aligames;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import gameserver.VersionServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start run (mvn test -Dtest=PhoneStart): the app from its launcher intent against the version
 * server stand-in, printing the log and what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart extends Phone {
    @Test
    public void start() throws Exception {
        // Routes Log output to stdout, interleaved with the screen lines.
        ShadowLog.stream = System.out;
        VersionServer server = server(gameDir("1.0.1", "index.html", "js/main.js"));
        try {
            LaunchActivity launcher = launch();
            // A one-slot array because the lambda may only capture effectively final locals; it
            // holds the last text printed, so only changes print.
            String[] shown = {""};
            waitUntil(() -> {
                String now = show(launcher.getWindow().getDecorView());
                if (!now.equals(shown[0])) {
                    System.out.println("LaunchActivity shows:" + now);
                    shown[0] = now;
                }
                return launcher.isFinishing();
            });
            // setup runs the full lifecycle from create to resume, unlike the create-only screens
            // in MainActivityTest.
            MainActivity main = game(shadowOf(launcher).getNextStartedActivity()).setup().get();
            System.out.println("MainActivity shows:" + show(main.getWindow().getDecorView()));
            EgretNativeAndroid runtime = runtime(main);
            runtime.callNative("removeNativeLoading", "");
            runtime.callNative("getUid", "");
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("MainActivity shows:" + show(main.getWindow().getDecorView()));
        } finally {
            server.stop();
        }
    }

    private static String show(View view) {
        // Groups add nothing of their own, only their children; e.g. a FrameLayout holding a
        // TextView "Loading" and a ProgressBar at 40 gives ' TextView "Loading" ProgressBar 40%'.
        String text = view instanceof ViewGroup ? "" : " " + view.getClass().getSimpleName();
        if (view instanceof TextView) {
            text += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ProgressBar) {
            text += " " + ((ProgressBar) view).getProgress() + "%";
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += show(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }
}
