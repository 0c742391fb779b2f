package net.valdavia.mobilgpsekiptakip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import net.valdavia.mobilgpsekiptakip.other.Session;

import stubs.Stubs;

/** The app as a logged-in user starts it: the login's Session is stored before MyApplication.onCreate. */
public class TestApp extends MyApplication {

    static final String CODE = System.getProperty("gsm", "5321110001"), NAME = System.getProperty("adsoyad", "Ali Yilmaz");
    static final Path TEAM = Paths.get("target/team.json");
    private static Stubs stubs;

    @Override
    public void onCreate() {
        getSharedPreferences(Session.PREFS, MODE_PRIVATE).edit()
                .putString(Session.USER_CODE, CODE).putString(Session.USER_NAME, NAME).commit();
        super.onCreate();
    }

    /** The stand-in servers, started once for the JVM, before the app that connects to them; they answer from TEAM. */
    static synchronized Stubs stubs() throws Exception {
        if (stubs == null) {
            stubs = new Stubs(TEAM);
        }
        return stubs;
    }

    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
