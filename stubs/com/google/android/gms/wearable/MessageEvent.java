// Stand-in for the wearable message event.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();
}
