/*
 * Drives TeamActivity against the Stubs servers and the stub map. Before each test the team file
 * is rewritten with A, B and C in team 1 and D in team 2. Each test opens the activity, waits
 * until its map is ready, and then checks markers, list rows or the camera. Expected positions and
 * the fitted bounds follow from the file's points, with y read as latitude and x as longitude, and
 * from the points the tests report.
 */
package net.valdavia.mobilgpsekiptakip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.ActionBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class TeamActivityTest {

    /**
     * A is TestApp's logged-in code, so the tracking server answers with A's team, team 1.
     */
    static final String A = TestApp.CODE, B = "5321110002", C = "5321110003", D = "5321110004";
    static Stubs stubs;
    ActivityController<TeamActivity> controller;
    TeamActivity activity;
    GoogleMap map;

    @BeforeClass
    public static void startStubs() throws Exception {
        stubs = TestApp.stubs();
    }

    /** A's team lists A, C, B; A and B have a point today, C on another day; D is in another team. */
    @Before
    public void writeTeam() throws Exception {
        // %1$s is today's date. A, B and D therefore have points on the day the test runs, while
        // C's only point is from another day. Because the file is rewritten before each test, the
        // "not json" written by one test does not reach the others.
        Files.writeString(TestApp.TEAM, """
                {"members": [{"gsm": "%2$s", "adsoyad": "Ali Yilmaz", "renk": "#e53935", "ekip": "1"},
                  {"gsm": "%4$s", "adsoyad": "Can Oz", "renk": "#1e88e5", "ekip": "1"},
                  {"gsm": "%3$s", "adsoyad": "Ayse Kaya", "renk": "", "ekip": "1"},
                  {"gsm": "%5$s", "adsoyad": "Zeynep Celik", "renk": "#43a047", "ekip": "2"}],
                 "points": [{"gsm": "%2$s", "zaman": "%1$s 00:00:00", "x": 37.38, "y": 37.06},
                  {"gsm": "%3$s", "zaman": "%1$s 00:00:00", "x": 37.35, "y": 37.02},
                  {"gsm": "%4$s", "zaman": "2020-01-01 09:00:00", "x": 37.30, "y": 37.00},
                  {"gsm": "%5$s", "zaman": "%1$s 00:00:00", "x": 38.00, "y": 38.00}]}
                """.formatted(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), A, B, C, D));
    }

    void open() throws InterruptedException {
        controller = Robolectric.buildActivity(TeamActivity.class).setup();
        activity = controller.get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.team_map)).getMapAsync(m -> map = m);
        TestApp.waitFor(() -> map != null);
    }

    static void assertAt(double latitude, double longitude, Marker marker) {
        assertEquals(latitude, marker.getPosition().latitude, 0);
        assertEquals(longitude, marker.getPosition().longitude, 0);
    }

    @Test
    public void opensCentredWithUp() throws Exception {
        open();
        // The expected text is the stub CameraUpdate's toString: target, then zoom, with no "fits"
        // part, because this is a plain centre-and-zoom move.
        assertEquals("37.066390514373786,37.383336424827576 zoom 12.0", map.getCamera().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Pressing the Up (home) item finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadsTheTeamsMarkersAndFitsThem() throws Exception {
        open();
        // Waiting for B's marker covers the server round trip. Only A and B get markers: C has no
        // point today, and D belongs to another team.
        TestApp.waitFor(() -> activity.ekipMap.containsKey(B));
        assertEquals(Set.of(A, B), activity.ekipMap.keySet());
        assertEquals("Ali Yilmaz", activity.ekipList.get(0).get(1));
        // A's point has x 37.38 and y 37.06, so its marker sits at latitude 37.06 and longitude
        // 37.38.
        assertAt(37.06, 37.38, activity.ekipMap.get(A));
        assertAt(37.02, 37.35, activity.ekipMap.get(B));
        // The stub map reports itself loaded two seconds after its view is made. The fit to both
        // markers is expected only once that has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The bounds run from B's point (37.02, 37.35) to A's point (37.06, 37.38). The zoom is
        // not checked. On the stub's screen it would be min(1020/0.03, 1860/0.04) = 34000 pixels
        // per degree, and 34000 / (256/360) = 47812.5, which gives log2 of about 15.5.
        assertTrue(map.getCamera().toString().endsWith("fits 37.02,37.35 - 37.06,37.38 padding 30"));
    }

    @Test
    public void reportsMoveOrAddTheTeamsMarkersUntilStopped() throws Exception {
        open();
        MyApplication app = (MyApplication) activity.getApplication();
        // The socket must be open before reporting, because GPS_INFO announcements that arrive
        // before the connection exists are never seen.
        TestApp.waitFor(() -> activity.ekipMap.containsKey(B) && app.mWebSocketClient.getConnection().isOpen());
        // report takes x then y, so A's marker moves to latitude 37.08.
        stubs.report(A, 37.40, 37.08);
        TestApp.waitFor(() -> activity.ekipMap.get(A).getPosition().latitude == 37.08);
        stubs.report(C, 37.41, 37.09);
        // C is in A's team and has a point today now, so it gains a marker. D, in team 2, gets
        // none.
        stubs.report(D, 38.5, 38.5);
        stubs.report(B, 37.42, 37.1);
        // Waiting for B's move is enough, because the announcements reach the app in order, so C's
        // and D's have already been handled.
        TestApp.waitFor(() -> activity.ekipMap.get(B).getPosition().latitude == 37.1);
        assertEquals(Set.of(A, B, C), activity.ekipMap.keySet());
        assertAt(37.09, 37.41, activity.ekipMap.get(C));
        assertAt(37.08, 37.40, activity.ekipMap.get(A));
        stubs.report(A, 37.5, 37.2);
        // Row 0 is A's, and column 4 holds the reported coordinates with x first. It is checked by
        // prefix.
        TestApp.waitFor(() -> activity.ekipList.get(0).get(4).startsWith("37.5;"));
        controller.stop();
        // Stopping the activity unregisters its SENDGPS receiver.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(MyApplication.SENDGPS)).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawsNothingWithoutConnectionOrAnswer() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // With no active network, NetworkUtil gives 0 and the activity is expected to ask for and
        // draw nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        // The sleep gives any background request time to finish before the looper runs what it
        // posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.ekipMap.isEmpty() && activity.ekipList.isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // With the file unreadable, the tracking server cannot build an answer, so the activity
        // gets no team.
        Files.writeString(TestApp.TEAM, "not json");
        open();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.ekipMap.isEmpty() && activity.ekipList.isEmpty());
    }

    @Test
    public void animateMarkerEndsAtTargetHidden() throws Exception {
        open();
        Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(37.07, 37.38)));
        // The last argument true asks for the marker to be hidden when it arrives.
        activity.animateMarker(marker, new LatLng(37.1, 37.4), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // At 250 ms the marker is between its start and target latitudes and still visible.
        assertTrue(marker.getPosition().latitude > 37.07 && marker.getPosition().latitude < 37.1 && marker.isVisible());
        for (int i = 0; i < 20; i++) {
            // Twenty more 16 ms steps, 570 ms in all, let the repeated posts run until the end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertAt(37.1, 37.4, marker);
        assertFalse(marker.isVisible());
    }
}
