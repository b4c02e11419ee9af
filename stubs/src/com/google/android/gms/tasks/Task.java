// Stand-in for Play services tasks (not served here): a task that is completed once, on the main
// looper, and then calls its listeners there.
package com.google.android.gms.tasks;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private boolean successful;

    public boolean isSuccessful() {
        return successful;
    }

    /** The activity scopes the listener: it is dropped when the activity is finishing. */
    public Task<T> addOnCompleteListener(final Activity activity, final OnCompleteListener<T> listener) {
        OnCompleteListener<T> scoped = new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> task) {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    listener.onComplete(task);
                }
            }
        };
        if (complete) {
            scoped.onComplete(this);
        } else {
            listeners.add(scoped);
        }
        return this;
    }

    public void complete(boolean successful) {
        this.complete = true;
        this.successful = successful;
        for (OnCompleteListener<T> listener : listeners) {
            listener.onComplete(this);
        }
        listeners.clear();
    }
}
