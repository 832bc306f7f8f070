package com.sytalia.http;

/**
 * A request that a RequestQueue performs off the main thread. Its answer, or its error, is
 * delivered on the main thread unless the request was cancelled first.
 */
public abstract class AdRequest<T> {
    private final Listener<T> listener;
    private final ErrorListener errorListener;
    private Object tag;
    private volatile boolean canceled;

    protected AdRequest(Listener<T> listener, ErrorListener errorListener) {
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * Runs on a worker thread.
     */
    protected abstract T perform() throws AdError;

    public void setTag(Object tag) {
        this.tag = tag;
    }

    Object getTag() {
        return tag;
    }

    void cancel() {
        canceled = true;
    }

    void deliver(T response, AdError error) {
        if (canceled) {
            return;
        }
        if (error != null) {
            errorListener.onErrorResponse(error);
        } else {
            listener.onResponse(response);
        }
    }

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(AdError error);
    }
}
