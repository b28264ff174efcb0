/*
 * Stand-in for the player SDK's AliVcMediaPlayer (com.alivc.player), which no registry here
 * serves. It renders nothing: it reads the url's bytes on a worker thread and reports on the main
 * looper what a player would see of them: prepared at the first bytes, completed at the end of the
 * stream, error 4008 each time a read times out (it then goes on waiting on the same source), and
 * another error code when the source cannot be opened, which ends that play.
 */
package com.alivc.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class AliVcMediaPlayer implements MediaPlayer {
    public static final int ERROR_READ_TIMEOUT = 4008;
    public static final int ERROR_OPEN = 4001;
    static final int READ_TIMEOUT_MS = 3000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayerPreparedListener preparedListener;
    private MediaPlayerErrorListener errorListener;
    private MediaPlayerCompletedListener completedListener;
    private MediaPlayerStoppedListener stoppedListener;
    private Surface surface;
    /** The play whose events are still delivered; null once stopped or destroyed. */
    private volatile Object currentPlay;

    public static void init(Context context) {
    }

    /**
     * The context and surface view are ignored here, whereas the SDK's player shows its video on
     * the view it is given.
     */
    public AliVcMediaPlayer(Context context, SurfaceView surfaceView) {
    }

    public void setPreparedListener(MediaPlayerPreparedListener listener) {
        preparedListener = listener;
    }

    public void setErrorListener(MediaPlayerErrorListener listener) {
        errorListener = listener;
    }

    public void setCompletedListener(MediaPlayerCompletedListener listener) {
        completedListener = listener;
    }

    public void setStoppedListener(MediaPlayerStoppedListener listener) {
        stoppedListener = listener;
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    public void setSurfaceChanged() {
    }

    public void prepareAndPlay(final String url) {
        final Object play = new Object();
        currentPlay = play;
        Thread reader = new Thread(new Runnable() {
            public void run() {
                read(play, url);
            }
        }, "AliVcMediaPlayer");
        reader.setDaemon(true);
        reader.start();
    }

    public void stop() {
        currentPlay = null;
        if (stoppedListener != null) {
            stoppedListener.onStopped();
        }
    }

    public void destroy() {
        currentPlay = null;
    }

    private void read(final Object play, String url) {
        InputStream in = null;
        boolean prepared = false;
        byte[] buffer = new byte[8192];
        try {
            while (currentPlay == play) {
                try {
                    if (in == null) {
                        URLConnection connection = new URL(url).openConnection();
                        connection.setConnectTimeout(READ_TIMEOUT_MS);
                        connection.setReadTimeout(READ_TIMEOUT_MS);
                        in = connection.getInputStream();
                    }
                    int n = in.read(buffer);
                    if (n < 0) {
                        post(play, new Runnable() {
                            public void run() {
                                completedListener.onCompleted();
                            }
                        });
                        return;
                    }
                    if (!prepared) {
                        prepared = true;
                        post(play, new Runnable() {
                            public void run() {
                                preparedListener.onPrepared();
                            }
                        });
                    }
                } catch (SocketTimeoutException e) {
                    postError(play, ERROR_READ_TIMEOUT, "read timed out: " + url);
                }
            }
        } catch (IOException e) {
            postError(play, ERROR_OPEN, "cannot read " + url + ": " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void postError(Object play, final int code, final String msg) {
        post(play, new Runnable() {
            public void run() {
                errorListener.onError(code, msg);
            }
        });
    }

    /** Runs the event on the main looper unless its play has been stopped or replaced by then. */
    private void post(final Object play, final Runnable event) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (currentPlay == play) {
                    event.run();
                }
            }
        });
    }
}
