/*
 * Helpers that start MainActivity the way login does, with the MAC extra and slot 0 pointing at a
 * saved three-channel playlist, and that then drive and inspect it. startWithSlot0 writes news.m3u
 * through FileTransfer and records it under playlist_0 before building the activity, so the slot
 * exists when the activity is created. Every action is followed by idling the main looper, so
 * posted fragment work has run before a test looks at the views.
 */
package com.brivetor.mac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brivetor.aiptv.mac.R;
import com.brivetor.mac.util.FileTransfer;
import com.brivetor.mac.util.PreferenceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** MainActivity as SplashScreen opens it, with a playlist slot saved as a finished download leaves it. */
final class MainScreen {

    /**
     * Tests compare this exact string with what the activity shows, and the backend file names use
     * its form without colons.
     */
    static final String MAC = "00:0A:0B:0C:0D:0E";
    /** Three channels whose streams sit on the backend stand-in's download address. */
    static String news() {
        String streams = RuntimeEnvironment.getApplication().getString(R.string.download_playlist_request);
        // Line order matters to the tests: row 0 is News, row 1 Films, row 2 Sport, and the text
        // after the bar is the shown name.
        return "#EXTM3U\n"
                + "#EXTINF:-1,FR|News\n" + streams + "/fr1.ts\n"
                + "#EXTINF:-1,EN|Films\n" + streams + "/en2.ts\n"
                + "#EXTINF:-1,IT|Sport\n" + streams + "/it3.ts\n";
    }

    private MainScreen() {
    }

    static ActivityController<MainActivity> startWithSlot0() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        new FileTransfer(app).writeFile("news.m3u", news().getBytes(StandardCharsets.UTF_8));
        new PreferenceHelper(app).putString("playlist_0", "news.m3u");
        // setup drives create, start and resume, so the activity has read playlist_0 and built its
        // drawer before it is returned.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("mac", MAC)).setup();
        idle();
        return controller;
    }

    /** Picks a drawer entry, as a tap on it does. */
    static void open(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nvView)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(MainActivity main) {
        // Playlist, favorites and settings views are all expected under the tag playlist_fragment.
        return main.getSupportFragmentManager().findFragmentByTag("playlist_fragment");
    }

    static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.playlist_recycler_view);
    }

    static View row(MainActivity main, int position) {
        RecyclerView list = list(main);
        // A RecyclerView creates view holders only during layout. Measuring and laying out a fixed
        // 1000 by 2000 area first makes the top rows exist; otherwise
        // findViewHolderForAdapterPosition returns null and reading itemView throws.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static View row(MainActivity main, int position, int viewId) {
        return row(main, position).findViewById(viewId);
    }
}
