/*
 * Runs an accountLogin call on the SDK handler as login type "account".
 */
package app.login;

class AccountLoginTask implements Runnable {

    final LoginManager manager;
    final String errorResponse;
    final String userId;

    AccountLoginTask(LoginManager _manager, String _errorResponse, String _userId) {
        manager = _manager;
        errorResponse = _errorResponse;
        userId = _userId;
    }

    @Override
    public void run() {
        manager.loginInternal("account", errorResponse, userId);
    }
}
