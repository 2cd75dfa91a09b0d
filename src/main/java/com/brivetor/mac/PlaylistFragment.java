/*
 * Shows one playlist as a searchable list and plays the tapped stream in the built-in player or in
 * an external app chosen in preferences. The list holds either the stored favorites or a playlist
 * file read through FileTransfer and parsed. setArguments records the playlist name, and
 * onCreateView builds the views and the preferences helper. onResume calls reloadPlaylist, which
 * loads the items, restores each favorite flag and installs a new adapter that filters the
 * fragment's own list in place. selectedItem is shared by binding, row clicks and onResume, which
 * steps from it to a neighbouring item when the arguments ask for "next" or "previous".
 */
package com.brivetor.mac;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivetor.aiptv.mac.R;
import com.brivetor.mac.playlist.PlaylistItem;
import com.brivetor.mac.util.FileTransfer;
import com.brivetor.mac.util.JsonHelper;
import com.brivetor.mac.util.PlaylistParser;
import com.brivetor.mac.util.PreferenceHelper;
import com.brivetor.mac.util.ScreenSizeChecker;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends Fragment {

    private String playlistName;
    private RecyclerView playlistView;
    /**
     * Holds the items shown. The adapter receives this same list object, so filtering changes it,
     * and onResume's index lookup sees the filtered list.
     */
    private List<PlaylistItem> playlist;
    /**
     * Last item bound, clicked or stepped to; onResume moves forward or back from it.
     */
    private PlaylistItem selectedItem;
    private PreferenceHelper preferences;
    private PlaylistAdapter adapter;
    private EditText searchInput;

    /**
     * Shows one item's name and star. The name view's tag carries the URL used by row clicks, and
     * the star's tag carries the item used for favorite toggling.
     */
    private class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameView;
        private ImageView favoriteView;

        PlaylistViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.list_item_playlist_name);
            favoriteView = itemView.findViewById(R.id.list_item_playlist_favorite);

            favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The star's tag is set in bind, so the item toggled is the one this row last
                    // showed.
                    selectedItem = (PlaylistItem) v.getTag();

                    // Favorites are stored as newline-separated JSON entries
                    preferences.putString("favorites",
                            preferences.getString("favorites").
                                    replace(new JsonHelper().toJson(selectedItem) + "\n", "")
                    );

                    // The removal above ran while the flag still held its old value, so it removes
                    // the entry serialized that way; an item being turned on is appended below
                    // with the flag already true.
                    ImageView favorite = (ImageView) v;

                    if (selectedItem.isFavorite()) {
                        favorite.setImageResource(R.drawable.ic_action_star_off);
                        selectedItem.setFavorite(false);
                    } else {
                        favorite.setImageResource(R.drawable.ic_action_star_on);
                        selectedItem.setFavorite(true);

                        // Every entry ends with a newline, so the removal above matches the
                        // last entry too.
                        preferences.putString("favorites",
                                preferences.getString("favorites") +
                                new JsonHelper().toJson(selectedItem) + "\n"
                        );
                    }

                    // The flag is also stored per item name, and loadFavoriteState reads it back
                    // on every bind; items that share a name share this flag.
                    preferences.putBoolean(
                            selectedItem.getName() + "_favorite",
                            selectedItem.isFavorite()
                    );
                }
            });

            // A tap on the row outside the star plays the stream through onClick below.
            itemView.setOnClickListener(this);
        }

        /**
         * Besides filling the views, binding makes this item the fragment's selectedItem.
         */
        void bind(PlaylistItem item) {
            selectedItem = item;
            nameView.setText(selectedItem.getName());
            nameView.setTag(selectedItem.getUrl());
            favoriteView.setTag(selectedItem);
        }

        @Override
        public void onClick(View v) {
            try {
                String url = v.findViewById(R.id.list_item_playlist_name)
                        .getTag().toString();

                // A new item with an empty name is built from the URL, so onResume's indexOf finds
                // it only if PlaylistItem's equals matches it with an entry of the list.
                selectedItem = new PlaylistItem("", url);

                playStream(url);
            } catch (Exception ex) {
                // Any failure, such as a missing tag or an external player that is not installed,
                // ends in a toast instead of a crash.
                ex.printStackTrace();
                Toast.makeText(getContext(), getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            }
        }

        public ImageView getFavoriteView() {
            return favoriteView;
        }
    }

    /**
     * items is the displayed list, shared with the fragment; allItems is a private copy taken at
     * construction and is the source for every filter pass.
     */
    private class PlaylistAdapter extends RecyclerView.Adapter {

        private List<PlaylistItem> items;
        private List<PlaylistItem> allItems;

        PlaylistAdapter(List<PlaylistItem> items) {
            this.items = items;

            this.allItems = new ArrayList<>();
            this.allItems.addAll(items);
        }

        private void updateStarIcon(PlaylistViewHolder holder, PlaylistItem item) {
            ImageView favorite = holder.getFavoriteView();

            if (item.isFavorite()) {
                favorite.setImageResource(R.drawable.ic_action_star_on);
            } else {
                favorite.setImageResource(R.drawable.ic_action_star_off);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public PlaylistViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(getActivity())
                    .inflate(R.layout.fragment_list_item_playlist, parent, false);

            return new PlaylistViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((PlaylistViewHolder) holder, position);
        }

        public void bindItem(PlaylistViewHolder holder, int position) {
            PlaylistItem item = items.get(position);

            // The flag is reread from preferences on each bind, so the star follows the stored
            // state even after the list has been rebuilt.
            loadFavoriteState(item);
            updateStarIcon(holder, item);

            holder.bind(item);
        }

        /**
         * Rebuilds items from allItems. An empty query restores everything; otherwise an item
         * stays if its name or URL contains the query, ignoring case. For example "news" keeps an
         * item named "BBC News" and one whose URL contains "/NEWS/".
         */
        public void filter(String searchText) {
            items.clear();

            if (searchText.isEmpty()) {
                items.addAll(allItems);
            } else {
                searchText = searchText.toLowerCase();

                for (PlaylistItem item : allItems) {
                    if (item.getName().toLowerCase().contains(searchText) ||
                            item.getUrl().toLowerCase().contains(searchText)) {
                        items.add(item);
                    }
                }
            }

            // A full refresh is used because the list can shrink or grow by any amount.
            notifyDataSetChanged();
        }
    }

    private void loadFavoriteState(PlaylistItem item) {
        boolean isFavorite = preferences.getBoolean(item.getName() + "_favorite");
        item.setFavorite(isFavorite);
    }

    private void playStream(String url) {
        String playerApp = preferences.getString("playerApp");

        // No setting, an empty one, or any text containing "Builtin" uses the built-in player.
        // Otherwise the first of VLC, MX, BS and Perfect found in the text wins, in that order,
        // and text matching none of them plays nothing.
        if (playerApp == null || playerApp.isEmpty() || playerApp.contains("Builtin")) {
            playInBuiltin(url);
        } else {
            if (playerApp.contains("VLC")) {
                playInVlc(url);
            } else if (playerApp.contains("MX")) {
                playInMx(url);
            } else if(playerApp.contains("BS")){
                 playInBsPlayer(url);
            }else if(playerApp.contains("Perfect")){
                playInPerfectPlayer(url);
            }
        }
    }

    /**
     * Rebuilds the favorites from the preference string, one JSON item per line, skipping blank
     * pieces. It appends to playlist, which reloadPlaylist has already set to a new list.
     */
    private void loadFavorites() {
        if (preferences.getString("favorites").isEmpty()) {
            playlist = new ArrayList<>();
        } else {
            for (String item : preferences.getString("favorites").split("\n")) {
                if (!item.isEmpty()) {
                    playlist.add(
                            new JsonHelper().fromJson(item, PlaylistItem.class)
                    );
                }
            }
        }
    }

    /**
     * The URL goes under "urlStream", the key VitamioPlayerFragment reads.
     */
    private void playInBuiltin(String url) {
        Fragment videoFragment = new VitamioPlayerFragment();
        Bundle args = new Bundle();
        args.putString("urlStream", url);
        videoFragment.setArguments(args);

        showFragment(videoFragment);
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();

        // On extra-large screens the player fills flVideo; on others it replaces flContent. In
        // both cases the back-stack entry lets Back undo the replacement.
        if (new ScreenSizeChecker(getContext()).isXLargeScreen()) {
            transaction.replace(R.id.flVideo, fragment, "playlist_video_fragment");
        } else {
            transaction.replace(R.id.flContent, fragment, "playlist_video_fragment");
        }

        transaction.addToBackStack("playlist_video");
        transaction.commit();
    }

    /**
     * On any failure, playlist keeps the empty list set by reloadPlaylist and a toast is shown.
     */
    private void loadRemotePlaylist() {
        try {
            String content = new FileTransfer(getContext()).readFile(playlistName);

            playlist = new PlaylistParser().parse(content);
        } catch (Exception ex) {
            Toast.makeText(
                    getContext(),
                    getString(R.string.playlist_single_found),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void loadFavoriteStates() {
        for (PlaylistItem item : playlist) {
            loadFavoriteState(item);
        }
    }

    /**
     * Each external player gets an ACTION_VIEW intent pinned to its package with a generic video
     * type; startActivity throws if that package is not installed, which a row click turns into a
     * toast.
     */
    private void playInVlc(String url) {
        Intent vlcPlayer = new Intent(Intent.ACTION_VIEW);
        vlcPlayer.setPackage("org.videolan.vlc");
        vlcPlayer.setDataAndType(Uri.parse(url), "video/*");
        startActivity(vlcPlayer);
    }

    private void playInMx(String url) {
        Intent mxPlayer = new Intent(Intent.ACTION_VIEW);
        mxPlayer.setPackage("com.mxtech.videoplayer.ad");
        mxPlayer.setDataAndType(Uri.parse(url), "video/*");
        startActivity(mxPlayer);
    }

    private void playInBsPlayer(String url) {
        Intent bsPlayer = new Intent(Intent.ACTION_VIEW);
        bsPlayer.setPackage("com.bsplayer.bspandroid.free");
        bsPlayer.setDataAndType(Uri.parse(url), "video/*");
        startActivity(bsPlayer);
    }

    private void playInPerfectPlayer(String url) {
        Intent perfectPlayer = new Intent(Intent.ACTION_VIEW);
        perfectPlayer.setPackage("com.niklabs.pp");
        perfectPlayer.setDataAndType(Uri.parse(url), "video/*");
        startActivity(perfectPlayer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);

        // Preferences are created here, so reloadPlaylist and the click handlers rely on
        // onCreateView having run first.
        preferences = new PreferenceHelper(getActivity().getApplicationContext());

        playlistView = view.findViewById(R.id.playlist_recycler_view);
        playlistView.setLayoutManager(new LinearLayoutManager(getActivity()));

        searchInput = view.findViewById(R.id.search_playlist);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter exists only after the first reloadPlaylist; text typed before that
                // is applied when the list loads.
                if (adapter != null) {
                    adapter.filter(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    /**
     * Order matters: items are loaded, their favorite flags restored, then a fresh adapter copies
     * them, and last any search text is reapplied. With no playlistName the list is only emptied
     * and the old adapter stays in place.
     */
    public void reloadPlaylist() {
        playlist = new ArrayList<>();

        if (playlistName != null) {
            if (playlistName.equals("favorites")) {
                loadFavorites();
            } else {
                loadRemotePlaylist();
            }

            loadFavoriteStates();

            adapter = new PlaylistAdapter(playlist);
            playlistView.setAdapter(adapter);

            if (searchInput.getText().length() > 0) {
                adapter.filter(searchInput.getText().toString());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final Bundle args = this.getArguments();

        if (args != null) {
            final boolean previousVideo = args.getBoolean("previous", false);
            final boolean nextVideo = args.getBoolean("next", false);

            // A "previous" or "next" argument steps to a neighbouring item and plays it, with no
            // reload once the list is loaded. If selectedItem is not found, index is -1. In that
            // case "next" picks playlist.get(0) and "previous" does nothing. At either end,
            // selectedItem is unchanged and the same URL plays again.
            if (nextVideo || previousVideo) {
                if (playlist == null) {
                    reloadPlaylist();
                }

                int index = playlist.indexOf(selectedItem);

                if (previousVideo && index > 0) {
                    selectedItem = playlist.get(index - 1);
                } else if (nextVideo && index < playlist.size() - 1) {
                    selectedItem = playlist.get(index + 1);
                }

                if (selectedItem != null) {
                    playStream(selectedItem.getUrl());
                }
            } else {
                // Without "next" or "previous", each resume reloads the list from scratch, which
                // also reapplies the search text.
                reloadPlaylist();
            }
        } else {
            reloadPlaylist();
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // A missing playlistName shows a toast and finishes the whole activity. Before the fragment
        // is attached there is no activity, and the list just stays empty.
        playlistName = args.getString("playlistName");

        if (playlistName == null && getActivity() != null) {
            Toast.makeText(getContext(), getString(R.string.playlist_not_found), Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
    }
}
