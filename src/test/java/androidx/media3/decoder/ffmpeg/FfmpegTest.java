/*
 * Checks the FFmpeg integration through the app. The page call getFfmpegStatus must report the
 * library as loaded, with the named decoders present. An AC-3 file must play through the ffmpeg
 * decoder, as the player log shows. The decoder constructor is expected to throw
 * NullPointerException for a MIME type that has no FFmpeg codec.
 */
package androidx.media3.decoder.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;

import com.getcapacitor.JSObject;

import im.ipstream.player.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

public class FfmpegTest extends AppTestBase {

    @Test
    public void statusReportsLoadedLibraryAndCodecs() throws Exception {
        JSObject status = page.data("getFfmpegStatus", "{}");
        assertTrue(status.getBoolean("loaded"));
        JSONObject codecs = status.getJSONObject("codecs");
        // Each of these codec names must map to true in the status; the codec name is the
        // assertion message, so a failure says which one is missing.
        for (String codec : new String[] {"ac3", "eac3", "aac", "mp2", "mp3", "dca"}) {
            assertTrue(codec, codecs.getBoolean(codec));
        }
        assertTrue(status.getString("diagnostics").startsWith("ffmpegJNI loaded, FFmpeg "));
        // Calls the native lookup directly, so an unknown name must give false rather than throw.
        assertFalse(FfmpegLibrary.ffmpegHasDecoder("no-such-codec"));
    }

    @Test
    public void ac3PlaysThroughTheFfmpegDecoder() throws Exception {
        playUntilPlaying(new JSONObject().put("url", media("tone.ac3")).toString());
        String log = "";
        // Polls up to 50 times with 100 ms of idle between polls, about 5 s in all, and stops
        // early once the log shows playback advancing.
        for (int i = 0; i < 50 && !log.contains("AUDIO playback advancing"); i++) {
            page.idle(Duration.ofMillis(100));
            log = page.data("getPlayerLog", "{}").getString("log");
        }
        assertTrue(log, log.contains("AUDIO decoder init: ffmpeg-ac3"));
        assertTrue(log, log.contains("AUDIO playback advancing"));
        // The stats report the stream's MIME type, not the FFmpeg codec name.
        assertEquals("audio/ac3", page.data("getStats", "{}").getString("audioCodec"));
    }

    @Test
    public void decoderRefusesMimeTypeWithoutFfmpegCodec() {
        Format format = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_WAV).build();
        // AUDIO_WAV is not among the MIME types getCodecName maps, so it gets no codec name, and
        // the constructor is expected to fail with NullPointerException.
        assertThrows(NullPointerException.class, () -> new FfmpegDecoder(format, 1, 1, false));
    }
}
