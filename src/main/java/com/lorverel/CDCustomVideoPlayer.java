/*
 * Cordova plugin that overlays one native video fragment beneath a transparent WebView. A first
 * "start" action creates the fragment with the URL from args and that call's callback, which then
 * receives all playback codes. Later "start" actions, while the fragment is showing, only replay
 * the current fragment. "destroy" removes the fragment and answers its own callback with success.
 * Fragment work is posted to the UI thread, while startStatus and the fragment field are updated
 * directly in execute.
 */
package com.lorverel;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.alivc.player.AliVcMediaPlayer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CDCustomVideoPlayer extends CordovaPlugin {

    /**
     * 1 means this instance's fragment is showing.
     */
    private int startStatus = 0;
    private AplusLiveModeActivity fragment = null;
    private CallbackContext execCallback;
    int containerViewId = 1;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A repeated start ignores its args and callbackContext: replay reuses the URL and
        // callback given first.
        if ("start".equals(action)) {
            if(startStatus==0){
                startStatus = 1;
                this.start(args.getString(0), callbackContext);
            }else{
                if(this.fragment!=null){
                    // Copied to a final local so the runnable keeps this fragment even if a
                    // destroy clears the field before it runs.
                    final AplusLiveModeActivity fragment = this.fragment;
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            fragment.replay("Replay");
                        }
                    });
                }
            }
        }else if("destroy".equals(action)){
            if(startStatus==1){
                startStatus = 0;
                this.stop(callbackContext);
                this.fragment=null;
            }
        }
        // Returns true for every action, including unknown ones; a destroy while nothing is
        // showing sends no result.
        return true;
    }

    private boolean start(String mUrl, CallbackContext callbackContext){
        // Initialises the player library with the application context on each first start, before
        // the fragment builds its player in onCreateView.
        AliVcMediaPlayer.init(this.cordova.getActivity().getApplicationContext());
        fragment = new AplusLiveModeActivity(mUrl, callbackContext);
          cordova.getActivity().runOnUiThread(new Runnable() {
              public void run() {
                  // The container is found by the fixed id 1 and created full-screen only when
                  // absent, so later starts reuse it.
                  FrameLayout containerView = cordova.getActivity().findViewById(containerViewId);
                  if (containerView == null) {
                      containerView = new FrameLayout(cordova.getActivity().getApplicationContext());
                      containerView.setId(containerViewId);
                      FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                      cordova.getActivity().addContentView(containerView, containerLayoutParams);
                  }
                  // Make the background of the WebView transparent
                  webView.getView().setBackgroundColor(Color.TRANSPARENT);

                  // Bring the WebView to front
                  webView.getView().bringToFront();

                  FragmentManager fragmentManager = cordova.getActivity().getFragmentManager();
                  FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                  fragmentTransaction.add(containerView.getId(), fragment);
                  fragmentTransaction.commit();
                  // Attached now, so a replay that follows finds the fragment's activity.
                  fragmentManager.executePendingTransactions();

              }
          });

        return true;
    }

    private boolean stop(final CallbackContext callbackContext){
        // Captured for the same reason as in execute, since the field is set to null right after
        // this call.
        final AplusLiveModeActivity fragment = this.fragment;
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Stops the player before removal; onDestroyView then calls destroy again, which
                // finds mPlayer null and does nothing.
                fragment.stop();
                FragmentManager fragmentManager = cordova.getActivity().getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragment).commit();
                // Success goes to the destroy call's own callback, not to the playback callback
                // held by the fragment.
                callbackContext.success();
            }
        });
        return true;
    }
}
