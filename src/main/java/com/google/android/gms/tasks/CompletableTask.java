/*
 * Holds the outcome of a Task that is completed from outside with either a result or an exception,
 * at most once. State changes happen under a private lock, and the completion dispatcher runs
 * after the lock is released. setResult and setException throw if the task is already complete,
 * while the try variants return false and keep the first outcome.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

final class CompletableTask<TResult> extends Task<TResult> {
   private boolean complete;
   private TResult result;
   private Exception exception;
   private final Object lock = new Object();
   private final CompletionDispatcher<TResult> listeners = new CompletionDispatcher<>();

   private final void checkNotComplete() {
      Preconditions.checkState(!this.complete, "Task is already complete");
   }

   public final void setException(Exception exception) {
      // Exceptions must be non-null; a result, by contrast, may be null.
      Preconditions.checkNotNull(exception, "Exception must not be null");
      synchronized(this.lock) {
         this.checkNotComplete();
         this.complete = true;
         this.exception = exception;
      }

      // Dispatch happens outside the synchronized block, so listener code never runs while the
      // lock is held.
      this.listeners.dispatch(this);
   }

   public final void setResult(TResult result) {
      synchronized(this.lock) {
         this.checkNotComplete();
         this.complete = true;
         this.result = result;
      }

      this.listeners.dispatch(this);
   }

   public final boolean trySetException(Exception exception) {
      Preconditions.checkNotNull(exception, "Exception must not be null");
      synchronized(this.lock) {
         // Losing a race to complete the task is reported by returning false rather than by
         // throwing.
         if (this.complete) {
            return false;
         }
         this.complete = true;
         this.exception = exception;
      }

      this.listeners.dispatch(this);
      return true;
   }

   public final boolean trySetResult(TResult result) {
      synchronized(this.lock) {
         if (this.complete) {
            return false;
         }
         this.complete = true;
         this.result = result;
      }

      this.listeners.dispatch(this);
      return true;
   }
}
