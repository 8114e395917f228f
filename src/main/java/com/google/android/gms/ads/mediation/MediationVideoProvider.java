/*
 * Declares one accessor that returns an IVideoController to its caller.
 */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.internal.IVideoController;

public interface MediationVideoProvider {
   IVideoController getVideoController();
}
