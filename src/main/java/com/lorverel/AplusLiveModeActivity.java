/*
 * Shows one live video stream in a fragment and reports playback state to a Cordova callback as
 * integer results that keep the callback open. onCreateView inflates a layout found by name and
 * wires the surface callbacks. When a callback was supplied, it also creates the player and starts
 * the stream. Player events reach the fragment through static listener classes, and each handler
 * sends a code: 0 when prepared, 1 after an error stop, 2 on completion, 3 on a first error 4008.
 * Tearing down the view, stop and replay all release the current player with the same
 * stop-then-destroy sequence.
 */
package com.lorverel;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.MediaPlayer;

import java.lang.ref.WeakReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class AplusLiveModeActivity extends Fragment {
    /**
     * Static, so the count is shared by every instance of this fragment in the process; onPrepared
     * resets it to 0, and onError reads it so that only the first 4008 after a prepare is handled
     * differently.
     */
    private static int errCnt= 0;
    private AliVcMediaPlayer mPlayer;
    private SurfaceView mSurfaceView;
    private String mUrl=null;
    private int maxCnt=3;
    /**
     * Counts completions against maxCnt; it is reset only in the constructor and onCreateView, not
     * in replay.
     */
    private int retryCnt = 0;
    private CallbackContext callbackContext;
    public AplusLiveModeActivity(String mUrl,CallbackContext callbackContext ){
        this.mUrl=mUrl;
        this.retryCnt = 0;
        this.callbackContext = callbackContext;
    }
    public AplusLiveModeActivity(){
        this(null, null);
    }
    private View view;
    private String appResourcesPackage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are looked up by name in the host app's package; getIdentifier
        // returns 0 for a missing name, which makes inflate throw.
        appResourcesPackage = getActivity().getPackageName();
        // Inflate the layout for this fragment
        view = inflater.inflate(getResources().getIdentifier("activity_aplus_live_mode", "layout", appResourcesPackage), container, false);
        //我们在这里绑定视频流的控件
        mSurfaceView = view.findViewById(getResources().getIdentifier("surfaceView", "id", appResourcesPackage));
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
                holder.setKeepScreenOn(true);
                // The player may not exist yet when the surface appears; in that case
                // initVodPlayer hands the SurfaceView to the player's constructor instead.
                if (mPlayer != null) {
                    mPlayer.setVideoSurface(mSurfaceView.getHolder().getSurface());
                }
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                // 通知播放器视频尺寸发生变化
                if(mPlayer != null) {
                    mPlayer.setSurfaceChanged();
                }
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        this.retryCnt = 0;
        // A fragment that the framework restores has no URL or callback, so it plays nothing.
        if (callbackContext != null) {
            initVodPlayer();
        }
        return view;

    }

    @Override
    public void onDestroyView() {
        // Releases the player whenever the view is torn down, whether removal comes from the
        // plugin's stop or from the host.
        destroy();
        super.onDestroyView();
    }

    private void initVodPlayer(){
        //创建播放器
        mPlayer = new AliVcMediaPlayer(getActivity().getApplicationContext(), mSurfaceView);
        //设置播放准备完毕监听
        mPlayer.setPreparedListener(new MyPreparedListener(this));
        mPlayer.setErrorListener(new MyErrorListener(this));
        mPlayer.setCompletedListener(new MyPlayerCompletedListener(this));
        //设置停止监听
        mPlayer.setStoppedListener(new MyStoppedListener(this));
        start("init");
    };

    /**
     * Each listener reaches the fragment only through a WeakReference and drops the event once the
     * fragment has been collected, so the player holding its listeners does not keep the fragment
     * reachable.
     */
    private static class MyPlayerCompletedListener implements MediaPlayer.MediaPlayerCompletedListener {

        private WeakReference<AplusLiveModeActivity> activityWeakReference;
        public MyPlayerCompletedListener(AplusLiveModeActivity activity){
            activityWeakReference = new WeakReference<AplusLiveModeActivity>(activity);
        }
        @Override
        public void onCompleted() {
            AplusLiveModeActivity activity = activityWeakReference.get();
            if (activity != null){
                activity.onCompleted();
            }
        }
    }
    private static class MyStoppedListener implements MediaPlayer.MediaPlayerStoppedListener {
        private WeakReference<AplusLiveModeActivity> activityWeakReference;

        public MyStoppedListener(AplusLiveModeActivity activity){
            activityWeakReference = new WeakReference<AplusLiveModeActivity>(activity);
        }
        @Override
        public void onStopped() {
            AplusLiveModeActivity activity = activityWeakReference.get();
            if (activity != null){
                activity.onStopped();
            }
        }
    }
    private static class MyPreparedListener implements MediaPlayer.MediaPlayerPreparedListener {
        private WeakReference<AplusLiveModeActivity> activityWeakReference;

        public MyPreparedListener(AplusLiveModeActivity activity){
            activityWeakReference = new WeakReference<AplusLiveModeActivity>(activity);
        }

        @Override
        public void onPrepared() {
            AplusLiveModeActivity activity = activityWeakReference.get();
            if (activity != null){
                activity.onPrepared();
            }
        }
    }

    private static class MyErrorListener implements MediaPlayer.MediaPlayerErrorListener {
        private WeakReference<AplusLiveModeActivity> activityWeakReference;
        public MyErrorListener(AplusLiveModeActivity activity){
            activityWeakReference = new WeakReference<AplusLiveModeActivity>(activity);
        }

        @Override
        public void onError(int errorCode, String msg) {
            AplusLiveModeActivity activity = activityWeakReference.get();
            if (activity != null){
                activity.onError(errorCode, msg);
            }
        }
    }

    private void onError(int errorCode, String msg) {
        // Trace: after a prepare errCnt is 0; a first 4008 makes it 1, sends 3 and leaves the
        // player running; a second 4008 makes it 2 and falls through to stop and send 1, and any
        // other code does so at once.
        if(errorCode==4008){
            errCnt++;
            if(errCnt==1){
                PluginResult mPlugin = new PluginResult(PluginResult.Status.OK,3);
                mPlugin.setKeepCallback(true);
                callbackContext.sendPluginResult(mPlugin);
                return;
            }
        }
        this.stop();
        PluginResult mPlugin = new PluginResult(PluginResult.Status.OK,1);
        mPlugin.setKeepCallback(true);
        callbackContext.sendPluginResult(mPlugin);
    }

    /**
     * Sends 0 and clears errCnt, so the one-time tolerance for error 4008 is renewed on every
     * successful prepare.
     */
    public void onPrepared() {
        PluginResult mPlugin = new PluginResult(PluginResult.Status.OK,0);
        mPlugin.setKeepCallback(true);
        callbackContext.sendPluginResult(mPlugin);
        errCnt = 0;
    }
    void onStopped(){}

    private void onCompleted(){
        // With maxCnt 3: the first and second completions restart the same URL, the third stops
        // the player, and any later one takes neither branch; every completion still sends 2.
        this.retryCnt ++;
        if(mPlayer!=null && this.retryCnt<maxCnt){
            mPlayer.stop();
            mPlayer.prepareAndPlay(this.mUrl);
        }
        if(mPlayer!=null && this.retryCnt==maxCnt){
            mPlayer.stop();
        }
        PluginResult mPlugin = new PluginResult(PluginResult.Status.OK,2);
        mPlugin.setKeepCallback(true);
        callbackContext.sendPluginResult(mPlugin);
    }

    /**
     * Builds a fresh player with the same listeners and URL. It needs the fragment attached,
     * because it calls getActivity(). It leaves retryCnt unchanged, so completions counted earlier
     * still count toward maxCnt.
     */
    public void replay(String key){
        if(mPlayer!=null){
            mPlayer.stop();
            mPlayer.destroy();
            mPlayer=null;
        }
        mPlayer = new AliVcMediaPlayer(getActivity().getApplicationContext(), mSurfaceView);
        //设置播放准备完毕监听
        mPlayer.setPreparedListener(new MyPreparedListener(this));
        mPlayer.setErrorListener(new MyErrorListener(this));
        mPlayer.setCompletedListener(new MyPlayerCompletedListener(this));
        //设置停止监听
        mPlayer.setStoppedListener(new MyStoppedListener(this));
        start("init");
    }

    /**
     * Does nothing when no player exists, for example after stop.
     */
    public void start(String key){
        if(mPlayer!=null){
            mPlayer.prepareAndPlay(this.mUrl);
        }
    };
    public void stop(){destroy();};
    /**
     * Nulling mPlayer makes repeated calls do nothing and lets start, replay and the surface
     * callbacks see that no player exists.
     */
    private void destroy(){
        if(mPlayer!=null){
            mPlayer.stop();
            mPlayer.destroy();
            mPlayer = null;
        }

    };
}
