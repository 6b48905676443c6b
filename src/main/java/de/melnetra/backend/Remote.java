/*
 * Holds one server value for the client thread. Backend calls loading and then loaded or failed
 * through deliver, and its logout calls clear. A failure keeps the old value and its load time, so
 * a view can still show that value.
 */
package de.melnetra.backend;

/**
 * The last value loaded from the server, whether a load runs and the last error. Changed and read
 * on the client thread only.
 */
public final class Remote<T> {

    private T value;
    private boolean loading;
    private String error;
    private long loadedAt;

    public T get() {
        return value;
    }

    public boolean isLoading() {
        return loading;
    }

    public String getError() {
        return error;
    }

    /** True when nothing was loaded yet or the value is older than {@code millis}. */
    public boolean isStale(long millis) {
        // Example: loadedAt 0 is stale for any positive limit; a value loaded 30 seconds ago is
        // fresh for a limit of 60000.
        return System.currentTimeMillis() - loadedAt > millis;
    }

    void loading() {
        loading = true;
    }

    void loaded(T value) {
        this.value = value;
        error = null;
        loading = false;
        loadedAt = System.currentTimeMillis();
    }

    void failed(String error) {
        this.error = error;
        loading = false;
    }

    void clear() {
        value = null;
        error = null;
        loading = false;
        loadedAt = 0;
    }
}
