package im.ipstream.player;

import im.ipstream.player.host.HostWebView;
import im.ipstream.player.host.Page;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Starts MainActivity in the host with the page's stand-in, as the README's start does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public abstract class AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Page page;

    @Before
    public void startApp() {
        HostWebView.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = new Page(activity);
        page.idle(Duration.ofMillis(100));
    }

    protected NativePlayerOverlay overlay() {
        return ((NativePlayerPlugin) activity.getBridge().getPlugin("NativePlayer").getInstance()).getOverlay();
    }
}
