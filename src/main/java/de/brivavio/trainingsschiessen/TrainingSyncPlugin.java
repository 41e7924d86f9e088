/*
 * Capacitor plugin "TrainingSync": pairs this device with club training servers from an
 * invitation and uploads training sessions to them through TrainingSyncEngine. queue stores
 * sessions and schedules TrainingSyncJobService, so they go out once the system runs the job
 * with a network; flush uploads at once. Every committed batch is sent to the web layer as a
 * "committed" event. Calls run in order on one worker thread and reject with the engine's codes.
 */
package de.brivavio.trainingsschiessen;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "TrainingSync")
public final class TrainingSyncPlugin extends Plugin {
    static final int JOB_ID = 52110;
    /** The loaded plugin, which reports batches that the scheduled job commits. */
    private static volatile TrainingSyncPlugin loaded;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private interface Task { JSONObject run() throws Exception; }

    private void execute(PluginCall call, Task task) {
        worker.execute(() -> {
            try {
                call.resolve(JSObject.fromJSONObject(task.run()));
            } catch (Exception error) {
                String code = TrainingSyncEngine.safeMessage(error);
                call.reject(code, code);
            }
        });
    }

    @Override
    public void load() {
        loaded = this;
    }

    @Override
    protected void handleOnDestroy() {
        if (loaded == this) loaded = null;
        super.handleOnDestroy();
    }

    @PluginMethod
    public void pair(PluginCall call) {
        execute(call, () -> TrainingSyncEngine.pair(getContext(), call.getString("invitation"),
                call.getString("deviceName"), call.getString("shooterId"), call.getString("shooterName"),
                call.getString("homeClub")));
    }

    @PluginMethod
    public void pairs(PluginCall call) {
        execute(call, () -> TrainingSyncEngine.pairs(getContext(), Boolean.TRUE.equals(call.getBoolean("knownRevisions", false))));
    }

    @PluginMethod
    public void forget(PluginCall call) {
        execute(call, () -> TrainingSyncEngine.forget(getContext(), call.getString("clubId")));
    }

    @PluginMethod
    public void queue(PluginCall call) {
        execute(call, () -> {
            JSONArray sessions = call.getArray("sessions");
            JSONObject result = TrainingSyncEngine.queue(getContext(), call.getString("clubId"), sessions);
            schedule(getContext());
            return result;
        });
    }

    @PluginMethod
    public void flush(PluginCall call) {
        execute(call, () -> {
            flushStored(getContext());
            return TrainingSyncEngine.pairs(getContext(), false);
        });
    }

    /** Uploads what is stored, for flush and for TrainingSyncJobService. */
    static void flushStored(Context context) throws Exception {
        TrainingSyncEngine.flush(context, (clubId, sessions) -> {
            TrainingSyncPlugin plugin = loaded;
            if (plugin != null) {
                JSObject event = new JSObject();
                event.put("clubId", clubId);
                event.put("sessions", sessions);
                plugin.notifyListeners("committed", event);
            }
        });
    }

    /** Asks the system to run the upload job once a network is there. */
    private static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, TrainingSyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }
}
