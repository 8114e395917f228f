/*
 * Exercises two library pieces under Robolectric: how the sign-in cache picks the default Google
 * account out of the "com.google.android.gms.signin" preferences, and how the object-wrapper
 * stub's asInterface treats null, a local stub and any other binder. The sign-in tests write one
 * preference entry per call and read the default account back through the cache after each write.
 */
package com.google.android.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Binder;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.storage.SignInCache;
import com.google.android.gms.dynamic.IObjectWrapper.Stub;
import com.google.android.gms.dynamic.ObjectWrapperProxy;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Before
    public void setUp() throws Exception {
        // Clears the cache's static instance by reflection, so each test's first getInstance
        // builds a new cache.
        Field f = SignInCache.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Commits synchronously before the lookup; entries written earlier in the same test stay in
     * the file, so each lookup sees every entry written so far.
     */
    private GoogleSignInAccount account(String key, String value) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.google.android.gms.signin", 0).edit().putString(key, value).commit();
        return SignInCache.getInstance(app).getDefaultSignInAccount();
    }

    @Test
    public void defaultAccountIsReadFromItsEntry() {
        account("defaultGoogleSignInAccount", "k");
        // Both entries are needed: the default entry names the key "k", and the JSON stored under
        // "googleSignInAccount:" plus that key supplies the email.
        assertEquals("a@b.c", account("googleSignInAccount:k", "{\"email\":\"a@b.c\"}").getEmail());
    }

    @Test
    public void missingOrBadAccountGivesNull() {
        // Every lookup must give null: no default entry at all, an empty default key, a default
        // key with no account entry, and finally an account entry holding malformed JSON.
        account("googleSignInAccount:", "{}");
        assertNull(account("googleSignInAccount:null", "{}"));
        assertNull(account("defaultGoogleSignInAccount", ""));
        assertNull(account("defaultGoogleSignInAccount", "k"));
        assertNull(account("googleSignInAccount:k", "{bad"));
    }

    @Test
    public void asInterfaceFindsLocalStubOrWrapsBinder() {
        // Null maps to null, a local Stub comes back as itself, and any other binder is wrapped in
        // a proxy whose asBinder returns that same binder.
        assertNull(Stub.asInterface(null));
        Stub stub = new Stub();
        assertSame(stub, Stub.asInterface(stub));
        Binder b = new Binder();
        assertSame(b, ((ObjectWrapperProxy) Stub.asInterface(b)).asBinder());
    }
}
