/*
 * Refreshes widgets through WorkManager with a 30-minute periodic job and a one-time job timed
 * just after the next projected urgent need. Both requests run this worker; each run redraws every
 * widget and re-plans the one-time job from the freshly decayed snapshot, so the timer keeps
 * chaining forward. schedule starts both and cancel removes both by their unique names.
 */
package com.beldadex.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// Periodisk widgetuppdatering var 30:e minut, plus en engångsuppdatering
// strax efter att nästa behov beräknas bli akut (WidgetStore.msUntilUrgent).
public class WidgetWorker extends Worker {

  static final String PERIODIC = "beldadex-widget";
  static final String URGENT = "beldadex-widget-urgent";

  public WidgetWorker(@NonNull Context ctx, @NonNull WorkerParameters p) {
    super(ctx, p);
  }

  @NonNull
  @Override
  public ListenableWorker.Result doWork() {
    Context ctx = getApplicationContext();
    // Returning before scheduleUrgent ends the urgent chain until schedule is called again.
    if (!WidgetRender.any(ctx)) return Result.success(); // ingen widget; tyst
    WidgetRender.updateAll(ctx);
    scheduleUrgent(ctx); // planera nästa urgent-uppdatering efter varje varv
    return Result.success();
  }

  // Planera periodiska + nästa tidsstyrda urgent efter snapshotens
  // framräknade gräns. Kedjar sig själv (jobbet kallar scheduleUrgent igen
  // efter rendering).
  static void schedule(Context ctx) {
    try {
    WorkManager wm = WorkManager.getInstance(ctx);
      // KEEP prevents repeated schedule calls from restarting the 30-minute period.
      wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
          new PeriodicWorkRequest.Builder(
                  WidgetWorker.class, 30, TimeUnit.MINUTES)
              .build());
      scheduleUrgent(ctx);
    } catch (Exception ignored) {}
  }

  static void scheduleUrgent(Context ctx) {
    JSONObject s = WidgetStore.current(ctx);
    long ms = WidgetStore.msUntilUrgent(s);
    // Planeras bara om gränsen ligger inom 48h; redan akut eller okänt (≤ 0)
    // lämnas åt den periodiska uppdateringen.
    if (ms <= 0 || ms > 48L * 3600_000) return;
    // REPLACE keeps only the latest estimate pending. The extra minute ensures the need has
    // crossed 20 when the run decays it: 19,636,363 ms becomes a delay of 19,696,363 ms.
    WorkManager.getInstance(ctx).enqueueUniqueWork(
        URGENT, ExistingWorkPolicy.REPLACE,
        new OneTimeWorkRequest.Builder(WidgetWorker.class)
            .setInitialDelay(ms + 60_000, TimeUnit.MILLISECONDS)
            .build());
  }

  /**
   * Both unique names must match those used by schedule and scheduleUrgent; failures are ignored.
   */
  static void cancel(Context ctx) {
    try {
      WorkManager.getInstance(ctx).cancelUniqueWork(PERIODIC);
      WorkManager.getInstance(ctx).cancelUniqueWork(URGENT);
    } catch (Exception ignored) {}
  }
}
