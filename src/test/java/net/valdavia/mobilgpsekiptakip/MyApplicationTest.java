/*
 * Checks MyApplication's socket handling under Robolectric, against the servers that Stubs starts
 * once per JVM before any test runs. TestApp stores a logged-in Session before the app starts.
 * Each test then runs the main looper through TestApp.waitFor until the app's broadcasts or the
 * server's records show the expected result. Tests that need a live, answered connection first
 * call the log-in test, so they all start from the same point.
 */
package net.valdavia.mobilgpsekiptakip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MyApplicationTest {

    static Stubs stubs;
    /**
     * This is a TestApp, which is already logged in, except in the test that overrides the
     * application in its Config.
     */
    final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStubs() throws Exception {
        stubs = TestApp.stubs();
    }

    /**
     * These are the broadcasts Robolectric recorded for this app, in the order they were sent. The
     * order matters for the index checks below.
     */
    List<String> actions() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void connectsAndAnswersLogInWithTheUserName() throws Exception {
        // Both conditions are needed. The LOG_IN broadcast shows the app got the server's
        // question, and the recorded name shows that its answer, carrying TestApp.NAME, reached
        // the server.
        TestApp.waitFor(() -> actions().contains(MyApplication.LOG_IN) && stubs.socket.users.containsValue(TestApp.NAME));
    }

    @Test
    @Config(application = MyApplication.class)
    public void loggedOutHasNoSocketAndSendsNothing() throws Exception {
        assertNull(app.mWebSocketClient);
        app.sendMessage("nothing");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void relaysMessagesAsBroadcasts() throws Exception {
        connectsAndAnswersLogInWithTheUserName();
        String gps = "{\"type\":\"GPS_INFO\",\"message\":[]}", message = "{\"type\":\"MESSAGE\"}";
        stubs.socket.sendToAll(gps, null);
        // A line that is not JSON sits between the two valid messages. Its absence from the
        // expected list below shows that it produces no broadcast.
        stubs.socket.sendToAll("not json", null);
        stubs.socket.sendToAll(message, null);
        // Waiting for SENDMESSAGE is enough, because the server sends to this one connection in
        // order, so GPS_INFO has already arrived.
        TestApp.waitFor(() -> actions().contains(MyApplication.SENDMESSAGE));
        // Each message type gets its own action: GPS_INFO becomes SENDGPS and MESSAGE becomes
        // SENDMESSAGE. Indices 1 and 2 below depend on this exact order.
        assertEquals(List.of(MyApplication.LOG_IN, MyApplication.SENDGPS, MyApplication.SENDMESSAGE), actions());
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        assertEquals(gps, intents.get(1).getStringExtra(MyApplication.GPS_INFO));
        assertEquals(message, intents.get(2).getStringExtra(MyApplication.MESSAGE));
        // Every broadcast is limited to the app's own package.
        assertTrue(intents.stream().allMatch(i -> app.getPackageName().equals(i.getPackage())));
    }

    @Test
    public void sentMessagesReachOtherClients() throws Exception {
        connectsAndAnswersLogInWithTheUserName();
        List<String> received = new CopyOnWriteArrayList<>();
        // The server passes a message to every client except its sender. A second client is
        // therefore the only way to see what the app sends.
        WebSocketClient peer = new WebSocketClient(new URI("ws://socket-host.example:2125/my_gis/php-socket.php"), new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                received.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        peer.connect();
        // The peer must be open before the app sends, otherwise the message goes out while the
        // peer is not yet a connection and never reaches it.
        TestApp.waitFor(() -> peer.getConnection().isOpen());
        app.sendMessage("{\"type\":\"MESSAGE\"}");
        TestApp.waitFor(() -> received.contains("{\"type\":\"MESSAGE\"}"));
        // Closing the peer keeps it from lingering on the server during later tests.
        peer.close();
    }

    @Test
    public void terminateClosesTheSocket() throws Exception {
        connectsAndAnswersLogInWithTheUserName();
        // The client's local address is the remote address of the same connection on the server
        // side. This lets the test find it among the server's connections.
        InetSocketAddress address = app.mWebSocketClient.getConnection().getLocalSocketAddress();
        app.onTerminate();
        // The connection has closed once the server no longer lists it.
        TestApp.waitFor(() -> stubs.socket.connections().stream().noneMatch(c -> address.equals(c.getRemoteSocketAddress())));
        // After termination no receiver is left for LOG_IN.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(MyApplication.LOG_IN)).isEmpty());
        // Robolectric terminates the app once more after the test, which unregisters the receiver again
        app.registerReceiver(app.logInReceiver, new IntentFilter());
    }
}
