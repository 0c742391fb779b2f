/*
 * Keeps one process-wide WebSocket connection to the tracking server and turns its incoming JSON
 * frames into broadcasts limited to this package, which activities listen for. Frames are routed
 * by their "type" field: GPS_INFO goes out as a TEAM_GPS broadcast, MESSAGE as TEAM_MESSAGE, and
 * LOG_IN as a LOG_IN broadcast, each carrying the raw frame text as an extra. A receiver
 * registered at startup answers every LOG_IN broadcast by sending the stored user name back over
 * the socket. A static timer reconnects the socket ten minutes after the last connect or
 * successful send, so a connection that sits idle that long is replaced.
 */
package net.valdavia.mobilgpsekiptakip;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import net.valdavia.mobilgpsekiptakip.other.Session;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {

    /**
     * Replaced by a new client on every connectWebSocket call; closeWebSocket and sendMessage only
     * act on the latest one.
     */
    WebSocketClient mWebSocketClient;
    LogInReceiver logInReceiver;
    public static final String SENDGPS = "TEAM_GPS", SENDMESSAGE = "TEAM_MESSAGE", GPS_INFO = "GPS_INFO", MESSAGE = "MESSAGE", LOG_IN = "LOG_IN";
    private static final String TAG = MyApplication.class.getSimpleName();
    /**
     * Idle period in milliseconds before the socket is recycled: 600000 ms is 10 minutes.
     */
    private static final int timeOut = 600000;
    /**
     * Static, so one pending reconnect is shared by the whole process; setTimeOut cancels it
     * before scheduling the next.
     */
    private static Timer timer = null;

    private void connectWebSocket() {
        URI uri;
        try {
            uri = new URI("ws://socket-host.example:2125/my_gis/php-socket.php");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        // The callbacks below run on the client library's own thread, not the main thread.
        mWebSocketClient = new WebSocketClient(uri, new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened");
            }

            @Override
            public void onMessage(String message) {
                // Stays empty when the frame is not JSON or has no "type", so none of the branches
                // below match and the frame is only logged.
                String type = "";
                try {
                    JSONObject jObj = new JSONObject(message);
                    type = jObj.getString("type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.i("Websocket", type + ": Receive Message:" + message);
                if (type.equals(GPS_INFO)) {
                    Intent intent = new Intent(SENDGPS);
                    intent.putExtra(GPS_INFO, message);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
                else if (type.equals(MESSAGE)) {
                    Intent intent = new Intent(SENDMESSAGE);
                    intent.putExtra(MESSAGE, message);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                } else if (type.equals(LOG_IN)) {
                    Intent intent = new Intent(LOG_IN);
                    intent.putExtra(MESSAGE, message);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.i("Websocket", "Closed " + s);
            }

            @Override
            public void onError(Exception e) {
                Log.i("Websocket", "Error " + e.getMessage());
            }
        };

        mWebSocketClient.connect();
        // Starts the ten-minute idle countdown for this new connection.
        setTimeOut();
    }

    private void setTimeOut() {
        // Cancelling first keeps at most one reconnect pending; each send therefore pushes the
        // reconnect back by the full timeout.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread: the old client is closed only if open, then a fresh
                // client is built and a new countdown scheduled.
                closeWebSocket();
                connectWebSocket();
            }
        }, timeOut);
    }

    private void closeWebSocket() {
        if (mWebSocketClient != null) {
            // Closing is skipped for clients still connecting or already closed.
            if (mWebSocketClient.getReadyState().equals(WebSocket.READYSTATE.OPEN)) {
                mWebSocketClient.close();
                Log.i("Websocket", "Closed by Android");
            }
        }
    }

    public void sendMessage(final String message) {
        // Posting to the main looper lets any thread call this; the send itself happens later on
        // the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Both the connection and the ready state must report open; otherwise the message
                // is dropped silently and the timer is not reset.
                if (mWebSocketClient != null && mWebSocketClient.getConnection().isOpen()) {
                    if (mWebSocketClient.getReadyState().equals(WebSocket.READYSTATE.OPEN)) {
                        mWebSocketClient.send(message);
                        try {
                            // Blocks the posting thread for 250 ms after each send, spacing out
                            // consecutive messages.
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.d("Websocket", "Send:\t" + message);
                        setTimeOut();
                    }
                }
            }
        });

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered whether or not the user is logged in, so a later LOG_IN broadcast can still
        // send the login message.
        registerReceiver();
        if (Session.getInstance(getApplicationContext()).isLogIn()) {
            connectWebSocket();
        }

        Log.d(TAG, "onCreate");
    }

    @Override
    public void onTerminate() {
        closeWebSocket();
        unregisterReceiver(logInReceiver);

        Log.d(TAG, "onTerminate");
        super.onTerminate();
    }

    private void registerReceiver() {
        logInReceiver = new LogInReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LOG_IN);

        registerReceiver(logInReceiver, intentFilter);
    }

    private class LogInReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LOG_IN)) {
                String userCode = Session.getInstance(getApplicationContext()).getUserName();
                // For a user name ali this builds {"type":"LOG_IN","data":{"chat_message":"ali"}};
                // JSONObject.quote adds the quotes and escapes special characters.
                String json = "{\"type\":\"" + LOG_IN + "\",\"data\":{" +
                        "\"chat_message\":" + JSONObject.quote(userCode) + "}"
                        + "}";
                sendMessage(json);
            }
        }
    }
}
