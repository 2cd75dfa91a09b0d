/*
 * Plays a stream in a fragment with the Vitamio VideoView. onCreateView reads the URL from the
 * "urlStream" argument, attaches a media controller and a buffering progress bar, and hands the
 * URI to the video view. Playback errors only show a toast. onConfigurationChanged adjusts the
 * surrounding activity: on extra-large screens it toggles the menu and content panes, and on
 * others it switches between a fullscreen landscape layout and the portrait layout.
 */
package com.brivetor.mac;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brivetor.aiptv.mac.R;
import com.brivetor.mac.util.ScreenSizeChecker;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

public class VitamioPlayerFragment extends Fragment {

    private VideoView videoView;
    private String streamUrl;

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Toast.makeText(
                    getContext(),
                    getString(R.string.unexpected_error),
                    Toast.LENGTH_SHORT
            ).show();

            // Returning true reports the error as handled.
            return true;
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Each change flips linearMenus and flContent between VISIBLE and GONE, so the panes hide
        // and come back on alternate changes; a view in any other state, such as INVISIBLE, is
        // left alone.
        if (new ScreenSizeChecker(getContext()).isXLargeScreen()) {
            if (getActivity().findViewById(R.id.linearMenus).getVisibility() == View.VISIBLE) {
                getActivity().findViewById(R.id.linearMenus).setVisibility(View.GONE);
            } else if (getActivity().findViewById(R.id.linearMenus).getVisibility() == View.GONE) {
                getActivity().findViewById(R.id.linearMenus).setVisibility(View.VISIBLE);
            }

            if (getActivity().findViewById(R.id.flContent).getVisibility() == View.VISIBLE) {
                getActivity().findViewById(R.id.flContent).setVisibility(View.GONE);
            } else if (getActivity().findViewById(R.id.flContent).getVisibility() == View.GONE) {
                getActivity().findViewById(R.id.flContent).setVisibility(View.VISIBLE);
            }
        } else {
            // Landscape hides the action bar and sets fullscreen. Portrait only changes the video
            // layout; MainActivity shows the action bar again and clears the fullscreen flag.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The host must be an AppCompatActivity with a support action bar.
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                actionBar.hide();

                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                videoView.setVideoLayout(2, 0.0f);
            } else {
                videoView.setVideoLayout(1, 0.0f);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vitamio_video_player, container, false);

        Vitamio.isInitialized(getActivity().getApplicationContext());

        final ProgressBar progressBar = rootView.findViewById(R.id.progress_bar);
        videoView = rootView.findViewById(R.id.video_play_activity_video_view);

        videoView.setMediaBufferingIndicator(progressBar);

        MediaController mediaController = new MediaController(getActivity());
        videoView.setMediaController(mediaController);

        // The arguments must be present here; PlaylistFragment.playInBuiltin always sets them
        // before showing this fragment.
        streamUrl = getArguments().getString("urlStream");

        // With no URL the view gets no source, and neither the prepared nor the error listener is
        // attached.
        if (streamUrl != null) {
            final Uri uri = Uri.parse(streamUrl);

            videoView.setVideoURI(uri);
            videoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);
            videoView.requestFocus();

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Once the stream is ready the buffering bar is hidden, speed is set to
                    // normal, and the buffer becomes 4 × 1024 × 1024 = 4,194,304 bytes; the 4L
                    // makes the product a long.
                    progressBar.setVisibility(View.GONE);
                    mediaPlayer.setPlaybackSpeed(1.0f);
                    mediaPlayer.setBufferSize(4L * 1024 * 1024);
                }
            });

            videoView.setOnErrorListener(errorListener);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
