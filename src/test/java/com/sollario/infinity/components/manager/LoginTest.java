/*
 * Drives Infinity_LoginManager against a local HTTP server on port 8089, checking what each login
 * answer does to the manager's subscription map, to its logged-in state and to the application's
 * MPP and globe-user fields. setUp calls ensureBackend and resetProcessState, points the
 * request-queue singleton at the app's cache directory and takes the login manager from the
 * application's subscription manager. login() and the PassFailListener in the second test turn the
 * asynchronous callbacks into a single string that idleUntil waits for.
 */
package com.sollario.infinity.components.manager;

import static com.sollario.infinity.TestSupport.ensureBackend;
import static com.sollario.infinity.TestSupport.idleUntil;
import static com.sollario.infinity.TestSupport.resetProcessState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private InfinityApplication application;
    private Infinity_LoginManager manager;

    @Before
    public void setUp() throws Exception {
        ensureBackend();
        resetProcessState();
        application = (InfinityApplication) RuntimeEnvironment.getApplication();
        // mppLogout sends through this singleton's queue, and the second test's offline swap
        // relies on that.
        RequestQueueSingleton.getInstance().initializeQueue(application.getCacheDir().getPath());
        manager = (Infinity_LoginManager) application.mSubscriptionManager.getLoginManager();
    }

    /** Logs in against the stub backend; returns "success" or the failure message. */
    static String login(Infinity_LoginManager manager, String username, String password) throws Exception {
        // A one-slot array lets the anonymous listener hand its result back, because a captured
        // local must be effectively final.
        final String[] outcome = new String[1];
        manager.login("http://localhost:8089/login.aspx", username, password, new PS_LoginManager.LoginListener() {
            @Override
            public void success() {
                outcome[0] = "success";
            }

            @Override
            public void failure(String message) {
                outcome[0] = "failure:" + message;
            }
        });
        // Waits until one of the two callbacks has filled the slot, then returns "success" or
        // "failure:" followed by the message.
        idleUntil(() -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void loginAnswersSetTheSubscriptionsAndFlags() throws Exception {
        assertEquals("success", login(manager, "universal", "pass1"));
        // A universal account is stored under PS_LoginManager.UNIVERSAL_SUB, carrying the end date
        // from the answer.
        assertEquals("31/12/2030", manager.get(PS_LoginManager.UNIVERSAL_SUB).endDate);
        assertTrue(manager.isLoggedIn());

        // A second login replaces the map rather than adding to it: after "single", only the one
        // entry pub-news-0001 is left.
        assertEquals("success", login(manager, "single", "pass2"));
        assertEquals(1, manager.size());
        assertTrue(manager.containsKey("pub-news-0001"));

        // A wrong password reports the failure text "Login was unsuccessful." and also clears the
        // earlier state: the map empties and isLoggedIn turns false.
        assertEquals("failure:Login was unsuccessful.", login(manager, "single", "wrong"));
        assertTrue(manager.isEmpty());
        assertFalse(manager.isLoggedIn());

        assertEquals("success", login(manager, "mppuser", "pass3"));
        assertTrue(application.isMppEnabled);
        String guid = application.mppGuid;
        assertNotNull(guid);
        // Nulling the GUID before calling restoreMppGuid shows that the GUID from the login was
        // stored and is read back unchanged.
        application.mppGuid = null;
        application.restoreMppGuid();
        assertEquals(guid, application.mppGuid);

        assertEquals("success", login(manager, "globe", "pass4"));
        assertTrue(application.isBostonGlobeEnabled);
        assertEquals("bg-globe", application.mBostonGlobeUserId);
        assertTrue(manager.isLoggedIn());
        assertEquals("globe", manager.getLogin().username);
        // The stored login is expected to keep the username but not the password.
        assertNull(manager.getLogin().password);

        // A restart leaves the in-memory flags cleared; the stored BostonGlobe login holds.
        application.isBostonGlobeEnabled = false;
        application.mBostonGlobeUserId = null;
        application.restoreBostonGlobeLogin();
        assertEquals("bg-globe", application.mBostonGlobeUserId);
        assertTrue(manager.isLoggedIn());
        assertEquals("globe", manager.getLogin().username);

        manager.logout();
        assertFalse(manager.isLoggedIn());
        assertEquals("success", login(manager, "universal", "pass1"));
        // After the logout and a universal login, the restore call must not bring back the "globe"
        // user, so the login shown stays "universal".
        application.restoreBostonGlobeLogin();
        assertTrue(manager.isLoggedIn());
        assertEquals("universal", manager.getLogin().username);
    }

    @Test
    public void mppLogoutClearsTheGuidOnlyWhenTheServerConfirms() throws Exception {
        assertEquals("success", login(manager, "mppuser", "pass3"));
        // The same slot is reused for every mppLogout call, so it is set back to null before each
        // call and its wait.
        final String[] outcome = new String[1];
        Listeners.PassFailListener listener = new Listeners.PassFailListener() {
            @Override
            public void success() {
                outcome[0] = "success";
            }

            @Override
            public void failure() {
                outcome[0] = "failure";
            }
        };
        // A GUID from a fresh mppuser login is accepted by the server, so success is reported and
        // the application's GUID is cleared.
        manager.mppLogout(listener);
        idleUntil(() -> outcome[0] != null);
        assertEquals("success", outcome[0]);
        assertNull(application.mppGuid);

        // A GUID the server never issued is refused, so failure is reported and the local GUID is
        // left as it was.
        application.mppGuid = "never-issued";
        outcome[0] = null;
        manager.mppLogout(listener);
        idleUntil(() -> outcome[0] != null);
        assertEquals("failure", outcome[0]);
        assertEquals("never-issued", application.mppGuid);

        // A request that fails on the network is reported as a failure too.
        Field queue = RequestQueueSingleton.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        Object online = queue.get(RequestQueueSingleton.getInstance());
        RequestQueue offline = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack(url -> null)));
        // start() launches the queue's dispatcher threads; without it the request would never be
        // handled and no callback would come.
        offline.start();
        queue.set(RequestQueueSingleton.getInstance(), offline);
        outcome[0] = null;
        manager.mppLogout(listener);
        idleUntil(() -> outcome[0] != null);
        assertEquals("failure", outcome[0]);
        assertEquals("never-issued", application.mppGuid);
        // Stopping the offline queue before putting the original back ends its dispatcher threads.
        offline.stop();
        queue.set(RequestQueueSingleton.getInstance(), online);

        assertEquals("success", login(manager, "universal", "pass1"));
        // A null listener is accepted, and the logout still takes effect without any wait: the
        // assertions right after it already see the manager logged out with an empty map.
        manager.mppLogout(null);
        assertFalse(manager.isLoggedIn());
        assertTrue(manager.isEmpty());
    }
}
