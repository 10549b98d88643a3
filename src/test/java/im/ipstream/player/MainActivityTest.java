/*
 * Covers MainActivity's startup wiring and key handling. It checks that the NativePlayer plugin is
 * registered and that the user agent carries the app prefix. Back outside fullscreen must become
 * an Escape keydown script injected into the page; these scripts are counted among those
 * HostWebView records. In fullscreen, remote keys must arrive as remoteKey events instead. Sending
 * the activity to the background must stop playback.
 */
package im.ipstream.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.webkit.WebView;

import im.ipstream.player.host.HostWebView;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class MainActivityTest extends AppTestBase {

    /**
     * escapesInjected counts the recorded scripts that begin with this keydown dispatch.
     */
    private static final String ESCAPE_KEYDOWN = "document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape'";

    @Test
    public void startRegistersPluginAndSetsUserAgent() {
        assertTrue(activity.getBridge().getPlugin("NativePlayer").getInstance() instanceof NativePlayerPlugin);
        // A fresh WebView's default agent is the base, and the bridge's agent must be
        // "IPStreamPlayer/1.0.0 " followed by that base.
        String defaultAgent = new WebView(activity).getSettings().getUserAgentString();
        assertEquals("IPStreamPlayer/1.0.0 " + defaultAgent,
            activity.getBridge().getWebView().getSettings().getUserAgentString());
    }

    private long escapesInjected() {
        return HostWebView.scripts().stream().filter(script -> script.startsWith(ESCAPE_KEYDOWN)).count();
    }

    /**
     * Dispatches the key, then idles 50 ms so any work the handler posted has run before the test
     * checks.
     */
    private void press(int keyCode, int action) {
        activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
        page.idle(Duration.ofMillis(50));
    }

    @Test
    public void backOutsideFullscreenInjectsOneEscapeIntoThePage() {
        press(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
        press(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
        // A down and up pair of Back gives exactly one Escape, not one per action.
        assertEquals(1, escapesInjected());
        activity.onBackPressed();
        page.idle(Duration.ofMillis(50));
        // onBackPressed injects its own Escape, which raises the count to 2.
        assertEquals(2, escapesInjected());
    }

    @Test
    public void remoteKeysInFullscreenBecomeRemoteKeyEvents() throws Exception {
        page.listen("remoteKey");
        playUntilPlaying(new JSONObject().put("url", media("program.ts")).put("name", "Film").put("fullscreen", true).toString());
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN);
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP);
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP);
        press(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
        List<JSONObject> keys = page.events("remoteKey");
        // Six dispatches give four events, one per key. LEFT sends both down and up, RIGHT only
        // down, PLAY_PAUSE both, and BACK only up.
        assertEquals(4, keys.size());
        assertEquals("ArrowLeft", keys.get(0).getString("key"));
        assertEquals("ArrowRight", keys.get(1).getString("key"));
        assertEquals("MediaPlayPause", keys.get(2).getString("key"));
        assertEquals("Escape", keys.get(3).getString("key"));
        // Each remoteKey event also carries the playing URL and name.
        assertEquals(media("program.ts"), keys.get(2).getString("url"));
        assertEquals("Film", keys.get(2).getString("name"));
        // In fullscreen, Back goes out as a remoteKey event and no Escape script is injected.
        assertEquals(0, escapesInjected());
    }

    @Test
    public void goingToTheBackgroundStopsPlayback() throws Exception {
        playUntilPlaying(new JSONObject().put("url", media("program.ts")).toString());
        controller.pause().stop();
        page.idle(Duration.ofMillis(100));
        awaitState("stopped");
        // Once stopped, the overlay's current URL is the empty string.
        assertEquals("", overlay().getCurrentUrl());
        // Resuming again lets the @After teardown pause, stop and destroy an activity in the
        // normal state.
        controller.start().resume();
    }
}
