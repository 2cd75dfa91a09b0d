/*
 * Tests UploadPlaylistActivity, which fetches a playlist from a URL, saves it locally and uploads
 * it to the Backend server for the stored MAC and the chosen slot. upload fills in the URL, picks
 * spinner position 2 and presses the button. Tests then poll for a toast or for the activity
 * finishing. Success needs a stored mac; without one the error toast is shown and the activity
 * stays open.
 */
package com.brivetor.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;
import android.widget.Spinner;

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

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadPlaylistActivityTest {

    private static final String PLAYLIST = "#EXTM3U\n#EXTINF:-1,FR|News\nhttp://tv/news\n";

    @Rule
    public Backend backend = new Backend();

    private final Application app = RuntimeEnvironment.getApplication();

    private UploadPlaylistActivity upload(String url) {
        UploadPlaylistActivity activity = Robolectric.buildActivity(UploadPlaylistActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_playlist_url)).setText(url);
        ((Spinner) activity.findViewById(R.id.playlist_locations)).setSelection(2);
        activity.findViewById(R.id.btn_upload_playlist).performClick();
        return activity;
    }

    @Test
    public void fetchesSavesAndUploadsThePlaylistForTheStoredMacAndSlot() throws Exception {
        new PreferenceHelper(app).putString("mac", MainScreen.MAC);
        Files.write(backend.files().resolve("shared.m3u"), PLAYLIST.getBytes(StandardCharsets.UTF_8));
        String download = app.getString(R.string.download_playlist_request);

        UploadPlaylistActivity activity = upload(download + "/shared.m3u");
        // Finishing marks the end of the whole chain of fetch, save and upload.
        Backend.idleUntil(activity::isFinishing);

        assertEquals(app.getString(R.string.playlist_upload_success), ShadowToast.getTextOfLatestToast());
        assertEquals(PLAYLIST, new FileTransfer(app).readFile("playlist3.m3u"));
        // The server's list for this MAC is read directly over HTTP to confirm the upload reached
        // it, with slot 2, the MAC without colons and the saved name.
        HttpURLConnection list = (HttpURLConnection) new URL(
                app.getString(R.string.get_playlist_items_request) + "?mac=" + MainScreen.MAC).openConnection();
        assertEquals("[{\"playlist\":[\"2_000A0B0C0D0E-2-playlist3.m3u\"]}]",
                new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void aRefusedUploadShowsTheErrorAndStays() throws Exception {
        Files.write(backend.files().resolve("shared.m3u"), PLAYLIST.getBytes(StandardCharsets.UTF_8));

        UploadPlaylistActivity activity = upload(app.getString(R.string.download_playlist_request) + "/shared.m3u");
        Backend.idleUntil(() -> app.getString(R.string.playlist_upload_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void theUploadLeavesTheMainThreadFreeUntilItsAnswer() throws Exception {
        UploadPlaylistActivity activity = Robolectric.buildActivity(UploadPlaylistActivity.class).setup().get();
        // onSuccess must return before any toast is shown, so the upload does not block the main
        // thread; the error toast comes later because no mac is stored.
        activity.onSuccess("url", PLAYLIST.getBytes(StandardCharsets.UTF_8), "1_playlist2.m3u");
        assertNull(ShadowToast.getTextOfLatestToast());
        Backend.idleUntil(() -> app.getString(R.string.playlist_upload_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPlaylistThatCannotBeFetchedShowsAnError() throws Exception {
        // missing.m3u is not in the server folder, so the fetch fails and unexpected_error is
        // shown.
        upload(app.getString(R.string.download_playlist_request) + "/missing.m3u");
        Backend.idleUntil(() -> app.getString(R.string.unexpected_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
