/*
 * Shows the current user's team on a Google map, one labelled marker per member. On start it
 * registers for TEAM_GPS broadcasts and runs TeamTask, which posts the user code to the team
 * endpoint and fills ekipList with one row per member; each row then gets a PositionTask that
 * fetches that member's latest GeoJSON point for today and places or moves its marker. Later
 * TEAM_GPS broadcasts start more PositionTasks for the members they name, so markers follow live
 * updates. Background work writes the time and position fields of the shared rows, and
 * onPostExecute reads them on the main thread to update ekipMap and the camera bounds.
 */
package net.valdavia.mobilgpsekiptakip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.valdavia.mobilgpsekiptakip.other.NetworkUtil;
import net.valdavia.mobilgpsekiptakip.other.Schema;
import net.valdavia.mobilgpsekiptakip.other.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamActivity extends AppCompatActivity implements OnMapReadyCallback {

    ChatMapReceiver mapReceiver;
    private GoogleMap mMap;
    /**
     * Keyed by the gsm value in column 0 of ekipList, so each member gets one marker that later
     * updates move instead of duplicating.
     */
    Map<String, Marker> ekipMap;
    /**
     * Each row holds five strings: 0 gsm, 1 adsoyad (marker label), 2 renk (marker colour), 3 last
     * time, 4 position as "x;y"; columns 3 and 4 start empty and are filled by PositionTask.
     */
    ArrayList<ArrayList<String>> ekipList;
    /**
     * Collects every marker position placed so far; onMapLoaded uses it to fit the camera around
     * the team.
     */
    LatLngBounds.Builder builder;

    /**
     * Computed once when the activity object is created, so a session left open past midnight
     * keeps querying the earlier day.
     */
    private String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    boolean mapIsLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.team_map);
        mapFragment.getMapAsync(this);

        ekipList = new ArrayList<>();
        ekipMap = new HashMap<>();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Fixed starting view at zoom 12, used until the team bounds are applied.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.066390514373786, 37.383336424827576), 12));
        builder = new LatLngBounds.Builder();

        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                try {
                    // build throws when no position has been included yet, for example if markers
                    // arrive after the map loads; the catch keeps the fixed view in that case.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 30));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mapIsLoaded = true;
            }

        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on each start and unregistered on each stop, so updates are only received
        // while the activity is visible.
        registerReceiver();
        new TeamTask().execute();
    }

    @Override
    protected void onStop() {
        Log.d("Websocket", "Closing All team");
        closeAllData();
        // Emptied so the TeamTask run on the next onStart does not append duplicate rows; ekipMap
        // and its markers are kept.
        ekipList.clear();
        if (mapReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not currently registered; the empty
                // catch ignores that.
                unregisterReceiver(mapReceiver);
            } catch (Exception e) {}
        }

        super.onStop();
    }

    private void closeAllData() {
        for (int i = 0; i < ekipList.size(); i++) {
        }
    }

    private void registerReceiver() {
        mapReceiver = new ChatMapReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyApplication.SENDGPS);

        registerReceiver(mapReceiver, intentFilter);
    }

    private class ChatMapReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MyApplication.SENDGPS)) {
                String jsonMessage = intent.getStringExtra(MyApplication.GPS_INFO);
                try {
                    JSONObject jObj = new JSONObject(jsonMessage);
                    JSONArray messageArray = jObj.getJSONArray("message");

                    for (int i = 0; i < messageArray.length(); i++) {
                        JSONObject obj = messageArray.getJSONObject(i);
                        // Time is expected as "date time"; without a space only the date is
                        // present and the start time falls back to midnight.
                        String[] time = obj.getString("time").split(" ");
                        // For gsm "e_42" the split gives "42", which PositionTask sends back as
                        // gsm=e_42; a gsm without an underscore throws here, and the JSONException
                        // catch does not handle it.
                        new PositionTask().execute(obj.getString("gsm").split("_")[1], time[0], time.length > 1 ? time[1] : "00:00:00");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Executed with three strings: the gsm without its prefix, a date, and a start time.
     */
    private class PositionTask extends AsyncTask<String, String, Boolean> {

        private final String USER_AGENT = "Mozilla/5.0";
        /**
         * Row of ekipList matching params[0]; stays -1 when no row matches, and then
         * ekipList.get(index) throws, so the generic catch makes the result false.
         */
        int index = -1;

        Schema schema;

        public PositionTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            schema = Schema.getInstance(getApplicationContext());
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            int i = NetworkUtil.getConnectivityStatus(getApplicationContext());
            // A connectivity status of zero or below skips the request and reports failure.
            if (i > 0) {
                HttpURLConnection con = null;
                try {
                    URL url = new URL("http://tracking-host.example/geojson2.php");
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("User-Agent", USER_AGENT);

                    // The three values are URL-encoded into a form body; history=0 is sent with
                    // every request.
                    String urlParameters = String.format("gsm=e_%s&history=0&date=%s&start_time=%s", Uri.encode(params[0]), Uri.encode(params[1]), Uri.encode(params[2]));

                    // Send post request
                    con.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    wr.writeBytes(urlParameters);
                    wr.flush();
                    wr.close();

                    int responseCode = con.getResponseCode();

                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    String responseText = response.toString();
                    // Strips a byte-order mark the server may prepend, which would otherwise make
                    // the JSON parse fail.
                    responseText = responseText.replace("\ufeff", "");

                    JSONObject jsonObject = new JSONObject(responseText);
                    JSONArray features=jsonObject.getJSONArray("features");

                    // Scans every row and keeps the last match, so duplicate gsm rows resolve to
                    // the later one.
                    for (int j = 0; j < ekipList.size(); j++) {
                        if (ekipList.get(j).get(0).equals(params[0])) {
                            index = j;
                        }
                    }

                    // Only the first feature is read; GeoJSON stores coordinates as longitude then
                    // latitude, so x is longitude and y latitude.
                    if (features.length()>0) {
                        JSONObject feature = features.getJSONObject(0);
                        JSONObject geometry = feature.getJSONObject("geometry");
                        JSONArray coordinates = geometry.getJSONArray("coordinates");
                        double x = coordinates.getDouble(0);
                        double y = coordinates.getDouble(1);
                        ekipList.get(index).set(4, "" + x + ";" + y);

                        JSONObject properties = feature.getJSONObject("properties");
                        JSONObject pop_up_data = properties.getJSONObject("pop_up_data");
                        String zaman = pop_up_data.getString("zaman");
                        ekipList.get(index).set(3, zaman);
                    } else ekipList.get(index).set(3, today);
                    result = true;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    result = false;
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    result = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            } else {
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The index bound check also rejects rows removed by onStop clearing the list while
            // the request was running.
            if (result && mMap != null && index < ekipList.size()) {
                String gsm = ekipList.get(index).get(0),
                        time = ekipList.get(index).get(3);

                if (ekipList.get(index).size() > 4 && ekipList.get(index).get(4).length() > 0) {
                    String[] point = ekipList.get(index).get(4).split(";");
                    // Swaps the stored "x;y" back to latitude y, longitude x; for "37.38;37.06"
                    // the marker goes to latitude 37.06, longitude 37.38.
                    LatLng position = new LatLng(Double.parseDouble(point[1]), Double.parseDouble(point[0]));

                    // Known members are moved in place, without animation.
                    if (ekipMap.containsKey(gsm)) {
                        Marker marker = ekipMap.get(gsm);
                        marker.setPosition(position);
                    } else {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View markerView = inflater.inflate(R.layout.custom_marker_layout, null);
                        TextView nameTxt = markerView.findViewById(R.id.name_txt);

                        nameTxt.setText(ekipList.get(index).get(1));
                        for (Drawable drawable : nameTxt.getCompoundDrawables()) {
                            if (drawable != null) {
                                // Tints the label's compound drawables with renk when it is longer
                                // than five characters, such as "#ff0000", and white otherwise; a
                                // longer value that Color.parseColor cannot read throws here.
                                drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor((ekipList.get(index).get(2) != null && ekipList.get(index).get(2).length() > 5 ? ekipList.get(index).get(2) : "#ffffff")), PorterDuff.Mode.SRC_IN));
                            }
                        }
                        // The inflated view is rendered to a bitmap for the icon; anchor (0.5, 1)
                        // puts the bottom centre of the label on the position.
                        Marker marker = mMap.addMarker(new MarkerOptions().position(position).flat(true).icon(BitmapDescriptorFactory.fromBitmap(MainActivity.createDrawableFromView(TeamActivity.this, markerView))).anchor(0.5f, 1));

                        ekipMap.put(gsm, marker);
                    }

                    // Updates the bounds only; the camera is fitted once in onMapLoaded, so
                    // positions added afterwards do not move it.
                    builder.include(position);
                }
            }
        }
    }

    /**
     * Loads the team list once per start and then starts one position lookup per member.
     */
    private class TeamTask extends AsyncTask<String, String, Boolean> {

        private final String USER_AGENT = "Mozilla/5.0";

        Schema schema;

        public TeamTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            schema = Schema.getInstance(getApplicationContext());
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            int i = NetworkUtil.getConnectivityStatus(getApplicationContext());
            if (i > 0) {
                HttpURLConnection con = null;
                try {
                    URL url = new URL("http://tracking-host.example/ekipjson.php");
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("User-Agent", USER_AGENT);

                    // The logged-in user's code identifies the team on the server.
                    String phoneNumber = Session.getInstance(getApplicationContext()).getUserCode();

                    String urlParameters = String.format("gsm=%s", Uri.encode(phoneNumber));

                    // Send post request
                    con.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    wr.writeBytes(urlParameters);
                    wr.flush();
                    wr.close();

                    int responseCode = con.getResponseCode();

                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    String responseText = response.toString();
                    responseText = responseText.replace("\ufeff", "");

                    // The response must be a JSON array of members with gsm, adsoyad and renk; a
                    // missing key throws and fails the whole task.
                    JSONArray array = new JSONArray(responseText);
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject jsonObject = array.getJSONObject(j);
                        ArrayList<String> item = new ArrayList<>();

                        item.add(jsonObject.getString("gsm"));
                        item.add(jsonObject.getString("adsoyad"));
                        item.add(jsonObject.getString("renk"));

                        // Placeholders for the time and position columns, so PositionTask can set
                        // indexes 3 and 4 without growing the row.
                        item.add("");
                        item.add("");

                        ekipList.add(item);
                    }
                    result = true;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    result = false;
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    result = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            } else {
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                for (ArrayList<String> item : ekipList) {
                    // Each member starts from midnight of today; the requests run on AsyncTask's
                    // default serial executor, one after another.
                    new PositionTask().execute(item.get(0), today, "00:00:00");
                }

            }
        }
    }

    /**
     * Slides the marker in a straight line from its current position to toPosition over 500 ms,
     * then shows it or hides it according to hideMarker.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        // Converting to a screen point and back gives the start position as the current projection
        // sees it.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Progress from 0 to 1 clamped at 1; at 250 ms elapsed t is 0.5 and the marker
                // sits halfway between start and target.
                float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / duration));
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                // Repeats about every 16 ms until t reaches 1, which lands exactly on toPosition.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }
}
