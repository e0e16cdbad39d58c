/*
 * Runs a commonLogin call on the SDK handler: the caller's type, token and user id.
 */
package app.login;

class CommonLoginTask implements Runnable {

    final LoginManager manager;
    final String loginType;
    final String userId;
    final String loginToken;

    CommonLoginTask(LoginManager _manager, String _loginType, String _userId, String _loginToken) {
        manager = _manager;
        loginType = _loginType;
        userId = _userId;
        loginToken = _loginToken;
    }

    @Override
    public void run() {
        manager.loginInternal(loginType, loginToken, userId);
    }
}
