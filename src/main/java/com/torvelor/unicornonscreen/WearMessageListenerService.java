/*
 * Listens for messages from a paired wearable device. When the message path equals
 * "/button_pressed", ignoring case, it starts UnicornService with the settings saved in AppPrefs.
 * Messages with any other path are passed to the superclass unchanged.
 */
package com.torvelor.unicornonscreen;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearMessageListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equalsIgnoreCase("/button_pressed")) {
            startUnicorn();
        } else {
            super.onMessageReceived(messageEvent);
        }
    }

    /**
     * Passes 0 for both delay extras instead of the stored delay values, and the saved settings
     * for the rest. The extra key strings must match those UnicornService reads. After
     * startService, the pressed-start flag is stored as true.
     */
    private void startUnicorn() {
        Intent intent = new Intent(this, UnicornService.class);
        intent.putExtra("bundle.delay.index", 0);
        intent.putExtra("bundle.delay.time", 0);
        intent.putExtra("bundle.transparent.icon", AppPrefs.isTransparentIcon(this));
        intent.putExtra("bundle.unicornonscreen_edge", AppPrefs.getEdge(this));
        intent.putExtra("bundle.unicornonscreen_size", AppPrefs.getUnicornSize(this));
        intent.putExtra("bundle.unicornonscreen_sound", AppPrefs.isSound(this));
        intent.putExtra("bundle.unicornonscreen_speed", AppPrefs.getUnicornSpeed(this));
        intent.putExtra("bundle.check_permissions", true);
        intent.putExtra("bundle.unicorn_mode", AppPrefs.getMode(this));
        startService(intent);
        AppPrefs.setPressedStart(this, true);
    }
}
