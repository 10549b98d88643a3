package im.ipstream.player.host;

import im.ipstream.player.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The start: runs the app in its host, Robolectric. Launches MainActivity, prints the User-Agent
 * and the bridge's plugins and, given -Dstream=URL, plays the page's part: listens for
 * playerStateChange, calls play with that URL and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class AppStart {

    /** Installs the host's stand-ins and launches MainActivity, as the device does. */
    public static ActivityController<MainActivity> launch() {
        HostWebView.install();
        HostDecoders.install();
        HostDownloads.install();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        System.out.println("User-Agent: " + activity.getBridge().getWebView().getSettings().getUserAgentString());
        System.out.println("Plugin NativePlayer: " + activity.getBridge().getPlugin("NativePlayer").getInstance());

        String stream = System.getProperty("stream", "");
        if (stream.isEmpty()) return;
        Page page = new Page(activity);
        page.idle(Duration.ofMillis(200));
        page.listen("playerStateChange");
        System.out.println("play -> " + page.call("play", new JSONObject().put("url", stream).put("name", "start").toString()));
        page.idle(Duration.ofSeconds(Long.getLong("seconds", 5)));
        for (JSONObject event : page.events("playerStateChange")) System.out.println("playerStateChange " + event);
        System.out.println("getPlayerLog -> " + page.data("getPlayerLog", "{}").getString("log"));
    }
}
