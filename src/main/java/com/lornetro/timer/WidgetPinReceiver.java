/*
 * Handles the launcher's callback after a pin request: it confirms the new widget belongs to
 * TimerWidgetProvider, then waits for the timer store and binds the widget to the timer id carried
 * in the callback.
 */
package com.lornetro.timer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/** Completes a user-requested pinned widget bind. */
public class WidgetPinReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent callback) {
        int widget = callback.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(widget);
        // A missing id defaults to -1, which yields no info, so the broadcast is ignored.
        if (info == null || !info.provider.equals(new ComponentName(context, TimerWidgetProvider.class))) return;

        PendingResult done = goAsync();
        AtomicBoolean finished = new AtomicBoolean();
        // The guard makes done.finish run exactly once, whether the store callback or the 8-second
        // timeout comes first.
        Runnable finish = () -> { if (finished.compareAndSet(false, true)) done.finish(); };
        new Handler(Looper.getMainLooper()).postDelayed(finish, 8_000);
        TimerStore.get(context).ready(() -> {
            String id = callback.getStringExtra("id");
            if (TimerStore.get(context).find(id) != null) TimerWidgetProvider.bind(context, widget, id);
            finish.run();
        });
    }
}
