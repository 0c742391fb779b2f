// Starts the stand-in servers (SocketServer, TrackingServer) on a team data file, and plays the members'
// phones: each line "<gsm> <x> <y>" on standard input reports that member's point now.
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public class Stubs {

    public final SocketServer socket = new SocketServer();
    public final TrackingServer tracking;

    public Stubs(Path data) throws Exception {
        tracking = new TrackingServer(data);
        socket.start();
    }

    /** As when a phone reports: the point is recorded and announced to every socket client. */
    public void report(String gsm, double x, double y) throws JSONException {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        tracking.report(gsm, x, y, now);
        socket.sendToAll("{\"type\":\"GPS_INFO\",\"message\":[{\"gsm\":\"e_" + gsm + "\",\"time\":\"" + now + "\"}]}", null);
    }

    public static void main(String[] args) throws Exception {
        Stubs stubs = new Stubs(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 3) {
                stubs.report(words[0], Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            }
        }
    }
}
