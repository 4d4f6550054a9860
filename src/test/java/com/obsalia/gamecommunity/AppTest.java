/*
 * Checks under Robolectric that the running App stores the login JSON under the "userInfo"
 * preference key when notified of a login. It also checks that registered listeners get the login
 * flag and a UserInfo parsed from that JSON, and that a logout removes the key while listeners are
 * still notified.
 */
package com.obsalia.gamecommunity;

import com.obsalia.gamecommunity.entity.UserInfo;
import com.obsalia.gamecommunity.listener.OnLoginStateChangeListener;
import com.obsalia.gamecommunity.utils.SPHelper;

import com.obsalia.gamecommunity.backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void setUp() {
        BackendServer.start();
    }

    @Test
    public void loginNotifySavesAndClearsUserInfoAndReachesListeners() {
        App app = (App) RuntimeEnvironment.getApplication();
        // App.getInstance must return the very object Robolectric created as the application.
        assertSame(app, App.getInstance());
        final List<Boolean> states = new ArrayList<>();
        final List<UserInfo> users = new ArrayList<>();
        app.addLoginStateChangeListener(new OnLoginStateChangeListener() {
            @Override
            public void onLoginStateChanger(boolean bLogin, UserInfo userInfo) {
                states.add(bLogin);
                users.add(userInfo);
            }
        });
        // The whole response string is stored, code included, while only content's uid and
        // nickname reach the UserInfo the listener gets.
        String json = "{\"code\":1,\"content\":{\"uid\":\"42\",\"nickname\":\"小明\"}}";

        app.notifyLoginStateChangeListener(true, json);
        assertEquals(json, SPHelper.readString(app, "userInfo"));
        assertEquals("42", users.get(0).getUid());
        assertEquals("小明", users.get(0).getNickName());

        // A logout with an empty string removes the key instead of saving "", and the listener is
        // called again, so states ends as true then false.
        app.notifyLoginStateChangeListener(false, "");
        assertFalse(SPHelper.hasString(app, "userInfo"));
        assertEquals(2, states.size());
        assertTrue(states.get(0));
        assertFalse(states.get(1));
    }
}
