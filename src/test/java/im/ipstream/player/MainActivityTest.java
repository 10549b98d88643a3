package im.ipstream.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startRegistersPluginAndSetsUserAgent() {
        assertTrue(activity.getBridge().getPlugin("NativePlayer").getInstance() instanceof NativePlayerPlugin);
        String defaultAgent = new WebView(activity).getSettings().getUserAgentString();
        assertEquals("IPStreamPlayer/1.0.0 " + defaultAgent,
            activity.getBridge().getWebView().getSettings().getUserAgentString());
    }
}
