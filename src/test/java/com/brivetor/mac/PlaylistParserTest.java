/*
 * Pins down PlaylistParser.parse and FileTransfer.readFile, the two steps that turn a slot's saved
 * file into rows. The first test traces one input through parse; the second shows that every line
 * ends up with a single newline.
 */
package com.brivetor.mac;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.brivetor.mac.playlist.PlaylistItem;
import com.brivetor.mac.util.FileTransfer;
import com.brivetor.mac.util.PlaylistParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The rules the playlist view rests on: how a slot's file is read and parsed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistParserTest {

    @Test
    public void splitsTitlesSkipsChunksWithoutHttpAndStopsAtAMalformedChunk() {
        // Traced: in the first chunk the comma inside tvg-name does not split it, and the text
        // after the bar is trimmed to News. Plain has no bar. The rtmp chunk has no http and is
        // skipped. Extra has an extra line, which stops parsing, so After is never read and two
        // items result.
        List<PlaylistItem> items = new PlaylistParser().parse("#EXTM3U\n"
                + "#EXTINF:-1 tvg-name=\"a,b\",FR| News \nhttp://tv/1\n"
                + "#EXTINF:-1,Plain\nhttp://tv/2\n"
                + "#EXTINF:-1,No stream\nrtmp://tv/3\n"
                + "#EXTINF:-1,Extra\n#EXTGRP:x\nhttp://tv/4\n"
                + "#EXTINF:-1,After\nhttp://tv/5\n");

        assertEquals(2, items.size());
        assertEquals("News", items.get(0).getName());
        assertEquals("http://tv/1", items.get(0).getUrl());
        assertEquals("Plain", items.get(1).getName());
    }

    @Test
    public void readFileEndsEveryLineWithANewline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileTransfer files = new FileTransfer(app);
        files.writeFile("crlf.m3u", "#EXTM3U\r\n#EXTINF:-1,A\r\nhttp://tv/a".getBytes(StandardCharsets.UTF_8));
        files.writeFile("empty.m3u", new byte[0]);

        // CR LF becomes LF, and the last line, which had no newline, gains one; an empty file
        // stays empty.
        assertEquals("#EXTM3U\n#EXTINF:-1,A\nhttp://tv/a\n", files.readFile("crlf.m3u"));
        assertEquals("", files.readFile("empty.m3u"));
    }
}
