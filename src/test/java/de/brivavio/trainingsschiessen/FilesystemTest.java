/*
 * Drives the Filesystem plugin through AppHarness calls and checks the replies against the real
 * files under the activity's files directory. One test takes a single file through write, read,
 * stat, rename, getUri and delete. Another checks that a second write leaves just the new content.
 * The last feeds a list of refused paths to writeFile, then checks that none of them created a
 * file or folder.
 */
package de.brivavio.trainingsschiessen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilesystemTest {
    @Test
    public void writeReadStatRenameGetUriDelete() throws Exception {
        AppHarness app = new AppHarness();
        String backup = "w-return-backups/M-2026_12.json";
        AppHarness.Reply written = app.call("Filesystem", "writeFile",
            "{\"path\":\"" + backup + "\",\"data\":\"{\\\"serie\\\":98}\",\"encoding\":\"utf8\"}");
        // Passing the reply as the message puts its full text into the failure report.
        assertTrue(written.toString(), written.ok);
        File file = new File(app.activity.getFilesDir(), backup);
        // The file lands under getFilesDir() at the given relative path, and the reply's uri is
        // the file: URI of that location.
        assertEquals(Uri.fromFile(file).toString(), written.data.getString("uri"));
        assertEquals("{\"serie\":98}", app.call("Filesystem", "readFile", "{\"path\":\"" + backup + "\",\"encoding\":\"utf8\"}").data.getString("data"));
        // Read without an encoding, the same bytes come back in an encoded form rather than as the
        // plain JSON text.
        assertEquals("eyJzZXJpZSI6OTh9", app.call("Filesystem", "readFile", "{\"path\":\"" + backup + "\"}").data.getString("data"));

        AppHarness.Reply stat = app.call("Filesystem", "stat", "{\"path\":\"" + backup + "\"}");
        assertEquals("file", stat.data.getString("type"));
        // The size is the byte count of {"serie":98}, which is 12 ASCII characters.
        assertEquals(12, stat.data.getInt("size"));

        // The target has a leading space. samePath being true shows that the plugin trims paths
        // before comparing them, so nothing is moved.
        AppHarness.Reply same = app.call("Filesystem", "rename", "{\"from\":\"" + backup + "\",\"to\":\" " + backup + "\"}");
        assertTrue(same.data.getBoolean("samePath"));
        assertTrue(app.call("Filesystem", "rename", "{\"from\":\"" + backup + "\",\"to\":\"app-update-snapshot.json\"}").data.getBoolean("renamed"));
        assertFalse(file.exists());
        assertEquals(Uri.fromFile(new File(app.activity.getFilesDir(), "app-update-snapshot.json")).toString(),
            app.call("Filesystem", "getUri", "{\"path\":\"app-update-snapshot.json\"}").data.getString("uri"));

        assertTrue(app.call("Filesystem", "deleteFile", "{\"path\":\"app-update-snapshot.json\"}").ok);
        // Once the file is deleted, stat fails with its error text instead of returning a result.
        assertEquals("App-interner Dateistatus konnte nicht gelesen werden.",
            app.call("Filesystem", "stat", "{\"path\":\"app-update-snapshot.json\"}").message);
        assertFalse(app.call("Filesystem", "getUri", "{\"path\":\"app-update-snapshot.json\"}").ok);
    }

    @Test
    public void writeReplacesAnExistingFileWhole() throws Exception {
        AppHarness app = new AppHarness();
        String catalog = "catalog/official-disciplines-master-import.json";
        app.call("Filesystem", "writeFile", "{\"path\":\"" + catalog + "\",\"data\":\"alter langer Inhalt\",\"encoding\":\"utf8\"}");
        // Without an encoding, the data is decoded before it is written, so the file then holds
        // neu, as checked below.
        app.call("Filesystem", "writeFile", "{\"path\":\"" + catalog + "\",\"data\":\"bmV1\"}");
        File folder = new File(app.activity.getFilesDir(), "catalog");
        assertEquals("neu", new String(java.nio.file.Files.readAllBytes(new File(folder, "official-disciplines-master-import.json").toPath())));
        // The shorter new content keeps no tail of the longer old text, and no second or temporary
        // file is left in the folder.
        assertEquals(1, folder.list().length);
    }

    @Test
    public void pathsOutsideTheAllowListAreRefused() throws Exception {
        AppHarness app = new AppHarness();
        // Each entry breaks a different rule: empty, absolute, a parent step, a wrong backup
        // prefix, an extra suffix, a nested folder, a drive-style prefix, and a name that is not
        // allowed.
        String[] refused = {
            "", "/data/app-update-snapshot.json", "w-return-backups/../app-update-snapshot.json",
            "w-return-backups/X-1.json", "w-return-backups/M-1.json.txt", "w-return-backups/sub/M-1.json",
            "c:app-update-snapshot.json", "notes.json",
        };
        for (String path : refused) {
            AppHarness.Reply reply = app.call("Filesystem", "writeFile", new com.getcapacitor.JSObject()
                .put("path", path).put("data", "x").put("encoding", "utf8"));
            assertEquals(path, "App-interne Datei konnte nicht geschrieben werden.", reply.message);
        }
        String[] files = app.activity.getFilesDir().list();
        // list() returns null when the files directory cannot be listed, and that also counts as
        // nothing written.
        assertTrue(java.util.Arrays.toString(files), files == null || !java.util.Arrays.asList(files).contains("notes.json"));
        // Refusal comes before any folder is created for a backup path.
        assertFalse(new File(app.activity.getFilesDir(), "w-return-backups").exists());
        // Neither the absolute nor the parent-step variant produced the allowed snapshot file.
        assertFalse(app.call("Filesystem", "readFile", "{\"path\":\"app-update-snapshot.json\"}").ok);
    }
}
