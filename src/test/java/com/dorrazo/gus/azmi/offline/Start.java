/*
 * Launches the app's launcher Activity under Robolectric from a plain main method and prints the
 * texts its screen shows. main runs the Launch test through JUnitCore, so the Robolectric runner
 * sets up the environment. Launch looks up the launcher intent from the package manager and builds
 * that Activity through its visible state. It lays the window out at 480 by 800 and walks the
 * views depth-first, printing each visible non-empty text.
 */
package com.dorrazo.gus.azmi.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric (the README's start command): launches the manifest's launcher
 * Activity, prints the texts its screen shows, and exits.
 */
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code tells callers whether the launch test passed: 0 if it did, 1 if not.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // The host's part: Robolectric's MediaPlayer stands in for the audio device and plays any source.
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(30000, 0));
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The Activity class comes from the manifest's launcher intent, so no screen class is
            // named here.
            Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(main, launch).setup().get();
            View root = activity.getWindow().getDecorView();
            // Measures and lays out the decor view at a fixed 480 by 800, giving the views a size
            // before their texts are read.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            System.out.println("Started " + main.getName());
            printTexts(root);
        }

        private static void printTexts(View view) {
            // A hidden or gone view skips its whole subtree, children included.
            if (view.getVisibility() != View.VISIBLE) return;
            // Only non-empty texts are printed, each indented by two spaces.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
