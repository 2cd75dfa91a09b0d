/*
 * Hosts up to five downloaded playlists plus a favorites view, switching content by replacing the
 * fragment tagged "playlist_fragment". At startup it reads saved file names from preference keys
 * playlist_0 to playlist_4. If none are stored, it asks the server for this MAC address's playlist
 * list and downloads each path in the reply. A downloaded file is written locally, placed in the
 * slot given by its leading digit and saved back to preferences. Extra-large screens use on-screen
 * buttons routed to onClick, while other screens use a toolbar and navigation drawer routed to
 * selectMenuItem; both handlers map the same ids to the same actions.
 */
package com.brivetor.mac;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brivetor.aiptv.mac.R;
import com.brivetor.mac.playlist.Category;
import com.brivetor.mac.util.AccountEmailFinder;
import com.brivetor.mac.util.FileTransfer;
import com.brivetor.mac.util.PermissionRequester;
import com.brivetor.mac.util.PreferenceHelper;
import com.brivetor.mac.util.ScreenSizeChecker;
import com.brivetor.mac.util.http.ByteCallback;
import com.brivetor.mac.util.http.RequestSender;
import com.brivetor.mac.util.http.StringCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, ByteCallback, StringCallback {

    private PermissionRequester permissionRequester;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private String macAddress, googleAccount;
    private ScreenSizeChecker screenSizeChecker;
    /**
     * Five slots, indices 0 to 4, matching the playlist_1 to playlist_5 controls; a null slot
     * means there is no playlist at that position.
     */
    private Category[] playlists;
    /**
     * Null stands for the favorites view, and createFragment then passes "favorites" as the
     * playlist name.
     */
    private Category currentPlaylist;
    private PreferenceHelper preferences;

    /**
     * Instantiates the class through its no-argument constructor and gives it a playlistName
     * argument: the current playlist's label, or favorites when none is selected. If this fails,
     * the user sees an error and the activity finishes, but the plain Fragment created first is
     * still returned.
     */
    private Fragment createFragment(Class fragmentClass) {
        Fragment fragment = new Fragment();
        Bundle bundle;
        try {
            fragment = (Fragment) fragmentClass.newInstance();
            bundle = new Bundle();
            bundle.putString("playlistName", currentPlaylist != null ? currentPlaylist.getLabel() : "favorites");
            fragment.setArguments(bundle);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            finish();
        }
        return fragment;
    }

    /**
     * Callers pass 0 to 4. An empty Category is returned instead of null when all slots are empty
     * (with a prompt to refresh) or when just this slot is empty, so the fragment still gets a
     * label.
     */
    private Category getPlaylist(int position) {
        Category playlist;

        if (hasNoPlaylists()) {
            Toast.makeText(getApplicationContext(), getString(R.string.playlist_need_refresh), Toast.LENGTH_LONG).show();
            playlist = new Category("");
        } else if (playlists[position] == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.playlist_not_found), Toast.LENGTH_SHORT).show();
            playlist = new Category("");
        } else {
            playlist = playlists[position];
        }

        return playlist;
    }

    /**
     * Accepts a name if it is non-empty, not absolute and has no ".." segment, splitting on both
     * forward and back slashes. For example, lists/news.m3u passes, while ../news.m3u and
     * /sdcard/news.m3u fail.
     */
    private boolean isRelativeWithoutParentSegments(String fileName) {
        if (fileName.isEmpty() || new java.io.File(fileName).isAbsolute()) {
            return false;
        }
        for (String segment : fileName.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    private void savePlaylistPath(int position, String filePath) {
        // Stored under playlist_N, the same keys loadSavedPlaylists reads on the next start.
        preferences.putString("playlist_" + position, filePath);
    }

    private void showFragment(Fragment fragment) {
        // Every replacement is pushed on the back stack under playlist_fragment, which is the name
        // onBackPressed pops by.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.flContent, fragment, "playlist_fragment");
        transaction.addToBackStack("playlist_fragment");
        transaction.commit();
    }

    private void downloadPlaylist(String filePath) {
        RequestSender playlistDownloader = new RequestSender(getApplicationContext(), this, this);
        // Runs of digits 0 to 5 followed by an underscore are removed before the path is appended,
        // so 2_news.m3u is requested as .../news.m3u. The unmodified path is passed to
        // requestBytes as its last argument.
        String url = String.format(getString(R.string.download_playlist_request) + "/%1$s", filePath.replaceAll("[0-5]*_", ""));

        playlistDownloader.requestBytes(url, null, filePath);
    }

    private Integer parsePlaylistIndex(String playlistName) {
        Integer playlistIndex;

        try {
            // Reads the first character alone: 3_news.m3u gives 3, 7_news.m3u gives -1 because
            // slots end at 4, and news.m3u gives -1 through NumberFormatException.
            playlistIndex = Integer.valueOf(playlistName.substring(0, 1));
            playlistIndex = playlistIndex > 4 ? -1 : playlistIndex;
        } catch (NumberFormatException e) {
            playlistIndex = -1;
        }

        return playlistIndex;
    }

    private boolean hasNoPlaylists() {
        boolean noPlaylists = true;
        for (Category playlist : playlists) {
            if (playlist != null) {
                noPlaylists = false;
                break;
            }
        }
        return noPlaylists;
    }

    private void initViews() {
        ((TextView) findViewById(R.id.txtHeader)).setText("Your Mac Address\n" + macAddress);
        findViewById(R.id.favorite_playlist_items).setOnClickListener(this);
        findViewById(R.id.playlist_1).setOnClickListener(this);
        findViewById(R.id.playlist_2).setOnClickListener(this);
        findViewById(R.id.playlist_3).setOnClickListener(this);
        findViewById(R.id.playlist_4).setOnClickListener(this);
        findViewById(R.id.playlist_5).setOnClickListener(this);
        findViewById(R.id.refresh).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);
        findViewById(R.id.upload_playlist).setOnClickListener(this);
    }

    private void openUploadPlaylist() {
        startActivity(new Intent(MainActivity.this, UploadPlaylistActivity.class));
    }

    private NavigationView getNavigationView() {
        return findViewById(R.id.nvView);
    }

    private void updateNavHeader() {
        NavigationView navigationView = getNavigationView();
        View navHeader = navigationView.getHeaderView(0);
        // Looks up txtHeader inside the drawer's first header view, whereas initViews looks it up
        // in the activity layout.
        TextView txtHeader = navHeader.findViewById(R.id.txtHeader);
        txtHeader.setText("Your Mac Address\n" + macAddress);
    }

    private void loadSavedPlaylists() {
        // The do-while visits indices 0 to 4; a slot whose stored string is empty stays null.
        int playlistIndex = 0;

        do {
            if (!preferences.getString("playlist_" + playlistIndex).isEmpty()) {
                playlists[playlistIndex] = new Category(preferences.getString("playlist_" + playlistIndex));
            }

        } while (++playlistIndex != 5);
    }

    private void requestPlaylistItems() {
        RequestSender playlistRequestSender = new RequestSender(getApplicationContext(), this, this);
        Map<String, String> headerParams = new HashMap<>();
        // The MAC address is sent both as a header and as the mac query parameter; the
        // playlistRequest tag routes the reply to the matching case in the string onSuccess.
        headerParams.put("mac", macAddress);
        String url = String.format(getString(R.string.get_playlist_items_request) + "?mac=%1$s", macAddress);

        playlistRequestSender.requestString(url, headerParams, "playlistRequest");
    }

    private void refreshPlaylists() {
        // Clears the old slots and preferences before the new request, so the slots stay empty
        // until onSuccess fills them from new downloads.
        playlists = new Category[5];
        preferences.clear();

        requestPlaylistItems();
        permissionRequester.requestAccountPermission();
        // The account lookup runs right after the permission request; a null result shows a
        // message but does not stop the refresh.
        googleAccount = new AccountEmailFinder(getApplicationContext()).findEmail();

        if (googleAccount == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.google_account_not_found), Toast.LENGTH_LONG).show();
        }
    }

    private ActionBarDrawerToggle createDrawerToggle() {
        return new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
    }

    @Override
    public void onError(String url, String errorMessage) {
        // This two-argument callback shows the download error, while the three-argument one below
        // shows a generic error.
        Toast.makeText(getApplicationContext(), getString(R.string.playlist_download_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(String url, String errorMessage, String actionName) {
        Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(String url, byte[] fileContent, String filePath) {
        // A null body is ignored without any message.
        if (fileContent != null) {
            try {
                // the index prefix ("N_") is stripped for storage but read from the original name
                String fileName = filePath.replaceAll("[0-5]*_", "");
                if (!isRelativeWithoutParentSegments(fileName)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.playlist_download_error), Toast.LENGTH_LONG).show();
                    return;
                }
                (new FileTransfer(getApplicationContext())).writeFile(fileName, fileContent);
                // The index is read from filePath, which still carries its N_ prefix, while
                // fileName is what gets written and stored.
                int playlistIndex = parsePlaylistIndex(filePath);

                // A file whose index is -1 is still written, but it is not put in a slot, saved or
                // announced.
                if (playlistIndex != -1) {
                    playlists[playlistIndex] = new Category(fileName);
                    savePlaylistPath(playlistIndex, fileName);
                    Toast.makeText(getApplicationContext(), getString(R.string.playlist_download_success), Toast.LENGTH_LONG).show();
                }

            } catch (IOException e) {
                // A write failure leaves the slot and preferences unchanged.
                Toast.makeText(getApplicationContext(), getString(R.string.playlist_download_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        selectMenuItem(menuItem);
        return true;
    }

    public void selectMenuItem(MenuItem menuItem) {
        Class fragmentClass;

        // Uses the same id mapping as onClick. Refresh and upload return early, so the menu item
        // is not checked and the drawer stays open.
        switch (menuItem.getItemId()) {
            case R.id.playlist_1:
                fragmentClass = PlaylistFragment.class;
                currentPlaylist = getPlaylist(0);
                break;
            case R.id.playlist_2:
                fragmentClass = PlaylistFragment.class;
                currentPlaylist = getPlaylist(1);
                break;
            case R.id.playlist_3:
                fragmentClass = PlaylistFragment.class;
                currentPlaylist = getPlaylist(2);
                break;
            case R.id.playlist_4:
                fragmentClass = PlaylistFragment.class;
                currentPlaylist = getPlaylist(3);
                break;
            case R.id.playlist_5:
                fragmentClass = PlaylistFragment.class;
                currentPlaylist = getPlaylist(4);
                break;
            case R.id.settings:
                fragmentClass = SettingsFragment.class;
                break;
            case R.id.refresh:
                refreshPlaylists();
                return;
            case R.id.upload_playlist:
                openUploadPlaylist();
                return;
            case R.id.favorite_playlist_items:
            default:
                // Favorites and unknown ids clear currentPlaylist, so the fragment is created with
                // the favorites name.
                currentPlaylist = null;
                fragmentClass = PlaylistFragment.class;
                break;
        }

        showFragment(createFragment(fragmentClass));

        // Checking the item, setting the title and closing the drawer happen on the drawer path;
        // onClick skips these steps.
        menuItem.setChecked(true);
        setTitle(menuItem.getTitle());
        drawerLayout.closeDrawers();
    }

    @Override
    public void onSuccess(String url, String stringData, String actionName) {
        // Replies with any other action name are ignored.
        switch (actionName) {
            case "playlistRequest":
                try {
                    // A literal false reply means no playlist exists for this MAC address.
                    if (stringData.equals("false")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.playlist_not_found), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Expects an array whose first element is an object holding a playlist array
                    // of file paths; any parse failure here shows a generic error.
                    JSONArray playlistItems = ((JSONObject) new JSONArray(stringData).get(0)).getJSONArray("playlist");

                    // Each non-empty path starts its own download. An empty entry shows a
                    // not-found message without stopping the loop, and entries whose get throws
                    // JSONException are skipped.
                    for (int playlistIndex = 0; playlistIndex < playlistItems.length(); playlistIndex++) {
                        try {
                            String filePath = (String) playlistItems.get(playlistIndex);

                            if (filePath.isEmpty()) {
                                Toast.makeText(getApplicationContext(), getString(R.string.playlist_not_found), Toast.LENGTH_LONG).show();
                            } else {
                                downloadPlaylist(filePath);
                            }

                        } catch (JSONException e) {
                            continue;
                        }
                    }
                    break;
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                    return;
                }
        }
    }

    @Override
    public void onBackPressed() {

        // Undoes the full-screen video state. Extra-large layouts show the menu column and content
        // again; smaller ones bring back the action bar, return to portrait and leave fullscreen.
        if (screenSizeChecker.isXLargeScreen()) {
            findViewById(R.id.linearMenus).setVisibility(View.VISIBLE);
            findViewById(R.id.flContent).setVisibility(View.VISIBLE);
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // When a playlist_video_fragment is present, the stack is popped through the
        // playlist_fragment entry and a new instance of that fragment's class is shown, so Back
        // returns to the list instead of leaving. Otherwise normal Back handling applies.
        if (getSupportFragmentManager().findFragmentByTag("playlist_video_fragment") != null) {
            Fragment playlistFragment = getSupportFragmentManager().findFragmentByTag("playlist_fragment");
            getSupportFragmentManager().popBackStackImmediate("playlist_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The new instance takes its playlistName from currentPlaylist at this moment, not
            // from the popped fragment's arguments.
            showFragment(createFragment(playlistFragment.getClass()));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        Class fragmentClass;

        switch (view.getId()) {
            case R.id.playlist_1:
                currentPlaylist = getPlaylist(0);
                fragmentClass = PlaylistFragment.class;
                break;
            case R.id.playlist_2:
                currentPlaylist = getPlaylist(1);
                fragmentClass = PlaylistFragment.class;
                break;
            case R.id.playlist_3:
                currentPlaylist = getPlaylist(2);
                fragmentClass = PlaylistFragment.class;
                break;
            case R.id.playlist_4:
                currentPlaylist = getPlaylist(3);
                fragmentClass = PlaylistFragment.class;
                break;
            case R.id.playlist_5:
                currentPlaylist = getPlaylist(4);
                fragmentClass = PlaylistFragment.class;
                break;
            case R.id.settings:
                fragmentClass = SettingsFragment.class;
                break;
            case R.id.refresh:
                refreshPlaylists();
                return;
            case R.id.upload_playlist:
                openUploadPlaylist();
                return;
            case R.id.favorite_playlist_items:
            default:
                currentPlaylist = null;
                fragmentClass = PlaylistFragment.class;
                break;
        }

        showFragment(createFragment(fragmentClass));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle is created on non-extra-large screens alone, so it is not touched on
        // extra-large ones.
        if (!screenSizeChecker.isXLargeScreen()) {
            drawerToggle.onConfigurationChanged(newConfig);
        }

        // Landscape locks the orientation to landscape and goes fullscreen on all screen sizes;
        // the portrait branch below is taken on smaller screens alone.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (!screenSizeChecker.isXLargeScreen()) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().show();
                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenSizeChecker = new ScreenSizeChecker(getApplicationContext());
        if (screenSizeChecker.isXLargeScreen()) {
            // Must run before setContentView, which is why the screen check comes first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }

        setContentView(R.layout.activity_main);

        // A resource flag can lock the activity to landscape regardless of screen size.
        if (getResources().getBoolean(R.bool.landscape_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The slot array and preferences must exist before loadSavedPlaylists and hasNoPlaylists
        // run below.
        playlists = new Category[5];
        preferences = new PreferenceHelper(getApplicationContext());
        permissionRequester = new PermissionRequester(this);
        // The MAC address comes from the "mac" extra of the starting intent and is used in the
        // header text, the request header and the URL.
        macAddress = getIntent().getExtras().getString("mac");

        // Extra-large screens wire the on-screen controls and never create toolbar, drawerLayout
        // or drawerToggle. The other branch creates them, and later methods check the screen size
        // before touching drawerToggle.
        if (screenSizeChecker.isXLargeScreen()) {
            initViews();
        } else {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            drawerLayout = findViewById(R.id.drawer_layout);
            drawerToggle = createDrawerToggle();
            drawerLayout.addDrawerListener(drawerToggle);
            getNavigationView().setNavigationItemSelectedListener(this);
            updateNavHeader();
        }

        loadSavedPlaylists();

        // The server is asked for playlists only when no saved slot was found.
        if (hasNoPlaylists()) {
            requestPlaylistItems();
        }

        // currentPlaylist is still null at this point, so the first fragment shown is favorites.
        showFragment(createFragment(PlaylistFragment.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionSelected = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens the drawer from the start edge.
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            default:
                optionSelected = super.onOptionsItemSelected(item);
                break;
        }

        return optionSelected;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after restoration; this is skipped where no toggle was
        // created.
        if (!screenSizeChecker.isXLargeScreen()) {
            drawerToggle.syncState();
        }
    }
}
