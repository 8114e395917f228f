// Stand-in for the Play services video controller binder interface (no members used).
package com.google.android.gms.internal;

import android.os.IInterface;

public interface IVideoController extends IInterface {
}
