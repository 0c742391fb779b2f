// Stand-in for the team's socket server (ws://socket-host.example:2125/my_gis/php-socket.php), which
// can't be had here, on Java-WebSocket's own server. It asks each client that connects who it is
// (LOG_IN), records the answers, and passes every other message on, unchanged, to all other clients.
package stubs;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketServer extends WebSocketServer {

    /** Who each connected client said it is. */
    public final Map<WebSocket, String> users = new ConcurrentHashMap<>();

    public SocketServer() {
        super(new InetSocketAddress("127.0.0.1", 2125), DECODERS, null, ConcurrentHashMap.newKeySet());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.send("{\"type\":\"LOG_IN\"}");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject json = new JSONObject(message);
            if ("LOG_IN".equals(json.optString("type"))) {
                users.put(conn, json.getJSONObject("data").getString("chat_message"));
                System.out.println("socket: connected " + users.values());
                return;
            }
        } catch (JSONException e) {
            // not JSON, or a LOG_IN without a name: passed on as it is
        }
        sendToAll(message, conn);
    }

    /** Sends the message to every client but the one given (null: to all). */
    public void sendToAll(String message, WebSocket except) {
        for (WebSocket client : connections()) {
            if (client != except) {
                client.send(message);
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("socket: " + users.remove(conn) + " left");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("socket: " + ex);
    }
}
