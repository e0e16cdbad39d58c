package net.rentarex;

import android.content.Context;

import com.zaltavik.analysis.utils.DeviceInfoUtils;

import java.util.HashMap;
import java.util.Map;

import app.user.ChannelSdk;

/**
 * What the basic-data requests share: the data server, the app and device they ask for, and up
 * to two retries while the network is there.
 */
public abstract class BasicDataTask extends PosterTask {
    private final String path;
    private final String name;
    private final String value;

    /**
     * name and value are the one parameter of the request's own, or null when it has none.
     */
    protected BasicDataTask(String path, String name, String value) {
        this.path = path;
        this.name = name;
        this.value = value;
    }

    @Override
    public String getUrl() {
        return "https://data.example/v1/" + path;
    }

    @Override
    public Map getParams() {
        Context context = ChannelSdk.getInstance().getContext();
        Map<String, String> params = new HashMap<>();
        addParam(params, "appKey", ChannelSdk.getInstance().getConfig().appKey);
        addParam(params, "androidId", DeviceInfoUtils.getAndroidId(context));
        addParam(params, "pkg", DeviceInfoUtils.getPackageName(context));
        addParam(params, name, value);
        return params;
    }

    @Override
    public boolean allowsNullParams() {
        return false;
    }

    @Override
    public String getBody() {
        return "";
    }

    @Override
    public String getExtraHeader() {
        return "";
    }

    @Override
    public boolean shouldRetry() {
        return getRetryCount() < 2 && ChannelSdk.getInstance().isNetworkAvailable();
    }
}
