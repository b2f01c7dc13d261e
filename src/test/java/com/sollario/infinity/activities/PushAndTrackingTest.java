package com.sollario.infinity.activities;

import static com.sollario.infinity.TestSupport.backend;
import static com.sollario.infinity.TestSupport.idleUntil;
import static com.sollario.infinity.TestSupport.prepareLaunch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.infinity.push.PushSuiteConfig;
import com.sollario.stubs.push.PushTokenStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushAndTrackingTest.RecordingLocationManager.class)
public class PushAndTrackingTest {
    /** Robolectric keeps no proximity alerts: this shadow records them. */
    @Implements(LocationManager.class)
    public static class RecordingLocationManager extends ShadowLocationManager {
        static final List<String> alerts = new ArrayList<>();

        @Implementation
        protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
            alerts.add(latitude + "," + longitude + "," + radius);
        }
    }

    @Before
    public void setUp() throws Exception {
        prepareLaunch();
    }

    private AlertDialog pushDialog() {
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_push_preference), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void yesInThePushDialogRegistersTheToken() throws Exception {
        pushDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String token = PushTokenStandIn.getToken(RuntimeEnvironment.getApplication());
        idleUntil(() -> registrations().contains("token=" + token));
        assertTrue(InfinityPushSDK.checkUserPreference(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void noInThePushDialogStoresNoWithoutRegistering() throws Exception {
        pushDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("pushPrefs", 0).getBoolean("userPreference", true));
        Thread.sleep(300);
        assertFalse(registrations().contains(PushTokenStandIn.getToken(RuntimeEnvironment.getApplication())));
    }

    private static String registrations() {
        try {
            return backend("push_registrations");
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    private static String trackingHits() {
        try {
            return backend("tracking_hits");
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void anOpenedPushOpensItsViewAndIsTrackedWithThePageView() throws Exception {
        Bundle push = new Bundle();
        push.putString("viewId", "article");
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("pushNotification", push);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch);
        StartupChainTest.launch(controller);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!opened.getComponent().getClassName().equals(InfinityActivity.class.getName())) {
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("article", opened.getStringExtra("viewIdDownload"));
        idleUntil(() -> trackingHits().contains("event=pushOpened"));

        MainActivity main = controller.get();
        shadowOf(main).receiveResult(new Intent(main, InfinitySplashscreenActivity.class), Activity.RESULT_OK, null);
        idleUntil(() -> trackingHits().contains("pageName=Reader%20Home%20Page"));
        assertEquals("Reader Home Page", main.omniture_pageName);
    }

    @Test
    public void geofencesAreAddedAgainAfterAResolutionAndOnStartOver() throws Exception {
        InfinityApplication.setPushSuiteConfig(new PushSuiteConfig(new JSONObject(
                "{\"geofences\":[{\"id\":\"a\",\"latitude\":51.5,\"longitude\":-0.1,\"radius\":200}]}")));
        RecordingLocationManager.alerts.clear();
        // Offline, so that the project config does not replace this push-suite config meanwhile.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("51.5,-0.1,200.0"), RecordingLocationManager.alerts);

        RecordingLocationManager.alerts.clear();
        main.onActivityResult(9000, Activity.RESULT_CANCELED, null);
        assertTrue(RecordingLocationManager.alerts.isEmpty());
        main.onActivityResult(9000, Activity.RESULT_OK, null);
        assertEquals(List.of("51.5,-0.1,200.0"), RecordingLocationManager.alerts);

        RecordingLocationManager.alerts.clear();
        main.onActivityResult(786, Activity.RESULT_OK, null);
        assertEquals(List.of("51.5,-0.1,200.0"), RecordingLocationManager.alerts);
    }
}
