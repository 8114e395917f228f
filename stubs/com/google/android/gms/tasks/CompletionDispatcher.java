// Stand-in for the Play services task listener queue: nothing here adds a listener, so dispatch has none to run.
package com.google.android.gms.tasks;

class CompletionDispatcher<TResult> {
    void dispatch(Task<TResult> task) {
    }
}
