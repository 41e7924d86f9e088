/*
 * Keeps training sync's one JSON state document in the app's private storage, outside backups,
 * since it holds the device keys. Callers hold LOCK around each read-modify-save. A missing
 * document reads as a fresh state with a new deviceId and no pairs; saving validates the state
 * and replaces the file atomically.
 */
package de.brivavio.trainingsschiessen;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.json.JSONObject;

final class TrainingSyncStore {
    static final Object LOCK = new Object();

    private final File file;

    TrainingSyncStore(Context context) {
        file = new File(context.getNoBackupFilesDir(), "training-sync.json");
    }

    JSONObject read() throws Exception {
        if (!file.exists()) {
            return TrainingSyncState.object("deviceId", UUID.randomUUID().toString(), "pairs", new JSONObject());
        }
        JSONObject state;
        try {
            state = TrainingSyncState.parse(TrainingSyncProtocol.strictUtf8(Files.readAllBytes(file.toPath())), Integer.MAX_VALUE);
        } catch (Exception error) {
            throw new Exception("TRAINING_STORE_INVALID", error);
        }
        TrainingSyncState.validateStore(state);
        return state;
    }

    boolean exists() {
        return file.exists();
    }

    void save(JSONObject state) throws Exception {
        TrainingSyncState.validateStore(state);
        File part = new File(file.getPath() + ".part");
        try (FileOutputStream output = new FileOutputStream(part, false)) {
            output.write(state.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
