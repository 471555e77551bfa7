// Stand-in for Play services Tasks: the outcome of background work, reported to listeners on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean done;
    private T result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    public synchronized boolean isSuccessful() { return done && exception == null; }
    public synchronized Exception getException() { return exception; }

    /** The result; throws IllegalStateException if the task is not done or has failed. */
    public synchronized T getResult() {
        if (!done) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new IllegalStateException("Task failed", exception);
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return addOnCompleteListener(null, listener);
    }

    /** The listener is skipped if the activity is destroyed by the time it would run. */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        whenDone(() -> {
            if (activity == null || !activity.isDestroyed()) listener.onComplete(this);
        });
        return this;
    }

    /** Runs only on success; skipped if the activity is destroyed by the time it would run. */
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        whenDone(() -> {
            if (isSuccessful() && (activity == null || !activity.isDestroyed())) {
                listener.onSuccess(getResult());
            }
        });
        return this;
    }

    /** For the other stand-ins: completes the task with a result (from any thread). */
    public void setResult(T value) { finish(value, null); }

    /** For the other stand-ins: fails the task with the given exception (from any thread). */
    public void setException(Exception e) { finish(null, e); }

    private void finish(T value, Exception e) {
        List<Runnable> toRun;
        synchronized (this) {
            if (done) throw new IllegalStateException("Task is already complete");
            done = true;
            result = value;
            exception = e;
            toRun = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : toRun) post(r);
    }

    private void whenDone(Runnable r) {
        synchronized (this) {
            if (!done) {
                waiting.add(r);
                return;
            }
        }
        post(r);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
