/*
 * Checks the favorites view on a MainActivity started with slot 0 holding the three-channel news
 * playlist. Starring rows 0 and 2 lists News and Sport. Unstarring both empties the list, and it
 * stays empty after the activity is destroyed and a new one is started.
 */
package com.brivetor.mac;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.brivetor.aiptv.mac.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void starredRowsAreListedAndUnstarringEachEmptiesTheListForGood() throws Exception {
        ActivityController<MainActivity> controller = MainScreen.startWithSlot0();
        MainActivity main = controller.get();

        // Rows 0 and 2 of news() are News and Sport, which is why those names and that order are
        // expected below.
        MainScreen.open(main, R.id.playlist_1);
        MainScreen.row(main, 0, R.id.list_item_playlist_favorite).performClick();
        MainScreen.row(main, 2, R.id.list_item_playlist_favorite).performClick();

        MainScreen.open(main, R.id.favorite_playlist_items);
        assertEquals(2, MainScreen.list(main).getAdapter().getItemCount());
        assertEquals("News", ((TextView) MainScreen.row(main, 0, R.id.list_item_playlist_name)).getText().toString());
        assertEquals("Sport", ((TextView) MainScreen.row(main, 1, R.id.list_item_playlist_name)).getText().toString());

        MainScreen.row(main, 0, R.id.list_item_playlist_favorite).performClick();
        MainScreen.row(main, 1, R.id.list_item_playlist_favorite).performClick();
        // The view is opened again before counting, so the result comes from a fresh open and not
        // only from the rows just clicked.
        MainScreen.open(main, R.id.favorite_playlist_items);
        assertEquals(0, MainScreen.list(main).getAdapter().getItemCount());

        // A new activity built after destroy must also show an empty list, so the removals were
        // stored and not just held in the destroyed activity.
        controller.pause().stop().destroy();
        MainActivity restarted = MainScreen.startWithSlot0().get();
        assertEquals(0, MainScreen.list(restarted).getAdapter().getItemCount());
    }
}
