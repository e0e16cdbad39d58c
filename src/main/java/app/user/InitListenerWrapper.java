/*
 * Passes InitListener calls on to a delegate, except that isApkPromotion discards the delegate's
 * answer and always returns false, and doSomethingAfterInit does nothing and never reaches the
 * delegate.
 */
package app.user;

import com.zaltavik.analysis.sdk.api.InitListener;

/**
 * ------------------------------------
 * Desc ： 初始化回调监听包装类
 */


class InitListenerWrapper implements InitListener {

    final ChannelSdk channelSdk;
    final InitListener delegate;

    InitListenerWrapper(ChannelSdk channelSdk, InitListener delegate) {
        this.channelSdk = channelSdk;
        this.delegate = delegate;
    }

    @Override
    public boolean isApkPromotion() {
        delegate.isApkPromotion();
        return false;
    }

    @Override
    public void doBackgroundOnInting(String url, String params) {
        delegate.doBackgroundOnInting(url, params);
    }

    @Override
    public void doSomethingAfterInit(boolean isSuccess, String msg) {

    }
}
