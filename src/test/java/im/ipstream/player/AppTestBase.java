package im.ipstream.player;

import im.ipstream.player.host.AppStart;
import im.ipstream.player.host.HostWebView;
import im.ipstream.player.host.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Starts MainActivity in the host with the page's stand-in, as the README's start does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public abstract class AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Page page;

    @Before
    public void startApp() {
        controller = AppStart.launch();
        activity = controller.get();
        page = new Page(activity);
        page.idle(Duration.ofMillis(100));
    }

    @After
    public void closeApp() {
        controller.pause().stop().destroy();
        page.idle(Duration.ofMillis(100));
    }

    /** A file:// URL of a test media file. */
    protected static String media(String name) throws Exception {
        return "file://" + new File(AppTestBase.class.getResource("/media/" + name).toURI()).getAbsolutePath();
    }

    /** Idles until the n-th event of that name has come (the page listens for it first). */
    protected JSONObject awaitEvent(String name, int n) {
        for (int i = 0; i < 600; i++) {
            List<JSONObject> events = page.events(name);
            if (events.size() >= n) return events.get(n - 1);
            page.idle(Duration.ofMillis(50));
        }
        throw new AssertionError("no " + name + " #" + n + " in " + page.events(name));
    }

    /** Idles until a playerStateChange event with this state has come. */
    protected JSONObject awaitState(String state) {
        for (int i = 0; i < 600; i++) {
            for (JSONObject event : page.events("playerStateChange")) {
                if (event.optString("state").startsWith(state)) return event;
            }
            page.idle(Duration.ofMillis(50));
        }
        throw new AssertionError("no state " + state + " in " + page.events("playerStateChange"));
    }

    /** The page's play call, waiting until the stream plays. */
    protected void playUntilPlaying(String options) throws Exception {
        page.listen("playerStateChange");
        page.data("play", options);
        awaitState("playing");
    }

    protected NativePlayerOverlay overlay() {
        return ((NativePlayerPlugin) activity.getBridge().getPlugin("NativePlayer").getInstance()).getOverlay();
    }
}
