/*
 * Represents one playlist entry with a name, a stream URL, an optional language and a mutable
 * favourite flag. Two entries count as equal when their URLs match, whatever their name, language
 * or favourite state, so lists and hash sets treat the URL as the entry's identity.
 */
package com.brivetor.mac.playlist;

import java.io.Serializable;

public class PlaylistItem implements Serializable {

    private String name;
    private String url;
    private String language;
    private boolean favorite = false;

    public PlaylistItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public PlaylistItem(String language, String name, String url) {
        this.language = language;
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlaylistItem that = (PlaylistItem) o;

        // Identity is the URL alone, and url must be non-null here because it is dereferenced
        // directly.
        return url.equals(that.url);

    }

    @Override
    public int hashCode() {
        // Matches equals, so items with the same URL land in the same hash bucket.
        return url.hashCode();
    }


    @Override
    public String toString() {
        return "PlaylistItem{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", language='" + language + '\'' +
                ", favorite=" + favorite +
                '}';
    }
}
