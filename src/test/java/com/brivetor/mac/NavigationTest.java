/*
 * Runs one shared check of every drawer entry in two ways: through the NavigationView menu on a
 * phone-sized screen, and by clicking the views with the same ids on an xlarge screen. Opener
 * hides which way is used, so checkEntries states each expected outcome once. Those outcomes are
 * the header text, slot 1 showing news.m3u, slot 4 reporting not found, favorites, settings, and
 * upload starting UploadPlaylistActivity.
 */
package com.brivetor.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.brivetor.aiptv.mac.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private interface Opener {
        void open(int id);
    }

    private static void checkEntries(MainActivity main, Opener opener) {
        assertEquals("Your Mac Address\n" + MainScreen.MAC,
                ((TextView) main.findViewById(R.id.txtHeader)).getText().toString());

        // The playlist_1 entry shows the file saved under playlist_0 by startWithSlot0, so its
        // three channels are listed.
        opener.open(R.id.playlist_1);
        assertEquals("news.m3u", MainScreen.shown(main).getArguments().getString("playlistName"));
        assertEquals(3, MainScreen.list(main).getAdapter().getItemCount());

        // playlist_4 leads to a slot that was never filled, so only the not-found toast appears.
        opener.open(R.id.playlist_4);
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.playlist_not_found)));

        opener.open(R.id.favorite_playlist_items);
        assertEquals("favorites", MainScreen.shown(main).getArguments().getString("playlistName"));

        opener.open(R.id.settings);
        assertTrue(MainScreen.shown(main) instanceof SettingsFragment);

        // getNextStartedActivity takes the recorded intent off the queue, so this must stay the
        // only step that starts an activity.
        opener.open(R.id.upload_playlist);
        assertEquals(UploadPlaylistActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneDrawerEntriesOpenTheirViews() throws Exception {
        final MainActivity main = MainScreen.startWithSlot0().get();
        checkEntries(main, id -> MainScreen.open(main, id));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void xlargeMenuViewsOpenTheirViews() throws Exception {
        final MainActivity main = MainScreen.startWithSlot0().get();
        checkEntries(main, id -> {
            // On xlarge the entries are found as views in the activity and clicked directly, and
            // the looper is idled just as open does.
            main.findViewById(id).performClick();
            MainScreen.idle();
        });
    }
}
