// Stand-in for the wearable listener service; a watch is a device, not here, so nothing ever binds.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Null for every intent here; the real service returns its listener binder.
        return null;
    }

    // Base message handler: does nothing.
    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
