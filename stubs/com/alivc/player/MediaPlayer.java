/*
 * Stand-in for the player SDK's MediaPlayer (com.alivc.player), which no registry here serves:
 * just the listener interfaces that the plugin's fragment implements.
 */
package com.alivc.player;

public interface MediaPlayer {

    interface MediaPlayerPreparedListener {
        void onPrepared();
    }

    interface MediaPlayerErrorListener {
        void onError(int errorCode, String msg);
    }

    interface MediaPlayerCompletedListener {
        void onCompleted();
    }

    interface MediaPlayerStoppedListener {
        void onStopped();
    }
}
