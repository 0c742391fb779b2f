package net.valdavia.mobilgpsekiptakip.other;

import android.content.Context;

/** The app's schema, one for the whole app; nothing in this app reads from it yet. */
public class Schema {

    private static Schema instance;

    private Schema() {
    }

    public static synchronized Schema getInstance(Context context) {
        if (instance == null) {
            instance = new Schema();
        }
        return instance;
    }
}
