/*
 * Drives MainActivity through Robolectric the way a user would. Each test clicks buttons found by
 * their shown text and fills dialog fields found by content description. It then checks both the
 * TimerStore's items or presets and the text on screen. Setup resets the shared singletons before
 * the activity is built, and settle() after each action lets queued store work and main-looper
 * posts run before anything is asserted. The full-screen tests build TimerActivity from an intent
 * that carries the timer_id extra.
 */
package com.lornetro.timer;

import static com.lornetro.timer.TestSupport.click;
import static com.lornetro.timer.TestSupport.field;
import static com.lornetro.timer.TestSupport.find;
import static com.lornetro.timer.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard's jobs, done as a user does them from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * Decor view of the activity window; dialogs have windows of their own, so they are searched
     * through their own decor views instead.
     */
    private View root;
    private TimerStore store;

    @Before public void start() throws Exception {
        // Runs before the build so the activity does not pick up the store instance left by the
        // previous test.
        TestSupport.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        root = activity.getWindow().getDecorView();
        // The same process-wide instance the activity uses, so its items show what the clicks
        // changed.
        store = TimerStore.get(activity);
    }

    /** Opens the dialog with the named button, fills the fields given as label, value pairs and saves. */
    private AlertDialog fill(View screen, String opener, String... values) {
        click(screen, opener);
        // The dialog the click opened is taken as the most recent one Robolectric recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();
        // values alternate label and value, so an odd count would read past the end at values[i +
        // 1].
        for (int i = 0; i < values.length; i += 2) {
            View view = field(form, values[i]);
            // A spinner is set by position: the value's index in the list Countdown, Stopwatch.
            if (view instanceof Spinner) ((Spinner) view).setSelection(List.of("Countdown", "Stopwatch").indexOf(values[i + 1]));
            else ((EditText) view).setText(values[i + 1]);
        }
        // The dialog is returned so callers can check that it stayed open when saving was refused.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return dialog;
    }

    /**
     * Fails unless there is exactly one item, so a test never reads the wrong timer.
     */
    private TimerItem only() { assertEquals(1, store.items().size()); return store.items().get(0); }

    @Test public void createsCountdownAndStopwatch() {
        // Two minutes with no hours or seconds: 2 × 60 000 gives the 120 000 ms checked below.
        fill(root, "New countdown", "Name", "Tea", "Hours", "0", "Minutes", "2", "Seconds", "0");
        fill(root, "New stopwatch", "Name", "Run");
        List<TimerItem> items = store.items();
        assertEquals("Tea", items.get(0).name);
        assertEquals(120_000L, items.get(0).durationMs);
        assertTrue(items.get(1).stopwatch);
        // The dashboard row joins the name, the state and the h:mm:ss time with middle dots.
        assertNotNull(find(root, "Tea · ready · 0:02:00"));
    }

    @Test public void emptyNameShowsTheErrorInTheOpenDialog() {
        // A name of two spaces is refused: the dialog stays open with the message inside it, and
        // nothing is stored.
        AlertDialog dialog = fill(root, "New countdown", "Name", "  ");
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog.getWindow().getDecorView(), "Name must contain 1–120 characters."));
        assertTrue(store.items().isEmpty());
    }

    @Test public void controlsFollowTheStopwatch() {
        fill(root, "New stopwatch", "Name", "Run");
        click(root, "Start");
        assertEquals("running", only().state);
        click(root, "Lap");
        assertEquals(1, only().laps.size());
        click(root, "Pause");
        assertEquals("paused", only().state);
        // Restart runs the stopwatch again and clears its laps; after Reset the Pause button is no
        // longer shown.
        click(root, "Restart");
        assertEquals("running", only().state);
        assertTrue(only().laps.isEmpty());
        click(root, "Reset");
        assertEquals("ready", only().state);
        assertNull(find(root, "Pause"));
        click(root, "Delete");
        assertTrue(store.items().isEmpty());
    }

    @Test public void opensFullScreenAndEditsThere() {
        fill(root, "New countdown", "Name", "Tea");
        click(root, "Full screen");
        // Full screen starts TimerActivity with the timer's id in timer_id; the test builds that
        // activity from this very intent.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(only().id, opened.getStringExtra("timer_id"));
        TimerActivity full = Robolectric.buildActivity(TimerActivity.class, opened).setup().get();
        settle();
        View screen = full.getWindow().getDecorView();
        // Only Minutes changes, so 3 minutes gives 180 000 ms.
        fill(screen, "Edit", "Name", "Green tea", "Minutes", "3");
        assertEquals("Green tea", only().name);
        assertEquals(180_000L, only().durationMs);
        settle();
        assertNotNull(find(screen, "Green tea · ready"));
    }

    @Test public void launchesEditsSavesAndDeletesPresets() {
        assertEquals(4, store.presets().size());
        // A preset row is the parent of its label, so the Start click lands on that row's button
        // and not another row's.
        click((View) find(root, "Focus · 0:25:00").getParent(), "Start");
        assertEquals("Focus", only().name);
        assertEquals("running", only().state);
        fill((View) find(root, "Focus · 0:25:00").getParent(), "Edit", "Name", "Deep work");
        assertNotNull(find(root, "Deep work · 0:25:00"));
        // Saving adds a fifth preset; deleting the renamed row then brings the count back to four
        // and removes its label.
        click(root, "Save as preset");
        assertEquals(5, store.presets().size());
        click((View) find(root, "Deep work · 0:25:00").getParent(), "Delete");
        assertEquals(4, store.presets().size());
        assertNull(find(root, "Deep work · 0:25:00"));
    }

    @Test public void settingsTakeEffectInFullScreen() {
        // Only the name is set, so the dialog's default time stays; the full screen later shows it
        // as 0:05:00.
        fill(root, "New countdown", "Name", "Tea");
        ((Spinner) field(root, "Display")).setSelection(1);
        ((Spinner) field(root, "Theme")).setSelection(1);
        ((Spinner) field(root, "Animation")).setSelection(1);
        // The settings are chosen by index on the dashboard; settle lets them be stored before the
        // full screen reads them.
        click(root, "Keep the screen on in full screen");
        settle();
        TimerActivity full = Robolectric.buildActivity(TimerActivity.class,
            new Intent(activity, TimerActivity.class).putExtra("timer_id", only().id)).setup().get();
        settle();
        View screen = full.getWindow().getDecorView();
        assertNotNull(find(screen, "0:05:00"));
        // With the display choice at index 1, the first sibling of the time text is hidden.
        assertEquals(View.GONE, ((ViewGroup) find(screen, "0:05:00").getParent()).getChildAt(0).getVisibility());
        assertEquals(0xFF241D16, TimerArt.background(full, only()));
        // Animation index 1 is stored in the preferences under quality as balanced.
        assertEquals("balanced", TimerStore.preferences(full).getString("quality", ""));
        // Keep the screen on shows up as the window flag, tested bit by bit in the attributes.
        assertTrue((full.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
