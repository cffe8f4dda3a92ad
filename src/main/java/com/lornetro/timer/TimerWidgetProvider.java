/*
 * Keeps a map from home-screen widget id to timer id in private preferences and redraws every
 * widget of this provider from it. Binding, restore and the widget lifecycle callbacks all funnel
 * into updateAll, which moves to the main thread, merges calls made within 80 ms, waits for the
 * timer store to report ready, and then hands one render to a single worker thread. Render builds
 * a RemoteViews for each widget: a chooser prompt when no timer is bound, otherwise the title, an
 * artwork snapshot, a chronometer or static text, and control intents. requestPin asks the
 * launcher to pin a new widget and routes the answer to WidgetPinReceiver.
 */
package com.lornetro.timer;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Renders chosen timers on a bounded single-thread rendering worker. */
public class TimerWidgetProvider extends AppWidgetProvider {
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The executor has one thread and a one-slot queue, so at most one render runs and one waits.
     * If another render is submitted while one is queued, DiscardOldestPolicy drops the queued
     * task, so the waiting render is always the newest request.
     */
    private static final ThreadPoolExecutor renderer = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * True while a delayed render trigger is waiting. It is read and written only on the main
     * thread, which updateAll ensures by reposting itself.
     */
    private static boolean pending;

    static SharedPreferences bindings(Context c) {
        return c.getSharedPreferences("widget_bindings", Context.MODE_PRIVATE);
    }

    static void bind(Context context, int widget, String id) {
        // The key is the widget id as a decimal string. apply updates the in-memory preferences at
        // once, so the render triggered next already sees the new binding.
        bindings(context).edit().putString(Integer.toString(widget), id).apply();
        updateAll(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgets) {
        updateAll(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int widget, Bundle options) {
        updateAll(context);
    }

    @Override
    public void onDeleted(Context context, int[] widgets) {
        SharedPreferences.Editor e = bindings(context).edit();
        // Removes the bindings of deleted widgets in one batch; ids with no binding are simply
        // left unchanged.
        for (int widget : widgets) e.remove(Integer.toString(widget));
        e.apply();
    }

    @Override
    public void onRestored(Context context, int[] oldIds, int[] newIds) {
        SharedPreferences old = bindings(context);
        SharedPreferences.Editor e = old.edit();
        // Old and new ids are paired by index; any surplus ids in the longer array are ignored.
        // Every old key is removed before any new one is written, so a restored id equal to
        // another old id still ends up holding the saved binding.
        for (int i = 0; i < Math.min(oldIds.length, newIds.length); i++) e.remove(Integer.toString(oldIds[i]));
        for (int i = 0; i < Math.min(oldIds.length, newIds.length); i++) {
            // Reads go through the preferences object, not the editor, so the removals queued
            // above do not hide the old values before apply.
            String saved = old.getString(Integer.toString(oldIds[i]), null);
            if (saved != null) e.putString(Integer.toString(newIds[i]), saved);
        }
        e.apply();
        updateAll(context);
    }

    /** State writers may update many instruments together; rendering is scheduled once, off the main thread. */
    public static void updateAll(Context app) {
        // Uses the application context because the delayed and background tasks hold on to it, and
        // a short-lived Activity or receiver context should not be kept by them.
        Context context = app.getApplicationContext();
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> updateAll(context));
            return;
        }
        // Coalesces bursts. For example, three calls within 80 ms: the first sets pending and
        // posts the delayed task, the other two return here, and a single render follows.
        if (pending) return;
        pending = true;
        main.postDelayed(() -> {
            pending = false;
            // The flag is cleared before the store wait, so calls arriving during that wait
            // schedule another round rather than being lost.
            TimerStore.get(context).ready(() -> renderer.execute(() -> render(context)));
        }, 80);
    }

    private static void render(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // When no widgets of this provider exist, the array is empty and nothing is drawn.
        int[] widgets = manager.getAppWidgetIds(new ComponentName(context, TimerWidgetProvider.class));
        TimerStore store = TimerStore.get(context);
        String mode = TimerStore.preferences(context).getString("display_mode", "mixed");
        for (int widget : widgets) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.timer_widget);
            // When find returns null, the widget takes the chooser branch. This covers both an
            // unbound widget and a binding whose timer is gone.
            TimerItem item = store.find(bindings(context).getString(Integer.toString(widget), ""));
            if (item == null) {
                views.setTextViewText(R.id.widget_title, "Choose a Lornetro timer");
                views.setTextViewText(R.id.widget_status, store.loadError() == null
                        ? "Tap to select an existing instrument" : store.loadError());
                views.setViewVisibility(R.id.widget_art, View.GONE);
                views.setViewVisibility(R.id.timer, View.GONE);
                views.setViewVisibility(R.id.static_timer, View.GONE);
                views.setViewVisibility(R.id.widget_controls, View.GONE);
                // The per-widget data URI and the request code set to the widget id keep each
                // widget's PendingIntent distinct. FLAG_UPDATE_CURRENT refreshes the extras on an
                // existing one.
                Intent choose = new Intent(context, WidgetSetupActivity.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
                        .setData(TimerAlarms.uri("configure", Integer.toString(widget), "widget"));
                views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, widget,
                        choose, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                boolean running = item.state.equals("running");
                views.setTextViewText(R.id.widget_title, item.name);
                views.setInt(R.id.widget_root, "setBackgroundColor",
                        TimerArt.background(context, item));
                views.setOnClickPendingIntent(R.id.widget_root, TimerAlarms.open(context, item));
                // "digital" hides the artwork, "analog" hides both clock views, and the default
                // "mixed" shows both.
                views.setViewVisibility(R.id.widget_art, mode.equals("digital") ? View.GONE : View.VISIBLE);
                if (!mode.equals("digital")) {
                    // Widgets show a static snapshot of the artwork.
                    Bitmap art = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
                    new TimerArt().draw(new Canvas(art), item, context, false);
                    views.setImageViewBitmap(R.id.widget_art, art);
                }
                // A running item gets the live Chronometer; any other state shows the fixed text
                // from display().
                views.setViewVisibility(R.id.timer, running && !mode.equals("analog") ? View.VISIBLE : View.GONE);
                views.setViewVisibility(R.id.static_timer, !running && !mode.equals("analog") ? View.VISIBLE : View.GONE);
                views.setChronometerCountDown(R.id.timer, !item.stopwatch);
                long realtime = SystemClock.elapsedRealtime();
                // A stopwatch counts up from base now minus elapsed, so an elapsed of 90000 shows
                // 1:30. A countdown counts down to base now plus remaining, so 60000 shows 1:00.
                views.setChronometer(R.id.timer, item.stopwatch ? realtime - item.elapsed()
                        : realtime + item.remaining(), null, running);
                views.setTextViewText(R.id.static_timer, item.display());
                views.setTextViewText(R.id.widget_status, item.state
                        + (!item.stopwatch && !TimerAlarms.exactAllowed(context) ? " · alerts may be late" : "")
                        + " · artwork snapshot; tap for motion");
                views.setViewVisibility(R.id.widget_controls, View.VISIBLE);
                // The label and the command are chosen by the same test: running gives
                // Pause/pause, finished gives Restart/restart, and anything else gives
                // Start/start.
                views.setTextViewText(R.id.widget_toggle, running ? "Pause" : item.state.equals("finished") ? "Restart" : "Start");
                views.setOnClickPendingIntent(R.id.widget_toggle, TimerAlarms.command(context, item,
                        running ? "pause" : item.state.equals("finished") ? "restart" : "start"));
                views.setOnClickPendingIntent(R.id.widget_reset, TimerAlarms.command(context, item, "reset"));
                // The dismiss intent is always attached, but the button is visible only while the
                // item is ringing.
                views.setViewVisibility(R.id.widget_dismiss, TimerAlarms.ringing(item) ? View.VISIBLE : View.GONE);
                views.setOnClickPendingIntent(R.id.widget_dismiss, TimerAlarms.command(context, item, "dismiss"));
            }
            // A failure updating one widget is swallowed so the loop still updates the rest.
            try { manager.updateAppWidget(widget, views); } catch (RuntimeException ignored) {}
        }
    }

    /** Asks the launcher to pin a widget for the given timer; the user confirms the placement. */
    public static void requestPin(Activity activity, String id) {
        // An unknown timer id returns silently, with no toast.
        if (TimerStore.get(activity).find(id) == null) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        if (!manager.isRequestPinAppWidgetSupported()) {
            Toast.makeText(activity, "Open the home screen widget picker and select Lornetro Timer.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A random UUID in the data makes every request a distinct PendingIntent, so request code
        // 0 with FLAG_UPDATE_CURRENT does not overwrite an earlier pending callback.
        Intent result = new Intent(activity, WidgetPinReceiver.class)
                .setData(TimerAlarms.uri("pin", id, UUID.randomUUID().toString()))
                .putExtra("id", id);
        // FLAG_MUTABLE is needed because the launcher adds EXTRA_APPWIDGET_ID for the newly placed
        // widget to this callback.
        PendingIntent callback = PendingIntent.getBroadcast(activity, 0, result,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            manager.requestPinAppWidget(new ComponentName(activity, TimerWidgetProvider.class), null, callback);
        } catch (RuntimeException e) {
            Toast.makeText(activity, "Use the home screen widget picker to add Lornetro Timer.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
