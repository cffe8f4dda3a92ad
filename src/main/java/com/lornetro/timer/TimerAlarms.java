/*
 * Arms elapsed-time expiry alarms for running countdowns, keeps "finished" notifications in step
 * with ringing timers, and starts alarm audio when a run expires. The one-argument sync coalesces
 * calls on the main thread into one pass 30 ms later. It waits for the store to load, snapshots
 * the items, and queues schedule on a single worker thread, so schedule passes never overlap.
 * schedule records the id-to-run pairs it armed in the "scheduled_alarms" preferences and cancels
 * stale ones on the next pass. It keeps the ids of posted notifications in "alarm_notices" the
 * same way. completed is the expiry path: it re-reads the timer and acts only if that same run is
 * still ringing.
 */
package com.lornetro.timer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TimerAlarms {
    static final String CHANNEL = "timer_finished";
    static final String SERVICE = "timer_audio";
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Read and written only on the main thread, because sync hops there before touching it.
     */
    private static boolean pending;
    /**
     * When set, completed still posts the notification but skips starting audio.
     */
    static boolean bootRecovery;

    /**
     * Ringing means a countdown in the "finished" state that has not been acknowledged; a null
     * item is never ringing.
     */
    static boolean ringing(TimerItem item) {
        return item != null && !item.stopwatch && item.state.equals("finished") && !item.acknowledged;
    }
    /**
     * Below API 31 exact alarms need no runtime permission check.
     */
    static boolean exactAllowed(Context context) {
        return Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }
    static String permissionStatus(Context context) {
        boolean exactAllowed = exactAllowed(context);
        boolean notifications = context.getSystemService(NotificationManager.class).areNotificationsEnabled();
        return (exactAllowed ? "Precise alarms enabled" : "Precise alarms off: alerts may be late")
            + (notifications ? "" : "; notifications blocked");
    }
    /**
     * The data URI makes each PendingIntent distinct per action, timer and run. Request codes are
     * always 0, and intent extras do not count when PendingIntents are matched.
     */
    static Uri uri(String action, String id, String run) {
        return new Uri.Builder().scheme("lornetro").authority("timer")
            .appendPath(action).appendPath(id).appendPath(run).build();
    }
    /**
     * The same id and run always rebuild an equal PendingIntent, so schedule can cancel an alarm
     * knowing only the stored pair. FLAG_UPDATE_CURRENT refreshes the extras.
     */
    static PendingIntent expiry(Context context, String id, String run) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class)
            .setAction("com.lornetro.timer.EXPIRE").setData(uri("expire", id, run))
            .putExtra("id", id).putExtra("run", run),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    static PendingIntent command(Context context, TimerItem item, String action) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class)
            .setAction("com.lornetro.timer.CONTROL").setData(uri(action, item.id, item.runId))
            .putExtra("id", item.id).putExtra("run", item.runId).putExtra("command", action),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    static PendingIntent open(Context context, TimerItem item) {
        Intent activity = new Intent(context, TimerActivity.class)
            .setData(uri("open", item.id, item.runId)).putExtra("timer_id", item.id);
        return PendingIntent.getActivity(context, 0, activity,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Both channels have no sound, and the finished channel also has no vibration; audio comes
     * from AlarmAudioService instead. Recreating an existing channel with the same values has no
     * effect.
     */
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel alert = new NotificationChannel(CHANNEL, "Finished timers", NotificationManager.IMPORTANCE_HIGH);
        alert.setSound(null, null); alert.enableVibration(false); manager.createNotificationChannel(alert);
        NotificationChannel audible = new NotificationChannel(SERVICE, "Playing timer alarms", NotificationManager.IMPORTANCE_LOW);
        audible.setSound(null, null); manager.createNotificationChannel(audible);
    }
    static Notification notification(Context context, TimerItem item) {
        channels(context);
        // Swiping the notification away and pressing Dismiss both send the "dismiss" command.
        // Auto-cancel is off, so opening the timer by tapping leaves the alert in place.
        return new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_timer_notification).setContentTitle(item.name + " finished")
            .setContentText("Tap to open. Dismiss to acknowledge the alarm.")
            .setContentIntent(open(context, item)).setDeleteIntent(command(context, item, "dismiss"))
            .addAction(new Notification.Action.Builder(null, "Dismiss", command(context, item, "dismiss")).build())
            .setCategory(Notification.CATEGORY_ALARM).setOnlyAlertOnce(true).setAutoCancel(false).build();
    }
    static void notice(Context context, TimerItem item) {
        // The tag is the timer id and the number is always 1, so each timer has at most one
        // notification. A later notify replaces it, and schedule cancels it by the same tag. A
        // SecurityException from notify is swallowed.
        try { context.getSystemService(NotificationManager.class).notify(item.id, 1, notification(context, item)); }
        catch (SecurityException ignored) {}
    }
    public static void completed(Context context, TimerItem expected) {
        TimerItem item = TimerStore.get(context).find(expected.id);
        // A stale expiry from an earlier run, or an alarm already acknowledged, is dropped here.
        if (!ringing(item) || !item.runId.equals(expected.runId)) return;
        notice(context, item);
        // Audio starts only outside boot recovery, for a sound other than "Silent" and a nonzero
        // volume.
        if (bootRecovery || item.sound.equals("Silent") || item.volume == 0) return;
        try {
            Intent service = new Intent(context, AlarmAudioService.class)
                .putExtra("id", item.id).putExtra("run", item.runId);
            // If the foreground service cannot be started, a warning is stored under
            // "audio_warning" and the notification stays.
            context.startForegroundService(service);
        } catch (RuntimeException ignored) {
            TimerStore.preferences(context).edit().putString("audio_warning",
                "Android blocked background alarm audio. Review alarm access and notification settings; finished timers remain visible.").apply();
        }
    }
    public static void sync(Context source) {
        Context context = source.getApplicationContext();
        // Calls from other threads repost themselves to the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(() -> sync(context)); return; }
        // Calls inside the 30 ms window collapse into one pass; three rapid syncs produce a single
        // schedule.
        if (pending) return;
        pending = true;
        main.postDelayed(() -> {
            pending = false;
            TimerStore store = TimerStore.get(context);
            store.ready(() -> {
                // On a load error nothing is cancelled or armed, so alarms from the last good pass
                // stay in place.
                if (store.loadError() != null) return;
                List<TimerItem> snapshot = store.items();
                AlarmAudioService.refreshExisting();
                worker.execute(() -> schedule(context, snapshot));
            });
        }, 30);
    }
    /**
     * This variant does not coalesce. done runs on the main thread after schedule, even if
     * schedule throws. On a load error it runs directly from the ready callback.
     */
    public static void sync(Context source, Runnable done) {
        Context context = source.getApplicationContext();
        TimerStore store = TimerStore.get(context);
        store.ready(() -> {
            if (store.loadError() != null) { done.run(); return; }
            List<TimerItem> snapshot = store.items();
            worker.execute(() -> {
                try { schedule(context, snapshot); } finally { main.post(done); }
            });
        });
    }
    private static void schedule(Context context, List<TimerItem> snapshot) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        SharedPreferences previous = context.getSharedPreferences("scheduled_alarms", Context.MODE_PRIVATE);
        Map<String, ?> old = previous.getAll();
        HashMap<String, TimerItem> running = new HashMap<>();
        for (TimerItem item : snapshot)
            if (!item.stopwatch && item.state.equals("running")) running.put(item.id, item);
        for (Map.Entry<String, ?> oldEntry : old.entrySet()) {
            TimerItem current = running.get(oldEntry.getKey());
            // An alarm is cancelled when its timer is gone, not running, or restarted under a new
            // run id. Unchanged pairs are re-armed below with an equal PendingIntent, which
            // replaces the existing alarm.
            if (current == null || !current.runId.equals(oldEntry.getValue()))
                alarms.cancel(expiry(context, oldEntry.getKey(), oldEntry.getValue().toString()));
        }
        // The editor starts cleared, so the saved map ends up holding only what this pass arms.
        SharedPreferences.Editor next = previous.edit().clear();
        for (TimerItem expected : running.values()) {
            // The item is re-read because the snapshot can be older than the store by the time the
            // worker runs. Removed, restarted or stopped timers are skipped.
            TimerItem item = TimerStore.get(context).find(expected.id);
            if (item == null || !item.runId.equals(expected.runId) || !item.state.equals("running")) continue;
            // Expiry is the anchor plus the remaining duration, floored at the anchor. For
            // example, anchor 100000, duration 300000 and accumulated 120000 give 280000. The
            // anchor is read on the elapsedRealtime clock that ELAPSED_REALTIME_WAKEUP uses.
            long millis = item.anchorElapsed + Math.max(0, item.durationMs - item.accumulatedMs);
            PendingIntent operation = expiry(context, item.id, item.runId);
            try {
                if (exactAllowed(context)) {
                    alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, millis, operation);
                } else {
                    alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, millis, operation);
                }
            } catch (SecurityException fallback) {
                alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, millis, operation);
            }
            next.putString(item.id, item.runId);
        }
        next.commit();
        SharedPreferences noticePrefs = context.getSharedPreferences("alarm_notices", Context.MODE_PRIVATE);
        Set<String> oldNotices = noticePrefs.getStringSet("ids", Collections.<String>emptySet());
        Set<String> currentNotices = new HashSet<>();
        for (TimerItem expected : snapshot) {
            TimerItem item = TimerStore.get(context).find(expected.id);
            // Every ringing timer has its notification reposted, and ids that stopped ringing
            // since the last pass are cancelled below.
            if (ringing(item)) { currentNotices.add(item.id); notice(context, item); }
        }
        for (String notice : oldNotices) if (!currentNotices.contains(notice))
            context.getSystemService(NotificationManager.class).cancel(notice, 1);
        noticePrefs.edit().putStringSet("ids", currentNotices).commit();
    }
}
