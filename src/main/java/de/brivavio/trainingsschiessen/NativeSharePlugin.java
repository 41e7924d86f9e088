/*
 * Hands text, generated files, bundled assets and ZIP backups from the web layer to Android's
 * share sheet, to an email chooser, or to an in-app PDF viewer activity. Methods that produce a
 * file first write it into the app cache, either the exports folder or the cache root. They then
 * turn it into a content URI through the app's FileProvider authority and pass it to launch or
 * launchEmail. Those two wrap a single ACTION_SEND intent in a chooser. The export and backup
 * methods keep a step label, so a rejection message names the stage that failed.
 */
package de.brivavio.trainingsschiessen;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Registered for JavaScript as NativeShare; each method reads its options from the PluginCall, so
 * option names such as filename, mimeType, uri and delivery form the contract with the web side.
 */
@CapacitorPlugin(name = "NativeShare")
public class NativeSharePlugin extends Plugin {

    @PluginMethod
    public void shareText(PluginCall call) {
        try {
            // No URI is passed, so launch only attaches subject and text extras; the MIME type
            // falls back to text/plain.
            launch(call, null, call.getString("mimeType", "text/plain"));
            // Resolves as soon as the chooser has been started, not when the user has actually
            // shared anything.
            call.resolve();
        } catch (Exception error) {
            call.reject("Teilen konnte nicht gestartet werden.", error);
        }
    }


    @PluginMethod
    public void exportTextFile(PluginCall call) {
        // step is updated before each stage and ends up in the rejection text, e.g. a failing
        // getUriForFile gives M1807_EXPORT_FileProvider: IllegalArgumentException: followed by its
        // message.
        String step = "Parameter";
        try {
            String fileName = call.getString("filename", "");
            if (fileName == null || fileName.trim().isEmpty()) {
                throw new IllegalArgumentException("Dateiname fehlt.");
            }
            // getName keeps only the last path segment, so a filename such as a/b/list.csv is
            // written as list.csv inside the exports folder.
            String safeName = new File(fileName).getName();
            if (safeName.trim().isEmpty()) {
                throw new IllegalArgumentException("Dateiname ist ungueltig.");
            }

            String data = call.getString("data", "");
            if (data == null) data = "";

            step = "Cache-Verzeichnis";
            // getUriForFile further down throws IllegalArgumentException unless the FileProvider's
            // configured paths cover this cache/exports folder.
            File exportDir = new File(getContext().getCacheDir(), "exports");
            // mkdirs is only tried when the folder is missing; a false result aborts before
            // anything is written.
            if (!exportDir.exists() && !exportDir.mkdirs()) {
                throw new IllegalStateException("Export-Cache konnte nicht angelegt werden.");
            }

            File exportFile = new File(exportDir, safeName);
            step = "Datei schreiben";
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            // false opens in overwrite mode, so an earlier export with the same name is replaced
            // rather than appended to.
            try (FileOutputStream output = new FileOutputStream(exportFile, false)) {
                output.write(bytes);
                output.flush();
            }
            if (!exportFile.isFile()) {
                throw new IllegalStateException("Exportdatei wurde nicht angelegt.");
            }
            // Compares the on-disk length with the UTF-8 byte count, not the character count; e.g.
            // Schütze is 7 characters but 8 bytes, so 8 is expected.
            if (exportFile.length() != bytes.length) {
                throw new IllegalStateException("Exportdatei ist unvollstaendig ("
                        + exportFile.length() + "/" + bytes.length + " Byte).");
            }

            step = "FileProvider";
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                exportFile
            );

            String mimeType = call.getString("mimeType", "application/octet-stream");
            String delivery = call.getString("delivery", "share");
            step = "Android-Teilen";
            // Only the value email, in any letter case, selects launchEmail; every other value,
            // including a misspelling, falls back to the general share sheet.
            if ("email".equalsIgnoreCase(delivery)) {
                launchEmail(call, uri, mimeType);
            } else {
                launch(call, uri, mimeType);
            }

            JSObject result = new JSObject();
            result.put("filename", safeName);
            // The file length reported here has already been checked to equal bytes.length.
            result.put("bytes", exportFile.length());
            result.put("uri", uri.toString());
            result.put("delivery", delivery);
            call.resolve(result);
        } catch (Exception error) {
            // Builds the code, the step, the exception class and its message, substituting ohne
            // Detail when the message is null; the same string is logged and sent to JavaScript.
            String message = "M1807_EXPORT_" + step + ": "
                + error.getClass().getSimpleName() + ": "
                + (error.getMessage() == null ? "ohne Detail" : error.getMessage());
            Log.e("SMX-M1807-EXPORT", message, error);
            call.reject(message, error);
        }
    }


    @PluginMethod
    public void createBackupArchive(PluginCall call) {
        String step = "Parameter";
        try {
            // The three flags choose which areas go into the archive, and at least one must be
            // true.
            boolean includeUserData = call.getBoolean("includeUserData", false);
            boolean includeDocuments = call.getBoolean("includeDocuments", false);
            boolean includeLibrary = call.getBoolean("includeLibrary", false);
            if (!includeUserData && !includeDocuments && !includeLibrary) {
                throw new IllegalArgumentException("Kein Sicherungsbereich ausgewählt.");
            }

            // getName strips any folders from the requested name; the suffix test ignores case, so
            // Backup.ZIP is kept while Backup becomes Backup.zip.
            String fileName = new File(call.getString("filename", "M-Deinstallationssicherung.zip")).getName();
            if (!fileName.toLowerCase().endsWith(".zip")) fileName += ".zip";
            File exportDir = new File(getContext().getCacheDir(), "exports");
            if (!exportDir.exists() && !exportDir.mkdirs()) {
                throw new IllegalStateException("Export-Cache konnte nicht angelegt werden.");
            }
            File zipFile = new File(exportDir, fileName);
            File libraryRoot = new File(getContext().getFilesDir(), "M-Library");

            step = "Bereiche prüfen";
            // The requested folders and the manifest are checked before the ZIP stream is created,
            // so these failures never create or truncate zipFile.
            if (includeDocuments && !new File(libraryRoot, "documents").isDirectory()) {
                throw new IllegalStateException("Dokumentbibliothek ist lokal nicht vollständig vorhanden.");
            }
            if (includeLibrary && !new File(libraryRoot, "languages").isDirectory()) {
                throw new IllegalStateException("Sprach-/Programmbibliothek ist lokal nicht vollständig vorhanden.");
            }
            if (includeLibrary && !new File(libraryRoot, "library-manifest-v3.json").isFile()) {
                throw new IllegalStateException("Bibliotheksmanifest fehlt lokal.");
            }

            step = "ZIP schreiben";
            // Closing the ZipOutputStream at the end of this block writes the central directory,
            // so the size check below only makes sense after the block.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile, false))) {
                if (includeUserData) {
                    String userData = call.getString("userData", "");
                    // This check runs inside the stream block, so a blank userData is rejected
                    // after zipFile has already been opened and truncated.
                    if (userData == null || userData.trim().isEmpty()) {
                        throw new IllegalStateException("Benutzerdaten fehlen.");
                    }
                    addBytesToZip(zip, "Benutzerdaten/m-datensicherung.json", userData.getBytes(StandardCharsets.UTF_8));
                }
                if (includeDocuments) {
                    // Folder contents keep their relative paths under the new prefix, e.g.
                    // documents/a/b.pdf becomes Dokumente/a/b.pdf.
                    addDirectoryToZip(zip, new File(libraryRoot, "documents"), "Dokumente");
                }
                if (includeLibrary) {
                    addDirectoryToZip(zip, new File(libraryRoot, "languages"), "Bibliothek/languages");
                    addFileToZip(zip, new File(libraryRoot, "library-manifest-v3.json"), "Bibliothek/library-manifest-v3.json");
                }
            }

            // A ZIP that holds entries always has a non-zero length, so zero or a missing file
            // means the write did not take place.
            if (!zipFile.isFile() || zipFile.length() <= 0) {
                throw new IllegalStateException("Sicherungs-ZIP wurde nicht angelegt.");
            }
            step = "Teilen";
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", zipFile);
            launch(call, uri, "application/zip");
            JSObject result = new JSObject();
            result.put("filename", fileName);
            result.put("bytes", zipFile.length());
            result.put("uri", uri.toString());
            call.resolve(result);
        } catch (Exception error) {
            String message = "M1930_BACKUP_" + step + ": "
                + error.getClass().getSimpleName() + ": "
                + (error.getMessage() == null ? "ohne Detail" : error.getMessage());
            Log.e("SMX-M1930-BACKUP", message, error);
            call.reject(message, error);
        }
    }

    @PluginMethod
    public void shareAsset(PluginCall call) {
        try {
            // getUriForFile needs a real File, so the bundled asset is first copied out into the
            // cache.
            File cacheFile = copyAssetFileToCache(call);
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                cacheFile
            );
            launch(call, uri, call.getString("mimeType", "application/octet-stream"));
            call.resolve();
        } catch (Exception error) {
            call.reject("Datei konnte nicht geteilt werden.", error);
        }
    }

    @PluginMethod

    public void openAsset(PluginCall call) {
        try {
            File cacheFile = copyAssetFileToCache(call);
            String title = call.getString("title", "Schießsport-Manager Mobile - Handbuch");

            // The viewer receives an absolute filesystem path in pdf_path rather than a URI.
            Intent pdfIntent = new Intent(getActivity(), InternalPdfViewerActivity.class);
            pdfIntent.putExtra("pdf_path", cacheFile.getAbsolutePath());
            pdfIntent.putExtra("pdf_title", title);

            // Starts the activity on the UI thread and settles the call inside the runnable, so
            // the JavaScript promise reflects whether startActivity threw.
            getActivity().runOnUiThread(() -> {
                try {
                    getActivity().startActivity(pdfIntent);
                    call.resolve();
                } catch (Exception error) {
                    call.reject("Die interne Handbuchanzeige konnte nicht gestartet werden.", error);
                }
            });
        } catch (Exception error) {
            call.reject("Das Handbuch konnte nicht fuer die Anzeige vorbereitet werden.", error);
        }
    }

    @PluginMethod
    public void openUri(PluginCall call) {
        try {
            String uriText = call.getString("uri", "");
            if (uriText == null || uriText.trim().isEmpty()) {
                call.reject("Keine Datei angegeben.");
                return;
            }

            // Content URIs are copied into a cache file first; file paths are used directly after
            // an existence check.
            File documentFile = fileFromUriForViewer(uriText);
            String title = call.getString("title", "Schießsport-Manager Mobile - Dokument");
            Intent pdfIntent = new Intent(getActivity(), InternalPdfViewerActivity.class);
            pdfIntent.putExtra("pdf_path", documentFile.getAbsolutePath());
            pdfIntent.putExtra("pdf_title", title);

            getActivity().runOnUiThread(() -> {
                try {
                    getActivity().startActivity(pdfIntent);
                    call.resolve();
                } catch (Exception error) {
                    call.reject("Die interne Dokumentanzeige konnte nicht gestartet werden.", error);
                }
            });
        } catch (Exception error) {
            call.reject("Das lokale Dokument konnte nicht geöffnet werden.", error);
        }
    }

    @PluginMethod
    public void shareUri(PluginCall call) {
        try {
            String uriText = call.getString("uri", "");
            if (uriText == null || uriText.trim().isEmpty()) {
                call.reject("Keine Datei angegeben.");
                return;
            }

            Uri uri;
            if (uriText.startsWith("content://")) {
                uri = Uri.parse(uriText);
            } else {
                File file = uriText.startsWith("file://")
                    ? new File(Uri.parse(uriText).getPath())
                    : new File(uriText);
                uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    file
                );
            }

            launch(call, uri, call.getString("mimeType", "application/octet-stream"));
            call.resolve();
        } catch (Exception error) {
            call.reject("Datei konnte nicht geteilt werden.", error);
        }
    }

    @PluginMethod
    public void emailUri(PluginCall call) {
        try {
            String uriText = call.getString("uri", "");
            if (uriText == null || uriText.trim().isEmpty()) {
                call.reject("Keine Datei angegeben.");
                return;
            }

            Uri uri;
            if (uriText.startsWith("content://")) {
                uri = Uri.parse(uriText);
            } else {
                File file = uriText.startsWith("file://")
                    ? new File(Uri.parse(uriText).getPath())
                    : new File(uriText);
                uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    file
                );
            }

            // Same URI resolution as shareUri, but delivery goes through launchEmail so mail apps
            // are offered first.
            launchEmail(call, uri, call.getString("mimeType", "application/octet-stream"));
            call.resolve();
        } catch (Exception error) {
            call.reject("E-Mail-Export konnte nicht gestartet werden.", error);
        }
    }

    /**
     * Every content URI is copied to the single name m-local-document.pdf, so each call overwrites
     * the previous copy whatever the source type.
     */
    private File fileFromUriForViewer(String uriText) throws Exception {
        if (uriText.startsWith("content://")) {
            Uri source = Uri.parse(uriText);
            File output = new File(getContext().getCacheDir(), "m-local-document.pdf");
            // Resources open in order: the input first, then the output file is created, and only
            // after that is a null input rejected.
            try (InputStream input = getContext().getContentResolver().openInputStream(source);
                 FileOutputStream stream = new FileOutputStream(output, false)) {
                if (input == null) throw new IllegalStateException("Dokument-URI konnte nicht gelesen werden.");
                // Copies in 16 KiB chunks until read returns -1; a read of 0 simply loops again.
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) stream.write(buffer, 0, read);
                stream.flush();
            }
            return output;
        }

        File file = uriText.startsWith("file://") ? new File(Uri.parse(uriText).getPath()) : new File(uriText);
        if (!file.isFile()) throw new IllegalStateException("Lokales Dokument fehlt: " + file.getAbsolutePath());
        return file;
    }

    private void addBytesToZip(ZipOutputStream zip, String entryName, byte[] bytes) throws Exception {
        // Backslashes become forward slashes, the separator ZIP entry names use.
        zip.putNextEntry(new ZipEntry(entryName.replace('\\', '/')));
        zip.write(bytes);
        zip.closeEntry();
    }

    private void addFileToZip(ZipOutputStream zip, File file, String entryName) throws Exception {
        // A missing file aborts the whole backup instead of skipping that entry.
        if (!file.isFile()) throw new IllegalStateException("Sicherungsdatei fehlt: " + file.getAbsolutePath());
        zip.putNextEntry(new ZipEntry(entryName.replace('\\', '/')));
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                zip.write(buffer, 0, read);
            }
        }
        zip.closeEntry();
    }

    private void addDirectoryToZip(ZipOutputStream zip, File directory, String entryPrefix) throws Exception {
        // listFiles returns null for an unreadable folder, which aborts; an empty folder yields no
        // entries, so empty directories never appear in the archive.
        File[] children = directory.listFiles();
        if (children == null) {
            throw new IllegalStateException("Sicherungsverzeichnis kann nicht gelesen werden: " + directory.getAbsolutePath());
        }
        for (File child : children) {
            // Entry names grow one level per recursion, e.g. prefix Bibliothek/languages and child
            // de give Bibliothek/languages/de.
            String childEntry = entryPrefix + "/" + child.getName();
            if (child.isDirectory()) {
                addDirectoryToZip(zip, child, childEntry);
            } else {
                addFileToZip(zip, child, childEntry);
            }
        }
    }

    private File copyAssetFileToCache(PluginCall call) throws Exception {
        String assetPath = call.getString("assetPath", "");
        if (assetPath == null || assetPath.trim().isEmpty()) {
            throw new IllegalArgumentException("Keine Datei angegeben.");
        }

        // Backslashes become slashes and leading slashes are stripped, so \docs\manual.pdf and
        // /docs/manual.pdf both open the asset public/docs/manual.pdf.
        String relativePath = assetPath.replace('\\', '/');
        while (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }

        // Only the last segment names the cache copy, so assets with the same name in different
        // folders share one cache file and overwrite each other.
        String fileName = new File(relativePath).getName();
        if (fileName.isEmpty()) {
            throw new IllegalArgumentException("Ungueltiger Dateiname.");
        }

        File output = new File(getContext().getCacheDir(), fileName);
        // Asset paths are resolved below public/ in the APK assets.
        try (
            InputStream input = getContext().getAssets().open("public/" + relativePath);
            FileOutputStream stream = new FileOutputStream(output)
        ) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                stream.write(buffer, 0, read);
            }
            stream.flush();
        }

        return output;
    }

    /**
     * Finds mail apps by probing which activities handle ACTION_SENDTO with mailto:, then clones
     * the ACTION_SEND intent once per distinct package so the chooser favours those apps.
     */
    private void launchEmail(PluginCall call, Uri uri, String mimeType) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType);
        String subject = call.getString("title", "Schießsport-Manager Export");
        String text = call.getString("text", "");
        if (subject != null && !subject.isEmpty()) sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null && !text.isEmpty()) sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (uri != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        Intent mailProbe = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        List<ResolveInfo> mailApps = getContext().getPackageManager()
            .queryIntentActivities(mailProbe, 0);
        ArrayList<Intent> initialIntents = new ArrayList<>();
        Set<String> added = new HashSet<>();
        for (ResolveInfo app : mailApps) {
            if (app.activityInfo == null || app.activityInfo.packageName == null) continue;
            String packageName = app.activityInfo.packageName;
            // Set.add returns false for a package already seen, so an app with several mailto
            // activities gets a single entry.
            if (!added.add(packageName)) continue;
            Intent targetIntent = new Intent(sendIntent);
            targetIntent.setPackage(packageName);
            initialIntents.add(targetIntent);
        }

        String chooserTitle = call.getString("chooserTitle", "E-Mail-App auswählen");
        Intent chooser;
        if (initialIntents.isEmpty()) {
            // Keine Mail-App über ACTION_SENDTO gefunden: allgemeiner Chooser
            // für ACTION_SEND als Fallback.
            chooser = Intent.createChooser(sendIntent, chooserTitle);
        } else {
            // The first mail app becomes the chooser's main target and the rest go into
            // EXTRA_INITIAL_INTENTS; e.g. three apps give one primary and two initial intents.
            Intent primary = initialIntents.remove(0);
            chooser = Intent.createChooser(primary, chooserTitle);
            if (!initialIntents.isEmpty()) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Intent[0]));
            }
        }

        // The read grant is set on the chooser as well as on the inner intent, and NEW_TASK lets
        // startActivity run from the plugin's context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(chooser);
    }

    /**
     * General share path used for every non-email delivery; with a null uri it shares only subject
     * and text.
     */
    private void launch(PluginCall call, Uri uri, String mimeType) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // Defaults to text/plain here, while launchEmail defaults to application/octet-stream.
        sendIntent.setType(mimeType == null || mimeType.isEmpty() ? "text/plain" : mimeType);

        String title = call.getString("title", "Schießsport-Manager");
        String text = call.getString("text", "");

        if (title != null && !title.isEmpty()) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        if (text != null && !text.isEmpty()) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        if (uri != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        Intent chooser = Intent.createChooser(
            sendIntent,
            call.getString("chooserTitle", "Teilen mit")
        );
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(chooser);
    }
}
