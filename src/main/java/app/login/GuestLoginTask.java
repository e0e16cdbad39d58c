/*
 * Runs a guestLogin call on the SDK handler as login type "guest", with no user id.
 */
package app.login;

class GuestLoginTask implements Runnable {

    final LoginManager manager;
    final String token;

    GuestLoginTask(LoginManager _manager, String _token) {
        manager = _manager;
        token = _token;
    }

    @Override
    public void run() {
        manager.loginInternal("guest", token, "");
    }
}
