/*
 * Runs a portalLogin call on the SDK handler as login type "portal": the password is the token
 * and the account id the user id.
 */
package app.login;

class PortalLoginTask implements Runnable {

    final LoginManager manager;
    final String password;
    final String accountId;

    PortalLoginTask(LoginManager _manager, String _password, String _accountId) {
        manager = _manager;
        password = _password;
        accountId = _accountId;
    }

    @Override
    public void run() {
        manager.loginInternal("portal", password, accountId);
    }
}
