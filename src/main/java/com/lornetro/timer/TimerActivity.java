/*
 * Shows one timer full screen, found by the "timer_id" extra, with a drawn face, a large digital
 * readout, a scrollable control row and a tool row. A main-thread tick runs refresh every 250 ms,
 * but only while the activity is resumed and the store has loaded. Both store.ready and onResume
 * start the tick, and each removes any queued tick first so only one loop runs. refresh rebuilds
 * the control row only when the store revision differs from the cached one, and edit and control
 * callbacks reset that cache to -1 so the next tick rebuilds it.
 */
package com.lornetro.timer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class TimerActivity extends Activity {
    private TimerStore store;
    private String id;
    private TextView status;
    private TextView time;
    private LinearLayout controls;
    private TimerFaceView face;
    private boolean active;
    private boolean loaded;
    private boolean reconciling;
    /**
     * Store revision the control row was last built for; -1 serves as the "rebuild needed" value.
     */
    private long revision = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The tick reposts itself every 250 ms and stops once active or loaded is false; onPause also
     * removes a queued run.
     */
    private final Runnable tick = new Runnable() { @Override public void run() {
        if (active && loaded) { refresh(); handler.postDelayed(this, 250); }
    }};

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        store = TimerStore.get(this);
        id = getIntent().getStringExtra("timer_id");
        LinearLayout root = MainActivity.column(this);
        root.setBackgroundColor(0xFF071A33); root.setPadding(16,12,16,12);
        status = MainActivity.text(this, "Loading…", 20); root.addView(status);
        LinearLayout body = new LinearLayout(this);
        // Landscape puts the face and the readout side by side, and portrait stacks them.
        body.setOrientation(getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        face = new TimerFaceView(this);
        // The face gets size 0 with weight 1 along the layout axis, so it takes whatever space the
        // readout leaves.
        body.addView(face, new LinearLayout.LayoutParams(
            getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
            getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? LinearLayout.LayoutParams.MATCH_PARENT : 0, 1f));
        time = MainActivity.text(this, "", 56); time.setGravity(Gravity.CENTER);
        time.setTypeface(Typeface.MONOSPACE);
        time.setAutoSizeTextTypeUniformWithConfiguration(20, 72, 2, TypedValue.COMPLEX_UNIT_SP);
        // In portrait the readout is a fixed 120 px tall with no weight, so the face fills the
        // rest. In landscape both have weight 1 and split the width evenly.
        body.addView(time, new LinearLayout.LayoutParams(
            getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
            getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? LinearLayout.LayoutParams.MATCH_PARENT : 120,
            getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? 1f : 0f));
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        controls = MainActivity.horizontal(this);
        root.addView(MainActivity.scrollHorizontal(this, controls));
        LinearLayout tools = MainActivity.horizontal(this);
        MainActivity.button(this, tools, "Dashboard", () -> startActivity(new Intent(this, MainActivity.class)));
        // Edit opens the dialog only if the timer still exists. When the store finishes the save,
        // the dialog's token receives the error and revision is reset so the controls rebuild.
        MainActivity.button(this, tools, "Edit", () -> { TimerItem item = store.find(id); if (item != null)
            MainActivity.editDialog(this, item, (saved, token) -> store.edit(saved, (identity, error) -> {
                token.complete(error); revision = -1; })); });
        MainActivity.button(this, tools, "Pin widget", () -> TimerWidgetProvider.requestPin(this, id));
        root.addView(MainActivity.scrollHorizontal(this, tools));
        setContentView(root);
        // The ready callback can arrive before or after onResume. It starts the tick only if the
        // activity is already active; otherwise onResume starts it once loaded is set.
        store.ready(() -> { loaded = true; if (active) { handler.removeCallbacks(tick); handler.post(tick); } });
    }

    @Override protected void onResume() { super.onResume(); active = true; MainActivity.applyAwake(this);
        // The tick is restarted only after loading, so refresh never reads an unloaded store.
        face.setActive(true); immersive(); if (loaded) { handler.removeCallbacks(tick); handler.post(tick); } }
    @Override protected void onPause() { active = false; handler.removeCallbacks(tick); face.setActive(false); super.onPause(); }
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused);
        // The face animates only while the activity is resumed and its window has focus.
        if (face != null) face.setActive(active && focused);
        if (focused) immersive(); }
    private void immersive() { getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); }

    private void refresh() {
        TimerItem item = store.find(id);
        if (item == null) {
            // A missing timer shows the load error if there is one, otherwise a removal message,
            // and clears the controls and readout.
            status.setText(store.loadError() != null ? store.loadError() : "This instrument was removed.");
            controls.removeAllViews(); face.setActive(false); time.setText(""); return;
        }
        // Warning priority: load error first, then save error, then the recovery warning.
        String warning = store.loadError() != null ? store.loadError()
            : store.saveError() != null ? store.saveError() : store.recoveryWarning();
        status.setText(item.name + " · " + item.state + (warning == null ? "" : "\n" + warning));
        time.setText(item.display());
        // "digital" hides the face and "analog" hides the readout; any other value, including the
        // default "mixed", shows both.
        String mode = TimerStore.preferences(this).getString("display_mode", "mixed");
        face.setVisibility(mode.equals("digital") ? View.GONE : View.VISIBLE);
        time.setVisibility(mode.equals("analog") ? View.GONE : View.VISIBLE);
        face.setItem(item);
        if (revision != store.revision()) {
            revision = store.revision(); controls.removeAllViews();
            // The error "ignored" is suppressed; any other non-null error shows a toast. Either
            // way the controls rebuild on the next tick.
            MainActivity.addControls(this, controls, item, (identity, error) -> {
                if (error != null && !error.equals("ignored"))
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show(); revision = -1; });
            if (item.stopwatch && !item.laps.isEmpty()) MainActivity.button(this, controls,
                    "Laps (" + item.laps.size() + ")", () -> {
                        StringBuilder lapText = new StringBuilder();
                        // The dialog lists at most the last 100 laps, numbered by their position
                        // in the full list. For example, 250 laps gives entries 151 to 250.
                        int first = Math.max(0, item.laps.size() - 100);
                        for (int index = first; index < item.laps.size(); index++) {
                            lapText.append(index + 1).append("   ")
                                    .append(TimerItem.format(item.laps.get(index))).append('\n');
                        }
                        new AlertDialog.Builder(this).setTitle("Latest cumulative laps")
                                .setMessage(lapText.toString())
                                .setPositiveButton("OK", null).show();
                    });
        }
        // A countdown still marked running with zero remaining asks the store to reconcile. The
        // reconciling flag keeps only one request outstanding across ticks until its callback
        // clears it.
        if (!item.stopwatch && item.state.equals("running") && item.remaining() == 0 && !reconciling) {
            reconciling = true; store.reconcile((identity, error) -> reconciling = false);
        }
    }
}
