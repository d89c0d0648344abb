package com.Mivolin.authorization;

import android.content.Context;
import android.content.SharedPreferences;

import com.Mivolin.App;
import com.Mivolin.model.authorization.User;

/**
 * Keeps one user: the login and the password hash the server sent (0x45).
 */
public class AuthorizationManager {

    private static final String TAG_LOG = "AuthorizationManager ";

    private static final String PREFERENCES = "1mAuthorizationPref";
    private static final String LOGIN = "userLogin";
    private static final String PASSWORD = "userPassword";

    private final Context context;

    public AuthorizationManager(Context context) {
        this.context = context;
    }

    /**
     * The user's password is stored as it is, so it must already be the hash.
     */
    public void setUser(User user) {
        SharedPreferences.Editor edit = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        edit.putString(LOGIN, user.getLogin());
        edit.putString(PASSWORD, user.getPassword());
        edit.commit();
    }

    /**
     * False when no user is stored; else User.equals (login ignoring case, equal password hash).
     */
    public boolean verifyUser(User user) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String login = pref.getString(LOGIN, null);
        String password = pref.getString(PASSWORD, null);
        if (login == null || password == null) {
            App.addLog(TAG_LOG + "verifyUser() no stored user");
            return false;
        }
        return new User(login, password, false).equals(user);
    }
}
