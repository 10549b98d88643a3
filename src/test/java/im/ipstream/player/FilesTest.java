/*
 * Exercises the page's file calls through the page bridge. save and read wrap saveTextToDownloads
 * and readTextFromDownloads and return only the field each test needs. page.call is used where the
 * success flag and error matter; page.data is used where only result fields are read. pick runs
 * the document picker from start to finish: it posts the call, takes the intent the activity
 * started from the Robolectric shadow, feeds a result back, and collects the answer by its id.
 */
package im.ipstream.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Settings files, listings, the diagnostics export and the document picker (jobs 11, 14-16). */
public class FilesTest extends AppTestBase {

    /**
     * Returns the path the call reports, such as "Download/ipstream_settings.json".
     */
    private String save(String fileName, String content) throws Exception {
        return page.data("saveTextToDownloads", new JSONObject().put("fileName", fileName).put("content", content).toString())
            .getString("path");
    }

    private String read(String fileName) throws Exception {
        return page.data("readTextFromDownloads", new JSONObject().put("fileName", fileName).toString()).getString("content");
    }

    @Test
    public void settingsFileIsSavedReplacedAndReadBack() throws Exception {
        assertEquals("Download/ipstream_settings.json", save("ipstream_settings.json", "{\"volume\":1}"));
        assertEquals("{\"volume\":1}", read("ipstream_settings.json"));
        // Saving under an existing name replaces the file, so the next read returns the newer
        // content.
        save("ipstream_settings.json", "{\"volume\":2}");
        assertEquals("{\"volume\":2}", read("ipstream_settings.json"));
        // A name that was never saved gives success false with the message "not found".
        JSONObject missing = page.call("readTextFromDownloads", "{\"fileName\":\"never_saved.json\"}");
        assertFalse(missing.getBoolean("success"));
        assertEquals("not found", missing.getJSONObject("error").getString("message"));
    }

    @Test
    public void downloadsAreListedByPrefixNewestNameFirst() throws Exception {
        // backup_2025.json is saved twice and other.json does not match the prefix. The listing of
        // two entries shows that a resave does not add a second entry.
        save("backup_2024.json", "a");
        save("other.json", "b");
        save("backup_2025.json", "c");
        save("backup_2025.json", "d");
        JSONArray files = page.data("listDownloadsByPrefix", "{\"prefix\":\"backup_\"}").getJSONArray("files");
        assertEquals(2, files.length());
        // Entries are ordered by name in descending order, so backup_2025 comes before
        // backup_2024.
        assertEquals("backup_2025.json", files.getJSONObject(0).getString("name"));
        assertEquals("backup_2024.json", files.getJSONObject(1).getString("name"));
        // Paths are MediaStore content URIs; the picker test reuses such a URI as the picked
        // document.
        assertTrue(files.getJSONObject(0).getString("path").startsWith("content://media/"));
    }

    @Test
    public void playerLogIsShownAndExportedToDownloads() throws Exception {
        playUntilPlaying(new JSONObject().put("url", media("tone.ac3")).toString());
        String log = page.data("getPlayerLog", "{}").getString("log");
        // The log starts with its header line, then lists the play call with the file URL.
        assertTrue(log, log.startsWith("═══ Player Diagnostics ═══\n"));
        assertTrue(log, log.contains("play: " + media("tone.ac3")));

        // After the export reports its path, the test looks up the Downloads collection by display
        // name to find the exported entry.
        assertEquals("Download/ipstream_diagnostics.log (MediaStore)", page.data("exportPlayerLog", "{}").getString("path"));
        Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor c = activity.getContentResolver().query(collection, new String[] {MediaStore.Downloads._ID},
                MediaStore.Downloads.DISPLAY_NAME + "=?", new String[] {"ipstream_diagnostics.log"}, null)) {
            assertTrue(c.moveToFirst());
            try (InputStream in = activity.getContentResolver().openInputStream(Uri.withAppendedPath(collection, c.getString(0)))) {
                byte[] exported = in.readAllBytes();
                // The exported bytes must equal diagnostics.log in the app's files directory byte
                // for byte.
                assertArrayEquals(Files.readAllBytes(new File(activity.getFilesDir(), "diagnostics.log").toPath()), exported);
            }
        }
    }

    @Test
    public void pickedFileGivesContentAndNameAndCancelGivesCancelled() throws Exception {
        save("picked.json", "{\"channels\":[]}");
        // The listing's content URI stands in for the document the user picks.
        String uri = page.data("listDownloadsByPrefix", "{\"prefix\":\"picked\"}").getJSONArray("files").getJSONObject(0).getString("path");
        ShadowActivity shadow = Shadows.shadowOf(activity);

        // An OK result carrying a URI must give back the file's text and its display name.
        JSONObject answer = pick(shadow, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        assertEquals("{\"channels\":[]}", answer.getJSONObject("data").getString("content"));
        assertEquals("picked.json", answer.getJSONObject("data").getString("name"));

        // A cancelled result with no intent must give cancelled true.
        answer = pick(shadow, Activity.RESULT_CANCELED, null);
        assertTrue(answer.getJSONObject("data").getBoolean("cancelled"));
    }

    private JSONObject pick(ShadowActivity shadow, int resultCode, Intent result) throws Exception {
        // post returns a request id without waiting, because the answer only arrives after the
        // activity result.
        String id = page.post("pickTextFile", "{\"mime\":\"application/json\"}");
        // Idling lets the call start the picker activity before the shadow is read.
        page.idle(Duration.ofMillis(100));
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picker offers three MIME types even though only application/json was requested.
        assertArrayEquals(new String[] {"application/json", "text/plain", "application/octet-stream"},
            picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Delivers the result to the activity as if the picker had returned it.
        shadow.receiveResult(picker, resultCode, result);
        return page.answer(id);
    }
}
