/*
 * Robolectric tests of the push preference dialog, opened push notifications, page-view tracking
 * and geofences. They run against the local backend, whose push_registrations and tracking_hits
 * listings are read over HTTP. RecordingLocationManager replaces the location manager shadow for
 * this class so that proximity alerts can be inspected. Its alert list is static, and the geofence
 * test clears it before each phase. pushDialog launches MainActivity and returns the push question
 * it shows. The push tests then press Yes or No and check both the stored preference and the
 * registrations.
 */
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
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.sollario.infinity.R;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.stubs.push.PushTokenStandIn;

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
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushAndTrackingTest.RecordingLocationManager.class)
public class PushAndTrackingTest {
    /** Robolectric keeps no proximity alerts: this shadow records them under their intents. */
    @Implements(LocationManager.class)
    public static class RecordingLocationManager extends ShadowLocationManager {
        /**
         * Static, so tests read it without holding the shadow. Each entry pairs the intent used
         * for removal with a "latitude,longitude,radius" string such as "51.5033,-0.1195,200.0".
         */
        static final List<Map.Entry<PendingIntent, String>> alerts = new ArrayList<>();

        @Implementation
        protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
            alerts.add(Map.entry(intent, latitude + "," + longitude + "," + radius));
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent intent) {
            // Removes every alert registered with an equal PendingIntent. If several fences share
            // one intent, they all go at once.
            alerts.removeIf(alert -> alert.getKey().equals(intent));
        }

        /**
         * Keeps insertion order, so comparing with a List also checks the order in which fences
         * were added.
         */
        static List<String> fences() {
            List<String> fences = new ArrayList<>();
            for (Map.Entry<PendingIntent, String> alert : alerts) fences.add(alert.getValue());
            return fences;
        }
    }

    @Before
    public void setUp() throws Exception {
        prepareLaunch();
    }

    /**
     * Launches with the state that prepareLaunch set. The latest alert dialog must carry the push
     * preference message, or the assertion fails before any button is pressed.
     */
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
        // Registration is asynchronous, so the test polls the backend listing until it contains
        // this token.
        idleUntil(() -> registrations().contains("token=" + token));
        assertTrue(InfinityPushSDK.checkUserPreference(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void noInThePushDialogStoresNoWithoutRegistering() throws Exception {
        pushDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default of true shows that the false was actually written.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("pushPrefs", 0).getBoolean("userPreference", true));
        // Gives any stray registration time to reach the backend before checking that it is
        // absent.
        Thread.sleep(300);
        assertFalse(registrations().contains(PushTokenStandIn.getToken(RuntimeEnvironment.getApplication())));
    }

    /**
     * Wraps the checked exception so these helpers can be called inside BooleanSupplier lambdas,
     * which cannot throw it.
     */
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
        // The notification bundle travels as the pushNotification extra. Its viewId must reach
        // InfinityActivity as viewIdDownload.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("pushNotification", push);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch);
        StartupChainTest.launch(controller);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Other activities are started first, so the loop skips started intents until it reaches
        // InfinityActivity.
        while (!opened.getComponent().getClassName().equals(InfinityActivity.class.getName())) {
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("article", opened.getStringExtra("viewIdDownload"));
        // The opening is tracked as a pushOpened event. The home page view is tracked only after
        // the splash result, with its name URL-encoded as Reader%20Home%20Page.
        idleUntil(() -> trackingHits().contains("event=pushOpened"));

        MainActivity main = controller.get();
        shadowOf(main).receiveResult(new Intent(main, InfinitySplashscreenActivity.class), Activity.RESULT_OK, null);
        idleUntil(() -> trackingHits().contains("pageName=Reader%20Home%20Page"));
        assertEquals("Reader Home Page", main.omniture_pageName);
    }

    @Test
    public void geofencesAreAddedOnceTheConfigLoadsAgainAfterAResolutionAndRemovedByIntentOrId() throws Exception {
        // Clears alerts left by earlier tests, since the list is static.
        RecordingLocationManager.alerts.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> !RecordingLocationManager.alerts.isEmpty());
        // Both fences from the config, in this order. For example, the first is latitude 51.5033,
        // longitude -0.1195 and radius 200.
        List<String> fences = List.of("51.5033,-0.1195,200.0", "51.556,-0.2796,500.0");
        assertEquals(fences, RecordingLocationManager.fences());

        RecordingLocationManager.alerts.clear();
        // A cancelled 9000 result adds nothing. An OK result then adds both fences again.
        main.onActivityResult(9000, Activity.RESULT_CANCELED, null);
        assertTrue(RecordingLocationManager.alerts.isEmpty());
        main.onActivityResult(9000, Activity.RESULT_OK, null);
        assertEquals(fences, RecordingLocationManager.fences());

        RecordingLocationManager.alerts.clear();
        // An OK result on 786 also adds both fences again.
        main.onActivityResult(786, Activity.RESULT_OK, null);
        assertEquals(fences, RecordingLocationManager.fences());

        // Removal by id list with "fence-station", followed by an OK 9000 result, leaves only the
        // second fence. So that id belongs to the first fence.
        main.mGeofenceHelper.mRequestType = GeofenceUtils.REQUEST_TYPE.REMOVE;
        main.mGeofenceHelper.mRemoveType = GeofenceUtils.REMOVE_TYPE.LIST;
        main.mGeofenceHelper.mGeofenceIdsToRemove = List.of("fence-station");
        main.onActivityResult(9000, Activity.RESULT_OK, null);
        assertEquals(List.of(fences.get(1)), RecordingLocationManager.fences());
        // Switching to removal by intent and answering 9000 OK leaves no alerts at all.
        main.mGeofenceHelper.mRemoveType = GeofenceUtils.REMOVE_TYPE.INTENT;
        main.onActivityResult(9000, Activity.RESULT_OK, null);
        assertTrue(RecordingLocationManager.alerts.isEmpty());
    }
}
