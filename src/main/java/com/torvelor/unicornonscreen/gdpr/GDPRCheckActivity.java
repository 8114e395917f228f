package com.torvelor.unicornonscreen.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torvelor.unicornonscreen.LoadingActivity;
import com.torvelor.unicornonscreen.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * Launcher screen: asks for consent to personalised ads where the law needs it and no answer is
 * stored yet, then opens LoadingActivity.
 */
public class GDPRCheckActivity extends Activity {
    /**
     * The answer is kept in its own preferences file, apart from the rest of the app's settings.
     */
    private static final String SHARED_NAME = "unicornonscreen.gdpr";
    private static final String ANSWER = "unicornonscreen.gdpr.answer";
    /** Stored answers; none is stored while the user has not answered. */
    public static final int ANSWER_AGREED = 0, ANSWER_DECLINED = 1, NO_ANSWER = -1;
    /** Countries of the European Economic Area, the UK and Switzerland. */
    private static final String[] CONSENT_COUNTRIES = {"AT", "BE", "BG", "CH", "CY", "CZ", "DE",
            "DK", "EE", "ES", "FI", "FR", "GB", "GR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU",
            "LV", "MT", "NL", "NO", "PL", "PT", "RO", "SE", "SI", "SK"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside the consent countries, or once an answer is stored, no form is shown and this
        // screen closes at once.
        if (isConsentNeeded(this) && getConsentAnswer(this) == NO_ANSWER) {
            setContentView(R.layout.activity_gdpr);
        } else {
            openLoading();
        }
    }

    public void onClickAgree(View v) {
        saveAnswer(ANSWER_AGREED);
    }

    public void onClickDecline(View v) {
        saveAnswer(ANSWER_DECLINED);
    }

    private void saveAnswer(int answer) {
        // commit writes synchronously, so the answer is on disk before openLoading runs.
        getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).edit().putInt(ANSWER, answer).commit();
        openLoading();
    }

    private void openLoading() {
        startActivity(new Intent(this, LoadingActivity.class));
        // Calling finish keeps this screen off the back stack.
        finish();
    }

    public static boolean isConsentNeeded(Context context) {
        // The country comes from the configured locale; an empty country is in no list, so no
        // consent is needed.
        String country = context.getResources().getConfiguration().locale.getCountry();
        // Locale.US keeps the upper-casing the same whatever the device language is.
        return Arrays.asList(CONSENT_COUNTRIES).contains(country.toUpperCase(Locale.US));
    }

    public static int getConsentAnswer(Context context) {
        return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).getInt(ANSWER, NO_ANSWER);
    }

    /** Personalised ads are allowed where no consent is needed or the user agreed. */
    public static boolean hasConsent(Context context) {
        return !isConsentNeeded(context) || getConsentAnswer(context) == ANSWER_AGREED;
    }

    /**
     * After this, hasConsent is false again in consent countries, and the form shows on the next
     * launch.
     */
    public static void resetConsent(Context context) {
        context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).edit().remove(ANSWER).commit();
    }
}
