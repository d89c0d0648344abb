/*
 * Holds login credentials, optionally hashing the password through Utils.getHash on construction,
 * and compares users by login ignoring case and by exact password string, logging each comparison
 * through App.addLog.
 */
package com.Mivolin.model.authorization;

import com.Mivolin.App;
import com.Mivolin.network.Utils;

public class User {

    private static final String TAG_LOG = "User ";

    private final String login;
    private final String password;


    /**
     * needHash true hashes the given password; false stores it as is, so users built from one
     * plain password with different flags are not equal.
     */
    public User(String login, String password, boolean needHash) {
        this.login = login;
        if (needHash)
            this.password = Utils.getHash(password);
        else
            this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof User) {
            User that = (User) object;
            App.addLog(TAG_LOG + getLogin().toLowerCase() + " compared to login " + that.getLogin().toLowerCase());
            // "Admin" matches "admin", but passwords must match exactly; a null login or password
            // throws NullPointerException.
            if (this.getLogin().toLowerCase().equals(that.getLogin().toLowerCase()) && this.getPassword().equals(that.getPassword())) {
                App.addLog(TAG_LOG + "result true");
                result = true;
            } else
                App.addLog(TAG_LOG + "result false");
        }
        return result;
    }
}
