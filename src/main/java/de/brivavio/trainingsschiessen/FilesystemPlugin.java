/*
 * Gives JavaScript a narrow file bridge, registered as "Filesystem", that is confined to the app's
 * internal files directory. Every method resolves its paths through resolveDataPath. That method
 * rejects absolute paths and paths containing a colon or NUL, admits only the catalog file, the
 * update snapshot, and M-*.json files under w-return-backups, then canonicalizes the path and
 * requires it to stay inside the files directory. Reads and writes are capped at 25 MB. Writes go
 * through writeBytesAtomically, which writes a temporary sibling, moves any old file aside, and
 * renames the new one into place, restoring the old file on failure. rename falls back to
 * copy-and-delete through the same helpers.
 */
package de.brivavio.trainingsschiessen;

import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

@CapacitorPlugin(name = "Filesystem")
public class FilesystemPlugin extends Plugin {
  private static final String CATALOG_PATH =
    "catalog/official-disciplines-master-import.json";
  private static final String UPDATE_SNAPSHOT_PATH = "app-update-snapshot.json";
  /**
   * 25 × 1024 × 1024 = 26,214,400 bytes, the single limit shared by reading, writing and decoded
   * payloads.
   */
  private static final int MAX_DATA_BYTES = 25 * 1024 * 1024;
  /**
   * Caps the Base64 text length before decoding, so oversized input is refused before any decoded
   * bytes are allocated.
   */
  private static final int MAX_BASE64_CHARACTERS = 34952552;

  /**
   * Backslashes become '/', so "catalog\official-disciplines-master-import.json" still matches the
   * whitelist. The whitelist uses exact equality, so a variant such as "./catalog/..." is
   * rejected.
   */
  private File resolveDataPath(String requestedPath) throws Exception {
    String relativePath = requestedPath == null
      ? ""
      : requestedPath.trim().replace('\\', '/');
    if (relativePath.isEmpty() || relativePath.startsWith("/")
      || relativePath.indexOf('\0') >= 0 || relativePath.contains(":"))
      throw new IllegalArgumentException("Dateipfad fehlt oder ist ungueltig.");
    if (!isAllowedDataPath(relativePath))
      throw new SecurityException("Dateipfad ist fuer die M-Dateibruecke nicht freigegeben.");

    // Canonical forms resolve ".." and links before the containment check. The trailing separator
    // keeps a sibling directory whose name merely starts with the root path from passing the
    // prefix test.
    File root = getContext().getFilesDir().getCanonicalFile();
    File file = new File(root, relativePath).getCanonicalFile();
    String rootPath = root.getPath() + File.separator;
    if (!file.getPath().startsWith(rootPath))
      throw new SecurityException("Dateipfad verlaesst den geschuetzten App-Bereich.");
    return file;
  }

  /**
   * For example, "w-return-backups/M-run_1.json" passes, while "w-return-backups/M-a.b.json" or
   * anything in a subfolder does not.
   */
  private boolean isAllowedDataPath(String path) {
    return CATALOG_PATH.equals(path)
      || UPDATE_SNAPSHOT_PATH.equals(path)
      || path.matches("^w-return-backups/M-[a-zA-Z0-9_-]+\\.json$");
  }

  /**
   * The length check rejects missing or oversized files before opening them. The loop counts again
   * in case the file grows while it is being read.
   */
  private byte[] readBytes(File file) throws Exception {
    if (!file.isFile() || file.length() < 0
      || file.length() > MAX_DATA_BYTES)
      throw new IllegalStateException(
        "Datei fehlt oder ist groesser als 25 MB: " + file.getName());
    try (
      FileInputStream input = new FileInputStream(file);
      ByteArrayOutputStream output = new ByteArrayOutputStream()
    ) {
      byte[] buffer = new byte[16384];
      int count;
      int total = 0;
      while ((count = input.read(buffer)) >= 0) {
        total += count;
        if (total > MAX_DATA_BYTES)
          throw new IllegalStateException("Datei ist groesser als 25 MB.");
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  private void writeBytesAtomically(File file, byte[] bytes)
    throws Exception {
    if (bytes.length > MAX_DATA_BYTES)
      throw new IllegalArgumentException("Datei ist groesser als 25 MB.");
    File parent = file.getParentFile();
    if (parent == null || (!parent.isDirectory() && !parent.mkdirs()))
      throw new IllegalStateException("Zielordner konnte nicht angelegt werden.");
    // Random UUID suffixes keep two writes to the same name from sharing temporary or backup
    // files.
    File temporary = new File(parent, file.getName() + ".write-" + UUID.randomUUID());
    File previous = new File(parent, file.getName()
      + ".previous-" + UUID.randomUUID());
    boolean backupMoved = false;
    boolean committed = false;
    try {
      // sync() forces the bytes to storage before the rename makes them visible.
      try (FileOutputStream output = new FileOutputStream(temporary, false)) {
        output.write(bytes);
        output.flush();
        output.getFD().sync();
      }
      if (!temporary.isFile() || temporary.length() != bytes.length)
        throw new IllegalStateException("Temporare Datei wurde nicht vollstaendig geschrieben.");

      // The old file is renamed aside, not deleted, so the catch block can put it back.
      if (file.exists()) {
        if (!file.isFile() || !file.renameTo(previous))
          throw new IllegalStateException("Vorherige Datei konnte nicht gesichert werden.");
        backupMoved = true;
      }
      if (!temporary.renameTo(file))
        throw new IllegalStateException("Temporare Datei konnte nicht aktiviert werden.");
      // Set immediately after the rename, so the catch block knows a new file is in place that
      // must be removed before the backup is restored.
      committed = true;
      if (!file.isFile() || file.length() != bytes.length)
        throw new IllegalStateException("Datei wurde nicht vollstaendig aktiviert.");
      // Failing to delete the backup is not an error; removal is deferred to exit.
      if (backupMoved && !previous.delete()) previous.deleteOnExit();
    } catch (Exception error) {
      if (temporary.exists() && !temporary.delete()) temporary.deleteOnExit();
      if (committed && file.exists() && !file.delete())
        throw new IllegalStateException("Fehlerhafte neue Datei konnte nicht entfernt werden.", error);
      if (backupMoved && !previous.renameTo(file))
        throw new IllegalStateException("Schreiben fehlgeschlagen und vorherige Datei konnte nicht wiederhergestellt werden.", error);
      throw error;
    } finally {
      // Covers any temporary file left on the success path as well as the failure path.
      if (temporary.exists() && !temporary.delete()) temporary.deleteOnExit();
    }
  }

  /**
   * Any non-blank encoding value selects UTF-8 text; the value itself is not inspected.
   */
  private boolean textEncodingRequested(PluginCall call) {
    String encoding = call.getString("encoding", "");
    return encoding != null && !encoding.trim().isEmpty();
  }

  @PluginMethod
  public void readFile(PluginCall call) {
    try {
      byte[] bytes = readBytes(resolveDataPath(call.getString("path", "")));
      JSObject result = new JSObject();
      result.put("data", textEncodingRequested(call)
        ? new String(bytes, StandardCharsets.UTF_8)
        : Base64.encodeToString(bytes, Base64.NO_WRAP));
      call.resolve(result);
    } catch (Exception error) {
      call.reject("App-interne Datei konnte nicht gelesen werden.", error);
    }
  }

  @PluginMethod
  public void writeFile(PluginCall call) {
    try {
      String data = call.getString("data", "");
      if (data == null) data = "";
      // This check counts characters. The exact byte limit is enforced again in
      // writeBytesAtomically after encoding.
      if (textEncodingRequested(call) && data.length() > MAX_DATA_BYTES)
        throw new IllegalArgumentException("Textdatei ist groesser als 25 MB.");
      if (!textEncodingRequested(call) && data.length() > MAX_BASE64_CHARACTERS)
        throw new IllegalArgumentException("Kodierte Datei ist groesser als 25 MB.");
      // Malformed Base64 makes Android's decoder throw IllegalArgumentException, which reaches
      // reject through the catch block.
      byte[] bytes = textEncodingRequested(call)
        ? data.getBytes(StandardCharsets.UTF_8)
        : Base64.decode(data, Base64.DEFAULT);
      File file = resolveDataPath(call.getString("path", ""));
      writeBytesAtomically(file, bytes);
      JSObject result = new JSObject();
      result.put("uri", Uri.fromFile(file).toString());
      call.resolve(result);
    } catch (Exception error) {
      call.reject("App-interne Datei konnte nicht geschrieben werden.", error);
    }
  }

  @PluginMethod
  public void stat(PluginCall call) {
    try {
      File file = resolveDataPath(call.getString("path", ""));
      if (!file.exists())
        throw new IllegalStateException("Datei fehlt.");
      JSObject result = new JSObject();
      // java.io.File exposes no creation time, so ctime repeats the modification time.
      result.put("type", file.isDirectory() ? "directory" : "file");
      result.put("size", file.isFile() ? file.length() : 0L);
      result.put("mtime", file.lastModified());
      result.put("ctime", file.lastModified());
      result.put("uri", Uri.fromFile(file).toString());
      call.resolve(result);
    } catch (Exception error) {
      call.reject("App-interner Dateistatus konnte nicht gelesen werden.", error);
    }
  }

  @PluginMethod
  public void deleteFile(PluginCall call) {
    try {
      File file = resolveDataPath(call.getString("path", ""));
      // A missing file resolves successfully, so repeated deletes succeed; a directory at the path
      // is refused.
      if (file.exists() && (!file.isFile() || !file.delete()))
        throw new IllegalStateException("Datei konnte nicht geloescht werden.");
      call.resolve();
    } catch (Exception error) {
      call.reject("App-interne Datei konnte nicht geloescht werden.", error);
    }
  }

  @PluginMethod
  public void rename(PluginCall call) {
    try {
      File source = resolveDataPath(call.getString("from", ""));
      File target = resolveDataPath(call.getString("to", ""));
      if (!source.isFile())
        throw new IllegalStateException("Quelldatei fehlt.");
      // Both paths are canonical, so equal objects mean the same file, and nothing is moved.
      if (source.equals(target)) {
        JSObject result = new JSObject();
        result.put("renamed", false);
        result.put("samePath", true);
        call.resolve(result);
        return;
      }
      File parent = target.getParentFile();
      if (parent == null || (!parent.isDirectory() && !parent.mkdirs()))
        throw new IllegalStateException("Zielordner konnte nicht angelegt werden.");
      // An existing target is removed first because File.renameTo's overwrite behaviour depends on
      // the platform.
      if (target.exists() && !target.delete())
        throw new IllegalStateException("Alte Zieldatei konnte nicht ersetzt werden.");
      // If a direct rename fails, the source is copied atomically and then deleted. If that delete
      // fails, the copy is removed so the file does not exist at both paths.
      if (!source.renameTo(target)) {
        writeBytesAtomically(target, readBytes(source));
        if (!source.delete()) {
          target.delete();
          throw new IllegalStateException("Quelldatei konnte nach dem Kopieren nicht entfernt werden.");
        }
      }
      JSObject result = new JSObject();
      result.put("renamed", true);
      result.put("samePath", false);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("App-interne Datei konnte nicht umbenannt werden.", error);
    }
  }

  @PluginMethod
  public void getUri(PluginCall call) {
    try {
      // Unlike stat, getUri demands a regular file, not just an existing path.
      File file = resolveDataPath(call.getString("path", ""));
      if (!file.isFile())
        throw new IllegalStateException("Datei fehlt.");
      JSObject result = new JSObject();
      result.put("uri", Uri.fromFile(file).toString());
      call.resolve(result);
    } catch (Exception error) {
      call.reject("App-interne Datei-URI konnte nicht ermittelt werden.",
        error);
    }
  }
}
