/*
 * Holds one static login listener; setting a new one replaces the old, and getLoginListener
 * returns null until the first set.
 */
package com.zaltavik.account;

/**
 * Holds the game's listener for login trace results.
 */
public class ALYLogin {
    public interface LoginListener {
        void onSuccess(String type);

        void onFail(String type, String msg);
    }

    private static LoginListener loginListener;

    public static LoginListener getLoginListener() {
        return loginListener;
    }

    public static void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }
}
