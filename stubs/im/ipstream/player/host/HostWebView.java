package im.ipstream.player.host;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's WebView (Robolectric is the host): reports an installed, current
 * WebView package and records every script the app evaluates in the page, in order.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    private static final List<String> scripts = new ArrayList<>();

    /** Called before the activity starts: Capacitor's Bridge checks the WebView version. */
    public static void install() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        synchronized (scripts) {
            scripts.clear();
        }
    }

    public static List<String> scripts() {
        synchronized (scripts) {
            return new ArrayList<>(scripts);
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) {
            scripts.add(script);
        }
        super.evaluateJavascript(script, callback);
    }
}
