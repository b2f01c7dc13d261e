package com.sollario.infinity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the stub backend once per run, and waits on the main looper for asynchronous work. */
public final class TestSupport {
    private TestSupport() {}

    public static synchronized void ensureBackend() throws Exception {
        if (backendUp()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process process = new ProcessBuilder(java, "stubs/backend/StubBackend.java").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long end = System.currentTimeMillis() + 30000;
        while (!backendUp()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("stub backend did not start");
            Thread.sleep(100);
        }
    }

    private static boolean backendUp() {
        try (Socket socket = new Socket("127.0.0.1", 8089)) {
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }

    /** What the stub backend keeps at a listing path, such as tracking_hits. */
    public static String backend(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089/" + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Static state outlives a test as it outlives an activity on a device: cancels the requests of
     * earlier tests, so none of their answers lands in this one, and forgets the push-suite and
     * tracking configs.
     */
    public static void resetProcessState() {
        RequestQueue queue = RequestQueueSingleton.getInstance().getRequestQueue();
        if (queue != null) {
            queue.cancelAll(request -> true);
            queue.stop();
        }
        InfinityApplication.setPushSuiteConfig(null);
        TrackingMinion.setHandler(null, null);
    }

    /** A launch with the privacy accepted, every permission granted and the stub backend up. */
    public static void prepareLaunch() throws Exception {
        ensureBackend();
        acceptPrivacy();
        grantAll();
        resetProcessState();
    }

    public static void acceptPrivacy() {
        RuntimeEnvironment.getApplication().getSharedPreferences("userPrivacyPrefs", 0).edit().putBoolean("acceptedPrivacy", true).commit();
    }

    public static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
