package app.sdk.core.network.observer;

/**
 * Hears connectivity changes through RequestQueue.
 */
public interface NetworkCallback {
    /**
     * @param available whether a network is connected now
     * @param changed   whether that differs from the state seen before
     */
    void onNetworkChanged(boolean available, boolean changed);
}
