/*
 * Declares a Binder interface with no methods of its own, plus a Stub that registers itself under
 * the interface descriptor string and converts an IBinder into an IObjectWrapper.
 */
package com.google.android.gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.BaseStub;

public interface IObjectWrapper extends IInterface {
   public static class Stub extends BaseStub implements IObjectWrapper {
      public Stub() {
         this.attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
      }

      /**
       * Returns null for a null binder, or the local object when the binder answers
       * queryLocalInterface with an IObjectWrapper; otherwise it wraps the binder in an
       * ObjectWrapperProxy.
       */
      public static IObjectWrapper asInterface(IBinder binder) {
         IInterface localInterface;
         if (binder == null) {
            localInterface = null;
         } else {
            localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (!(localInterface instanceof IObjectWrapper)) {
               localInterface = new ObjectWrapperProxy(binder);
            }
         }

         return (IObjectWrapper)localInterface;
      }
   }
}
