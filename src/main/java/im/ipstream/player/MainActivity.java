/*
 * Hosts the Capacitor web bridge. It registers the native player plugin before the bridge is built
 * and prefixes the WebView user agent with the app label (spaces removed) and the version. Keys
 * are routed by whether the plugin's overlay reports fullscreen. While fullscreen, back, arrows,
 * media and zoom keys become "remoteKey" plugin events that carry the key name plus the overlay's
 * current url and name. Otherwise back and escape are replayed into the page as a synthetic Escape
 * keydown, and other keys take default dispatch. Stopping the activity stops the overlay if it is
 * playing.
 */
package im.ipstream.player;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge, so the plugin is part of that
        // bridge and can later be found under "NativePlayer".
        registerPlugin(NativePlayerPlugin.class);
        super.onCreate(savedInstanceState);

        try {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                WebSettings settings = webView.getSettings();
                String defaultUA = settings.getUserAgentString();
                String appName = getApplicationInfo().loadLabel(getPackageManager()).toString().replace(" ", "");
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // Example: label "My App" and version "1.2" give "MyApp/1.2 " followed by the
                // WebView's default agent string.
                String customUA = appName + "/" + versionName + " " + defaultUA;
                settings.setUserAgentString(customUA);
                Log.d("MainActivity", "User-Agent: " + customUA);
            }
        } catch (Exception e) {
            // Any failure here, such as the package lookup throwing, leaves the default user agent
            // in place.
            Log.w("MainActivity", "Failed to set custom User-Agent", e);
        }
    }

    /**
     * When the activity goes to the background, stop ExoPlayer if it is playing.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d("MainActivity", "onStop — stopping ExoPlayer");
        NativePlayerPlugin plugin = getNativePlayerPlugin();
        NativePlayerOverlay overlay = plugin != null ? plugin.getOverlay() : null;
        // The overlay is null when the plugin lookup fails, and a paused or idle overlay is left
        // untouched.
        if (overlay != null && overlay.isPlaying()) {
            overlay.stop();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        NativePlayerPlugin plugin = getNativePlayerPlugin();
        NativePlayerOverlay overlay = plugin != null ? plugin.getOverlay() : null;
        boolean isFs = overlay != null && overlay.isFullscreen();

        int keyCode = event.getKeyCode();

        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // Back and escape are consumed on both down and up, so the system never handles them,
            // but they act only once, on release.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (isFs) {
                    sendRemoteKey(plugin, "Escape", overlay);
                } else {
                    injectKeyToWebView("Escape", 27);
                }
            }
            return true;
        }

        if (isFs) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Left and right act on key-down, so holding the key sends one event per
                // auto-repeat. The keys below act only once, on release.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    sendRemoteKey(plugin, keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? "ArrowLeft" : "ArrowRight", overlay);
                }
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_STOP ||
                keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
                keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
                keyCode == KeyEvent.KEYCODE_TV_ZOOM_MODE) {

                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        sendRemoteKey(plugin, "ArrowUp", overlay);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        sendRemoteKey(plugin, "ArrowDown", overlay);
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        sendRemoteKey(plugin, "MediaPlayPause", overlay);
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                        sendRemoteKey(plugin, "MediaStop", overlay);
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                        sendRemoteKey(plugin, "MediaRewind", overlay);
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                        sendRemoteKey(plugin, "MediaFastForward", overlay);
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        sendRemoteKey(plugin, "MediaPlay", overlay);
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        sendRemoteKey(plugin, "MediaPause", overlay);
                    } else if (keyCode == KeyEvent.KEYCODE_TV_ZOOM_MODE) {
                        sendRemoteKey(plugin, "AspectRatio", overlay);
                    }
                }
                return true;
            }
        }
        // Outside fullscreen, every key except back and escape reaches default dispatch, so the
        // page receives arrows and media keys directly.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        NativePlayerPlugin plugin = getNativePlayerPlugin();
        NativePlayerOverlay overlay = plugin != null ? plugin.getOverlay() : null;
        // Same routing as the release branch for back in dispatchKeyEvent.
        if (overlay != null && overlay.isFullscreen()) {
            sendRemoteKey(plugin, "Escape", overlay);
        } else {
            injectKeyToWebView("Escape", 27); // keyCode 27 = Escape
        }
    }

    /**
     * Any failure, such as a missing plugin, a null bridge or an instance of another type, yields
     * null, which callers treat as no overlay.
     */
    private NativePlayerPlugin getNativePlayerPlugin() {
        try {
            return (NativePlayerPlugin) getBridge().getPlugin("NativePlayer").getInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Callers pass non-null values only, since each call site first confirms the overlay is
     * fullscreen, which requires both the plugin and the overlay.
     */
    private void sendRemoteKey(NativePlayerPlugin plugin, String key, NativePlayerOverlay overlay) {
        JSObject data = new JSObject();
        data.put("key", key);
        data.put("url", overlay.getCurrentUrl());
        data.put("name", overlay.getCurrentName());
        plugin.sendEvent("remoteKey", data);
    }

    private void injectKeyToWebView(String key, int keyCode) {
        try {
            com.getcapacitor.Bridge bridge = getBridge();
            if (bridge == null) return;
            WebView webView = bridge.getWebView();
            if (webView == null) return;

            // For ("Escape", 27) this sets key and code to "Escape" and keyCode and which to 27,
            // with bubbling and cancelation enabled.
            String js = "document.dispatchEvent(new KeyboardEvent('keydown'," +
                "{key:'" + key + "'," +
                "code:'" + key + "'," +
                "keyCode:" + keyCode + "," +
                "which:" + keyCode + "," +
                "bubbles:true,cancelable:true}));";

            // Evaluation is posted to the WebView's thread. Any exception above is dropped, so a
            // missing bridge or WebView makes the call a no-op.
            webView.post(() -> webView.evaluateJavascript(js, null));
        } catch (Exception e) {
            // Ignore
        }
    }
}
