/* Stands in for the phone: the start of the app, under Robolectric. It serves stubs/sample as the update server,
 * launches the manifest's launcher activity, runs the main looper and the app's threads, follows each activity
 * that is started, and prints which screen is up, the update screen's text and progress, and the lines that the
 * stand-in game library logged. Not a test: it asserts nothing. Run it with the README's start command. */
package com.rendarex.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendarex.SangoWar.SangoActivity;
import com.rendarex.update.GameActivity;
import com.rendarex.update.UpdateActivity;
import com.tz.hhzl.baidu.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void start() throws Exception {
        UpdateServer.serve(new File("stubs/sample"));
        Activity screen = Robolectric.buildActivity(SangoActivity.class).setup().get();
        String shown = "";
        for (int waited = 0; waited < 30000; waited += 10) {
            Activity started = screen instanceof GameActivity ? null : next(screen, 10);
            String now = "screen: " + screen.getClass().getSimpleName();
            if (screen instanceof UpdateActivity) {
                ProgressBar bar = screen.findViewById(R.id.pro_update);
                now += ", text: " + ((TextView) screen.findViewById(R.id.txt_update)).getText()
                        + ", progress: " + bar.getProgress() + "/" + bar.getMax();
            }
            if (!now.equals(shown))
                System.out.println(shown = now);
            if (screen instanceof GameActivity)
                break;
            if (started != null)
                screen = started;
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("client"))
            System.out.println("game library: " + item.msg);
    }

    /**
     * Runs the main looper and the app's threads for up to millis, until screen starts an activity; builds that
     * activity as the phone would and returns it, or null when none was started.
     */
    public static Activity next(Activity screen, long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent intent = shadowOf(screen).getNextStartedActivity();
            if (intent != null) {
                Class<? extends Activity> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // Unlike a real phone, the new activity is created, started and resumed here while
                // the activity that started it is never paused or stopped, so both remain in the
                // resumed state.
                return Robolectric.buildActivity(type, intent).setup().get();
            }
            Thread.sleep(10);
        }
        return null;
    }
}
