package com.brivetor.mac;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.brivetor.aiptv.mac.R;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The backend stand-in, started on the port that the app's own address strings name, and a way to
 * wait for Volley's answers, which arrive on the main looper.
 */
final class Backend {

    private Backend() {
    }

    static BackendServer start(Path folder) throws IOException {
        String macUrl = RuntimeEnvironment.getApplication().getString(R.string.get_mac_request_url);
        BackendServer server = new BackendServer(Uri.parse(macUrl).getPort(), folder);
        server.start();
        return server;
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("no answer within 15 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
