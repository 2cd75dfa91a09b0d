/*
 * Exercises MainActivity's playlist downloads against the Backend server. Tests put playlist files
 * in the server folder, named with the MAC without colons, a slot digit and a name. They then
 * start MainActivity with the MAC and poll the stored playlist_N preferences until the answers
 * arrive. onSuccess is also called directly, to check how a returned name of the form slot_file
 * decides the saved file and the slot. Refresh is driven through the drawer after the served files
 * change.
 */
package com.brivetor.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.android.volley.CacheDispatcher;
import com.brivetor.aiptv.mac.R;
import com.brivetor.mac.util.FileTransfer;
import com.brivetor.mac.util.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The first start's downloads, and refresh, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDownloadTest {

    @Rule
    public Backend backend = new Backend();

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceHelper prefs = new PreferenceHelper(app);

    /**
     * The folder is new for each test, so only files written here can be returned.
     */
    private void serve(String name, String content) throws Exception {
        Files.write(backend.files().resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("mac", MainScreen.MAC))
                .setup().get();
    }

    @Test
    public void firstStartDownloadsEachListedPlaylistIntoItsSlot() throws Exception {
        serve("000A0B0C0D0E-0-news.m3u", "#EXTM3U\n#EXTINF:-1,FR|News\nhttp://tv/news\n");
        serve("000A0B0C0D0E-2-films.m3u", "#EXTM3U\n#EXTINF:-1,EN|Films\nhttp://tv/films\n");

        start();
        // Both slots are awaited because the two downloads may finish in either order; waiting on
        // one would let the asserts race the other.
        Backend.idleUntil(() -> !prefs.getString("playlist_2").isEmpty() && !prefs.getString("playlist_0").isEmpty());

        assertEquals("000A0B0C0D0E-0-news.m3u", prefs.getString("playlist_0"));
        // No file was served with digit 1, so that slot stays empty: slots follow the digit in the
        // served name (-0- and -2-), not the count of files.
        assertEquals("", prefs.getString("playlist_1"));
        assertEquals("#EXTM3U\n#EXTINF:-1,EN|Films\nhttp://tv/films\n",
                new FileTransfer(app).readFile(prefs.getString("playlist_2")));
        assertEquals(app.getString(R.string.playlist_download_success), ShadowToast.getTextOfLatestToast());
        // Exactly one CacheDispatcher thread must exist after two downloads, so both requests went
        // through a single Volley queue.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count());
    }

    @Test
    public void aMacWithNoPlaylistsShowsTheNotFoundMessage() throws Exception {
        start();
        // No files are served for this MAC; waiting for any toast avoids a fixed delay before the
        // message is checked.
        Backend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.playlist_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("playlist_0"));
    }

    @Test
    public void aDownloadIsWrittenOnlyUnderASafeNameAndStoredOnlyForSlotsZeroToFour() throws Exception {
        MainActivity main = start();
        byte[] content = "#EXTM3U\n".getBytes(StandardCharsets.UTF_8);

        // Each name splits at the underscore into slot and file. An empty file name, an absolute
        // path and a path climbing with .. must each give the error toast, and fileList shows
        // nothing was written.
        for (String unsafe : new String[]{"0_", "1_/abs.m3u", "2_a/../../up.m3u"}) {
            main.onSuccess("url", content, unsafe);
            assertEquals(app.getString(R.string.playlist_download_error), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, app.fileList().length);

        // 7_late.m3u is saved as 7late.m3u, but 7 is outside 0 to 4, so no slot is set; a_x.m3u
        // sets no slot either.
        main.onSuccess("url", content, "7_late.m3u");
        main.onSuccess("url", content, "a_x.m3u");
        assertEquals("#EXTM3U\n", new FileTransfer(app).readFile("7late.m3u"));
        for (int slot = 0; slot < 5; slot++) {
            assertEquals("", prefs.getString("playlist_" + slot));
        }

        main.onSuccess("url", content, "4_last.m3u");
        // A slot in range stores the part after the underscore: 4_last.m3u gives last.m3u under
        // playlist_4.
        assertEquals("last.m3u", prefs.getString("playlist_4"));
    }

    @Test
    public void refreshClearsTheSlotsAndDownloadsThemAgain() throws Exception {
        serve("000A0B0C0D0E-0-news.m3u", "#EXTM3U\n#EXTINF:-1,FR|News\nhttp://tv/news\n");
        MainActivity main = start();
        Backend.idleUntil(() -> !prefs.getString("playlist_0").isEmpty());

        // The served set is swapped, with slot 0 removed and slot 3 added, so whatever refresh
        // stores can only come from new requests.
        Files.delete(backend.files().resolve("000A0B0C0D0E-0-news.m3u"));
        serve("000A0B0C0D0E-3-sport.m3u", "#EXTM3U\n#EXTINF:-1,IT|Sport\nhttp://tv/sport\n");
        MainScreen.open(main, R.id.refresh);

        // This is checked right after open and before waiting for answers, so refresh must clear
        // the slots at once, not when downloads return.
        assertEquals("", prefs.getString("playlist_0"));
        Backend.idleUntil(() -> !prefs.getString("playlist_3").isEmpty());
        assertEquals("000A0B0C0D0E-3-sport.m3u", prefs.getString("playlist_3"));
        // Slot 0 stays empty because nothing is served for it any more, so the old value was not
        // kept.
        assertTrue(prefs.getString("playlist_0").isEmpty());
    }
}
