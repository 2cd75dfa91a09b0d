/*
 * Turns M3U text into PlaylistItem objects, reading each entry's title as "language|name" and the
 * line after it as the URL.
 */
package com.brivetor.mac.util;

import com.brivetor.mac.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

public class PlaylistParser {

    /**
     * PARSE M3U
     *
     * @return the parsed playlist items
     */
    public List<PlaylistItem> parse(String m3uContent) {
        List<PlaylistItem> itemList = new ArrayList<>();
        m3uContent = m3uContent.replaceAll("#EXTM3U", "").trim();

        // Since . does not match line ends, each chunk starts after the last comma of an EXTINF
        // line; chunks without http, such as the empty one before the first entry, are skipped.
        String[] singleItems = m3uContent.split("#EXTINF.*,");

        PlaylistItem playlistItem;

        for (String item : singleItems) {
            if (item.contains("http")) {
                String[] itemSplit = item.split("\n");

                if (itemSplit.length != 2)
                    return itemList;

                String[] channelSplit = itemSplit[0].split("\\|");

                int languageIndex = 0;
                int channelNameIndex = 1;

                // For example, "EN|News" gives language EN and name News; without exactly one
                // pipe, the first segment fills both language and name.
                if (channelSplit.length == 2) {
                    playlistItem = new PlaylistItem(channelSplit[languageIndex], channelSplit[channelNameIndex].trim(), itemSplit[1]);
                    itemList.add(playlistItem);
                } else {
                    playlistItem = new PlaylistItem(channelSplit[languageIndex], channelSplit[languageIndex].trim(), itemSplit[1]);
                    itemList.add(playlistItem);
                }
            }
        }

        return itemList;
    }

}
