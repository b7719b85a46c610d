/*
 * Checks the order and contents of InfoSaver's stored account list. Each test first clears
 * InfoSaver's static instance through reflection so getInstance builds a new saver. It then adds
 * and removes logins built with only a user code and a token, and reads the list back as
 * code:token pairs.
 */
package com.callerix.magg.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.callerix.magg.object.LoginInfo;
import com.callerix.magg.object.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class InfoSaverTest {
    private InfoSaver saver;

    @Before
    public void setUp() throws Exception {
        // The field is private, hence reflection; nulling it means getInstance cannot return the
        // saver an earlier test created.
        Field instance = InfoSaver.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        saver = InfoSaver.getInstance(RuntimeEnvironment.getApplication());
    }

    private static LoginInfo login(String code, String token) {
        User user = new User();
        user.code = code;
        return new LoginInfo(user, token);
    }

    private ArrayList<String> codes() {
        ArrayList<String> codes = new ArrayList<>();
        for (LoginInfo info : saver.getUsers()) {
            codes.add(info.user.code + ":" + info.token);
        }
        return codes;
    }

    @Test
    public void addUserMovesAnExistingAccountToTheFrontWithItsNewToken() {
        saver.addUser(login("c", "t1"));
        saver.addUser(login("b", "t1"));
        saver.addUser(login("a", "t1"));
        saver.addUser(login("b", "t2"));
        // Trace: c, b and a each go in front, giving a, b, c. Adding b again with t2 moves it to
        // the front with the new token.
        assertEquals("[b:t2, a:t1, c:t1]", codes().toString());

        // the first account added again keeps its stored login
        saver.addUser(login("b", "t3"));
        // b:t3 is dropped, because the account that is already first keeps t2.
        assertEquals("[b:t2, a:t1, c:t1]", codes().toString());
    }

    @Test
    public void removeUserDropsOnlyThatAccount() {
        // Removing from an empty list does nothing and does not throw.
        saver.removeUser(login("x", "t").user);
        assertTrue(saver.getUsers().isEmpty());
        saver.addUser(login("a", "t"));
        saver.addUser(login("b", "t"));
        // Only the user is passed, so accounts are matched by code; the token of the login built
        // here plays no part.
        saver.removeUser(login("a", "other").user);
        assertEquals("[b:t]", codes().toString());
        saver.removeUser(login("z", "t").user);
        assertEquals("[b:t]", codes().toString());
    }
}
