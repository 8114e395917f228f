/*
 * Client-side proxy that passes a binder and the IObjectWrapper descriptor to BaseProxy and adds
 * no calls.
 */
package com.google.android.gms.dynamic;

import android.os.IBinder;

import com.google.android.gms.internal.BaseProxy;

public final class ObjectWrapperProxy extends BaseProxy implements IObjectWrapper {
   ObjectWrapperProxy(IBinder binder) {
      super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
   }
}
