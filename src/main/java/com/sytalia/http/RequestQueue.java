/*
 * Runs each added AdRequest on one of two worker threads and posts its result back through a
 * main-looper Handler. The pending set holds a request from add until its delivery, which lets
 * cancelAll reach requests that are still in flight.
 */
package com.sytalia.http;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Performs requests on worker threads and delivers their answers on the main thread.
 */
public class RequestQueue {
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every access locks this set; removal happens on the main thread after the worker has
     * finished.
     */
    private final Set<AdRequest<?>> pending = new HashSet<>();

    public <T> void add(final AdRequest<T> request) {
        synchronized (pending) {
            pending.add(request);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T response = null;
                AdError error = null;
                try {
                    // A thrown AdError is kept as the failure, and the answer stays null in that
                    // case.
                    response = request.perform();
                } catch (AdError e) {
                    error = e;
                }
                final T answer = response;
                final AdError failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (pending) {
                            pending.remove(request);
                        }
                        // The request leaves the set before delivery, so a later cancelAll no
                        // longer sees it; deliver itself drops the result if cancel came first.
                        request.deliver(answer, failure);
                    }
                });
            }
        });
    }

    /**
     * Cancels every pending request with this tag; none of them delivers anything after.
     */
    public void cancelAll(Object tag) {
        synchronized (pending) {
            for (AdRequest<?> request : pending) {
                // Tags are compared by identity, so the caller must pass the same object it set,
                // not an equal one.
                if (request.getTag() == tag) {
                    request.cancel();
                }
            }
        }
    }
}
