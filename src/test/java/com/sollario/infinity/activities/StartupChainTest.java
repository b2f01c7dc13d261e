/*
 * Robolectric tests of the startup chain in MainActivity against the local backend: splash,
 * template download, data capture, edition cleanup and waiting for the network. The other suites
 * reuse launch. It sets MainActivity up and expects a splash started for result with code 782. It
 * then runs that splash and waits until the template fragment has an active template. The tests
 * then read fields of MainActivity and InfinityApplication and feed activity results in. They also
 * check folders under filesDir/pdfs and the preferences that are read at start.
 */
package com.sollario.infinity.activities;

import static com.sollario.infinity.TestSupport.idleUntil;
import static com.sollario.infinity.TestSupport.prepareLaunch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.sollario.infinity.InfinityApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartupChainTest {
    @Before
    public void setUp() throws Exception {
        prepareLaunch();
    }

    /** Launches MainActivity and runs the chain to completeSetup; returns the splash it started. */
    static ActivityController<InfinitySplashscreenActivity> launch(ActivityController<MainActivity> controller) throws Exception {
        final MainActivity main = controller.setup().get();
        ShadowActivity.IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(782, splash.requestCode);
        assertEquals(InfinitySplashscreenActivity.class.getName(), splash.intent.getComponent().getClassName());
        // The splash is built from the exact intent MainActivity made, so it sees the same extras.
        ActivityController<InfinitySplashscreenActivity> splashController = Robolectric.buildActivity(InfinitySplashscreenActivity.class, splash.intent).setup();
        // Templates load asynchronously, so this polls the main looper for at most ten seconds.
        idleUntil(() -> main.templateFragment != null && main.templateFragment.activeTemplate != null);
        return splashController;
    }

    @Test
    public void chainShowsHomeAndDismissesTheSplash() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        final InfinitySplashscreenActivity splash = launch(controller).get();
        MainActivity main = controller.get();
        // The test expects the root template "home", and two purchase options from the backend's
        // purchase data.
        assertEquals("home", main.templateFragment.activeTemplate.rootIdentifier);
        InfinityApplication application = (InfinityApplication) main.getApplication();
        assertEquals(2, application.purchaseOptions.size());
        assertTrue(application.mOmnitureHandler != null);
        // The splash finishes on its own once the chain completes. By then, the template at
        // splashUrl is cached.
        idleUntil(splash::isFinishing);
        assertTrue(application.cachedTemplates.containsKey(application.splashUrl));
    }

    @Test
    public void withTheFakeSplashCachedTheProjectDownloaderStartsTheRealSplash() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        launch(first);
        // The first launch leaves a fake splash behind. Waiting on doesFakeSplashExist makes sure
        // the second launch finds it.
        idleUntil(first.get()::doesFakeSplashExist);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the second launch a project downloader is created and usingFakeSplash is false. The
        // real splash is still started with code 782.
        idleUntil(() -> main.projectDownloader != null);
        assertFalse(main.usingFakeSplash);
        ShadowActivity.IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(782, splash.requestCode);
        assertEquals(InfinitySplashscreenActivity.class.getName(), splash.intent.getComponent().getClassName());
    }

    @Test
    public void afterTheSplashDataCaptureOpensWithTheUrlsViewAndSize() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        launch(controller);
        MainActivity main = controller.get();
        // A RESULT_OK from the splash gives the template view a second child. It also starts data
        // capture in InfinityActivity with code 783, passing width 300 and height 400 as strings.
        shadowOf(main).receiveResult(new Intent(main, InfinitySplashscreenActivity.class), Activity.RESULT_OK, null);
        assertEquals(2, ((ViewGroup) main.templateFragment.getView()).getChildCount());
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(783, capture.requestCode);
        assertEquals(InfinityActivity.class.getName(), capture.intent.getComponent().getClassName());
        assertEquals("300", capture.intent.getStringExtra("width"));
        assertEquals("400", capture.intent.getStringExtra("height"));
        final InfinityActivity screen = Robolectric.buildActivity(InfinityActivity.class, capture.intent).setup().get();
        // Data capture shows the datacapture template. The article template then also lands in the
        // application cache.
        idleUntil(() -> screen.templateFragment.activeTemplate != null);
        assertEquals("datacapture", screen.templateFragment.activeTemplate.rootIdentifier);
        idleUntil(() -> ((InfinityApplication) main.getApplication()).cachedTemplates.containsKey("article"));
    }

    @Test
    public void result775FromAnyScreenClosesTheApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Result code 775 on request 784 is enough to make MainActivity finish.
        main.onActivityResult(784, 775, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void anUnfinishedEditionIsDeletedOnStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An edition folder under pdfs/<publication>/<edition>, whose guid is recorded in
        // DownloadState as EditionGuid, is removed on launch together with that key.
        File unfinished = new File(context.getFilesDir(), "pdfs/pub-news-0001/ed-news-1115");
        assertTrue(unfinished.mkdirs());
        context.getSharedPreferences("DownloadState", 0).edit().putString("EditionGuid", "ed-news-1115").commit();
        launch(Robolectric.buildActivity(MainActivity.class));
        assertFalse(unfinished.exists());
        assertFalse(context.getSharedPreferences("DownloadState", 0).contains("EditionGuid"));
    }

    @Test
    public void cacheIntervalPrunesOldAndUnlistedEditions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File pdfs = new File(context.getFilesDir(), "pdfs");
        // Keeps editions of the last N days: N reaches back past 01/12/2026 but not to 15/11/2026.
        long dayMillis = 24L * 3600 * 1000;
        // Counts whole days since the reference day; integer division drops any partial day.
        // Adding 2 reaches just past that day. For example, 5 whole days gives CacheInterval 7,
        // which keeps editions up to 7 days old.
        long since = (System.currentTimeMillis() - new java.text.SimpleDateFormat("dd/MM/yyyy").parse("01/12/2026").getTime()) / dayMillis;
        context.getSharedPreferences("CacheOptions", 0).edit().putInt("CacheInterval", (int) since + 2).commit();
        // Folders created before the launch. The kept pair must survive, and the gone pair, one of
        // them ed-unlisted, must be removed by the launch.
        String[] kept = { "pub-news-0001/ed-news-1201", "pub-sport-0002/ed-sport-1210" };
        String[] gone = { "pub-news-0001/ed-news-1001", "pub-news-0001/ed-unlisted" };
        for (String name : kept) assertTrue(new File(pdfs, name).mkdirs());
        for (String name : gone) assertTrue(new File(pdfs, name).mkdirs());
        launch(Robolectric.buildActivity(MainActivity.class));
        for (String name : kept) assertTrue(name, new File(pdfs, name).exists());
        for (String name : gone) assertFalse(name, new File(pdfs, name).exists());
    }

    @Test
    public void offlineTheDownloadersWaitForTheNetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Remembered so the network can be restored later in the test.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        // With no active network, each downloader registers a receiver instead of downloading, so
        // no template fragment appears.
        main.downloadConfig();
        assertTrue(main.purchasesDownloader.receiverRegistered);
        assertTrue(main.projectDownloader.receiverRegistered);
        assertTrue(main.templateFragment == null);

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Restores the network and broadcasts CONNECTIVITY_ACTION, which resumes the chain. Once
        // the project downloader proceeds, it unregisters its receiver.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> main.templateFragment != null && main.templateFragment.activeTemplate != null);
        assertFalse(main.projectDownloader.receiverRegistered);
        controller.destroy();
    }
}
