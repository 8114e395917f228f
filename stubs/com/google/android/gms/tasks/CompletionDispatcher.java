// Stand-in for the Play services task listener queue: dispatch runs each added listener once.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

class CompletionDispatcher<TResult> {
    interface OnComplete<T> {
        void onComplete(Task<T> task);
    }

    private final List<OnComplete<TResult>> listeners = new ArrayList<>();

    CompletionDispatcher() {
    }

    void add(OnComplete<TResult> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    void dispatch(Task<TResult> task) {
        List<OnComplete<TResult>> toRun;
        synchronized (listeners) {
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnComplete<TResult> listener : toRun) {
            listener.onComplete(task);
        }
    }
}
