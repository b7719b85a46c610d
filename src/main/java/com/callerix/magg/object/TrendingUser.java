/*
 * Pairs a user, fixed at construction, with an optional page that setPage may fill later.
 */
package com.callerix.magg.object;

import java.io.Serializable;

/**
 * A popular user with, when the server sends one, a page of theirs to show. page may be null.
 */
public class TrendingUser implements Serializable {
    public User user;
    public Page page;

    public TrendingUser(User user) {
        this.user = user;
    }

    public void setPage(Page page) {
        this.page = page;
    }
}
