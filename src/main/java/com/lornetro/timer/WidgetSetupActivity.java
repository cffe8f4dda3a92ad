/*
 * Lists the store's timers once the store is ready and rebuilds the list on every resume, so
 * instruments created in the app appear on return. Tapping one binds it to the widget and returns
 * RESULT_OK with the widget id.
 */
package com.lornetro.timer;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Lets the user choose which timer a newly placed widget shows. */
public class WidgetSetupActivity extends Activity {
    private int widget;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The result starts as canceled, so leaving without a choice cancels the configuration.
        setResult(RESULT_CANCELED);
        widget = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // No widget id was supplied, so there is nothing to configure.
        if (widget == AppWidgetManager.INVALID_APPWIDGET_ID) finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) return;
        TimerStore.get(this).ready(() -> {
            // The ready callback can arrive after the activity has finished or been destroyed, so
            // the view is not built then.
            if (isFinishing() || isDestroyed()) return;
            LinearLayout root = MainActivity.column(this);
            root.setPadding(20, 20, 20, 20);
            root.setBackgroundColor(0xFF071A33);
            root.addView(MainActivity.text(this, "Choose one timer or stopwatch", 24));
            TimerStore store = TimerStore.get(this);
            // On a load error, the message replaces the list, but the button to open the app is
            // still added below it.
            if (store.loadError() != null) {
                root.addView(MainActivity.text(this, store.loadError(), 16));
            } else for (TimerItem item : store.items()) {
                MainActivity.button(this, root, item.name + " · " + (item.stopwatch ? "Stopwatch" : "Countdown"), () -> {
                    TimerWidgetProvider.bind(this, widget, item.id);
                    setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
                    finish();
                });
            }
            MainActivity.button(this, root, "Open app to create an instrument",
                    () -> startActivity(new Intent(this, MainActivity.class)));
            ScrollView scroll = new ScrollView(this);
            scroll.addView(root);
            setContentView(scroll);
        });
    }
}
