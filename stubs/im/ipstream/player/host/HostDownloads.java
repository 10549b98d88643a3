/*
 * Keeps Downloads rows in memory and stores each row's file in a temporary folder, named by the
 * row id, which delete removes and openFile opens. Selections here accept only one "col=?" or "col
 * LIKE ?" condition and throw on anything else, whereas the system MediaStore provider accepts
 * general SQL WHERE clauses.
 */
package im.ipstream.player.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the system's Downloads collection (MediaStore, authority "media"), which Robolectric
 * does not provide: keeps rows (id, display name, MIME type, relative path) in memory and their
 * files in a temporary folder. Answers insert, query and delete with the selections the app uses
 * ("col=?" and "col LIKE ?", sort "col ASC|DESC"), and opens the files.
 */
public class HostDownloads extends ContentProvider {

    private static final String[] COLUMNS = {
        MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME,
        MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.RELATIVE_PATH};
    private static final Pattern SELECTION = Pattern.compile("\\s*(\\w+)\\s*(=|LIKE)\\s*\\?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern SORT = Pattern.compile("\\s*(\\w+)(?:\\s+(ASC|DESC))?\\s*", Pattern.CASE_INSENSITIVE);

    private final List<Object[]> rows = new ArrayList<>();
    private long nextId = 1;
    private File folder;

    /** Registers the stand-in with the host's content resolver. */
    public static HostDownloads install() {
        return Robolectric.setupContentProvider(HostDownloads.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        try {
            folder = Files.createTempDirectory("downloads").toFile();
            folder.deleteOnExit();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        Object[] row = new Object[COLUMNS.length];
        row[0] = id;
        for (int i = 1; i < COLUMNS.length; i++) row[i] = values.getAsString(COLUMNS[i]);
        rows.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<Object[]> found = select(uri, selection, args);
        if (sortOrder != null) {
            Matcher sort = SORT.matcher(sortOrder);
            if (!sort.matches()) throw new IllegalArgumentException("sort order: " + sortOrder);
            int column = column(sort.group(1));
            Comparator<Object[]> order = Comparator.comparing(row -> String.valueOf(row[column]));
            found.sort("DESC".equalsIgnoreCase(sort.group(2)) ? order.reversed() : order);
        }
        String[] names = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(names);
        for (Object[] row : found) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) values[i] = row[column(names[i])];
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        List<Object[]> found = select(uri, selection, args);
        for (Object[] row : found) new File(folder, String.valueOf(row[0])).delete();
        rows.removeAll(found);
        return found.size();
    }

    /**
     * This stub always throws here, whereas the system Downloads provider updates the matching
     * rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("update");
    }

    @Override
    public synchronized String getType(Uri uri) {
        List<Object[]> found = select(uri, null, null);
        return found.size() == 1 ? (String) found.get(0)[2] : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (select(uri, null, null).size() != 1) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    private static int column(String name) {
        for (int i = 0; i < COLUMNS.length; i++) if (COLUMNS[i].equals(name)) return i;
        throw new IllegalArgumentException("no column " + name);
    }

    /** Rows of the URI (one row when it ends in an id) that match the selection. */
    private synchronized List<Object[]> select(Uri uri, String selection, String[] args) {
        String last = uri.getLastPathSegment();
        Long id = last != null && last.matches("\\d+") ? Long.valueOf(last) : null;
        Pattern like = null;
        int column = -1;
        boolean equals = false;
        if (selection != null) {
            Matcher m = SELECTION.matcher(selection);
            if (!m.matches()) throw new IllegalArgumentException("selection: " + selection);
            column = column(m.group(1));
            equals = m.group(2).equals("=");
            if (!equals) like = likePattern(args[0]);
        }
        List<Object[]> found = new ArrayList<>();
        for (Object[] row : rows) {
            if (id != null && !id.equals(row[0])) continue;
            if (column >= 0) {
                String value = String.valueOf(row[column]);
                if (equals ? !value.equals(args[0]) : !like.matcher(value).matches()) continue;
            }
            found.add(row);
        }
        return found;
    }

    /** SQL LIKE: % is any run, _ any one character, case-insensitive for ASCII. */
    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') regex.append(".*");
            else if (c == '_') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
}
