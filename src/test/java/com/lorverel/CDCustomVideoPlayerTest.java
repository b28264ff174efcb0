/*
 * Robolectric tests that start the Cordova app, find the CDCustomVideoPlayer plugin behind its web
 * view and drive its start and destroy actions with file and loopback HTTP URLs. Every result sent
 * to the shared callback is parsed to an integer and kept in events. The await helper pumps the
 * main looper so the player's posted events reach the plugin. Tests then check the fragment
 * container under the transparent web view and the exact order of codes. A test may call destroy
 * midway to end one play before starting the next.
 */
package com.lorverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alrimex.edu.k1kstu.MainActivity;
import com.alrimex.edu.k1kstu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs each action through the app as it starts; errCnt is static, so each test ends with destroy. */
@RunWith(RobolectricTestRunner.class)
public class CDCustomVideoPlayerTest {
    /**
     * A file URL with no file behind it, so opening it fails and that play ends with a single
     * event.
     */
    private static final String MISSING = "file:/no/such/video.mp4";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private CDCustomVideoPlayer plugin;
    /**
     * Codes from every result sent to callback, in arrival order; tests compare slices of this
     * list.
     */
    private final List<Integer> events = new ArrayList<Integer>();
    private final CallbackContext callback = recorder(events);

    /**
     * Each message is parsed as an integer, so a message that is not a decimal number fails the
     * test with NumberFormatException.
     */
    private static CallbackContext recorder(final List<Integer> into) {
        return new CallbackContext("cb", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                into.add(Integer.valueOf(result.getMessage()));
            }
        };
    }

    @Before
    public void startApp() {
        // setup takes the activity through create, start and resume, so Cordova has built its web
        // view and plugins before attach looks them up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        attach();
    }

    /**
     * Must run again after recreate, because controller.get then returns the new activity, with
     * its own web view and plugin instance.
     */
    private void attach() {
        activity = controller.get();
        webView = activity.findViewById(100);
        // The cast throws ClassCastException unless the view with that id is a Cordova engine
        // view; the plugin is fetched by its registered service name.
        plugin = (CDCustomVideoPlayer) ((CordovaWebViewEngine.EngineView) webView)
                .getCordovaWebView().getPluginManager().getPlugin("CDCustomVideoPlayer");
    }

    @After
    public void destroy() throws Exception {
        // Its own no-op callback keeps destroy results out of events, which tests that destroy
        // midway rely on when they compare counts.
        plugin.execute("destroy", new JSONArray(), new CallbackContext("destroy", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
            }
        });
    }

    private boolean exec(String action, String url) throws Exception {
        return plugin.execute(action, new JSONArray().put(url), callback);
    }

    private static String file() throws Exception {
        File f = File.createTempFile("video", ".mp4");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        // Six bytes, so the player's first read gets data and the next one reaches the end of the
        // stream.
        out.write("frames".getBytes("UTF-8"));
        out.close();
        return f.toURI().toString();
    }

    /** Runs the main looper until count events have come or millis have passed. */
    private void await(int count, long millis) throws Exception {
        // The do-while idles the looper at least once, even when count is already met. Player
        // events arrive as posted main-looper tasks, so they reach the plugin only during idle,
        // and the sleep gives the reader thread time to post. On timeout it simply returns and
        // leaves the check to the assertions.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (events.size() < count && System.currentTimeMillis() < end);
    }

    private Fragment fragment() {
        // Uses the framework FragmentManager, so it gives null once no fragment with that id is
        // attached.
        return activity.getFragmentManager().findFragmentById(1);
    }

    @Test
    public void startShowsFragmentUnderTransparentWebViewAndPlays() throws Exception {
        exec("start", file());
        await(2, 5000);
        assertTrue(fragment() instanceof AplusLiveModeActivity);
        assertTrue(activity.findViewById(1).findViewById(R.id.surfaceView) instanceof SurfaceView);
        ViewGroup content = (ViewGroup) webView.getParent();
        // The web view must be the last child so it draws above the video surface, and its
        // background must be 0, which is Color.TRANSPARENT, so the video shows through.
        assertEquals(webView, content.getChildAt(content.getChildCount() - 1));
        assertEquals(0, shadowOf(webView).getBackgroundColor());
        assertEquals(Arrays.asList(0, 2), events.subList(0, 2));
    }

    @Test
    public void secondStartReplaysFirstUrlOnSameFragment() throws Exception {
        exec("start", file());
        exec("start", MISSING);
        await(1, 5000);
        Fragment first = fragment();
        int before = events.size();
        List<Integer> secondEvents = new ArrayList<Integer>();
        // The third start has its own recorder. The next event on the first callback must be 0,
        // not the 1 that MISSING gives in the stall test. Nothing may reach the new callback, and
        // the fragment must be the same object.
        plugin.execute("start", new JSONArray().put(MISSING), recorder(secondEvents));
        await(before + 1, 5000);
        assertEquals(Integer.valueOf(0), events.get(before));
        assertTrue(secondEvents.isEmpty());
        assertEquals(first, fragment());
    }

    @Test
    public void destroyRemovesFragmentAndEndsEventsUntilNextStart() throws Exception {
        // A destroy before any start must do no harm and leave no container.
        destroy();
        assertNull(activity.findViewById(1));
        exec("start", file());
        await(1, 5000);
        destroy();
        int after = events.size();
        // This wait is meant to time out: half a second with no new event shows that destroy cut
        // the play off mid-stream.
        await(after + 1, 500);
        assertEquals(after, events.size());
        assertNull(fragment());

        exec("start", file());
        await(after + 1, 5000);
        assertEquals(Integer.valueOf(0), events.get(after));
        // Exactly two children means the first play's container was removed, not left beside the
        // new one.
        assertEquals(2, ((ViewGroup) webView.getParent()).getChildCount());
    }

    @Test
    public void recreatedAppReleasesOldPlayerAndStartsAgain() throws Exception {
        // With a backlog of 5, the connection completes but is never accepted or answered, so the
        // old player's read can only time out.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        try {
            exec("start", "http://127.0.0.1:" + silent.getLocalPort() + "/v");
            // recreate destroys the activity and builds a new one. The old player's pending events
            // must not show up among the new app's.
            controller.recreate();
            attach();
            exec("start", file());
            // A 4008 from the old player would come after 3 s.
            await(7, 4000);
            // Seven is never reached, so the wait runs the full 4 s and only the new play's three
            // pairs may appear.
            assertEquals(Arrays.asList(0, 2, 0, 2, 0, 2), events);
        } finally {
            silent.close();
        }
    }

    @Test
    public void thirdCompletionStopsPlayback() throws Exception {
        exec("start", file());
        // Asking for seven makes the wait run the full 3 s. Getting six means playback stops after
        // three 0, 2 pairs.
        await(7, 3000);
        assertEquals(Arrays.asList(0, 2, 0, 2, 0, 2), events);
    }

    @Test
    public void stallIsToleratedOnceUntilPrepareAndOpenFailureStops() throws Exception {
        exec("start", MISSING);
        await(1, 5000);
        assertEquals(Arrays.asList(1), events);
        destroy();
        events.clear();

        // Prepare resets a 4008 count that another play may have left behind.
        exec("start", file());
        await(1, 5000);
        destroy();
        events.clear();

        // The first connection never answers; the second sends a few bytes, then stalls.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final List<Socket> accepted = new ArrayList<Socket>();
        new Thread(new Runnable() {
            public void run() {
                try {
                    accepted.add(server.accept());
                    // The first socket is kept open unanswered. The second gets headers promising
                    // 99 bytes but only six, so the client blocks on the rest.
                    accepted.add(server.accept());
                    accepted.get(1).getOutputStream().write(
                            "HTTP/1.0 200 OK\r\nContent-Length: 99\r\n\r\nframes".getBytes("UTF-8"));
                } catch (Exception e) {
                }
            }
        }).start();
        try {
            // The player retries a timed-out open on a fresh connection, which the second accept
            // serves. Each stall costs 3 s, well inside the 20 s wait.
            exec("start", "http://127.0.0.1:" + server.getLocalPort() + "/v");
            await(4, 20000);
            assertEquals(Arrays.asList(3, 0, 3, 1), events);
        } finally {
            // Closing the server ends a blocked accept, and closing the sockets ends the player's
            // blocked reads, so neither thread outlasts the test.
            server.close();
            for (Socket socket : accepted) {
                socket.close();
            }
        }
    }

    @Test
    public void unknownActionReturnsTrueAndDoesNothing() throws Exception {
        // An unknown action still returns true, and after the looper runs, no event or container
        // may appear.
        assertTrue(exec("pause", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        assertNull(activity.findViewById(1));
    }
}
