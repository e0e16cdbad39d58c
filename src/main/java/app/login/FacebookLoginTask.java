/*
 * Runs a facebookLogin call on the SDK handler as login type "facebook".
 */
package app.login;

class FacebookLoginTask implements Runnable {

    final LoginManager manager;
    final String errorResponse;
    final String userId;

    FacebookLoginTask(LoginManager _manager, String _errorResponse, String _userId) {
        manager = _manager;
        errorResponse = _errorResponse;
        userId = _userId;
    }

    @Override
    public void run() {
        manager.loginInternal("facebook", errorResponse, userId);
    }
}
