package app.sdk.core.network.observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the requests that wait for the network and passes each connectivity change on to all of
 * them. ChannelSdk's connectivity receiver feeds it.
 */
public class RequestQueue implements NetworkCallback {
    private static final RequestQueue INSTANCE = new RequestQueue();
    private final List<NetworkCallback> callbacks = new CopyOnWriteArrayList<>();

    public static RequestQueue getInstance() {
        return INSTANCE;
    }

    public void register(NetworkCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregister(NetworkCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void onNetworkChanged(boolean available, boolean changed) {
        for (NetworkCallback callback : callbacks) {
            callback.onNetworkChanged(available, changed);
        }
    }
}
