/*
 * Robolectric tests of the native subscription login reached from MainActivity, and of the OAuth
 * user lookup at launch, run against the local backend that prepareLaunch starts. The first test
 * walks the startup chain and answers the splash. It then drives the login screen through one
 * failed attempt and one successful attempt. The second test stores a token before launch and
 * waits for the user name to be filled in and saved.
 */
package com.sollario.infinity.activities;

import static com.sollario.infinity.TestSupport.idleUntil;
import static com.sollario.infinity.TestSupport.prepareLaunch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.fragments.NativeSubscriptionsFragment;
import com.sollario.thirdparty.oauth.OAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    @Before
    public void setUp() throws Exception {
        prepareLaunch();
    }

    @Test
    public void afterVerificationTheNativeLoginScreenLogsIn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        StartupChainTest.launch(controller);
        MainActivity main = controller.get();
        // A RESULT_OK from the splash moves MainActivity on, and it starts two activities for
        // result. The first is skipped here; the second is the login screen.
        shadowOf(main).receiveResult(new Intent(main, InfinitySplashscreenActivity.class), Activity.RESULT_OK, null);
        shadowOf(main).getNextStartedActivityForResult(); // data capture
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        // The test expects request code 784. The extra names the fragment that
        // FragmentHolderActivity loads for this intent.
        assertEquals(784, login.requestCode);
        assertEquals(NativeSubscriptionsFragment.class.getName(), login.intent.getStringExtra("loadThisFragment"));

        final FragmentHolderActivity screen = Robolectric.buildActivity(FragmentHolderActivity.class, login.intent).setup().get();
        assertEquals(main.getString(R.string.subs_actionBarTitle), screen.getTitle().toString());
        ((EditText) screen.findViewById(R.id.subs_username)).setText("single");
        ((EditText) screen.findViewById(R.id.subs_password)).setText("wrong");
        // With password "wrong", the backend rejects the login, and the screen stays open to show
        // the failure text.
        screen.findViewById(R.id.subs_loginButton).performClick();
        final TextView message = screen.findViewById(R.id.subs_message);
        // The answer comes back asynchronously, so the main looper is idled until the message view
        // has text, for at most ten seconds.
        idleUntil(() -> message.length() > 0);
        assertEquals(main.getString(R.string.subs_loginFailed), message.getText().toString());

        ((EditText) screen.findViewById(R.id.subs_password)).setText("pass2");
        // Same user with password "pass2": a successful login finishes the screen with RESULT_OK,
        // and the login manager then reports isLoggedIn.
        screen.findViewById(R.id.subs_loginButton).performClick();
        idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(((InfinityApplication) main.getApplication()).mSubscriptionManager.getLoginManager().isLoggedIn());
    }

    @Test
    public void aStoredOAuthTokenFetchesTheUserName() throws Exception {
        // mCurrentUser is static and survives earlier tests. Resetting it stops the wait below
        // from passing at once.
        OAuth.mCurrentUser = null;
        // The token is stored before the launch so that the launch finds it already saved.
        RuntimeEnvironment.getApplication().getSharedPreferences("oauth", 0).edit().putString("accessToken", "token-universal-7f3a").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Set asynchronously during startup. The test expects the backend to answer this token
        // with "universal", and that value to be saved under "user" as well.
        idleUntil(() -> OAuth.mCurrentUser != null);
        assertEquals("universal", OAuth.mCurrentUser);
        assertEquals("universal", RuntimeEnvironment.getApplication().getSharedPreferences("oauth", 0).getString("user", null));
    }
}
