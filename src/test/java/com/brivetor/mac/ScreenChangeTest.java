/*
 * Checks how MainActivity places the player when the screen turns, on a phone and on an xlarge
 * screen. turn changes Robolectric's qualifiers, then passes a configuration change on, and the
 * tests keep using the activity they held before the turn. On a phone the player fills the content
 * area and landscape makes the window fullscreen; back must bring a list and portrait back. On
 * xlarge the player has its own pane, and landscape hides the menu and content panes until
 * portrait or back shows them again.
 */
package com.brivetor.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import com.brivetor.aiptv.mac.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Turning the screen and going back from the player. */
@RunWith(RobolectricTestRunner.class)
public class ScreenChangeTest {

    private static void turn(ActivityController<MainActivity> controller, String orientation) {
        // The qualifiers are set first so that the configuration passed on below already carries
        // the new orientation.
        RuntimeEnvironment.setQualifiers(orientation);
        controller.configurationChange();
        MainScreen.idle();
    }

    private static Fragment player(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("playlist_video_fragment");
    }

    private static boolean fullscreen(MainActivity main) {
        // Fullscreen is read from the window flags, so only FLAG_FULLSCREEN counts here, apart
        // from the action bar.
        return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void onAPhoneLandscapeGoesFullscreenAndBackRestoresTheList() throws Exception {
        ActivityController<MainActivity> controller = MainScreen.startWithSlot0();
        MainActivity main = controller.get();
        MainScreen.open(main, R.id.playlist_1);
        Fragment list = MainScreen.shown(main);
        MainScreen.row(main, 0).performClick();
        MainScreen.idle();
        // On a phone the player's view sits in flContent, the area the list used.
        assertEquals(R.id.flContent, ((View) player(main).getView().getParent()).getId());

        turn(controller, "+land");
        assertTrue(fullscreen(main));
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

        // After back the player is gone, and a different fragment object shows the same playlist,
        // so the list is created anew, not the old object shown again.
        main.onBackPressed();
        MainScreen.idle();
        assertNull(player(main));
        assertNotSame(list, MainScreen.shown(main));
        assertEquals("news.m3u", MainScreen.shown(main).getArguments().getString("playlistName"));
        assertFalse(fullscreen(main));
        assertTrue(main.getSupportActionBar().isShowing());
        // Back also restores portrait and the action bar, undoing what landscape set.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onXlargeThePlayerSitsBesideTheListAndTurningTogglesThePanes() throws Exception {
        ActivityController<MainActivity> controller = MainScreen.startWithSlot0();
        MainActivity main = controller.get();
        // On xlarge the playlist entry is clicked as a view instead of going through the drawer.
        main.findViewById(R.id.playlist_1).performClick();
        MainScreen.idle();
        MainScreen.row(main, 0).performClick();
        MainScreen.idle();
        // Here the player's parent is flVideo, leaving the list in flContent beside it.
        assertEquals(R.id.flVideo, ((View) player(main).getView().getParent()).getId());

        turn(controller, "+land");
        assertEquals(View.GONE, main.findViewById(R.id.linearMenus).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.flContent).getVisibility());
        turn(controller, "+port");
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearMenus).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.flContent).getVisibility());
        // Turned back to landscape so that back is tested from the state where both panes are
        // hidden.
        turn(controller, "+land");

        main.onBackPressed();
        MainScreen.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearMenus).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.flContent).getVisibility());
        assertNull(player(main));
    }
}
