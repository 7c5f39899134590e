package com.dalrevel.elbenix.util;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a piece of work on the UI thread and waits for it, for worker threads that need views.
 */
public class UiThreadRunner {

    public interface Callback {
        void onDone();
    }

    private final Activity activity;
    private final Callback callback;
    private RuntimeException failure;
    private Error error;

    public UiThreadRunner(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Returns once onDone has finished. On the UI thread it runs at once. What onDone throws is
     * thrown here, in the waiting thread, as a direct call would.
     */
    public void runAndWait() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onDone();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onDone();
                } catch (RuntimeException ex) {
                    failure = ex;
                } catch (Error err) {
                    error = err;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return;
        }
        if (failure != null) {
            throw failure;
        }
        if (error != null) {
            throw error;
        }
    }
}
