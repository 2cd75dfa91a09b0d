/*
 * Stand-in for Vitamio's VideoView (the library is not served). It decodes and draws nothing:
 * given a URI it opens it off the main thread and, on the main thread, reports onPrepared when
 * the stream answers and onError when it does not.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A plain View here; Vitamio's VideoView is a SurfaceView that draws the video.
 */
public class VideoView extends View {

    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int OPEN_TIMEOUT_MS = 10000;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaController mediaController;
    private View bufferingIndicator;
    private int videoQuality;
    private int videoLayout;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaBufferingIndicator(View indicator) {
        bufferingIndicator = indicator;
    }

    public void setMediaController(MediaController controller) {
        mediaController = controller;
    }

    public void setVideoQuality(int quality) {
        videoQuality = quality;
    }

    /**
     * Ignores aspectRatio and only stores the layout; Vitamio resizes the view by them.
     */
    public void setVideoLayout(int layout, float aspectRatio) {
        videoLayout = layout;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setVideoURI(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean answered;
                try {
                    // Schemes java.net.URL lacks, such as rtsp, throw MalformedURLException here
                    // and so report onError, though Vitamio plays them.
                    URLConnection connection = new URL(uri.toString()).openConnection();
                    connection.setConnectTimeout(OPEN_TIMEOUT_MS);
                    connection.setReadTimeout(OPEN_TIMEOUT_MS);
                    connection.getInputStream().close();
                    answered = true;
                } catch (IOException | IllegalArgumentException e) {
                    answered = false;
                }

                final boolean prepared = answered;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        report(prepared);
                    }
                });
            }
        }).start();
    }

    private void report(boolean prepared) {
        if (prepared) {
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mediaPlayer);
            }
        } else if (onErrorListener != null) {
            onErrorListener.onError(mediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
        }
    }
}
