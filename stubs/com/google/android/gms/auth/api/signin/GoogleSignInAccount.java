// Sign-in stand-in: a plain account read from JSON.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    /**
     * Only the email is kept, unlike the real account, which also holds id, name and tokens.
     */
    private final String email;

    private GoogleSignInAccount(String email) {
        this.email = email;
    }

    public static GoogleSignInAccount fromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        return new GoogleSignInAccount(optString(obj, "email"));
    }

    private static String optString(JSONObject obj, String key) {
        return obj.has(key) && !obj.isNull(key) ? obj.optString(key) : null;
    }

    public String getEmail() {
        return email;
    }
}
