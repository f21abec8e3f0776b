/*
 * Exports personal transactions as CSV through PdfReportEngine, then follows the share intent to
 * the SyveroFileProvider Uri. It reads the type, display name and contents back through the
 * ContentResolver and checks what the provider refuses.
 */
package online.syvero.accounting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An export is shared as a content Uri that SyveroFileProvider serves read-only, and only from the export folder. */
@RunWith(RobolectricTestRunner.class)
public class ExportShareTest {

    @Test
    public void personalCsvIsSharedThroughTheProvider() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LocalAccountingDb db = new LocalAccountingDb(a);
        db.addPersonalWallet("Cash", "USD", 0);
        db.addPersonalTx("2026-01-05", "INCOME", "Cash", "Client", 420, "fee");
        PdfReportEngine.exportAndSharePersonalCsv(a, db);

        // The export starts a chooser, which shadowOf records; the ACTION_SEND intent itself sits
        // inside EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("online.syvero.accounting.fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("text/csv", a.getContentResolver().getType(uri));
        try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The provider answers an OpenableColumns query with DISPLAY_NAME equal to the Uri's
            // last path segment.
            assertEquals(uri.getLastPathSegment(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            // The 420 amount from the transaction above must appear in the CSV text.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("420"));
        }

        try {
            // "..%2F" decodes to "../", a name that would climb out of the export folder, so
            // opening it must throw FileNotFoundException.
            a.getContentResolver().openInputStream(Uri.parse("content://online.syvero.accounting.fileprovider/..%2Fshared_prefs%2Fsyvero_pro_prefs.xml"));
            fail("a name outside the export folder is served");
        } catch (java.io.FileNotFoundException expected) {
        }
        try {
            // uriForFile throws IllegalArgumentException for a file in filesDir that lies outside
            // the export folder.
            SyveroFileProvider.uriForFile(a, new File(a.getFilesDir(), "secret.db"));
            fail("a file outside the export folder gets a Uri");
        } catch (IllegalArgumentException expected) {
        }
    }
}
