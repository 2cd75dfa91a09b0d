/*
 * Stand-in for Vitamio's MediaPlayer (the library is not served). It decodes nothing: it keeps
 * the settings it is given and carries the listener types that VideoView reports through.
 */
package io.vov.vitamio;

public class MediaPlayer {

    public static final int VIDEOQUALITY_HIGH = 16;

    private float playbackSpeed = 1.0f;
    private long bufferSize;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mediaPlayer);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mediaPlayer, int what, int extra);
    }

    /**
     * Only stored here; Vitamio's player applies the speed to playback.
     */
    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
    }

    public void setBufferSize(long size) {
        bufferSize = size;
    }
}
