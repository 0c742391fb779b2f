package net.valdavia.mobilgpsekiptakip;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The README's run, not a test: the app logged in as -Dgsm, -Dadsoyad, showing its team map for -Dseconds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppRun {

    @Test
    public void run() throws InterruptedException {
        Robolectric.buildActivity(TeamActivity.class).setup();
        for (long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60); System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
