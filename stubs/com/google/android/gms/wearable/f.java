// Stand-in for a wearable message event: a() = path.
package com.google.android.gms.wearable;

public interface f {
    String a();
}
