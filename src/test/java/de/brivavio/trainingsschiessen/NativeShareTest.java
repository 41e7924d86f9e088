/*
 * Calls NativeShare methods through AppHarness and inspects the activity Robolectric records as
 * started next. Each share goes through a chooser intent that wraps the real send intent. shared()
 * unwraps it and read() fetches the bytes behind a content URI, so the tests check both the extras
 * and the file the URI points at. The cases cover text export into the cache exports folder, a ZIP
 * backup of chosen areas, bundled assets, existing files sent to mail apps, and the messages for
 * missing or refused input.
 */
package de.brivavio.trainingsschiessen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeShareTest {
    /**
     * Takes the next started activity off Robolectric's queue, so each share can be checked once.
     * The test fails if nothing was started or if the started intent is not a chooser.
     */
    private static Intent shared(AppHarness app) {
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertNotNull("nothing was started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private static String read(AppHarness app, Uri uri) throws Exception {
        // Reading goes through the content resolver, so the URI must be one that the app can
        // serve.
        try (InputStream input = app.activity.getContentResolver().openInputStream(uri)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void shareTextSendsSubjectAndText() throws Exception {
        AppHarness app = new AppHarness();
        assertTrue(app.call("NativeShare", "shareText", "{\"title\":\"Ergebnis\",\"text\":\"98 Ringe\"}").ok);
        Intent send = shared(app);
        assertEquals("Ergebnis", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("98 Ringe", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void exportTextFileWritesIntoExportsAndOffersItThroughTheFileProvider() throws Exception {
        AppHarness app = new AppHarness();
        // The plugin strips the parent step from the filename.
        AppHarness.Reply reply = app.call("NativeShare", "exportTextFile",
            "{\"filename\":\"../serie.csv\",\"data\":\"Schütze;Ringe\",\"mimeType\":\"text/csv\"}");
        assertTrue(reply.toString(), reply.ok);
        assertEquals("serie.csv", reply.data.getString("filename"));
        // There are 14 bytes for 13 characters, because ü takes two bytes in UTF-8.
        assertEquals(14, reply.data.getInt("bytes"));
        assertTrue(new File(app.activity.getCacheDir(), "exports/serie.csv").isFile());
        Uri uri = shared(app).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(reply.data.getString("uri"), uri.toString());
        // The exports segment of the URI maps to the exports folder under the cache directory.
        assertEquals("content://de.brivavio.trainingsschiessen.fileprovider/exports/serie.csv", uri.toString());
        assertEquals("Schütze;Ringe", read(app, uri));

        AppHarness.Reply missing = app.call("NativeShare", "exportTextFile", "{\"filename\":\" \"}");
        // A blank filename is reported with a code prefix followed by the exception class name.
        assertTrue(missing.message, missing.message.startsWith("M1807_EXPORT_Parameter: IllegalArgumentException"));
    }

    @Test
    public void backupArchiveZipsTheChosenAreas() throws Exception {
        AppHarness app = new AppHarness();
        // Only a nested documents subtree is created, to show that subfolders keep their relative
        // path in the archive.
        File library = new File(app.activity.getFilesDir(), "M-Library");
        new File(library, "documents/sub").mkdirs();
        Files.write(new File(library, "documents/sub/a.txt").toPath(), "A".getBytes());

        AppHarness.Reply reply = app.call("NativeShare", "createBackupArchive",
            "{\"filename\":\"sicherung\",\"includeUserData\":true,\"includeDocuments\":true,\"userData\":\"{}\"}");
        assertTrue(reply.toString(), reply.ok);
        assertEquals("sicherung.zip", reply.data.getString("filename"));
        List<String> entries = new ArrayList<>();
        Uri uri = shared(app).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        try (ZipInputStream zip = new ZipInputStream(app.activity.getContentResolver().openInputStream(uri))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        // The user data JSON comes first, then the documents under Dokumente with their path below
        // documents.
        assertEquals(java.util.Arrays.asList("Benutzerdaten/m-datensicherung.json", "Dokumente/sub/a.txt"), entries);

        // Each message prefix names the stage that failed. No area at all fails the parameter
        // check, the library alone fails the area check, and blank user data fails while the ZIP
        // is written.
        String[][] refused = {
            {"{}", "M1930_BACKUP_Parameter"},
            {"{\"includeLibrary\":true}", "M1930_BACKUP_Bereiche prüfen"},
            {"{\"includeUserData\":true,\"userData\":\" \"}", "M1930_BACKUP_ZIP schreiben"},
        };
        for (String[] c : refused) {
            AppHarness.Reply r = app.call("NativeShare", "createBackupArchive", c[0]);
            assertFalse(r.ok);
            assertTrue(r.message, r.message.startsWith(c[1]));
        }
    }

    @Test
    public void shareAssetCopiesTheBundledFileAndSharesIt() throws Exception {
        AppHarness app = new AppHarness();
        // The leading slash is dropped, and the copy goes to the root of the cache folder, as the
        // URI's cache path shows.
        assertTrue(app.call("NativeShare", "shareAsset", "{\"assetPath\":\"/index.html\",\"mimeType\":\"text/html\"}").ok);
        Uri uri = shared(app).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://de.brivavio.trainingsschiessen.fileprovider/cache/index.html", uri.toString());
        assertTrue(read(app, uri).contains("<html"));
        // An asset that is not bundled makes the call fail.
        assertFalse(app.call("NativeShare", "shareAsset", "{\"assetPath\":\"fehlt.pdf\"}").ok);
    }

    @Test
    public void shareUriAndEmailUriOfferAFileToMailApps() throws Exception {
        AppHarness app = new AppHarness();
        File file = new File(app.activity.getFilesDir(), "bericht.txt");
        Files.write(file.toPath(), "Bericht".getBytes());
        // The file: URI is turned into a content URI before sharing, which is why read() can open
        // it through the resolver.
        assertTrue(app.call("NativeShare", "shareUri", "{\"uri\":\"file://" + file.getAbsolutePath() + "\"}").ok);
        assertEquals("Bericht", read(app, shared(app).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));

        for (String mailApp : new String[] {"org.mail.one", "org.mail.two"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = mailApp;
            info.activityInfo.name = mailApp + ".Compose";
            // Both mail apps answer the same mailto SENDTO intent, and their registration order
            // decides which one becomes the primary intent.
            shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), info);
        }
        // emailUri takes a plain absolute path as well as a URI.
        assertTrue(app.call("NativeShare", "emailUri", "{\"uri\":\"" + file.getAbsolutePath() + "\",\"title\":\"Bericht\"}").ok);
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        Intent primary = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("org.mail.one", primary.getPackage());
        assertEquals("Bericht", primary.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class);
        // The other mail apps go into EXTRA_INITIAL_INTENTS, so the chooser lists each of them
        // next to the primary one.
        assertEquals("org.mail.two", others[0].getPackage());

        AppHarness.Reply outside = app.call("NativeShare", "shareUri", "{\"uri\":\"/etc/hosts\"}");
        // A path outside the app's own folders is refused.
        assertEquals("Datei konnte nicht geteilt werden.", outside.message);
        assertEquals("Keine Datei angegeben.", app.call("NativeShare", "emailUri", "{}").message);
    }

    @Test
    public void openUriRefusesAMissingFile() throws Exception {
        AppHarness app = new AppHarness();
        // A path that does not exist gets an error message instead of opening a viewer.
        AppHarness.Reply missing = app.call("NativeShare", "openUri", "{\"uri\":\"/data/none.pdf\"}");
        assertEquals("Das lokale Dokument konnte nicht geöffnet werden.", missing.message);
        assertEquals("Keine Datei angegeben.", app.call("NativeShare", "openUri", "{}").message);
    }
}
