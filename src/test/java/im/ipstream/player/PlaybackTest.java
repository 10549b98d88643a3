/*
 * Drives playback through the page bridge against local media files and Robolectric's MediaCodec
 * shadow. It covers state events, stats, controls, audio track choice, retries and decoder
 * fallback, the upgrade of http to https, a live path and stopping. Tests wait either with the
 * base class's awaitEvent and awaitState or with their own bounded poll loops.
 */
package im.ipstream.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.getcapacitor.JSObject;

import im.ipstream.player.host.HostWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;

public class PlaybackTest extends AppTestBase {

    /**
     * Gives each test its own folder, removed afterwards, for the copied live file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playsHlsPlaylistAndReportsStats() throws Exception {
        // Listening starts before play so that the earliest events are captured.
        page.listen("statsUpdate");
        String url = media("playlist.m3u8");
        page.listen("playerStateChange");
        page.data("play", new JSONObject().put("url", url).put("name", "News").toString());
        JSONObject first = awaitEvent("playerStateChange", 1);
        // The first state event must be buffering, which comes before playing.
        assertEquals("buffering", first.getString("state"));
        JSONObject playing = awaitState("playing");
        assertEquals(url, playing.getString("url"));
        assertEquals("News", playing.getString("name"));
        // The first statsUpdate already reports the playlist's width of 160.
        assertEquals(160, awaitEvent("statsUpdate", 1).getInt("width"));
    }

    @Test
    public void playWithoutUrlIsRejected() {
        // An empty url is rejected with success false and the message "url is required".
        JSONObject answer = page.call("play", "{\"url\":\"\"}");
        assertFalse(answer.optBoolean("success"));
        assertEquals("url is required", answer.optJSONObject("error").optString("message"));
    }

    @Test
    public void httpIsRequestedAsHttps() throws Exception {
        // Port 0 picks a free port; the server listens on loopback only with a backlog of 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept waits at most 10 s; after that SocketTimeoutException fails the test.
            server.setSoTimeout(10_000);
            // The URL is http, but the assertion below expects TLS on the same host and port.
            page.data("play", "{\"url\":\"http://localhost:" + server.getLocalPort() + "/live/channel.ts\"}");
            // Idling gives the player time to open its connection before the server accepts.
            page.idle(Duration.ofMillis(300));
            try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                // A TLS ClientHello starts with record type 0x16; plain HTTP would start with "GET".
                assertEquals(0x16, in.read());
            }
        }
    }

    @Test
    public void controlsPauseResumeSeekAndPosition() throws Exception {
        playUntilPlaying(new JSONObject().put("url", media("program.ts")).put("name", "Film").toString());
        page.data("pause", "{}");
        assertFalse(page.data("getStatus", "{}").getBoolean("isPlaying"));
        page.data("resume", "{}");
        JSObject status = page.data("getStatus", "{}");
        assertTrue(status.getBoolean("isPlaying"));
        assertEquals("Film", status.getString("name"));
        // After a seek to 4 s the position must be at least 4.0, and program.ts lasts about 6 s
        // (within 0.2 s).
        page.data("seek", "{\"position\":4}");
        page.idle(Duration.ofMillis(100));
        JSObject position = page.data("getPosition", "{}");
        assertTrue(position.toString(), position.getDouble("currentTime") >= 4.0);
        assertEquals(6.0, position.getDouble("duration"), 0.2);
    }

    @Test
    public void getStatsDescribesThePlayingStream() throws Exception {
        playUntilPlaying(new JSONObject().put("url", media("playlist.m3u8")).toString());
        JSObject stats = page.data("getStats", "{}");
        assertEquals(160, stats.getInt("width"));
        assertEquals(90, stats.getInt("height"));
        assertTrue(stats.getString("codec").startsWith("avc1"));
        // The playlist's audio is expected as MPEG layer 2 with language en and one channel.
        assertEquals("audio/mpeg-L2", stats.getString("audioCodec"));
        assertEquals("en", stats.getString("audioLang"));
        assertEquals(1, stats.getInt("audioChannels"));
    }

    @Test
    public void audioTracksAreListedAndSelected() throws Exception {
        page.listen("audioTracksUpdate");
        playUntilPlaying(new JSONObject().put("url", media("program.ts")).toString());
        JSObject answer = page.data("getAudioTracks", "{}");
        JSONArray tracks = answer.getJSONArray("tracks");
        // program.ts has two audio tracks; the second one's display name is expected as "RU
        // (MPEG-L2)".
        assertEquals(2, tracks.length());
        assertEquals("en", tracks.getJSONObject(0).getString("lang"));
        assertEquals("RU (MPEG-L2)", tracks.getJSONObject(1).getString("name"));
        // The first track is selected by default.
        assertEquals(0, answer.getInt("currentIndex"));
        assertEquals(2, awaitEvent("audioTracksUpdate", 1).getJSONArray("audioTracks").length());

        // The switch takes effect asynchronously, so the test polls up to 50 times with 100 ms
        // between polls until currentIndex is 1.
        page.data("setAudioTrack", "{\"index\":1}");
        int current = 0;
        for (int i = 0; i < 50 && current != 1; i++) {
            page.idle(Duration.ofMillis(100));
            current = page.data("getAudioTracks", "{}").getInt("currentIndex");
        }
        assertEquals(1, current);
    }

    @Test
    public void preferredAudioLanguageChoosesTheTrackAtPlay() throws Exception {
        // With the preference "ru,en", index 1 (the RU track) is chosen when play starts.
        page.data("setPreferredAudioLanguage", "{\"lang\":\"ru,en\"}");
        playUntilPlaying(new JSONObject().put("url", media("program.ts")).toString());
        assertEquals(1, page.data("getAudioTracks", "{}").getInt("currentIndex"));
    }

    @Test
    public void missingFileIsRetriedThreeTimesThenFails() throws Exception {
        page.listen("playerStateChange");
        // A file that does not exist must end in an error state ending with "retries=3/3
        // exhausted", and the log must show the third auto-retry.
        page.data("play", "{\"url\":\"file:///nonexistent/stream.ts\"}");
        JSONObject error = awaitState("error:");
        assertTrue(error.getString("state"), error.getString("state").endsWith("retries=3/3 exhausted"));
        assertTrue(page.data("getPlayerLog", "{}").getString("log").contains("Auto-retry 3/3"));
    }

    @Test
    public void decodingFailureFallsBackThroughThreeDecoderStagesThenFails() throws Exception {
        // CodecException has no public constructor, so one with error code 0, action code 0 and a
        // message is built by reflection.
        Constructor<MediaCodec.CodecException> failure =
            MediaCodec.CodecException.class.getDeclaredConstructor(int.class, int.class, String.class);
        failure.setAccessible(true);
        // Registers a shadow AVC decoder with 1 << 20 = 1048576-byte input and output buffers that
        // throws the CodecException on every buffer it processes.
        ShadowMediaCodec.addDecoder("c2.host.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            try {
                throw failure.newInstance(0, 0, "corrupt stream");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }));
        assertDecoderStagesExhausted();
    }

    @Test
    public void decoderInitFailureFallsBackThroughThreeDecoderStagesThenFails() throws Exception {
        // This decoder accepts buffers but throws from onConfigured, so it fails while being
        // configured, before it decodes anything.
        ShadowMediaCodec.addDecoder("c2.host.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {}

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalStateException("profile not supported");
            }
        }));
        assertDecoderStagesExhausted();
    }

    /**
     * Both decoder failures must end with "stages=3/3 exhausted", and the log must name the
     * HW-only, FORCE_ANY and DEFAULT stages.
     */
    private void assertDecoderStagesExhausted() throws Exception {
        page.listen("playerStateChange");
        page.data("play", new JSONObject().put("url", media("program.ts")).toString());
        JSONObject error = awaitState("error:");
        assertTrue(error.getString("state"), error.getString("state").endsWith("stages=3/3 exhausted"));
        String log = page.data("getPlayerLog", "{}").getString("log");
        assertTrue(log, log.contains("stage 1/3: HW-only") && log.contains("stage 2/3: FORCE_ANY") && log.contains("stage 3/3: DEFAULT"));
    }

    @Test
    public void transportStreamUnderALivePathPlays() throws Exception {
        // Copies program.ts into a folder named live, so the URL path contains /live/ and ends in
        // .ts.
        File live = new File(tmp.newFolder("live"), "channel.ts");
        Files.copy(new File(new URI(media("program.ts"))).toPath(), live.toPath());
        playUntilPlaying(new JSONObject().put("url", "file://" + live.getAbsolutePath()).toString());
    }

    @Test
    public void pageUnloadStopsThePlayer() throws Exception {
        // Among the injected scripts, one must register a beforeunload handler that calls
        // NativePlayer.stop(). The stop call below has the same effect.
        assertTrue(HostWebView.scripts().stream().anyMatch(script ->
            script.contains("'beforeunload'") && script.contains("Capacitor.Plugins.NativePlayer.stop()")));
        playUntilPlaying(new JSONObject().put("url", media("program.ts")).put("name", "Film").toString());
        page.data("stop", "{}");
        awaitState("stopped");
        JSObject status = page.data("getStatus", "{}");
        assertFalse(status.getBoolean("isPlaying"));
        // After stop, the status reports no playback and an empty URL.
        assertEquals("", status.getString("url"));
    }
}
