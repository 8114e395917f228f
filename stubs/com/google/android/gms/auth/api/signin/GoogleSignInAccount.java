// Sign-in stand-in: a plain account read from JSON.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;

    private GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    public static GoogleSignInAccount fromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        return new GoogleSignInAccount(optString(obj, "id"), optString(obj, "email"), optString(obj, "displayName"));
    }

    private static String optString(JSONObject obj, String key) {
        return obj.has(key) && !obj.isNull(key) ? obj.optString(key) : null;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
