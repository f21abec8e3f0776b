/*
 * Serves the app's export and backup files to the apps that a share intent hands them to. Exports
 * are written to getExportDir, a private folder, and offered through content:// Uris that
 * uriForFile builds; the receiving app opens them read-only through openFile, which resolves only
 * names inside that folder.
 */
package online.syvero.accounting;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SyveroFileProvider extends ContentProvider {

    /** Must equal the authority that the manifest declares for this provider. */
    static String authority(Context ctx) {
        return ctx.getPackageName() + ".fileprovider";
    }

    /** The folder exports and backups are written to; created on demand. */
    public static File getExportDir(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "exports");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    /** A content Uri for a file of the export folder; any other file is refused. */
    public static Uri uriForFile(Context ctx, File file) {
        File dir = getExportDir(ctx);
        if (exportFile(dir, file.getName()) == null || !dir.getAbsoluteFile().equals(file.getAbsoluteFile().getParentFile())) {
            throw new IllegalArgumentException("Not an export file: " + file);
        }
        return new Uri.Builder().scheme("content").authority(authority(ctx)).appendPath(file.getName()).build();
    }

    /** The file that a Uri's last segment names inside dir, or null when it would leave it. */
    private static File exportFile(File dir, String name) {
        if (name == null || name.isEmpty()) return null;
        try {
            File f = new File(dir, name).getCanonicalFile();
            return dir.getCanonicalFile().equals(f.getParentFile()) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        File f = exportFile(getExportDir(getContext()), uri.getLastPathSegment());
        if (f == null || !f.isFile()) throw new FileNotFoundException(String.valueOf(uri));
        return f;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File f = fileFor(uri);
            c.addRow(new Object[]{f.getName(), f.length()});
        } catch (FileNotFoundException ignored) {
            // An unknown name gives an empty cursor.
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String name = String.valueOf(uri.getLastPathSegment());
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".csv")) return "text/csv";
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
