/*
 * Tests the calls that reach the Android system. bootLaunch runs BootReceiver directly with a
 * given action and returns the activity it started, or null. The update test enqueues a download,
 * moves the DownloadManager shadow through its states to check the progress events, then sends the
 * completion broadcast and checks the install intent. The exit test intercepts System.exit with a
 * SecurityManager and checks the process kill and the view teardown.
 */
package im.ipstream.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.security.Permission;
import java.time.Duration;

/** Auto-start, update download, permission and exit (jobs 4, 17, 18, 19). */
public class SystemJobsTest extends AppTestBase {

    private Intent bootLaunch(String action) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = Shadows.shadowOf(app);
        // Clearing earlier starts makes the returned intent the one this receive launched; null
        // means nothing was launched.
        shadow.clearNextStartedActivities();
        new BootReceiver().onReceive(app, new Intent(action));
        return shadow.getNextStartedActivity();
    }

    @Test
    public void autoStartIsStoredAndLaunchesTheAppOnBoot() throws Exception {
        assertFalse(page.data("getAutoStart", "{}").getBoolean("enabled"));
        // Auto-start is off by default, and a boot then starts nothing.
        assertNull(bootLaunch(Intent.ACTION_BOOT_COMPLETED));

        page.data("setAutoStart", "{\"enabled\":true}");
        assertTrue(page.data("getAutoStart", "{}").getBoolean("enabled"));
        Intent launch = bootLaunch(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The activity is started from a receiver, not from an activity, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // QUICKBOOT_POWERON also launches the app, while USER_PRESENT does not.
        assertEquals(MainActivity.class.getName(), bootLaunch("android.intent.action.QUICKBOOT_POWERON").getComponent().getClassName());
        assertNull(bootLaunch(Intent.ACTION_USER_PRESENT));
        // The package declares a receiver for BOOT_COMPLETED, so the system would deliver that
        // broadcast to the app.
        assertFalse(RuntimeEnvironment.getApplication().getPackageManager()
            .queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()), 0).isEmpty());
    }

    @Test
    public void updateIsDownloadedThenInstalledThroughTheFileProvider() throws Exception {
        // openUrl without a url fails with "url is required".
        assertEquals("url is required", page.call("openUrl", "{}").getJSONObject("error").getString("message"));

        page.listen("downloadProgress");
        page.data("openUrl", "{\"url\":\"https://updates.example/ipstream.apk\"}");
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = Shadows.shadowOf(dm);
        // Exactly one download request is enqueued.
        assertEquals(1, shadowDm.getRequestCount());
        long id;
        // A query with no filter returns that one download, and its id links the request to the
        // later broadcast.
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            assertTrue(c.moveToFirst());
            id = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
        ShadowDownloadManager.ShadowRequest request = Shadows.shadowOf(shadowDm.getRequest(id));
        assertEquals("https://updates.example/ipstream.apk", request.getUri().toString());
        // The target file is ipstream_update.apk in the app's external Downloads directory.
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ipstream_update.apk");
        assertEquals(apk.getAbsolutePath(), request.getDestination().getPath());

        request.setStatus(DownloadManager.STATUS_PAUSED);
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        JSONObject progress = awaitEvent("downloadProgress", 1);
        assertEquals("downloading", progress.getString("status"));
        // 50 of 200 bytes gives 50 * 100 / 200 = 25 percent, reported as "downloading" even though
        // the state is paused.
        assertEquals(25, progress.getInt("percent"));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setBytesSoFar(100);
        // 100 of 200 bytes gives 50 percent.
        assertEquals(50, awaitEvent("downloadProgress", 2).getInt("percent"));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("completed", awaitEvent("downloadProgress", 3).getString("status"));

        // The completion broadcast carries the download id, which leads to the install intent.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        page.idle(Duration.ofMillis(100));
        Intent install = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is handed over as a FileProvider content URI under the downloads path, not as a
        // file path.
        assertEquals("content://im.ipstream.player.fileprovider/downloads/ipstream_update.apk", install.getData().toString());
        // The read grant lets the installer open that URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void storagePermissionIsNotGrantedOnAndroid13AndLater() throws Exception {
        // ensureStoragePermission reports granted false.
        assertFalse(page.data("ensureStoragePermission", "{}").getBoolean("granted"));
    }

    @Test
    public void exitAppDestroysThePlayerFinishesAndExits() throws Exception {
        // The previous manager is restored in finally so that later tests run without the
        // interceptor.
        SecurityManager previous = System.getSecurityManager();
        int[] exitStatus = {-1};
        // Every permission check passes except exit, which records its status and throws so the
        // JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit refused in the test");
            }
        });
        try {
            // Posting the call gives an id, so the answer can be collected after exit is refused.
            String id = page.post("exitApp", "{}");
            try {
                // exitApp's work runs during this idle, so the refused exit surfaces here as
                // SecurityException.
                page.idle(Duration.ofMillis(100));
            } catch (SecurityException expected) {
                // System.exit, refused so that the test JVM lives on.
            }
            // The success answer has already been sent by the time exit is attempted.
            assertTrue(page.answer(id).getBoolean("success"));
        } finally {
            System.setSecurityManager(previous);
        }
        // The app must call exit with status 0.
        assertEquals(0, exitStatus[0]);
        assertTrue(activity.isFinishing());
        // The process kill is recorded by ShadowProcess for this process id.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The overlay's surface and container are gone from the content root.
        android.view.ViewGroup root = activity.findViewById(android.R.id.content);
        for (int i = 0; i < root.getChildCount(); i++) {
            assertFalse(root.getChildAt(i) instanceof android.view.SurfaceView);
        }
    }
}
