/*
 * Shows an ExoPlayer stream on one SurfaceView kept beneath the WebView in the activity's content
 * root. During playback the WebView background is made transparent so the video shows through, and
 * a spinner and OSD sit in a container above it. The fullscreen flag and mini geometry, set by
 * play(), resize() and the fullscreen calls, are turned into view layout by updateBaseRect(),
 * applyOverlayBounds() and applyAspectRatio(). createPlayer() builds the player and its error
 * listener, which rebuilds the player after a delay: it steps through decoder modes on decoding
 * failures and retries IO, audio and live-window errors. A bounded diagnostics log is kept in
 * memory and in a file.
 */
package im.ipstream.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Native ExoPlayer overlay. Video is rendered on a SurfaceView placed behind the WebView;
 * during playback the WebView background is made transparent so the video shows through.
 * A separate container holds the buffering spinner and the OSD.
 */

public class NativePlayerOverlay {
    private static final String TAG = "NativePlayerOverlay";

    // Number of staged decoder fallbacks after a decoding failure (HW-only, FORCE_ANY, DEFAULT).
    private static final int MAX_ERROR_RETRIES = 3;
    // Rolling in-memory diagnostic log, keeps the newest DIAG_LOG_MAX entries; written by diagLog().
    private static final int DIAG_LOG_MAX = 4000;
    /**
     * Guarded by synchronizing on itself, because both diagLog() and getPlayerDiagnostics() use
     * it; the oldest entries are dropped first once the size passes DIAG_LOG_MAX.
     */
    private final LinkedList<String> diagLogBuffer = new LinkedList<>();
    /**
     * Set by initDiagLogFile() to diagnostics.log in the app files dir; it stays null if that
     * setup throws, and appendToLogFile() then writes nothing.
     */
    private File diagLogFile;
    /**
     * Checked only once per instance, in initDiagLogFile(), where a larger file is deleted, so
     * within one session the file can grow past this size.
     */
    private static final long DIAG_LOG_FILE_MAX = 1_000_000; // ~1MB rotation threshold

    /**
     * Receives the flat audio track list built by getAudioTracks() and the index from
     * getCurrentAudioTrackIndex() whenever the player reports changed tracks.
     */
    public interface AudioTracksListener {
        void onAudioTracksChanged(JSArray tracks, int selectedIndex);
    }

    /**
     * Receives buffering, playing, stopped or an error: prefixed detail string from notifyState(),
     * on the thread that called notifyState().
     */
    public interface StateListener {
        void onStateChanged(String state);
    }

    private final Activity activity;
    private ViewGroup rootView;        // android.R.id.content
    private FrameLayout container;     // holds spinner + OSD
    private ExoPlayer player;
    // Video decode/render surface.
    private SurfaceView surfaceView;
    /**
     * In practice every surface field is assigned the same SurfaceView in createOverlayView();
     * activeSurfaceView is the one that geometry and the player's output are applied to.
     */
    private SurfaceView activeSurfaceView;
    private SurfaceView miniSurfaceView;
    private SurfaceView fullscreenSurfaceView;

    /**
     * An empty string means nothing is playing; the error listener only retries while it is
     * non-empty, and stop() empties it again.
     */
    private String currentUrl = "";

    private String currentName = "";

    /**
     * True while the video fills the whole root view; updateBaseRect() and applyAspectRatio() read
     * it to choose between fullscreen and mini geometry.
     */
    private boolean fullscreen = false;
    /**
     * Mirrors the last background applied to the WebView, so setWebViewTransparent() can skip
     * calls that would change nothing.
     */
    private boolean webViewTransparent = false;
    /**
     * Reused rects: baseRect is the overlay area computed by updateBaseRect(), and targetRect is
     * the video area that applyAspectRatio() derives from it.
     */
    private final android.graphics.Rect baseRect = new android.graphics.Rect();
    private final android.graphics.Rect targetRect = new android.graphics.Rect();

    /**
     * Null until set; notifyState() then only updates the spinner.
     */
    private StateListener stateListener;
    private AudioTracksListener audioTracksListener;

    // Geometry applied when entering mini mode or initial creation
    private int miniX, miniY, miniW, miniH;

    // OSD overlay
    private LinearLayout osdContainer;
    /**
     * The three OSD rows, top to bottom: channel name, program title and stats line.
     * createOsdViews() creates them, and showOsd() or showErrorOsd() fills them.
     */
    private TextView osdChannelName;
    private TextView osdProgramTitle;
    private TextView osdStatsText;
    /**
     * Main-looper handler used for the OSD auto-hide and for the delayed player rebuilds posted by
     * the error listener; destroy() clears everything queued on it.
     */
    private final Handler osdHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so removeCallbacks() can cancel a pending hide before a new one is
     * posted.
     */
    private final Runnable osdHideRunnable = this::hideOsd;

    // Buffering spinner (native ProgressBar — works even when WebView is
    // transparent, so the user sees activity instead of a black void)
    private ProgressBar nativeSpinner;

    /**
     * Built again in each createPlayer() and handed to the ExoPlayer builder.
     */
    private DefaultBandwidthMeter bandwidthMeter;

    // Data source factory used for HLS media sources; upgrades http:// request URIs to https://.
    private DataSource.Factory dataSourceFactory;

    // User-Agent forwarded to HTTP requests. If not set, fallback to app package
    private String userAgent = "";

    // Aspect mode: "auto", "4:3", "16:9", "21:9", "21:9>16:9" or "4:3>16:9".
    private String currentAspectMode = "auto";

    /**
     * Latest decoded video dimensions from onVideoSizeChanged(); while either is 0,
     * applyAspectRatio() assumes 16:9.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Pixel aspect ratio from the same callback, forced to 1 when the player reports 0 or less; it
     * is multiplied into the width when the display aspect is computed.
     */
    private float videoPixelWidthHeightRatio = 1f;

    /**
     * Replaced on every createPlayer(), which applies preferredAudioLanguage to the new instance.
     */
    private DefaultTrackSelector trackSelector;
    private String preferredAudioLanguage;
    /**
     * Snapshot of userAgent taken by createPlayer(); play() compares it with userAgent before
     * starting a stream.
     */
    private String playerUserAgent = "";
    /**
     * Counts IO, audio and behind-live-window retries for the current URL, up to 3. play() resets
     * it; the rebuilds done by the retries themselves keep it.
     */
    private int errorRetryCount = 0;
    // Stage of the decoder fallback after a decoding failure:
    // 1 = HW-only, 2 = FORCE_ANY, 3 = DEFAULT. Reset by play().
    private int exceedsRetryStage = 0;

    // Set after an AudioTrack error; only reported in the diagnostics log.
    private boolean tunnelingDisabledByError = false;

    /**
     * The order matters: the log file must be set up before createPlayer() writes diagnostics, and
     * createOverlayView() needs the player to attach the surface and set its scaling mode.
     */
    public NativePlayerOverlay(Activity activity) {
        this.activity = activity;
        // Raises media3's own logging to all levels; any failure here is ignored so that
        // construction continues.
        try {
            androidx.media3.common.util.Log.setLogLevel(androidx.media3.common.util.Log.LOG_LEVEL_ALL);
        } catch (Throwable ignored) {}
        initDiagLogFile();
        createPlayer();
        createOverlayView();
    }

    /**
     * Each entry gets a millisecond timestamp, goes into the bounded buffer, is echoed to logcat
     * and is appended to the file. With DIAG_LOG_MAX at 4000, adding entry 4001 drops the oldest
     * one.
     */
    private void diagLog(String msg) {
        String ts = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = ts + " " + msg;
        synchronized (diagLogBuffer) {
            diagLogBuffer.addLast(line);
            while (diagLogBuffer.size() > DIAG_LOG_MAX) diagLogBuffer.removeFirst();
        }
        Log.i(TAG, msg);
        appendToLogFile(line);
    }

    /**
     * Opens a new session block in diagnostics.log with the device model, Android release, API
     * level and ABIs. A file already larger than DIAG_LOG_FILE_MAX is deleted first.
     */
    private void initDiagLogFile() {
        try {
            diagLogFile = new File(activity.getFilesDir(), "diagnostics.log");
            if (diagLogFile.exists() && diagLogFile.length() > DIAG_LOG_FILE_MAX) {
                // Deleting is enough, because the FileWriter in appendToLogFile() creates the file
                // again on its next write.
                diagLogFile.delete();
            }
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // The session header goes only to the file, not to the in-memory buffer that
            // getPlayerDiagnostics() reports.
            String header = "\n═══ Session " + stamp + " ═══\nDevice: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\nAndroid: " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")\nABI: " + String.join(", ", android.os.Build.SUPPORTED_ABIS) + "\n";
            appendToLogFile(header);
        } catch (Exception e) {
            Log.w(TAG, "Failed to init diag log file", e);
        }
    }

    /**
     * Opens the file in append mode for each line and closes it again, which flushes the line; any
     * write error is dropped silently.
     */
    private void appendToLogFile(String line) {
        if (diagLogFile == null) return;
        try (java.io.FileWriter fw = new java.io.FileWriter(diagLogFile, true)) {
            fw.write(line + "\n");
        } catch (Exception ignored) {}
    }

    /**
     * Builds a plain-text report for the web UI: device and OS details, the configured decoder
     * mode, the current URL, then every buffered log line from oldest to newest.
     */
    public String getPlayerDiagnostics() {
        StringBuilder sb = new StringBuilder();
        sb.append("═══ Player Diagnostics ═══\n");
        sb.append("Device: ").append(android.os.Build.MANUFACTURER).append(" ").append(android.os.Build.MODEL).append("\n");
        sb.append("Android: ").append(android.os.Build.VERSION.RELEASE).append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(")\n");
        sb.append("ABI: ").append(String.join(", ", android.os.Build.SUPPORTED_ABIS)).append("\n");
        sb.append("DecoderMode: ").append(configuredDecoderMode).append("\n");
        sb.append("URL: ").append(currentUrl).append("\n");
        sb.append("═══ Log (last ").append(diagLogBuffer.size()).append(" entries) ═══\n");
        synchronized (diagLogBuffer) {
            for (String line : diagLogBuffer) {
                sb.append(line).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Copies diagnostics.log to the first location that works. The order is the public Downloads
     * collection through MediaStore on API 29+, then the app-specific external dirs with secondary
     * volumes first, then the internal files dir. It returns a readable location, or a message
     * listing every failure collected in attempts.
     */
    public String exportDiagLog() {
        if (diagLogFile == null || !diagLogFile.exists()) return "No log file";
        StringBuilder attempts = new StringBuilder();

        // 1) Modern MediaStore (no permissions needed on API 29+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                android.content.ContentResolver cr = activity.getContentResolver();
                android.content.ContentValues cv = new android.content.ContentValues();
                String targetName = "ipstream_diagnostics.log";
                // The copy goes into the shared Downloads folder as plain text under a fixed name.
                cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, targetName);
                cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, "text/plain");
                cv.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
                android.net.Uri collection = android.provider.MediaStore.Downloads.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY);
                // Remove previous file with same name to overwrite
                try { cr.delete(collection, android.provider.MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{targetName}); } catch (Exception ignored) {}
                // A null Uri means MediaStore did not create the entry; that is recorded and the
                // next strategy is tried.
                android.net.Uri uri = cr.insert(collection, cv);
                if (uri != null) {
                    java.io.OutputStream os = cr.openOutputStream(uri);
                    java.io.InputStream is = new java.io.FileInputStream(diagLogFile);
                    try {
                        // Copies in 4 KB chunks; read() returns -1 at end of stream, which ends
                        // the loop.
                        byte[] buf = new byte[4096]; int n;
                        while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                        os.flush();
                    } finally {
                        try { is.close(); } catch (Exception ignored) {}
                        try { os.close(); } catch (Exception ignored) {}
                    }
                    Log.i(TAG, "exportDiagLog → Download/" + targetName + " (MediaStore) uri=" + uri);
                    return "Download/" + targetName + " (MediaStore)";
                }
                attempts.append("MediaStore insert returned null; ");
            } catch (Exception e) {
                attempts.append("MediaStore: ").append(e.getMessage()).append("; ");
                Log.w(TAG, "exportDiagLog MediaStore failed: " + e.getMessage());
            }
        }

        // 2) getExternalFilesDirs — all external dirs incl. other volumes (SD card etc.)
        try {
            // Index 0 is the primary external storage. Later entries are secondary volumes and can
            // be null when a volume is unavailable, so nulls are skipped.
            java.io.File[] dirs = activity.getExternalFilesDirs(null);
            if (dirs != null) {
                java.util.List<java.io.File> candidates = new java.util.ArrayList<>();
                // Prefer any NON-primary volume (removable /storage/xxxx), then primary.
                for (int i = 1; i < dirs.length; i++) if (dirs[i] != null) candidates.add(dirs[i]);
                if (dirs.length > 0 && dirs[0] != null) candidates.add(dirs[0]);
                // The first directory that copies without an exception wins; each failure is
                // appended to attempts and the next candidate is tried.
                for (java.io.File dir : candidates) {
                    try {
                        // The result of mkdirs() is not checked; a missing dir shows up as an
                        // exception from copyFile(), and the loop moves on.
                        if (!dir.exists()) dir.mkdirs();
                        java.io.File out = new java.io.File(dir, "ipstream_diagnostics.log");
                        copyFile(diagLogFile, out);
                        Log.i(TAG, "exportDiagLog → " + out.getAbsolutePath());
                        return out.getAbsolutePath();
                    } catch (Exception e) {
                        attempts.append(dir).append(": ").append(e.getMessage()).append("; ");
                    }
                }
            }
        } catch (Exception e) {
            attempts.append("ExternalFilesDirs: ").append(e.getMessage()).append("; ");
        }

        // 3) Internal app dir — always accessible, retrievable via adb pull
        try {
            java.io.File out = new java.io.File(activity.getFilesDir(), "ipstream_diagnostics.log");
            copyFile(diagLogFile, out);
            Log.i(TAG, "exportDiagLog → internal " + out.getAbsolutePath());
            // The internal copy sits next to diagnostics.log in the app files dir.
            return out.getAbsolutePath() + " (internal; use adb pull)";
        } catch (Exception e) {
            attempts.append("filesDir: ").append(e.getMessage()).append("; ");
        }

        Log.e(TAG, "exportDiagLog: all targets failed: " + attempts);
        return "Export failed: " + attempts;
    }

    /**
     * Overwrites dst with src in 4 KB chunks and passes IOExceptions from opening or reading to
     * the caller. If opening dst fails, os stays null and its close in the finally block throws a
     * NullPointerException that the catch swallows.
     */
    private static void copyFile(java.io.File src, java.io.File dst) throws java.io.IOException {
        java.io.InputStream is = new java.io.FileInputStream(src);
        java.io.OutputStream os = null;
        try {
            os = new java.io.FileOutputStream(dst);
            byte[] buf = new byte[4096]; int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            os.flush();
        } finally {
            try { is.close(); } catch (Exception ignored) {}
            try { os.close(); } catch (Exception ignored) {}
        }
    }

    // ── Decoder mode (user-togglable from Settings) ────────────────────
    //
    // Three decoder modes, set via setDecoderMode():
    //
    //   "auto" (DECODER_DEFAULT):        standard ExoPlayer decoder selection.
    //
    //   "hw_only" (DECODER_HW_ONLY):     software HEVC decoders excluded when a
    //                                    hardware HEVC decoder exists.
    //
    //   "force_any" (DECODER_FORCE_ANY): decoder constraints relaxed; HW HEVC
    //                                    decoders tried first, SW as fallback.
    private static final int DECODER_DEFAULT = 0;
    private static final int DECODER_HW_ONLY = 1;
    private static final int DECODER_FORCE_ANY = 2;

    /**
     * Mode string from setDecoderMode(). createPlayer() maps anything other than force_any or
     * hw_only to DECODER_DEFAULT.
     */
    private String configuredDecoderMode = "auto";

    /**
     * Sets the decoder mode from the plugin.
     * Takes effect on the next player create.
     */
    public void setDecoderMode(String mode) {
        // Only stored here. createPlayer() without an argument reads it, which happens on a
        // User-Agent change or error-state rebuild in play() and on an IO or audio retry.
        this.configuredDecoderMode = mode;
        Log.d(TAG, "setDecoderMode: " + mode);
    }

    /**
     * Treats any decoder whose name does not start with omx.google. or c2.android. as hardware,
     * and returns true at the first such decoder that lists video/hevc. A failed query returns
     * false.
     */
    private boolean hasHardwareHevcDecoder() {
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            for (android.media.MediaCodecInfo info : list.getCodecInfos()) {
                if (info.isEncoder()) continue;
                String name = info.getName().toLowerCase();
                // Names with these prefixes are the platform software codecs; everything else
                // counts as hardware here.
                if (name.startsWith("omx.google.") || name.startsWith("c2.android.")) continue;
                for (String type : info.getSupportedTypes()) {
                    if ("video/hevc".equalsIgnoreCase(type)) {
                        Log.d(TAG, "Found hardware HEVC decoder: " + info.getName());
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error checking hardware HEVC decoders", e);
        }
        return false;
    }

    /**
     * Maps configuredDecoderMode to a DECODER_* constant. For example, "hw_only" gives
     * DECODER_HW_ONLY, and "auto" or any unknown string gives DECODER_DEFAULT.
     */
    private void createPlayer() {
        int mode;
        switch (configuredDecoderMode) {
            case "force_any": mode = DECODER_FORCE_ANY; break;
            case "hw_only":   mode = DECODER_HW_ONLY;   break;
            default:          mode = DECODER_DEFAULT;    break;
        }
        createPlayer(mode);
    }

    /**
     * Builds a new ExoPlayer and replaces player, trackSelector, dataSourceFactory and
     * bandwidthMeter. Callers release the old player first and attach a surface afterwards, as
     * play() and the error listener do. decoderMode sets the track selector leniency and the HEVC
     * codec ordering.
     */
    private void createPlayer(int decoderMode) {
        // Queried once per build. HW_ONLY filtering is installed only when this is true, so on a
        // device without such a decoder HW_ONLY uses the default codec selection.
        boolean hasHwHevc = hasHardwareHevcDecoder();
        // tunneling= logs the inverse of tunnelingDisabledByError; the parameters below keep
        // tunneling off in every mode.
        diagLog("createPlayer: decoderMode=" + decoderMode + ", hasHwHevc=" + hasHwHevc + ", tunneling=" + !tunnelingDisabledByError);

        // Base track selector params (tunneling off)
        trackSelector = new DefaultTrackSelector(activity);
        // Base relaxations for every mode. Tracks beyond the reported renderer or audio
        // capabilities may still be selected, audio may adapt across MIME types, channel counts
        // and sample rates, and tunneling stays off. The stored language preference carries over
        // to this new selector.
        DefaultTrackSelector.Parameters.Builder paramsBuilder = trackSelector.buildUponParameters().setExceedRendererCapabilitiesIfNecessary(true).setExceedAudioConstraintsIfNecessary(true).setAllowAudioMixedMimeTypeAdaptiveness(true).setAllowAudioMixedChannelCountAdaptiveness(true).setAllowAudioMixedSampleRateAdaptiveness(true).setTunnelingEnabled(false).setPreferredAudioLanguage(preferredAudioLanguage);

        // FORCE_ANY mode: maximum leniency
        if (decoderMode == DECODER_FORCE_ANY) {
            // On top of the base relaxations, video may adapt across decoders of mixed support
            // levels and non-seamlessly.
            paramsBuilder.setExceedRendererCapabilitiesIfNecessary(true).setExceedAudioConstraintsIfNecessary(true).setAllowVideoMixedDecoderSupportAdaptiveness(true).setAllowVideoNonSeamlessAdaptiveness(true);
            Log.d(TAG, "FORCE_ANY: all decoder constraints relaxed");
        }
        trackSelector.setParameters(paramsBuilder.build());

        // Extension renderers preferred (FFmpeg first, platform as backup), decoder fallback enabled.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity) {
            @Override
            protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                // Default audio capabilities, float output always off.
                return new DefaultAudioSink.Builder(context).setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES).setEnableFloatOutput(false).build();
            }
        };
        // PREFER puts extension renderers ahead of the platform ones. Decoder fallback lets a
        // renderer move on to the next decoder in its list when one fails to initialize.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER).setEnableDecoderFallback(true);

        // Runtime FFmpeg diagnostics via reflection, since the extension may be absent.
        try {
            // Reflection lets this run when the FFmpeg extension is not on the classpath.
            // ClassNotFoundException is logged separately from other reflective failures.
            Class<?> ffmpegLibClass = Class.forName("androidx.media3.decoder.ffmpeg.FfmpegLibrary");
            boolean available = (boolean) ffmpegLibClass.getMethod("isAvailable").invoke(null);
            String diag = (String) ffmpegLibClass.getMethod("getDiagnostics").invoke(null);
            diagLog("FFmpeg: " + diag);
            if (!available) {
                String loadError = (String) ffmpegLibClass.getMethod("getLoadError").invoke(null);
                diagLog("FFmpeg NOT available! Error: " + loadError);
            } else {
                diagLog("FFmpeg available ✓");
            }
        } catch (ClassNotFoundException e) {
            diagLog("FFmpeg extension class NOT found (ClassNotFoundException)");
        } catch (Exception e) {
            diagLog("FFmpeg extension check failed: " + e.getMessage());
        }

        // ── Decoder mode setup ────────────────────────────────
        if (decoderMode == DECODER_HW_ONLY && hasHwHevc) {
            // HW_ONLY: completely exclude SW HEVC decoders.
            renderersFactory.setMediaCodecSelector((mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
                // Starts from the default decoder list and filters only HEVC; other MIME types
                // pass through unchanged.
                List<androidx.media3.exoplayer.mediacodec.MediaCodecInfo> allDecoders = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
                if (!"video/hevc".equals(mimeType)) return allDecoders;
                List<androidx.media3.exoplayer.mediacodec.MediaCodecInfo> hwOnly = new ArrayList<>();
                for (androidx.media3.exoplayer.mediacodec.MediaCodecInfo d : allDecoders) {
                    String lower = d.name.toLowerCase();
                    if (lower.startsWith("omx.google.") || lower.startsWith("c2.android.")) {
                        Log.d(TAG, "SW HEVC decoder excluded: " + d.name);
                    } else {
                        hwOnly.add(d);
                        Log.d(TAG, "HW HEVC decoder kept: " + d.name);
                    }
                }
                // Falls back to the full list if filtering removed everything, so a list holding
                // only c2.android.hevc.decoder is returned as it was.
                return hwOnly.isEmpty() ? allDecoders : hwOnly;
            });
            Log.d(TAG, "HW_ONLY: software HEVC decoders excluded");
        } else if (decoderMode == DECODER_FORCE_ANY) {
            // FORCE_ANY: HW codecs always preferred, SW only absorbs failures
            // (not replaces). Just reorder — don't filter out SW entirely.
            renderersFactory.setMediaCodecSelector((mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
                List<androidx.media3.exoplayer.mediacodec.MediaCodecInfo> allDecoders = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
                if (!"video/hevc".equals(mimeType)) return allDecoders;
                // Move HW codecs to front so they are tried first
                List<androidx.media3.exoplayer.mediacodec.MediaCodecInfo> ordered = new ArrayList<>();
                List<androidx.media3.exoplayer.mediacodec.MediaCodecInfo> sw = new ArrayList<>();
                for (androidx.media3.exoplayer.mediacodec.MediaCodecInfo d : allDecoders) {
                    String lower = d.name.toLowerCase();
                    if (lower.startsWith("omx.google.") || lower.startsWith("c2.android.")) {
                        sw.add(d);
                    } else {
                        ordered.add(d);
                    }
                }
                ordered.addAll(sw);
                for (androidx.media3.exoplayer.mediacodec.MediaCodecInfo d : ordered) {
                    Log.d(TAG, "FORCE_ANY decoder order: " + d.name);
                }
                return ordered;
            });
            Log.d(TAG, "FORCE_ANY: HW preferred, SW as fallback");
        }

        // An empty or null userAgent falls back to the package name.
        String effectiveUa = (userAgent != null && !userAgent.isEmpty()) ? userAgent : activity.getPackageName();

        // HTTP data source; the resolving wrapper rewrites http:// request URIs to https://.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory().setUserAgent(effectiveUa).setAllowCrossProtocolRedirects(true);
        // DefaultDataSource sends http and https URIs to httpFactory and handles local schemes
        // such as file or content itself.
        DefaultDataSource.Factory defaultFactory = new DefaultDataSource.Factory(activity, httpFactory);
        this.dataSourceFactory = new androidx.media3.datasource.ResolvingDataSource.Factory(defaultFactory, spec -> {
            android.net.Uri uri = spec.uri;
            if (uri != null && "http".equals(uri.getScheme())) {
                android.net.Uri upgraded = uri.buildUpon().scheme("https").build();
                Log.d(TAG, "Protocol upgrade: " + uri + " → " + upgraded);
                return spec.buildUpon().setUri(upgraded).build();
            }
            return spec;
        });

        // Non-HLS items from setMediaSourceForUrl() go through this factory, so they get the same
        // User-Agent and https rewrite as HLS sources.
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        bandwidthMeter = new DefaultBandwidthMeter.Builder(activity).build();
        player = new ExoPlayer.Builder(activity, renderersFactory).setTrackSelector(trackSelector).setMediaSourceFactory(mediaSourceFactory).setBandwidthMeter(bandwidthMeter).build();

        playerUserAgent = userAgent;

        // Start playback as soon as prepare() completes
        player.setPlayWhenReady(true);
        // Callbacks run on the looper of the thread that built this player.
        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // Stored for applyAspectRatio(); when there is no video the size is reported as
                // 0x0.
                videoWidth = videoSize.width;
                videoHeight = videoSize.height;
                videoPixelWidthHeightRatio = videoSize.pixelWidthHeightRatio > 0 ? videoSize.pixelWidthHeightRatio : 1f;
                diagLog("video size: " + videoSize.width + "x" + videoSize.height + " par=" + videoPixelWidthHeightRatio);

                // Size the surface buffer to at least the video resolution, or the
                // viewport if that is larger. Displayed geometry is still set by
                // applySurfaceRect()/applyAspectRatio().
                if (videoSize.width > 0 && videoSize.height > 0 && activeSurfaceView != null) {
                    // Captured now, so a later change of activeSurfaceView cannot redirect the
                    // resize posted below.
                    final SurfaceView sizedSurface = activeSurfaceView;
                    int viewportW = getViewportWidth();
                    int viewportH = getViewportHeight();
                    // Takes the larger of video and viewport on each axis. For example, 1280x720
                    // video on a 1920x1080 viewport gives 1920x1080, while 3840x2160 video on the
                    // same viewport keeps 3840x2160.
                    int targetW = Math.max(videoSize.width, viewportW > 0 ? viewportW : videoSize.width);
                    int targetH = Math.max(videoSize.height, viewportH > 0 ? viewportH : videoSize.height);
                    // setFixedSize() touches the view, so it runs on the UI thread; failures are
                    // ignored.
                    activity.runOnUiThread(() -> {
                        try {
                            sizedSurface.getHolder().setFixedSize(targetW, targetH);
                        } catch (Exception ignored) {}
                    });
                }

                // Reapply aspect mode with real dimensions
                if ("auto".equals(currentAspectMode) || currentAspectMode == null) {
                    // Only auto mode depends on the video's own aspect, so fixed modes are not
                    // recomputed here.
                    activity.runOnUiThread(() -> applyAspectRatio(currentAspectMode));
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Maps player states to the strings sent to the web layer. IDLE is only logged,
                // and READY while paused sends nothing, so the last state sent stays in effect.
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        diagLog("state: BUFFERING");
                        notifyState("buffering");
                        break;
                    case Player.STATE_READY:
                        diagLog("state: READY playing=" + player.getPlayWhenReady());
                        if (player.getPlayWhenReady()) notifyState("playing");
                        break;
                    case Player.STATE_ENDED:
                        diagLog("state: ENDED");
                        notifyState("stopped");
                        break;
                    case Player.STATE_IDLE:
                        diagLog("state: IDLE");
                        break;
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // Diagnostics: track counts and the selected video/audio formats.
                int aTracks = 0, vTracks = 0;
                // Counts individual tracks, not groups: two audio groups of 1 and 2 tracks give
                // audio=3.
                for (Tracks.Group g : tracks.getGroups()) {
                    if (g.getType() == C.TRACK_TYPE_AUDIO) aTracks += g.length;
                    if (g.getType() == C.TRACK_TYPE_VIDEO) vTracks += g.length;
                }
                androidx.media3.common.Format vf = player.getVideoFormat();
                androidx.media3.common.Format af = player.getAudioFormat();
                diagLog("tracks: video=" + vTracks + " audio=" + aTracks + " vCodec=" + (vf != null ? vf.sampleMimeType : "null") + " aCodec=" + (af != null ? af.sampleMimeType : "null"));
                notifyAudioTracks(tracks);
            }

            @Override
            public void onPlayerError(androidx.media3.common.PlaybackException error) {
                // causeInfo names the cause's class and message, or is "null" when there is no
                // cause; it goes into the log and into the final error string.
                String causeInfo = error.getCause() != null ? error.getCause().getClass().getSimpleName() + ": " + error.getCause().getMessage() : "null";
                String detail = "code=" + error.errorCode + " | " + causeInfo;

                diagLog("ERROR: " + error.getMessage() + " | " + detail);
                if (error.getCause() != null) {
                    Log.e(TAG, "Player error cause stack:", error.getCause());
                }

                // The ranges follow media3's error code grouping: 2000 to 3999 spans IO and
                // parsing errors, and 5000 to 5999 the audio track errors.
                boolean isIo = error.errorCode >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED && error.errorCode < 4000;
                boolean isAudio = error.errorCode >= 5000 && error.errorCode < 6000;
                boolean isBehindLiveWindow = error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
                // These three codes start the decoder fallback below and never reach the IO/audio
                // retry branch.
                boolean isExceedsCapabilities = error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED || error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES;

                // Staged fallback on a decoding failure, a decoder that fails to initialize or a
                // format that exceeds the decoder's capabilities: HW-only, then FORCE_ANY,
                // then DEFAULT, each with a freshly built player.
                if (isExceedsCapabilities && exceedsRetryStage < MAX_ERROR_RETRIES && !currentUrl.isEmpty()) {
                    // The stage advances before the mode is chosen. The 1st such error rebuilds
                    // with HW_ONLY, the 2nd with FORCE_ANY and the 3rd with DEFAULT; a 4th falls
                    // through to the exhausted branch.
                    exceedsRetryStage++;
                    String stageName;
                    int stageMode;
                    switch (exceedsRetryStage) {
                        case 1:
                            stageName = "HW-only (exclude software decoders)";
                            stageMode = DECODER_HW_ONLY;
                            break;
                        case 2:
                            stageName = "FORCE_ANY (all constraints relaxed, HW+SW)";
                            stageMode = DECODER_FORCE_ANY;
                            break;
                        default:
                            stageName = "DEFAULT (standard ExoPlayer selection)";
                            stageMode = DECODER_DEFAULT;
                            break;
                    }
                    diagLog("EXCEEDS_CAPABILITIES stage " + exceedsRetryStage + "/" + MAX_ERROR_RETRIES + ": " + stageName);
                    notifyState("buffering");
                    // Copies for the lambda, which runs 500 ms later on the main looper.
                    final int capturedMode = stageMode;
                    final int capturedStage = exceedsRetryStage;
                    // The rebuild replaces player entirely and reads currentUrl when it runs, not
                    // when it was posted. Any exception only logs and reports buffering again.
                    osdHandler.postDelayed(() -> {
                        try {
                            player.stop();
                            player.clearMediaItems();
                            player.release();
                            // The stage mode applies only to this build; a later createPlayer()
                            // without an argument goes back to configuredDecoderMode.
                            createPlayer(capturedMode);
                            // A fresh player has no output until the surface is attached again,
                            // and its media source must be set before prepare().
                            player.setVideoSurfaceView(surfaceView);
                            setMediaSourceForUrl(currentUrl);
                            player.prepare();
                            player.setPlayWhenReady(true);
                            Log.d(TAG, "EXCEEDS retry stage " + capturedStage + " play: " + currentUrl);
                        } catch (Exception e) {
                            Log.e(TAG, "EXCEEDS retry stage " + capturedStage + " failed", e);
                            notifyState("buffering");
                        }
                    }, 500);
                    return;
                }

                // All three stages failed — no further retries.
                if (isExceedsCapabilities) {
                    // Reached on the 4th decoding-type error for a URL, or on the first one when
                    // currentUrl is empty.
                    String finalDetail = "code=" + error.errorCode + " | " + causeInfo + " | stages=" + MAX_ERROR_RETRIES + "/" + MAX_ERROR_RETRIES + " exhausted";
                    diagLog("EXCEEDS: all fallbacks exhausted. " + finalDetail);
                    // The state sent to the web UI starts with error: and carries the code, the
                    // cause and the stage count.
                    notifyState("error:" + finalDetail);
                    return;
                }

                // IO/Audio/BehindLiveWindow retry
                if ((isIo || isAudio || isBehindLiveWindow) && errorRetryCount < 3 && !currentUrl.isEmpty()) {
                    // The counter is shared across IO, audio and live-window errors, so three in
                    // any mix use up the retries for this URL.
                    errorRetryCount++;
                    // Set once per instance; after that the createPlayer() log line shows
                    // tunneling=false.
                    if (isAudio && !tunnelingDisabledByError) {
                        tunnelingDisabledByError = true;
                        diagLog("AudioTrack error (code=" + error.errorCode + ") → tunneling disabled for session");
                    }
                    diagLog("Auto-retry " + errorRetryCount + "/3" + (isAudio ? " [audio]" : "") + " for: " + detail);
                    notifyState("buffering");
                    // Same rebuild as the stage fallback, but after 1000 ms and with
                    // createPlayer(), so it returns to the configured decoder mode even after a
                    // stage fallback.
                    osdHandler.postDelayed(() -> {
                        try {
                            player.stop();
                            player.clearMediaItems();
                            player.release();
                            createPlayer();
                            player.setVideoSurfaceView(surfaceView);
                            setMediaSourceForUrl(currentUrl);
                            player.prepare();
                            player.setPlayWhenReady(true);
                            Log.d(TAG, "Auto-retry play: " + currentUrl);
                        } catch (Exception e) {
                            Log.e(TAG, "Auto-retry failed", e);
                            notifyState("buffering");
                        }
                    }, 1000);
                    return;
                }

                // Any other error, or a retryable one after 3 attempts, ends here. A non-retryable
                // error on its first occurrence reports retries=0/3 exhausted.
                String finalDetail = "code=" + error.errorCode + " | " + causeInfo + " | retries=" + errorRetryCount + "/3 exhausted";
                diagLog("Playback error (no more retries): " + finalDetail);
                notifyState("error:" + finalDetail);
            }
        });

        // Analytics listener — full codec diagnostics
        try {
            // Log-only listener: every callback below writes to diagLog(), and none changes player
            // state.
            player.addAnalyticsListener(new AnalyticsListener() {
                @Override
                public void onVideoInputFormatChanged(EventTime t, androidx.media3.common.Format format, DecoderReuseEvaluation evaluation) {
                    diagLog("VIDEO format: " + format.sampleMimeType + " " + format.width + "x" + format.height + " " + (format.bitrate > 0 ? format.bitrate / 1000 + "kbps" : "?") + " fps=" + format.frameRate + " codecs=" + format.codecs);
                }

                @Override
                public void onAudioInputFormatChanged(EventTime t, androidx.media3.common.Format format, DecoderReuseEvaluation evaluation) {
                    diagLog("AUDIO format: " + format.sampleMimeType + " ch=" + format.channelCount + " sr=" + format.sampleRate + " lang=" + format.language + " codecs=" + format.codecs);
                }

                @Override
                public void onVideoDecoderInitialized(EventTime t, String decoderName, long initMs, long durationMs) {
                    diagLog("VIDEO decoder init: " + decoderName + " (took " + durationMs + "ms)");
                }

                @Override
                public void onAudioDecoderInitialized(EventTime t, String decoderName, long initMs, long durationMs) {
                    diagLog("AUDIO decoder init: " + decoderName + " (took " + durationMs + "ms)");
                }

                @Override
                public void onVideoDecoderReleased(EventTime t, String decoderName) {
                    diagLog("VIDEO decoder released: " + decoderName);
                }

                @Override
                public void onAudioDecoderReleased(EventTime t, String decoderName) {
                    diagLog("AUDIO decoder released: " + decoderName);
                }

                @Override
                public void onRenderedFirstFrame(EventTime t, Object output, long renderTimeMs) {
                    diagLog("VIDEO first frame rendered (renderTimeMs=" + renderTimeMs + ")");
                }

                @Override
                public void onAudioPositionAdvancing(EventTime t, long positionUs) {
                    diagLog("AUDIO playback advancing (first sample reached AudioTrack)");
                }

                @Override
                public void onAudioSinkError(EventTime t, Exception audioSinkError) {
                    diagLog("AUDIO SINK ERROR: " + audioSinkError.getClass().getSimpleName() + ": " + audioSinkError.getMessage());
                }

                @Override
                public void onAudioCodecError(EventTime t, Exception audioCodecError) {
                    diagLog("AUDIO CODEC ERROR: " + audioCodecError.getClass().getSimpleName() + ": " + audioCodecError.getMessage());
                }

                @Override
                public void onVideoCodecError(EventTime t, Exception videoCodecError) {
                    diagLog("VIDEO CODEC ERROR: " + videoCodecError.getClass().getSimpleName() + ": " + videoCodecError.getMessage());
                }

                @Override
                public void onAudioUnderrun(EventTime t, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
                    diagLog("AUDIO underrun: bufSize=" + bufferSize + "B/" + bufferSizeMs + "ms elapsedSinceFeed=" + elapsedSinceLastFeedMs + "ms");
                }

                @Override
                public void onDroppedVideoFrames(EventTime t, int droppedFrames, long elapsedMs) {
                    // Reports of fewer than 5 dropped frames are not logged, which keeps small
                    // hiccups out of the bounded buffer.
                    if (droppedFrames >= 5) {
                        diagLog("VIDEO dropped " + droppedFrames + " frames in " + elapsedMs + "ms");
                    }
                }

                @Override
                public void onLoadError(EventTime t, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                    // Load errors are logged even when the player recovers from them, so they can
                    // appear without any player error.
                    diagLog("LOAD error: " + (loadEventInfo.uri != null ? loadEventInfo.uri.toString() : "?") + " | " + error.getClass().getSimpleName() + ": " + error.getMessage() + " (canceled=" + wasCanceled + ")");
                }

                @Override
                public void onAudioEnabled(EventTime t, DecoderCounters counters) {
                    diagLog("AUDIO renderer enabled");
                }

                @Override
                public void onVideoEnabled(EventTime t, DecoderCounters counters) {
                    diagLog("VIDEO renderer enabled");
                }

                @Override
                public void onAudioDisabled(EventTime t, DecoderCounters counters) {
                    diagLog("AUDIO renderer disabled (skipped=" + counters.skippedInputBufferCount + " rendered=" + counters.renderedOutputBufferCount + ")");
                }

                @Override
                public void onVideoDisabled(EventTime t, DecoderCounters counters) {
                    diagLog("VIDEO renderer disabled (dropped=" + counters.droppedBufferCount + " rendered=" + counters.renderedOutputBufferCount + ")");
                }
            });
        } catch (Throwable e) {
            // Catching Throwable covers Errors as well as exceptions; either way the player is
            // kept, just without this listener.
            diagLog("addAnalyticsListener failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Adds one SurfaceView at index 0 of the content root and a transparent container at the end,
     * and works out default mini geometry from the viewport. It then lays both out and builds the
     * OSD. It must run after createPlayer(), because it attaches the surface and
     * applyAspectRatio() sets the scaling mode.
     */
    private void createOverlayView() {
        // A single SurfaceView at the bottom of the content root, behind the
        // WebView, parked off-screen until playback starts.
        rootView = activity.findViewById(android.R.id.content);

        // With both z-order calls false the surface stays behind the window, so it is only seen
        // where the views above it, such as the WebView, are transparent.
        fullscreenSurfaceView = new SurfaceView(activity);
        fullscreenSurfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
        fullscreenSurfaceView.setZOrderOnTop(false);
        fullscreenSurfaceView.setZOrderMediaOverlay(false);
        fullscreenSurfaceView.setVisibility(View.GONE);
        fullscreenSurfaceView.setFocusable(false);
        fullscreenSurfaceView.setFocusableInTouchMode(false);
        // Every surface field gets this one view, so switching between mini and fullscreen only
        // changes its layout.
        miniSurfaceView = fullscreenSurfaceView;
        // Parked at 1x1 at -10000,-10000, so it is attached but off-screen until it is sized for
        // playback.
        FrameLayout.LayoutParams previewLp = new FrameLayout.LayoutParams(1, 1);
        previewLp.leftMargin = -10_000;
        previewLp.topMargin = -10_000;
        previewLp.gravity = Gravity.TOP | Gravity.START;
        // Index 0 draws it beneath the content root's existing children, including the WebView.
        rootView.addView(fullscreenSurfaceView, 0, previewLp);

        surfaceView = fullscreenSurfaceView;
        activeSurfaceView = fullscreenSurfaceView;
        // The player's video output is attached right away, even while the surface is still
        // parked.
        player.setVideoSurfaceView(activeSurfaceView);

        try {
            int viewportW = getViewportWidth();
            int viewportH = getViewportHeight();
            if (viewportW > 0 && viewportH > 0) {
                // The initial buffer size matches the viewport; onVideoSizeChanged() and
                // applySurfaceRect() change it later.
                fullscreenSurfaceView.getHolder().setFixedSize(viewportW, viewportH);
            }
        } catch (Exception ignored) {}

        // Container for the buffering spinner and the OSD.
        container = new FrameLayout(activity);
        container.setBackgroundColor(Color.TRANSPARENT);
        container.setKeepScreenOn(true);
        container.setClipChildren(false);
        container.setClipToPadding(false);
        container.setFocusable(false);
        container.setFocusableInTouchMode(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            container.setDefaultFocusHighlightEnabled(false);
            fullscreenSurfaceView.setDefaultFocusHighlightEnabled(false);
        }
        // Hidden until showOverlay() runs; hideOverlay() hides it again.
        container.setVisibility(View.GONE);

        // A 28 dp spinner inset 12 dp from the container's top-left corner; at density 2.0 that is
        // 56 px with 24 px margins.
        int barSize = dpToPx(28);
        int barMargin = dpToPx(12);
        nativeSpinner = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(barSize, barSize);
        barLp.gravity = Gravity.TOP | Gravity.START;
        barLp.leftMargin = barMargin;
        barLp.topMargin = barMargin;
        nativeSpinner.setVisibility(View.GONE);
        container.addView(nativeSpinner, barLp);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
        // Added last, so it draws above the WebView; applyOverlayBounds() below replaces the 0x0
        // size.
        rootView.addView(container, params);

        // Before the root is laid out, these values come from the display metrics.
        int screenW = getViewportWidth();
        int screenH = getViewportHeight();
        // The default mini player is a quarter of the width at 16:9, placed 24 dp from the
        // bottom-right corner. For example, 1920x1080 at density 2.0 gives 480x270 at (1392, 762).
        miniW = Math.max(1, screenW / 4);
        miniH = Math.max(1, miniW * 9 / 16);
        miniX = Math.max(0, screenW - miniW - dpToPx(24));
        miniY = Math.max(0, screenH - miniH - dpToPx(24));

        applyOverlayBounds();
        applyAspectRatio(currentAspectMode);
        createOsdViews();
    }

    /**
     * Shorthand that starts playback in mini mode.
     */
    public void play(String url, String name) {
        play(url, name, false);
    }

    /**
     * Sets up the view mode first, then makes sure the player is usable, replaces its media and
     * starts it. The surface is detached at the start and attached again just before prepare().
     */
    public void play(String url, String name, boolean startFullscreen) {
        hideOsd();
        // Detaches the video output; setVideoSurfaceView() below attaches it again.
        clearSurface();

        if (startFullscreen) {
            fullscreen = true;
            switchActiveSurface(false);
            setWebViewTransparent(true);
            hideSystemUI();
        } else {
            fullscreen = false;
            // Both branches make the WebView transparent, because the mini player also shows
            // through it.
            switchActiveSurface(true);
            setWebViewTransparent(true);
            showSystemUI();
        }
        applyOverlayBounds();
        applyAspectRatio(currentAspectMode);

        // If UA has changed since the player was created, rebuild it.
        if (!userAgent.equals(playerUserAgent)) {
            Log.d(TAG, "User-Agent changed, rebuilding player: " + userAgent);
            // The old player is released before createPlayer() replaces the field, and the new one
            // needs the surface attached again.
            player.stop();
            player.clearMediaItems();
            player.release();
            createPlayer();
            player.setVideoSurfaceView(activeSurfaceView);
        }

        // If player error left it in a broken state, rebuild before next play
        // so audio pipeline starts clean.
        if (player.getPlaybackState() == Player.STATE_IDLE && player.getPlayerError() != null) {
            // A player left IDLE with an error is also rebuilt, using the configured decoder mode.
            Log.d(TAG, "Player was in error state, rebuilding for clean audio pipeline");
            player.stop();
            player.clearMediaItems();
            player.release();
            createPlayer();
            player.setVideoSurfaceView(activeSurfaceView);
        }

        // Stop previous stream before changing URL.
        if (player.isPlaying() || player.getPlaybackState() != Player.STATE_IDLE) {
            // Covers a stream that is playing as well as one that is preparing, buffering or
            // ended.
            player.stop();
            player.clearMediaItems();
        }

        currentUrl = url;
        // A null name becomes an empty string, so getCurrentName() does not return null for it.
        currentName = name == null ? "" : name;
        errorRetryCount = 0; // reset on new play
        // Reset the staged decoder fallback.
        exceedsRetryStage = 0;

        // clearSurface() at the top detached the output, and the player may have been rebuilt
        // since, so the surface is attached here.
        player.setVideoSurfaceView(activeSurfaceView);
        setMediaSourceForUrl(url);
        Log.d(TAG, "play: " + (looksLikeHls(url) ? "HLS" : "default") + " source for " + url.substring(0, Math.min(url.length(), 80)));
        diagLog("play: " + url.substring(0, Math.min(url.length(), 80)) + " fullscreen=" + startFullscreen);
        player.prepare();
        player.setPlayWhenReady(true);
        // Makes the container and surface visible and applies geometry again for the chosen mode.
        showOverlay();

        Log.d(TAG, "play: " + url + " fullscreen=" + startFullscreen);
    }

    /**
     * Stops and clears the media but keeps the player for the next play(); the retry counters are
     * left for play() to reset. It also restores the opaque WebView background, the system bars
     * and WebView focus, and returns to mini geometry.
     */
    public void stop() {
        player.stop();
        player.clearMediaItems();
        clearSurface();
        hideOverlay();
        setWebViewTransparent(false);
        showSystemUI();
        // Return keyboard focus to the WebView.
        View wv = findWebView(rootView);
        if (wv != null) {
            wv.requestFocus();
        }
        // With currentUrl empty, later errors skip both retry branches.
        currentUrl = "";
        currentName = "";
        fullscreen = false;
        switchActiveSurface(true);
        applyOverlayBounds();
        notifyState("stopped");
        Log.d(TAG, "stop");
    }

    /**
     * Only clears playWhenReady; the playback state does not change, so no state string is sent.
     */
    public void pause() {
        player.setPlayWhenReady(false);
        Log.d(TAG, "pause");
    }

    public void resume() {
        player.setPlayWhenReady(true);
        Log.d(TAG, "resume");
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
        Log.d(TAG, "seekTo: " + positionMs + "ms");
    }

    public long getCurrentTimeMs() {
        return player.getCurrentPosition();
    }

    /**
     * An unknown duration (C.TIME_UNSET is negative) and 0 both return -1, as for a live stream
     * with no known duration.
     */
    public long getDurationMs() {
        long d = player.getDuration();
        return d > 0 ? d : -1;
    }

    /**
     * Updates the mini-player geometry; applied immediately unless fullscreen.
     */
    public void resize(int x, int y, int w, int h) {
        // Stored even in fullscreen, so exitFullscreen() restores the latest mini geometry.
        miniX = x;
        miniY = y;
        miniW = w;
        miniH = h;

        if (fullscreen) return;

        applyOverlayBounds();
        applyAspectRatio(currentAspectMode);
    }
    /**
     * Switches the single surface to full-root geometry and hides the system bars; playback is not
     * restarted.
     */
    public void enterFullscreen() {
        fullscreen = true;
        switchActiveSurface(false);
        setWebViewTransparent(true);
        applyOverlayBounds();
        applyAspectRatio(currentAspectMode);
        hideSystemUI();
        Log.d(TAG, "enterFullscreen");
    }

    public void exitFullscreen() {
        fullscreen = false;
        switchActiveSurface(true);
        // Stays transparent because the video keeps playing in the mini area behind the WebView.
        setWebViewTransparent(true);
        applyOverlayBounds();
        applyAspectRatio(currentAspectMode);
        // Return keyboard focus to the WebView.
        View wv = findWebView(rootView);
        if (wv != null) {
            // The focusable flags are set again before requestFocus(), which has no effect on a
            // view that is not focusable.
            wv.setFocusable(true);
            wv.setFocusableInTouchMode(true);
            wv.requestFocus();
        }
        showSystemUI();
        Log.d(TAG, "exitFullscreen");
    }
    /**
     * Returns current playback stats for the web UI.
     */
    public JSObject getStats() {
        // Bitrate is reported in kbps (4_500_000 bps gives 4500) and fps is rounded; values of 0
        // or less become 0. The codec prefers the codecs string and falls back to the MIME type.
        JSObject result = new JSObject();
        // Video format — prefer getVideoFormat(); fall back to videoSize (resolution only).
        androidx.media3.common.Format vf = player.getVideoFormat();
        if (vf != null) {
            long kbps = vf.bitrate > 0 ? vf.bitrate / 1000 : 0;
            result.put("width", vf.width);
            result.put("height", vf.height);
            result.put("bitrate", kbps);
            result.put("fps", vf.frameRate > 0 ? Math.round(vf.frameRate) : 0);
            result.put("codec", vf.codecs != null ? vf.codecs : (vf.sampleMimeType != null ? vf.sampleMimeType : ""));
        } else {
            // Without a video format only the resolution is known, from getVideoSize(); the other
            // fields are zero or empty.
            androidx.media3.common.VideoSize vs = player.getVideoSize();
            result.put("width", vs.width);
            result.put("height", vs.height);
            result.put("bitrate", 0);
            result.put("fps", 0);
            result.put("codec", "");
        }
        androidx.media3.common.Format af = player.getAudioFormat();
        if (af != null) {
            result.put("audioCodec", af.codecs != null ? af.codecs : (af.sampleMimeType != null ? af.sampleMimeType : ""));
            result.put("audioLang", af.language != null ? af.language : "");
            result.put("audioChannels", af.channelCount > 0 ? af.channelCount : 0);
        } else {
            result.put("audioCodec", "");
            result.put("audioLang", "");
            result.put("audioChannels", 0);
        }
        return result;
    }

    /**
     * Sets User-Agent for HTTP requests. play() rebuilds the player when it changes.
     */
    public void setUserAgent(String ua) {
        // Null or empty values are ignored, so once a User-Agent is set it can be changed but not
        // cleared back to the package name.
        if (ua == null || ua.isEmpty()) return;
        this.userAgent = ua;
    }

    /**
     * Applies an aspect-ratio mode from the web
     * controller ("auto" | "4:3" | "16:9" | "21:9" | "21:9>16:9" |
     * "4:3>16:9"). Re-applies scaling to the existing Surface — no player
     * re-creation.
     */
    public void setAspectRatio(String mode) {
        // Calls with a null mode or no surface are ignored without storing the mode.
        if (activeSurfaceView == null || mode == null) return;
        currentAspectMode = mode;
        applyAspectRatio(mode);
    }

    /**
     * Computes targetRect from baseRect for the mode and lays out the active surface. In
     * fullscreen the surface takes targetRect; in mini mode it takes the whole baseRect. It is
     * called after every geometry or mode change.
     */
    private void applyAspectRatio(String mode) {
        if (activeSurfaceView == null || rootView == null) return;
        if (mode == null) mode = "auto";

        // baseRect depends on fullscreen and the mini fields, so it is refreshed first.
        updateBaseRect();
        // A rect without area makes this call re-post itself to the root view's queue and try
        // again later.
        if (baseRect.width() <= 0 || baseRect.height() <= 0) {
            String retryMode = mode;
            // A separate copy, because mode was reassigned above and a lambda needs an effectively
            // final value.
            rootView.post(() -> applyAspectRatio(retryMode));
            return;
        }

        targetRect.set(baseRect);
        float viewportW = Math.max(1f, baseRect.width());
        float viewportH = Math.max(1f, baseRect.height());
        // The display aspect includes the pixel aspect ratio: 720x576 with ratio 1.4222 gives
        // about 1.778. Without a known size 16:9 is assumed, and the 0.0001 floor keeps the result
        // above 0.
        float videoAspect = videoWidth > 0 && videoHeight > 0 ? videoWidth * Math.max(0.0001f, videoPixelWidthHeightRatio) / videoHeight : 16f / 9f;

        switch (mode) {
            case "16:9":
                fitRectInside(baseRect, 16f / 9f, targetRect);
                break;
            case "4:3":
                fitRectInside(baseRect, 4f / 3f, targetRect);
                break;
            case "21:9":
                fitRectInside(baseRect, 21f / 9f, targetRect);
                break;
            case "auto":
                fitRectInside(baseRect, videoAspect, targetRect);
                break;
            case "4:3>16:9": {
                // Makes the width 4/3 of the base width at full height, centred, so the sides
                // overflow: a 1920x1080 base gives width 2560 at x = -320.
                int w = Math.round(viewportW * (4f / 3f));
                int h = Math.round(viewportH);
                int x = baseRect.left + (baseRect.width() - w) / 2;
                int y = baseRect.top;
                targetRect.set(x, y, x + Math.max(1, w), y + Math.max(1, h));
                break;
            }
            case "21:9>16:9": {
                int w = Math.round(viewportW);
                // Scales the height by 21/16 at full width, centred vertically: a 1080 high base
                // gives round(1417.5) = 1418 at y = -169, cropping top and bottom.
                int h = Math.round(viewportH * (21f / 16f));
                int x = baseRect.left;
                int y = baseRect.top + (baseRect.height() - h) / 2;
                targetRect.set(x, y, x + Math.max(1, w), y + Math.max(1, h));
                break;
            }
            default:
                // Unknown mode — fit the video's own aspect.
                fitRectInside(baseRect, videoAspect, targetRect);
                break;
        }

        // SCALE_TO_FIT stretches each frame over the whole surface, so the surface rect alone
        // decides the aspect that is shown.
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        android.graphics.Rect surfaceRect = fullscreen ? targetRect : baseRect;
        applySurfaceRect(activeSurfaceView, surfaceRect);
        Log.d(TAG, "applyAspectRatio: mode=" + mode + " video=" + videoWidth + "x" + videoHeight + " base=" + baseRect.width() + "x" + baseRect.height() + " target=" + targetRect.left + "," + targetRect.top + " " + targetRect.width() + "x" + targetRect.height() + " surfaceRect=" + surfaceRect.left + "," + surfaceRect.top + " " + surfaceRect.width() + "x" + surfaceRect.height() + " mode=" + (fullscreen ? "fullscreen" : "mini"));
    }


    public void setAudioTracksListener(AudioTracksListener listener) {
        audioTracksListener = listener;
    }

    /**
     * Numbers audio tracks from 0 across all audio groups in group order.
     * getCurrentAudioTrackIndex() and setAudioTrack() count the same way, so an index from this
     * list can be passed back.
     */
    public JSArray getAudioTracks() {
        JSArray result = new JSArray();
        int trackIndex = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < group.length; i++) {
                androidx.media3.common.Format format = group.getTrackFormat(i);
                JSObject track = new JSObject();
                track.put("index", trackIndex);
                track.put("lang", format.language != null ? format.language : "");
                String codec = format.sampleMimeType != null ? format.sampleMimeType.replace("audio/", "") : "";
                track.put("codec", codec);
                track.put("channels", format.channelCount);
                // The name is the label, else the upper-cased language, else a 1-based "Audio N".
                // The codec is appended unless it is empty or mp4a-latm, so language en with
                // audio/ac3 gives "EN (AC3)".
                String name;
                if (format.label != null && !format.label.isEmpty()) {
                    name = format.label;
                } else if (format.language != null) {
                    name = format.language.toUpperCase();
                } else {
                    name = "Audio " + (trackIndex + 1);
                }
                if (!codec.isEmpty() && !codec.equals("mp4a-latm")) {
                    name += " (" + codec.toUpperCase() + ")";
                }
                track.put("name", name);
                track.put("selected", group.isTrackSelected(i));
                // Unsupported tracks are still listed, with supported=false.
                boolean supported = group.isTrackSupported(i);
                track.put("supported", supported);
                result.put(track);
                Log.d(TAG, "audioTrack[" + trackIndex + "] codec=" + codec + " lang=" + format.language + " ch=" + format.channelCount + " supported=" + supported + " selected=" + group.isTrackSelected(i));
                trackIndex++;
            }
        }
        return result;
    }

    /**
     * Returns the flat index of the first selected audio track, or -1 when no audio track is
     * selected or none exists.
     */
    public int getCurrentAudioTrackIndex() {
        int trackIndex = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i)) return trackIndex;
                trackIndex++;
            }
        }
        return -1;
    }

    /**
     * Walks the same flat numbering as getAudioTracks(). On a match it replaces any earlier audio
     * override with one for that track; an index out of range only logs a warning.
     */
    public void setAudioTrack(int targetIndex) {
        int trackIndex = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < group.length; i++) {
                if (trackIndex == targetIndex) {
                    androidx.media3.common.Format fmt = group.getTrackFormat(i);
                    TrackSelectionOverride override = new TrackSelectionOverride(group.getMediaTrackGroup(), i);
                    // Calling setPreferredAudioMimeTypes() with no arguments clears any MIME
                    // preference, so it cannot compete with the override.
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_AUDIO).addOverride(override).setPreferredAudioMimeTypes().build());
                    Log.d(TAG, "setAudioTrack: " + targetIndex + " codec=" + fmt.sampleMimeType + " lang=" + fmt.language);
                    return;
                }
                trackIndex++;
            }
        }
        Log.w(TAG, "setAudioTrack: index " + targetIndex + " not found");
    }

    /**
     * Sets preferred audio language. ExoPlayer will prefer tracks matching
     * this language on prepare. Accepts comma-separated list ("ru,en") — takes the first entry as primary.
     * Call before play() so TrackSelector picks the right audio from the start.
     */
    public void setPreferredAudioLanguage(String languages) {
        // Null or empty input keeps the current preference.
        if (languages == null || languages.isEmpty()) return;
        // Take first language from comma-separated list
        String primary = languages.split(",")[0].trim();
        // The preference is stored on the current trackSelector and kept for the selector that
        // createPlayer() builds on a rebuild.
        preferredAudioLanguage = primary;
        // Applied to the live selector at once, so the current stream's next track selection
        // already uses it. For example, " ru, en" is stored as "ru".
        trackSelector.setParameters(trackSelector.getParameters().buildUpon().setPreferredAudioLanguage(primary).build());
        Log.d(TAG, "setPreferredAudioLanguage: " + primary + " (from: " + languages + ")");
    }

    /**
     * Guesses the stream type from the URL text alone, without any request.
     */
    private boolean looksLikeHls(String url) {
        if (url == null) return false;
        String lc = url.toLowerCase();
        // This is a substring match on the lower-cased URL. Paths containing /live/, /play/ or
        // /iptv/ are also sent to the HLS source even without .m3u8, unless the path ends in .ts
        // (an MPEG-TS stream).
        boolean isTs = lc.split("[?#]")[0].endsWith(".ts");
        // Examples: .../live/123 counts as HLS. .../live/123.ts?token=x does not, because the
        // query is cut off before the .ts check. Any URL containing .m3u8 does.
        return lc.contains(".m3u8") || lc.contains("/hls/") || lc.contains("type=m3u8") || (!isTs && (lc.contains("/live/") || lc.contains("/play/") || lc.contains("/iptv/")));
    }

    // HLS media source for URLs that look like HLS, default media item otherwise.
    private void setMediaSourceForUrl(String url) {
        // Both branches use dataSourceFactory: the HLS factory directly, and setMediaItem()
        // through the DefaultMediaSourceFactory built in createPlayer().
        MediaItem mediaItem = MediaItem.fromUri(url);
        if (looksLikeHls(url)) {
            // With chunkless preparation off, preparation loads media segments to learn the track
            // formats instead of relying on the playlist alone.
            HlsMediaSource hlsSource = new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(false).createMediaSource(mediaItem);
            player.setMediaSource(hlsSource);
        } else {
            player.setMediaItem(mediaItem);
        }
    }

    /**
     * The data comes from the player's current tracks through getAudioTracks() and
     * getCurrentAudioTrackIndex(); without a listener nothing is built.
     */
    private void notifyAudioTracks(Tracks tracks) {
        if (audioTracksListener == null) return;
        JSArray arr = getAudioTracks();
        int selected = getCurrentAudioTrackIndex();
        Log.d(TAG, "notifyAudioTracks: " + arr.length() + " tracks, current=" + selected);
        audioTracksListener.onAudioTracksChanged(arr, selected);
    }

    // Bottom OSD = channel name + current program + technical summary.
    private void createOsdViews() {
        // Three stacked rows on a semi-transparent black panel, anchored to the bottom of the
        // container so they follow its size in mini and fullscreen modes.
        osdContainer = new LinearLayout(activity);
        osdContainer.setOrientation(LinearLayout.VERTICAL);
        osdContainer.setBackgroundColor(Color.argb(180, 0, 0, 0));
        int osdPad = dpToPx(12);
        osdContainer.setPadding(osdPad, osdPad, osdPad, osdPad);
        osdContainer.setVisibility(View.GONE);
        osdChannelName = new TextView(activity);
        osdChannelName.setTextColor(Color.WHITE);
        osdChannelName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        osdChannelName.setTypeface(Typeface.DEFAULT_BOLD);
        osdContainer.addView(osdChannelName);
        osdProgramTitle = new TextView(activity);
        osdProgramTitle.setTextColor(Color.argb(220, 255, 255, 255));
        osdProgramTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        osdContainer.addView(osdProgramTitle);
        osdStatsText = new TextView(activity);
        osdStatsText.setTextColor(Color.argb(180, 200, 200, 200));
        osdStatsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        osdContainer.addView(osdStatsText);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        container.addView(osdContainer, lp);
    }

    // OSD auto-hides 5 sec
    public void showOsd(String channelName, String programTitle, String statsLine) {
        // Resets the color that showErrorOsd() turns red.
        osdChannelName.setTextColor(Color.WHITE);
        osdChannelName.setText(channelName != null ? channelName : "");
        osdProgramTitle.setText(programTitle != null ? programTitle : "");
        osdStatsText.setText(statsLine != null ? statsLine : "");
        // Empty rows are hidden, so the panel shrinks to the lines that are present.
        osdProgramTitle.setVisibility(programTitle != null && !programTitle.isEmpty() ? View.VISIBLE : View.GONE);
        osdStatsText.setVisibility(statsLine != null && !statsLine.isEmpty() ? View.VISIBLE : View.GONE);
        osdContainer.setVisibility(View.VISIBLE);
        // Wait 5s then hide automatically. Cancel previous schedule first —
        // rapid OSD shows must not stack up.
        osdHandler.removeCallbacks(osdHideRunnable);
        // The hide fires 5000 ms after the latest call, not the first.
        osdHandler.postDelayed(osdHideRunnable, 5000);
    }

    // Permanent OSD with error info (no auto-hide).
    public void showErrorOsd(String channelName, String errorMessage, String hint) {
        // Unlike showOsd(), both lower rows stay visible even when empty, and a null channel name
        // shows Error.
        osdChannelName.setText(channelName != null ? channelName : "Error");
        osdChannelName.setTextColor(Color.RED);
        osdProgramTitle.setText(errorMessage != null ? errorMessage : "");
        osdStatsText.setText(hint != null ? hint : "");
        osdProgramTitle.setVisibility(View.VISIBLE);
        osdStatsText.setVisibility(View.VISIBLE);
        osdContainer.setVisibility(View.VISIBLE);
        // Cancels any pending auto-hide from an earlier showOsd(), so the error stays up.
        osdHandler.removeCallbacks(osdHideRunnable);
        // No auto-hide for errors — user needs time to read.
    }

    public void hideOsd() {
        osdHandler.removeCallbacks(osdHideRunnable);
        osdContainer.setVisibility(View.GONE);
    }
    // -- end OSD --

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: 12 dp at density 2.625 is 31.5, which rounds to 32.
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Buffering counts whatever playWhenReady is, so a paused stream that is rebuffering also
     * reports true.
     */
    public boolean isPlaying() {
        // Buffering counts as playing.
        return player.isPlaying() || player.getPlaybackState() == Player.STATE_BUFFERING;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getCurrentName() {
        return currentName;
    }

    /**
     * FFmpeg extension status — check which audio codecs the native lib supports. Returns JSObject with loaded, error or codecs map, diagnostics.
     */
    public JSObject getFfmpegStatus() {
        // Uses the same reflective lookup as createPlayer(). Any failure, even one after loaded
        // was set to true, leaves loaded false with the error text.
        JSObject result = new JSObject();
        try {
            Class<?> lib = Class.forName("androidx.media3.decoder.ffmpeg.FfmpegLibrary");
            boolean available = (boolean) lib.getMethod("isAvailable").invoke(null);
            result.put("loaded", available);
            if (!available) {
                String error = (String) lib.getMethod("getLoadError").invoke(null);
                result.put("error", error);
            } else {
                java.lang.reflect.Method hasDecoder = lib.getMethod("ffmpegHasDecoder", String.class);
                // Decoder names as FFmpeg knows them; each is probed through ffmpegHasDecoder and
                // reported as true or false.
                String[] codecs = {"ac3", "eac3", "aac", "mp2", "mp3", "dca"};
                JSObject codecMap = new JSObject();
                for (String codec : codecs) {
                    boolean has = (boolean) hasDecoder.invoke(null, codec);
                    codecMap.put(codec, has);
                }
                result.put("codecs", codecMap);
            }
            String diag = (String) lib.getMethod("getDiagnostics").invoke(null);
            result.put("diagnostics", diag);
        } catch (ClassNotFoundException e) {
            result.put("loaded", false);
            result.put("error", "FfmpegLibrary class not found");
        } catch (Exception e) {
            result.put("loaded", false);
            result.put("error", "Check failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * removeCallbacksAndMessages(null) drops pending OSD hides and any queued player rebuild
     * before the player is released. Afterwards the WebView is opaque again and both added views
     * are removed from the root.
     */
    public void destroy() {
        osdHandler.removeCallbacksAndMessages(null);
        player.release();
        setWebViewTransparent(false);
        if (rootView != null) {
            if (container != null) rootView.removeView(container);
            if (fullscreenSurfaceView != null) rootView.removeView(fullscreenSurfaceView);
        }
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    /**
     * Spinner changes run on the UI thread, while the listener is called synchronously on the
     * caller's thread. error: states leave the spinner as it was.
     */
    private void notifyState(String state) {
        activity.runOnUiThread(() -> {
            // Update native spinner visibility based on state.
            if (nativeSpinner != null) {
                if ("buffering".equals(state)) {
                    nativeSpinner.setVisibility(View.VISIBLE);
                } else if ("playing".equals(state) || "stopped".equals(state)) {
                    nativeSpinner.setVisibility(View.GONE);
                }
            }
        });
        if (stateListener != null) stateListener.onStateChanged(state);
    }

    /**
     * Shows the container and the active surface, parks any other surface,
     * and re-applies geometry.
     */
    private void showOverlay() {
        // Called at the end of play(), after prepare(), to make the overlay and the active surface
        // visible.
        container.setVisibility(View.VISIBLE);
        // Keep the decoder surface visible immediately.
        if (activeSurfaceView != null) activeSurfaceView.setVisibility(View.VISIBLE);
        if (miniSurfaceView != null && miniSurfaceView != activeSurfaceView) parkSurface(miniSurfaceView);
        if (fullscreenSurfaceView != null && fullscreenSurfaceView != activeSurfaceView) parkSurface(fullscreenSurfaceView);
        applyOverlayBounds();
        applyAspectRatio(currentAspectMode);
    }

    /**
     * Hides the container and moves the surface off-screen and invisible; the player itself is not
     * touched.
     */
    private void hideOverlay() {
        container.setVisibility(View.GONE);
        if (fullscreenSurfaceView != null) parkSurface(fullscreenSurfaceView);
    }

    private void switchActiveSurface(boolean toMini) {
        // One SurfaceView serves both mini and fullscreen; the flag is unused.
        if (fullscreenSurfaceView == null) return;
        activeSurfaceView = fullscreenSurfaceView;
        surfaceView = fullscreenSurfaceView;
        fullscreenSurfaceView.setVisibility(View.VISIBLE);
    }

    // -- WebView/layer handoff -----------------------------
    // The WebView stays in place; its background is made transparent during
    // playback so the native video surface behind it shows through.

    private void setWebViewTransparent(boolean transparent) {
        // webViewTransparent changes only when a WebView is found, so a call made before the
        // WebView exists is tried in full next time.
        if (webViewTransparent == transparent) return;
        View wvView = findWebView(rootView);
        if (wvView != null) {
            // The opaque state uses black, not whatever background the WebView had before.
            int color = transparent ? Color.TRANSPARENT : Color.BLACK;
            wvView.setBackgroundColor(color);
            webViewTransparent = transparent;
        }
    }

    /**
     * Sizes the container to the current base rect without toggling visibility.
     */
    private void applyOverlayBounds() {
        // There is nothing to size before createOverlayView() has built the container.
        if (container == null) return;
        updateBaseRect();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
        // Container and surface both use TOP|START gravity with margins, so the margins act as
        // absolute x and y within the content root.
        if (lp == null) lp = new FrameLayout.LayoutParams(1, 1);
        lp.width = Math.max(1, baseRect.width());
        lp.height = Math.max(1, baseRect.height());
        lp.leftMargin = baseRect.left;
        lp.topMargin = baseRect.top;
        lp.gravity = Gravity.TOP | Gravity.START;
        container.setLayoutParams(lp);
    }

    /**
     * Fullscreen covers the whole root from 0,0. Mini uses miniX/miniY with miniW/miniH, and falls
     * back to a quarter of the width at 16:9 for whichever size is 0 or less. For example, miniW 0
     * and miniH 0 on a 1920 wide root give 480x270.
     */
    private void updateBaseRect() {
        int screenW = getViewportWidth();
        int screenH = getViewportHeight();
        if (fullscreen) {
            baseRect.set(0, 0, screenW, screenH);
            return;
        }
        int width = miniW > 0 ? miniW : Math.max(1, screenW / 4);
        int height = miniH > 0 ? miniH : Math.max(1, width * 9 / 16);
        baseRect.set(miniX, miniY, miniX + width, miniY + height);
    }

    /**
     * Uses the root's size once it is laid out, otherwise the display metrics; the result is at
     * least 1.
     */
    private int getViewportWidth() {
        if (rootView != null && rootView.getWidth() > 0) return rootView.getWidth();
        return Math.max(1, activity.getResources().getDisplayMetrics().widthPixels);
    }

    private int getViewportHeight() {
        if (rootView != null && rootView.getHeight() > 0) return rootView.getHeight();
        return Math.max(1, activity.getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Computes the largest rect of the given aspect centred inside bounds. For example, 1920x1080
     * with 4:3 gives 1440x1080 at x=240, and with 21:9 gives 1920x823 at y=128. A non-positive
     * aspect copies bounds unchanged.
     */
    private void fitRectInside(android.graphics.Rect bounds, float aspectRatio, android.graphics.Rect out) {
        if (aspectRatio <= 0f) {
            out.set(bounds);
            return;
        }
        float boundsW = Math.max(1f, bounds.width());
        float boundsH = Math.max(1f, bounds.height());
        int fitW;
        int fitH;
        if (boundsW / boundsH > aspectRatio) {
            fitH = Math.round(boundsH);
            fitW = Math.round(fitH * aspectRatio);
        } else {
            fitW = Math.round(boundsW);
            fitH = Math.round(fitW / aspectRatio);
        }
        int x = bounds.left + (bounds.width() - fitW) / 2;
        int y = bounds.top + (bounds.height() - fitH) / 2;
        out.set(x, y, x + Math.max(1, fitW), y + Math.max(1, fitH));
    }

    /**
     * Places v at rect, using margins from the root's top-left, and makes it visible. Its buffer
     * then follows the layout size, which replaces any fixed size set earlier.
     */
    private void applySurfaceRect(SurfaceView v, android.graphics.Rect rect) {
        if (v == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        if (lp == null) lp = new FrameLayout.LayoutParams(1, 1);
        lp.width = Math.max(1, rect.width());
        lp.height = Math.max(1, rect.height());
        lp.leftMargin = rect.left;
        lp.topMargin = rect.top;
        lp.gravity = Gravity.TOP | Gravity.START;
        v.setLayoutParams(lp);
        v.setVisibility(View.VISIBLE);
        // Let the surface buffer follow the layout size.
        try {
            v.getHolder().setSizeFromLayout();
        } catch (Exception ignored) {}
    }

    /**
     * Keeps the view attached but 1x1 at -10000,-10000 and INVISIBLE, the same off-screen spot
     * used at creation.
     */
    private void parkSurface(SurfaceView v) {
        if (v == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        if (lp == null) lp = new FrameLayout.LayoutParams(1, 1);
        lp.width = 1;
        lp.height = 1;
        lp.leftMargin = -10_000;
        lp.topMargin = -10_000;
        lp.gravity = Gravity.TOP | Gravity.START;
        v.setLayoutParams(lp);
        v.setVisibility(View.INVISIBLE);
    }

    /**
     * Detaches the player's video output; a failure is only logged.
     */
    private void clearSurface() {
        try {
            player.clearVideoSurface();
        } catch (Exception e) {
            Log.w(TAG, "clearSurface failed", e);
        }
    }

    // The WebView is never reparented; this only restores its opaque background.
    private void returnWebViewToOriginalParent() {
        setWebViewTransparent(false);
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null if there is none
     * under root.
     */
    private View findWebView(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof WebView) return child;
            if (child instanceof ViewGroup) {
                View found = findWebView((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * On API 30+ it uses WindowInsetsController, and a swipe brings the bars back temporarily.
     * Older versions use the immersive-sticky flags, which also lay content out under the bars.
     */
    private void hideSystemUI() {
        android.view.Window window = activity.getWindow();
        View decorView = window.getDecorView();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            android.view.WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            decorView.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Restores the system bars. On older versions only LAYOUT_STABLE remains set, which clears the
     * fullscreen and hide-navigation flags set by hideSystemUI().
     */
    private void showSystemUI() {
        android.view.Window window = activity.getWindow();
        View decorView = window.getDecorView();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            android.view.WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller != null) {
                controller.show(android.view.WindowInsets.Type.systemBars());
            }
        } else {
            decorView.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
}
