/*
 * Pairs a User with a token string in one Serializable value, both set by the constructor.
 */
package com.callerix.magg.object;

import java.io.Serializable;

public class LoginInfo implements Serializable {
    public User user;
    public String token;

    public LoginInfo(User user, String token) {
        this.user = user;
        this.token = token;
    }
}
