/*
 * Drives MainActivity's playlist view: searching, playing a row in a chosen external app, and
 * playing it in the built-in VitamioPlayerFragment, whose stream requests go to the Backend
 * server. Stepping between channels works through the list fragment's arguments. A test sets next
 * or previous there and pops the player off the back stack, and the list is then expected to open
 * the neighbouring row. The last test shows the flag also acts when it is present from the start.
 */
package com.brivetor.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivetor.aiptv.mac.R;
import com.brivetor.mac.util.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/** The playlist view, settings and play. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest {

    @Rule
    public Backend backend = new Backend();

    private final Application app = RuntimeEnvironment.getApplication();

    private static String name(MainActivity main, int position) {
        return ((TextView) MainScreen.row(main, position, R.id.list_item_playlist_name)).getText().toString();
    }

    @Test
    public void listsTheSlotsFileAndSearchesByNameOrUrl() throws Exception {
        MainActivity main = MainScreen.startWithSlot0().get();
        MainScreen.open(main, R.id.playlist_1);
        assertEquals(3, MainScreen.list(main).getAdapter().getItemCount());
        assertEquals("News", name(main, 0));

        EditText search = main.findViewById(R.id.search_playlist);
        // Search ignores case and matches the stream URL as well as the name: SPORT finds Sport,
        // and En2.TS finds Films through its en2.ts URL.
        search.setText("SPORT");
        assertEquals(1, MainScreen.list(main).getAdapter().getItemCount());
        assertEquals("Sport", name(main, 0));
        search.setText("En2.TS");
        assertEquals("Films", name(main, 0));
        // Clearing the text brings back all three rows.
        search.setText("");
        assertEquals(3, MainScreen.list(main).getAdapter().getItemCount());
    }

    @Test
    public void aSavedPlayerAppPlaysTheRowInThatApp() throws Exception {
        MainActivity main = MainScreen.startWithSlot0().get();
        // buttons and packages pair by index; each saved choice must make the next row click start
        // ACTION_VIEW aimed at that package.
        int[] buttons = {R.id.radio_vlc, R.id.radio_mx, R.id.radio_bs, R.id.radio_perfect};
        String[] packages = {"org.videolan.vlc", "com.mxtech.videoplayer.ad", "com.bsplayer.bspandroid.free", "com.niklabs.pp"};

        for (int i = 0; i < buttons.length; i++) {
            MainScreen.open(main, R.id.settings);
            RadioButton button = main.findViewById(buttons[i]);
            button.setChecked(true);
            main.findViewById(R.id.btn_save_settings).performClick();
            // The stored playerApp value is the button's label, not a package name.
            assertEquals(button.getText().toString(), new PreferenceHelper(app).getString("playerApp"));

            MainScreen.open(main, R.id.playlist_1);
            // Row 1 is Films, hence the en2.ts ending checked below.
            MainScreen.row(main, 1).performClick();
            Intent play = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, play.getAction());
            assertEquals(packages[i], play.getPackage());
            assertTrue(play.getDataString().endsWith("/en2.ts"));
        }
    }

    @Test
    public void theBuiltinPlayerPlaysTheRowAndStepsToItsNeighbours() throws Exception {
        // Only fr1.ts and en2.ts are served; it3.ts is absent, so playing row 2 later ends in the
        // error toast.
        Files.write(backend.files().resolve("fr1.ts"), new byte[]{1});
        Files.write(backend.files().resolve("en2.ts"), new byte[]{2});
        MainActivity main = MainScreen.startWithSlot0().get();
        MainScreen.open(main, R.id.playlist_1);
        Fragment rows = MainScreen.shown(main);

        MainScreen.row(main, 0).performClick();
        MainScreen.idle();
        assertTrue(player(main).getArguments().getString("urlStream").endsWith("/fr1.ts"));
        View progress = main.findViewById(R.id.progress_bar);
        // The progress bar going GONE marks the stream as answered, so the step below does not
        // start while the first request is still pending.
        Backend.idleUntil(() -> progress.getVisibility() == View.GONE);

        // Popping returns to the list, which reads next from its arguments and moves on from the
        // last row played, from 0 to 1.
        rows.getArguments().putBoolean("next", true);
        main.getSupportFragmentManager().popBackStackImmediate();
        MainScreen.idle();
        assertTrue(player(main).getArguments().getString("urlStream").endsWith("/en2.ts"));

        // next is cleared first, or both flags would be set; previous then moves back from row 1
        // to row 0.
        rows.getArguments().putBoolean("next", false);
        rows.getArguments().putBoolean("previous", true);
        main.getSupportFragmentManager().popBackStackImmediate();
        MainScreen.idle();
        assertTrue(player(main).getArguments().getString("urlStream").endsWith("/fr1.ts"));

        // With both flags cleared, popping only shows the list again, so row 2 can be clicked.
        rows.getArguments().putBoolean("previous", false);
        main.getSupportFragmentManager().popBackStackImmediate();
        MainScreen.idle();
        MainScreen.row(main, 2).performClick();
        MainScreen.idle();
        // it3.ts is not served, so unexpected_error is shown and the progress bar is not set to
        // GONE.
        Backend.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.unexpected_error)));
        assertFalse(main.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    @Test
    public void argumentsGivenBeforeAttachingNeitherCrashNorStopAStep() throws Exception {
        MainActivity main = MainScreen.startWithSlot0().get();
        // Arguments given to a fragment that was never attached must not crash.
        new PlaylistFragment().setArguments(new Bundle());

        // A list whose arguments already hold next, before any row was played, starts the player
        // at row 0, fr1.ts.
        Bundle next = new Bundle();
        next.putString("playlistName", "news.m3u");
        next.putBoolean("next", true);
        PlaylistFragment rows = new PlaylistFragment();
        rows.setArguments(next);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, rows).commitNow();
        MainScreen.idle();
        assertTrue(player(main).getArguments().getString("urlStream").endsWith("/fr1.ts"));
    }

    private static VitamioPlayerFragment player(MainActivity main) {
        // The player is found by its tag; the cast fails if another fragment carries that tag.
        return (VitamioPlayerFragment) main.getSupportFragmentManager().findFragmentByTag("playlist_video_fragment");
    }
}
