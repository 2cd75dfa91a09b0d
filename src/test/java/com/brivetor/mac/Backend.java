/*
 * Runs a BackendServer for each test that uses this JUnit rule, serving files from a fresh
 * temporary folder. before creates the folder, takes the port from the app's get_mac_request_url
 * string and starts the server. after stops the server and deletes the folder. Tests write files
 * into files() before the app asks for them, then call idleUntil to drain the main looper until
 * their condition holds.
 */
package com.brivetor.mac;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.brivetor.aiptv.mac.R;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The backend stand-in, started for each test in a fresh folder on the port that the app's own
 * address strings name, and a way to wait for Volley's answers, which arrive on the main looper.
 */
final class Backend extends ExternalResource {

    private final TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;

    Path files() {
        return folder.getRoot().toPath();
    }

    @Override
    protected void before() throws IOException {
        folder.create();
        String macUrl = RuntimeEnvironment.getApplication().getString(R.string.get_mac_request_url);
        // Taking the port from the app's own URL string means requests the app builds from its
        // resources reach this server unchanged.
        server = new BackendServer(Uri.parse(macUrl).getPort(), files());
        server.start();
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        folder.delete();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // fail throws AssertionError, so the loop ends there once fifteen seconds pass.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("no answer within 15 s");
            }
            // Each pass runs the work posted to the main looper, so callbacks delivered there can
            // change what done reports; the sleep gives network threads time to post them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
