/*
 * Reads a cached GoogleSignInAccount from a private SharedPreferences file. One shared instance is
 * created lazily under a static lock, and each preference read goes through getString under a
 * per-instance lock. getDefaultSignInAccount reads the default account key, and loadAccount then
 * looks up the JSON stored under a prefixed key and parses it. It returns null when the key is
 * empty, the entry is absent or parsing fails.
 */
package com.google.android.gms.auth.api.signin.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public final class SignInCache {
   private static SignInCache instance;
   /**
    * instanceLock guards creation of the shared instance, while prefsLock serialises preference
    * reads within that instance.
    */
   private static final Lock instanceLock = new ReentrantLock();
   private final Lock prefsLock = new ReentrantLock();
   private final SharedPreferences prefs;

   private SignInCache(Context context) {
      this.prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
   }

   public static SignInCache getInstance(Context context) {
      Preconditions.checkNotNull(context);
      instanceLock.lock();

      try {
         if (instance == null) {
            // Keeping the application context rather than the caller's context stops the
            // long-lived instance from holding on to a short-lived component.
            instance = new SignInCache(context.getApplicationContext());
         }

         return instance;
      } finally {
         instanceLock.unlock();
      }
   }

   private static String buildKey(String prefix, String suffix) {
      // Capacity is prefix length plus one for the colon plus suffix length;
      // buildKey("googleSignInAccount", "abc") yields "googleSignInAccount:abc".
      StringBuilder builder = new StringBuilder(String.valueOf(prefix).length() + 1 + String.valueOf(suffix).length());
      builder.append(prefix).append(":").append(suffix);
      return builder.toString();
   }

   private final GoogleSignInAccount loadAccount(String accountKey) {
      GoogleSignInAccount account;
      // A null or empty key returns null without touching the preferences.
      if (TextUtils.isEmpty(accountKey)) {
         account = null;
      } else {
         String json = this.getString(buildKey("googleSignInAccount", accountKey));
         if (json != null) {
            try {
               account = GoogleSignInAccount.fromJson(json);
            } catch (JSONException e) {
               account = null;
            }
         } else {
            account = null;
         }
      }

      return account;
   }

   public final GoogleSignInAccount getDefaultSignInAccount() {
      return this.loadAccount(this.getString("defaultGoogleSignInAccount"));
   }

   protected final String getString(String key) {
      this.prefsLock.lock();

      String value;
      try {
         // Absent keys come back as null, which loadAccount treats as "no account".
         value = this.prefs.getString(key, null);
      } finally {
         this.prefsLock.unlock();
      }

      return value;
   }
}
