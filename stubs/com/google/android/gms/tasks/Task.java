// Stand-in for the Play services Task base; the app's CompletableTask adds all state itself.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
}
