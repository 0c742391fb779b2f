package net.valdavia.mobilgpsekiptakip.other;

import android.content.Context;
import android.content.SharedPreferences;

/** The user that the login stored in the app's SharedPreferences; logged in while a user code is stored. */
public class Session {

    public static final String PREFS = "session", USER_CODE = "user_code", USER_NAME = "user_name";

    private final SharedPreferences preferences;

    private Session(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static Session getInstance(Context context) {
        return new Session(context);
    }

    public boolean isLogIn() {
        return getUserCode() != null;
    }

    public String getUserCode() {
        return preferences.getString(USER_CODE, null);
    }

    public String getUserName() {
        return preferences.getString(USER_NAME, null);
    }
}
