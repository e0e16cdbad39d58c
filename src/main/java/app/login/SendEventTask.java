/*
 * Runs a sendEvent call on the SDK handler, its five arguments handed on in order.
 */
package app.login;

import java.util.Map;

class SendEventTask implements Runnable {

    final LoginManager manager;
    final String type;
    final String value;
    final String accountId;
    final String extInfoData;
    final Map<String, String> extraData;

    SendEventTask(LoginManager _manager, String _type, String _value, String _accountId, String _extInfoData,
            Map<String, String> _extraData) {
        manager = _manager;
        type = _type;
        value = _value;
        accountId = _accountId;
        extInfoData = _extInfoData;
        extraData = _extraData;
    }

    @Override
    public void run() {
        manager.loginWithParams(type, value, accountId, extInfoData, extraData);
    }
}
