package im.ipstream.player.host;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of the web page (not in this repository): posts Capacitor messages to the
 * bridge's message handler, as the page's JavaScript does, and reads the answers and events the
 * bridge evaluates in the WebView.
 */
public class Page {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private final MessageHandler handler;
    private final Map<String, String> listeners = new HashMap<>();
    private int nextId = 1;
    private int read = 0;
    private final Map<String, JSONObject> answers = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();

    public Page(BridgeActivity activity) {
        WebView webView = activity.getBridge().getWebView();
        HostWebView shadow = (HostWebView) Shadows.shadowOf(webView);
        handler = (MessageHandler) shadow.getJavascriptInterface("androidBridge");
    }

    /** Posts a plugin call and returns its answer: {success, data} or {success:false, error}. */
    public JSONObject call(String method, String options) {
        return answer(post(method, options));
    }

    /** Waits for the answer to a call posted earlier. */
    public JSONObject answer(String id) {
        for (int i = 0; i < 400 && !answers.containsKey(id); i++) {
            idle(Duration.ofMillis(25));
        }
        JSONObject answer = answers.remove(id);
        if (answer == null) throw new AssertionError("no answer to call " + id);
        return answer;
    }

    /** Returns the data of a call that succeeded. */
    public JSObject data(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        if (!answer.getBoolean("success")) throw new AssertionError(method + ": " + answer);
        return JSObject.fromJSONObject(answer.optJSONObject("data") != null ? answer.getJSONObject("data") : new JSONObject());
    }

    /** The page's addListener: later events of that name are kept. */
    public void listen(String eventName) {
        listeners.put(post("addListener", "{\"eventName\":\"" + eventName + "\"}"), eventName);
        idle(Duration.ofMillis(50));
    }

    /** Events received so far, each {event, data}. */
    public List<JSONObject> events(String eventName) {
        collect();
        List<JSONObject> named = new ArrayList<>();
        for (JSONObject e : events) if (e.optString("event").equals(eventName)) named.add(e.optJSONObject("data"));
        return named;
    }

    /** Runs the app's main looper for this long of the app's clock, giving its threads time too. */
    public void idle(Duration duration) {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        for (long step = 0; step < Math.max(1, duration.toMillis() / 10); step++) {
            looper.idleFor(Duration.ofMillis(10));
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        collect();
    }

    /** Posts a plugin call and returns its callback id. */
    public String post(String method, String options) {
        String id = String.valueOf(nextId++);
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"NativePlayer\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    private void collect() {
        List<String> scripts = HostWebView.scripts();
        for (; read < scripts.size(); read++) {
            String script = scripts.get(read);
            if (!script.startsWith(FROM_NATIVE)) continue;
            try {
                JSONObject message = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                String id = message.getString("callbackId");
                String event = listeners.get(id);
                if (event != null) {
                    events.add(new JSONObject().put("event", event).put("data", message.optJSONObject("data")));
                } else {
                    answers.put(id, message);
                }
            } catch (Exception e) {
                throw new AssertionError("bad message: " + script, e);
            }
        }
    }
}
