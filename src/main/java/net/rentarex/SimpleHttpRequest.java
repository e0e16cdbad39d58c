package net.rentarex;

import com.zaltavik.analysis.utils.DeviceInfoUtil;

import java.util.Map;

import app.user.ChannelSdk;

/**
 * The SDK's own GET requests: a fixed URL, the params added before execute, and up to maxRetries
 * retries while the network is there.
 */
public class SimpleHttpRequest extends AbstractHttpRequest {
    private final String url;
    private final int maxRetries;

    public SimpleHttpRequest(String url, int maxRetries) {
        this.url = url;
        this.maxRetries = maxRetries;
    }

    @Override
    public String getUserAgent() {
        return DeviceInfoUtil.getUserAgent(ChannelSdk.getInstance().getContext());
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean shouldRetry() {
        return getRetryCount() < maxRetries && ChannelSdk.getInstance().isNetworkAvailable();
    }

    @Override
    public boolean allowNullParams() {
        return false;
    }

    @Override
    public Map getParams() {
        return params;
    }
}
