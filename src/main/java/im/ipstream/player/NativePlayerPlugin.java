/*
 * Bridges calls from the web layer to a native video overlay and to a set of device helpers:
 * Downloads file access, an update download followed by the package installer, an auto-start
 * preference, a storage permission check and a document picker. Most player methods read their
 * arguments on the calling thread, then post the work to the main-thread handler, call the overlay
 * and resolve the call there. The overlay field is shared by all of them and is only assigned
 * inside the runnable that load() posts. Because later posts to the same handler queue behind that
 * runnable, they run after it. A repeating stats runnable runs on the same handler: play() starts
 * it, and stop() and handleOnDestroy() cancel it.
 */
package im.ipstream.player;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The alias "storage" maps to READ_EXTERNAL_STORAGE; ensureStoragePermission and
 * onStoragePermissionResult look the permission up by this alias, so the strings must match.
 */
@CapacitorPlugin(
    name = "NativePlayer",
    permissions = {
        @Permission(
            strings = {Manifest.permission.READ_EXTERNAL_STORAGE},
            alias = "storage"
        )
    }
)
public class NativePlayerPlugin extends Plugin {

    private static final String TAG = "NativePlayer";
    // setAutoStart writes this preferences file and key, and getAutoStart reads them back with a
    // default of false.
    private static final String PREFS_NAME = "ipstream_prefs";
    private static final String KEY_AUTO_START = "auto_start_on_boot";

    // Every overlay call is posted through this main-looper handler, so view work runs on the UI
    // thread in the order the calls arrived.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Null until the runnable posted in load() runs; sendStatsEvent, handleOnDestroy and exitApp
    // check for null, and the other methods rely on queue order instead.
    private NativePlayerOverlay overlay;

    // Can return null if called before load()'s posted runnable has run.
    public NativePlayerOverlay getOverlay() {
        return overlay;
    }

    // Public wrapper so code outside the plugin can emit events through the protected
    // notifyListeners.
    public void sendEvent(String eventName, JSObject data) {
        notifyListeners(eventName, data);
    }
    // Emits a stats event and reschedules itself every 3000 ms, forming one repeating timer;
    // sendStatsEvent skips the emit while not playing, but the timer keeps ticking until it is
    // removed.
    private final Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            sendStatsEvent();
            mainHandler.postDelayed(this, 3000); // 3 seconds
        }
    };

    @Override
    public void load() {
        super.load();
        // The overlay is built on the main thread because it is created from the activity and
        // works with its views.
        mainHandler.post(() -> {
            overlay = new NativePlayerOverlay(getActivity());

            // Forward state changes to JS
            overlay.setStateListener((state) -> {
                JSObject data = new JSObject();
                data.put("state", state);
                data.put("url", overlay.getCurrentUrl());
                data.put("name", overlay.getCurrentName());
                notifyListeners("playerStateChange", data);
            });

            // Forward audio tracks updates to JS
            overlay.setAudioTracksListener((tracks, currentIndex) -> {
                JSObject data = new JSObject();
                data.put("audioTracks", tracks);
                data.put("currentIndex", currentIndex);
                notifyListeners("audioTracksUpdate", data);
            });

            // Inject beforeunload to stop player when page is closed (refresh/navigate away)
            try {
                // Registers a page-unload hook in the WebView that calls this plugin's stop(), so
                // a reload or navigation does not leave the native overlay playing over a page
                // that no longer knows about it.
                WebView webView = getBridge().getWebView();
                if (webView != null) {
                    // evaluateJavascript is posted to the WebView itself; errors thrown inside the
                    // script are caught there and never reach native code.
                    webView.post(() -> {
                        webView.evaluateJavascript(
                            "window.addEventListener('beforeunload', function() { " +
                            " try { window.Capacitor.Plugins.NativePlayer.stop(); } catch(e) {}" +
                            "});", null);
                    });
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to inject beforeunload listener", e);
            }
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url", "");
        String name = call.getString("name", "");
        String userAgent = call.getString("userAgent", "");
        String decoderMode = call.getString("decoderMode", "auto");
        boolean fullscreen = call.getBoolean("fullscreen", false);

        // An empty or missing URL is rejected before anything is posted, so the overlay is never
        // touched for it.
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }

        mainHandler.post(() -> {
            try {
                // An empty user agent leaves the overlay's previously set value in place.
                if (userAgent != null && !userAgent.isEmpty()) {
                    overlay.setUserAgent(userAgent);
                }
                // Null is mapped back to "auto" here, so the overlay always receives a decoder
                // mode string.
                overlay.setDecoderMode(decoderMode != null ? decoderMode : "auto");
                overlay.play(url, name, fullscreen);
                // Removing the callback before posting keeps a single timer, even when play() is
                // called repeatedly; the first stats event comes 3 s after play.
                mainHandler.removeCallbacks(statsRunnable);
                mainHandler.postDelayed(statsRunnable, 3000);
                call.resolve();
            } catch (Exception e) {
                Log.e(TAG, "play error", e);
                call.reject("play failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        mainHandler.post(() -> {
            // Cancelling the timer after stop() means no further statsUpdate events are sent until
            // the next play().
            overlay.stop();
            mainHandler.removeCallbacks(statsRunnable);
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        mainHandler.post(() -> {
            overlay.pause();
            call.resolve();
        });
    }

    @PluginMethod
    public void resume(PluginCall call) {
        mainHandler.post(() -> {
            overlay.resume();
            call.resolve();
        });
    }

    @PluginMethod
    public void seek(PluginCall call) {
        double position = call.getDouble("position", 0.0);
        mainHandler.post(() -> {
            // Converts seconds to milliseconds with rounding, for example 12.3456 s becomes
            // Math.round(12345.6) = 12346 ms.
            overlay.seekTo(Math.round(position * 1000.0));
            call.resolve();
        });
    }

    @PluginMethod
    public void getPosition(PluginCall call) {
        mainHandler.post(() -> {
            JSObject ret = new JSObject();
            ret.put("currentTime", overlay.getCurrentTimeMs() / 1000.0);
            // A duration that is zero or negative, such as one that is not yet known, is reported
            // as 0 instead of a negative number of seconds.
            ret.put("duration", overlay.getDurationMs() > 0 ? overlay.getDurationMs() / 1000.0 : 0);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void resize(PluginCall call) {
        float x = call.getFloat("x", 0f);
        float y = call.getFloat("y", 0f);
        float w = call.getFloat("w", 0f);
        float h = call.getFloat("h", 0f);

        mainHandler.post(() -> {
            // Incoming coordinates are in density-independent units and are scaled to physical
            // pixels, for example w = 100 at density 2.75 gives 275 px.
            float density = getActivity().getResources().getDisplayMetrics().density;
            overlay.resize(
                Math.round(x * density),
                Math.round(y * density),
                Math.round(w * density),
                Math.round(h * density)
            );
            call.resolve();
        });
    }

    @PluginMethod
    public void setFullscreen(PluginCall call) {
        // A missing argument defaults to false, so calling with no arguments exits fullscreen.
        boolean fullscreen = call.getBoolean("fullscreen", false);
        mainHandler.post(() -> {
            if (fullscreen) {
                overlay.enterFullscreen();
            } else {
                overlay.exitFullscreen();
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void getStats(PluginCall call) {
        mainHandler.post(() -> {
            call.resolve(overlay.getStats());
        });
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        mainHandler.post(() -> {
            JSObject ret = new JSObject();
            ret.put("isPlaying", overlay.isPlaying());
            ret.put("url", overlay.getCurrentUrl());
            ret.put("name", overlay.getCurrentName());
            ret.put("isFullscreen", overlay.isFullscreen());
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void getFfmpegStatus(PluginCall call) {
        mainHandler.post(() -> {
            // The status object is logged in full before it is returned unchanged.
            JSObject status = overlay.getFfmpegStatus();
            Log.i(TAG, "getFfmpegStatus: " + status.toString());
            call.resolve(status);
        });
    }

    // Diagnostic log
    @PluginMethod
    public void getPlayerLog(PluginCall call) {
        mainHandler.post(() -> {
            JSObject ret = new JSObject();
            ret.put("log", overlay.getPlayerDiagnostics());
            call.resolve(ret);
        });
    }

    // Export diagnostic log to file, return path
    @PluginMethod
    public void exportPlayerLog(PluginCall call) {
        mainHandler.post(() -> {
            // The path comes from the overlay as-is and is returned to the caller without any
            // check.
            String path = overlay.exportDiagLog();
            JSObject ret = new JSObject();
            ret.put("path", path);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void saveTextToDownloads(PluginCall call) {
        // The file name defaults to the settings JSON name, the same default that
        // readTextFromDownloads uses, so the two round-trip without arguments.
        String fileName = call.getString("fileName", "ipstream_settings.json");
        String content = call.getString("content", "");
        mainHandler.post(() -> {
            try {
                String path = writeToDownloads(fileName, content);
                com.getcapacitor.JSObject ret = new com.getcapacitor.JSObject();
                ret.put("path", path);
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG, "saveTextToDownloads failed", e);
                call.reject("save failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void readTextFromDownloads(PluginCall call) {
        String fileName = call.getString("fileName", "ipstream_settings.json");
        mainHandler.post(() -> {
            try {
                String content = readFromDownloads(fileName);
                // A null result means none of the three locations held the file, and the caller
                // gets a rejection rather than empty content.
                if (content == null) {
                    call.reject("not found");
                } else {
                    com.getcapacitor.JSObject ret = new com.getcapacitor.JSObject();
                    ret.put("content", content);
                    call.resolve(ret);
                }
            } catch (Exception e) {
                Log.e(TAG, "readTextFromDownloads failed", e);
                call.reject("read failed: " + e.getMessage());
            }
        });
    }

    // Tries three places in turn. On Android 10 and above it uses MediaStore Downloads. Next it
    // tries the public Downloads directory, and last the app-specific external Downloads
    // directory. The returned path shape depends on the branch: "Download/name" for MediaStore, an
    // absolute path otherwise.
    private String writeToDownloads(String fileName, String content) throws Exception {
        android.content.Context ctx = getContext();
        byte[] bytes = content.getBytes("UTF-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = ctx.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            cv.put(MediaStore.Downloads.MIME_TYPE, "application/json");
            cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            // Any earlier entry with the same display name is deleted first, so the insert does
            // not sit beside an older copy; a failed delete is ignored.
            try { resolver.delete(collection, MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{fileName}); } catch (Exception ignored) {}
            Uri uri = resolver.insert(collection, cv);
            // If insert returns null, execution falls through to the file-based attempts below
            // instead of failing.
            if (uri != null) {
                OutputStream os = resolver.openOutputStream(uri);
                try { os.write(bytes); os.flush(); } finally { try { os.close(); } catch (Exception ignored) {} }
                return "Download/" + fileName;
            }
        }
        // Any error here, such as missing storage access, is swallowed so the app-specific
        // directory below is still tried.
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (dir != null) {
                if (!dir.exists()) dir.mkdirs();
                File f = new File(dir, fileName);
                FileOutputStream fos = new FileOutputStream(f);
                try { fos.write(bytes); fos.flush(); } finally { fos.close(); }
                return f.getAbsolutePath();
            }
        } catch (Exception ignored) {}
        // The app-specific directory is the last resort; if it is unavailable the method throws,
        // and the caller turns that into a rejection.
        File appDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (appDir == null) throw new Exception("no writable location");
        if (!appDir.exists()) appDir.mkdirs();
        File f = new File(appDir, fileName);
        FileOutputStream fos = new FileOutputStream(f);
        try { fos.write(bytes); fos.flush(); } finally { fos.close(); }
        return f.getAbsolutePath();
    }

    // Looks in the same three places as writeToDownloads, in the same order, and returns the first
    // match's UTF-8 text, or null if none has it; errors in one place only move the search to the
    // next.
    private String readFromDownloads(String fileName) throws Exception {
        android.content.Context ctx = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ContentResolver resolver = ctx.getContentResolver();
                Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                Cursor c = resolver.query(collection, new String[]{MediaStore.Downloads._ID},
                    MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{fileName}, null);
                if (c != null) {
                    try {
                        // Only the first row matching the display name is read, even if several
                        // entries share that name.
                        if (c.moveToFirst()) {
                            long id = c.getLong(0);
                            Uri uri = android.content.ContentUris.withAppendedId(collection, id);
                            return readStream(resolver.openInputStream(uri));
                        }
                    } finally { c.close(); }
                }
            } catch (Exception ignored) {}
        }
        try {
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
            if (f.exists()) return readStream(new java.io.FileInputStream(f));
        } catch (Exception ignored) {}
        try {
            File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir != null) {
                File f = new File(dir, fileName);
                if (f.exists()) return readStream(new java.io.FileInputStream(f));
            }
        } catch (Exception ignored) {}
        return null;
    }

    // Returns null for a null stream. Otherwise it reads 4096-byte chunks until read returns 0 or
    // -1, always closes the stream, and decodes the collected bytes as UTF-8.
    private static String readStream(java.io.InputStream is) throws Exception {
        if (is == null) return null;
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        } finally { try { is.close(); } catch (Exception ignored) {} }
        return new String(bos.toByteArray(), "UTF-8");
    }

    @PluginMethod
    public void showOsd(PluginCall call) {
        String channelName = call.getString("channelName", "");
        String programTitle = call.getString("programTitle", "");
        String statsText = call.getString("statsText", "");
        mainHandler.post(() -> {
            overlay.showOsd(channelName, programTitle, statsText);
            call.resolve();
        });
    }

    @PluginMethod
    public void hideOsd(PluginCall call) {
        mainHandler.post(() -> {
            overlay.hideOsd();
            call.resolve();
        });
    }

    @PluginMethod
    public void getAudioTracks(PluginCall call) {
        mainHandler.post(() -> {
            JSObject ret = new JSObject();
            ret.put("tracks", overlay.getAudioTracks());
            ret.put("currentIndex", overlay.getCurrentAudioTrackIndex());
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void setAudioTrack(PluginCall call) {
        int index = call.getInt("index", 0);
        mainHandler.post(() -> {
            overlay.setAudioTrack(index);
            call.resolve();
        });
    }

    @PluginMethod
    public void setPreferredAudioLanguage(PluginCall call) {
        String lang = call.getString("lang", "");
        mainHandler.post(() -> {
            overlay.setPreferredAudioLanguage(lang);
            call.resolve();
        });
    }

    @PluginMethod
    public void setAspectRatio(PluginCall call) {
        // The ratio is read from the "mode" key, not "ratio", and defaults to "auto".
        String ratio = call.getString("mode", "auto");
        mainHandler.post(() -> {
            overlay.setAspectRatio(ratio);
            call.resolve();
        });
    }

    private void sendStatsEvent() {
        // Skipped when the overlay is not built yet or not playing, which keeps the timer from
        // sending stats while paused or stopped.
        if (overlay != null && overlay.isPlaying()) {
            notifyListeners("statsUpdate", overlay.getStats());
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The timer is cancelled first so no stats event can fire against an overlay that is being
        // destroyed; the destroy itself is queued on the main thread.
        mainHandler.removeCallbacks(statsRunnable);
        if (overlay != null) {
            mainHandler.post(() -> overlay.destroy());
        }
        super.handleOnDestroy();
    }

    // Despite its name, this method downloads an APK from the URL with DownloadManager and then
    // launches the package installer. It does not open the URL in a browser.
    @PluginMethod
    public void openUrl(PluginCall call) {
        String urlStr = call.getString("url");
        if (urlStr == null || urlStr.isEmpty()) {
            call.reject("url is required");
            return;
        }
        try {
            android.content.Context ctx = getContext();
            // Use DownloadManager for direct APK download + install
            DownloadManager dm = (DownloadManager) ctx.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
            // This name must match the one passed to setDestinationInExternalFilesDir below,
            // because the receiver hands this same File to FileProvider.
            File apkFile = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ipstream_update.apk");
            // Delete old file if exists
            if (apkFile.exists()) apkFile.delete();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlStr))
                .setTitle("IPStream Player — обновление")
                .setDescription("Скачивание обновления...")
                .setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, "ipstream_update.apk")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The download id is captured by both the completion receiver and the progress poller,
            // so each reacts only to this download.
            final long downloadId = dm.enqueue(request);
            Log.d(TAG, "APK download started, id=" + downloadId + ", url=" + urlStr);
            android.widget.Toast.makeText(ctx, "Скачивание обновления...", android.widget.Toast.LENGTH_SHORT).show();

            // Register receiver for download completion
            android.content.BroadcastReceiver onComplete = new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(android.content.Context context, android.content.Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id != downloadId) return;
                    try { context.unregisterReceiver(this); } catch (Exception ignored) {}
                    try {
                        // The authority is the package name plus ".fileprovider" and must match a
                        // FileProvider declared for the app, or getUriForFile throws and the catch
                        // shows the file path in a toast.
                        Uri apkUri = androidx.core.content.FileProvider.getUriForFile(
                            context,
                            context.getPackageName() + ".fileprovider",
                            apkFile
                        );
                        android.content.Intent install = new android.content.Intent(android.content.Intent.ACTION_INSTALL_PACKAGE);
                        install.setData(apkUri);
                        install.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The read grant lets the installer open the content URI, which it could
                        // not reach otherwise.
                        install.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        install.putExtra(android.content.Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        install.putExtra(android.content.Intent.EXTRA_RETURN_RESULT, true);
                        context.startActivity(install);
                        Log.d(TAG, "APK install intent launched");
                    } catch (Exception e) {
                        Log.e(TAG, "APK install failed: " + e.getMessage());
                        android.widget.Toast.makeText(context, "Не удалось установить. Файл: " + apkFile.getAbsolutePath(), android.widget.Toast.LENGTH_LONG).show();
                    }
                }
            };
            // Android 13+ takes an explicit export flag; the completion broadcast comes from the system
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.registerReceiver(onComplete, new android.content.IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), android.content.Context.RECEIVER_EXPORTED);
            } else {
                ctx.registerReceiver(onComplete, new android.content.IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }

            // Report download progress to JS via polling
            final Handler progressHandler = new Handler(Looper.getMainLooper());
            Runnable pollProgress = new Runnable() {
                @Override
                public void run() {
                    DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId);
                    try (Cursor c = dm.query(q)) {
                        if (c != null && c.moveToFirst()) {
                            int statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int downloadedIdx = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                            int totalIdx = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            int status = c.getInt(statusIdx);
                            long downloaded = c.getLong(downloadedIdx);
                            long total = c.getLong(totalIdx);
                            JSObject ret = new JSObject();
                            ret.put("downloaded", downloaded);
                            ret.put("total", total);
                            ret.put("percent", total > 0 ? (int)(downloaded * 100 / total) : 0);
                            // Only running, pending and paused states reschedule the poll.
                            // Success, failure, any other status or a missing row ends polling for
                            // good.
                            if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_PAUSED) {
                                ret.put("status", "downloading");
                                notifyListeners("downloadProgress", ret);
                                progressHandler.postDelayed(this, 500);
                            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                ret.put("status", "completed");
                                ret.put("percent", 100);
                                notifyListeners("downloadProgress", ret);
                            } else if (status == DownloadManager.STATUS_FAILED) {
                                ret.put("status", "failed");
                                notifyListeners("downloadProgress", ret);
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Progress poll error: " + e.getMessage());
                    }
                }
            };
            progressHandler.postDelayed(pollProgress, 500);

            // The call resolves as soon as the download is queued; the outcome arrives later only
            // through downloadProgress events and the installer.
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "openUrl/download failed: " + e.getMessage());
            call.reject("Download failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        Log.d(TAG, "exitApp called");
        // The call is resolved before this runnable runs, so the web layer gets its reply before
        // the overlay is stopped, the task stack finished and the process killed.
        mainHandler.post(() -> {
            try {
                // Stop and destroy the player overlay
                if (overlay != null) {
                    overlay.stop();
                    overlay.destroy();
                }
            } catch (Exception ignored) {}
            try {
                getActivity().finishAffinity();
            } catch (Exception e) {
                Log.e(TAG, "finishAffinity failed", e);
            }
            // Also kill the process in case finishing doesn't work
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        });
        call.resolve();
    }

    @PluginMethod
    public void setAutoStart(PluginCall call) {
        // Boolean.TRUE.equals turns a null Boolean into false instead of failing on unboxing.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        getContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_AUTO_START, enabled).apply();
        Log.d(TAG, "setAutoStart: " + enabled);
        call.resolve();
    }

    @PluginMethod
    public void getAutoStart(PluginCall call) {
        boolean enabled = getContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            .getBoolean(KEY_AUTO_START, false);
        JSObject ret = new JSObject();
        ret.put("enabled", enabled);
        call.resolve(ret);
    }

    @PluginMethod
    public void ensureStoragePermission(PluginCall call) {
        // Android 13+ has no generic storage permission; report it as not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            JSObject ret = new JSObject();
            ret.put("granted", false);
            call.resolve(ret);
            return;
        }
        // Below Android 13 an existing grant resolves at once; otherwise the system prompt is
        // shown and the answer comes through onStoragePermissionResult.
        PermissionState state = getPermissionState("storage");
        if (state == PermissionState.GRANTED) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        requestPermissionForAlias("storage", call, "onStoragePermissionResult");
    }

    // Capacitor finds this method by the name given to requestPermissionForAlias, so a rename must
    // change both places; it re-reads the state after the prompt closes.
    @PermissionCallback
    private void onStoragePermissionResult(PluginCall call) {
        PermissionState state = getPermissionState("storage");
        JSObject ret = new JSObject();
        ret.put("granted", state == PermissionState.GRANTED);
        call.resolve(ret);
    }

    @PluginMethod
    public void listDownloadsByPrefix(PluginCall call) {
        // The default is an empty prefix, which matches every file; only an explicit null is
        // rejected.
        String prefix = call.getString("prefix", "");
        if (prefix == null) {
            call.reject("prefix is required");
            return;
        }
        try {
            com.getcapacitor.JSArray arr = new com.getcapacitor.JSArray();
            // Holds names already added, so a file found in both MediaStore and the public
            // directory is listed once, with the MediaStore content URI taking precedence.
            java.util.HashSet<String> seen = new java.util.HashSet<>();

            // Android 10+: use MediaStore.Downloads
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    android.content.ContentResolver resolver = getContext().getContentResolver();
                    Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    String[] projection = { MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME };
                    String selection = MediaStore.Downloads.DISPLAY_NAME + " LIKE ?";
                    // startsWith is checked again on each row because SQL LIKE treats % and _ in
                    // the prefix as wildcards and matches ASCII letters without regard to case.
                    String[] args = { prefix + "%" };
                    try (Cursor c = resolver.query(collection, projection, selection, args,
                            MediaStore.Downloads.DISPLAY_NAME + " DESC")) {
                        if (c != null) {
                            int idIdx = c.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                            int nameIdx = c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
                            while (c.moveToNext()) {
                                String name = c.getString(nameIdx);
                                long id = c.getLong(idIdx);
                                if (name == null || !name.startsWith(prefix) || seen.contains(name)) continue;
                                seen.add(name);
                                JSObject item = new JSObject();
                                item.put("name", name);
                                item.put("path", android.content.ContentUris.withAppendedId(collection, id).toString());
                                arr.put(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A MediaStore failure is only logged, so the directory scan below still runs
                    // and its results are returned.
                    Log.w(TAG, "listDownloadsByPrefix MediaStore failed", e);
                }
            }

            // Pre-Android-10 or supplement: scan the public Downloads directory
            try {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (dir != null && dir.exists() && dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        // Sorted by name in descending order to match the MediaStore ordering;
                        // directories and non-matching names are skipped in the loop.
                        java.util.Arrays.sort(files, (first, second) -> second.getName().compareTo(first.getName()));
                        for (File f : files) {
                            String name = f.getName();
                            if (!f.isFile() || !name.startsWith(prefix) || seen.contains(name)) continue;
                            seen.add(name);
                            JSObject item = new JSObject();
                            item.put("name", name);
                            item.put("path", f.getAbsolutePath());
                            arr.put(item);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "listDownloadsByPrefix File scan failed", e);
            }

            JSObject ret = new JSObject();
            ret.put("files", arr);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "listDownloadsByPrefix failed", e);
            call.reject("listDownloadsByPrefix failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void pickTextFile(PluginCall call) {
        String mime = call.getString("mime", "application/json");
        // Default to JSON when no MIME type is given
        String primary = (mime == null || mime.isEmpty()) ? "application/json" : mime;
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The wildcard type together with EXTRA_MIME_TYPES limits the picker to the three
            // listed types.
            intent.setType("*/*");
            // Limit the picker to the requested type plus plain text and binary files
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{primary, "text/plain", "application/octet-stream"});
            // The callback name must match onPickTextFileResult exactly, because Capacitor looks
            // it up by that string.
            startActivityForResult(call, intent, "onPickTextFileResult");
        } catch (Exception e) {
            Log.e(TAG, "pickTextFile failed", e);
            call.reject("pickTextFile failed: " + e.getMessage());
        }
    }

    @ActivityCallback
    private void onPickTextFileResult(PluginCall call, ActivityResult result) {
        // Without a saved call there is nothing to resolve, so the result is dropped.
        if (call == null) return;
        try {
            // A cancelled or empty pick resolves with cancelled true instead of rejecting, so the
            // caller can tell it apart from a read error.
            if (result == null || result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
                JSObject ret = new JSObject();
                ret.put("cancelled", true);
                call.resolve(ret);
                return;
            }
            Uri uri = result.getData().getData();
            String content = null;
            // readStream closes the stream itself, and the try-with-resources closes it again,
            // which does no harm.
            try (java.io.InputStream is = getContext().getContentResolver().openInputStream(uri)) {
                content = readStream(is);
            }
            String name = queryDisplayName(uri);
            JSObject ret = new JSObject();
            // Null content or a missing display name becomes an empty string, so the result always
            // has both keys.
            ret.put("content", content == null ? "" : content);
            ret.put("name", name == null ? "" : name);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "onPickTextFileResult failed", e);
            call.reject("read failed: " + e.getMessage());
        }
    }

    // Reads the picked document's display name from its provider; it returns null when the query
    // fails, finds no row or lacks the column.
    private String queryDisplayName(Uri uri) {
        try {
            android.database.Cursor c = getContext().getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                        if (idx >= 0) return c.getString(idx);
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
}
