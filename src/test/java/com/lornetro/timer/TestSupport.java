package com.lornetro.timer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** Resets the process-wide singletons between tests and runs the main looper until work settles. */
final class TestSupport {
    private TestSupport() {}

    /**
     * Clears static state by reflection. Needed before each test, since the fields live as long as
     * the test process.
     */
    static void reset() throws Exception {
        set(TimerStore.class, "instance", null);
        set(TimerAlarms.class, "pending", false);
        set(TimerWidgetProvider.class, "pending", false);
        set(AlarmAudioService.class, "running", null);
        TimerAlarms.bootRecovery = false;
    }

    /**
     * Static fields only: the owner passed to set is null.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name); field.setAccessible(true); field.set(null, value);
    }

    private static Object get(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name); field.setAccessible(true); return field.get(owner);
    }

    /**
     * Lets the store's, the alarms' and the widgets' workers finish what is queued and runs the
     * main looper's posts, the 30 ms and 80 ms passes among them: about 0.6 s of clock.
     */
    static void settle() {
        try {
            for (int i = 0; i < 30; i++) {
                // Read on every round, because the instance stays null until something first calls
                // TimerStore.get.
                Object store = get(null, TimerStore.class, "instance");
                // Waiting on an empty task is capped at 10 s, so a stuck worker fails the test
                // instead of hanging it.
                if (store != null) ((ExecutorService) get(store, TimerStore.class, "worker")).submit(() -> {}).get(10, TimeUnit.SECONDS);
                ((ExecutorService) get(null, TimerAlarms.class, "worker")).submit(() -> {}).get(10, TimeUnit.SECONDS);
                // The renderer's one-slot queue drops the oldest task, so it is watched rather than fed.
                ThreadPoolExecutor renderer = (ThreadPoolExecutor) get(null, TimerWidgetProvider.class, "renderer");
                // Polls every 1 ms with no upper bound until the renderer has no active or queued
                // task.
                do Thread.sleep(1); while (renderer.getActiveCount() > 0 || !renderer.getQueue().isEmpty());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /** Settles until the condition holds, for queues of many changes. */
    static void settleUntil(java.util.function.BooleanSupplier done) {
        // Stops after 100 settles (about 60 s of looper clock). If the condition never holds, it
        // returns quietly and the caller's asserts fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) settle();
    }

    static TimerStore store() {
        TimerStore store = TimerStore.get(RuntimeEnvironment.getApplication());
        settle();
        return store;
    }

    /** The first view, depth first, that shows exactly this text. */
    static View find(View root, String text) { return find(root, text, false); }

    /** The first view, depth first, whose content description is exactly this label. */
    @SuppressWarnings("unchecked")
    static <T extends View> T field(View root, String label) { return (T) find(root, label, true); }

    private static View find(View root, String text, boolean described) {
        // Matches whole text exactly, with no trimming. A view without a content description
        // compares as the string "null".
        if (described ? text.contentEquals(String.valueOf(root.getContentDescription()))
                : root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text, described);
                if (found != null) return found;
            }
        return null;
    }

    static void click(View root, String text) {
        View view = find(root, text);
        // A missing view fails with the text that was sought.
        if (view == null) throw new AssertionError("No view shows " + text);
        view.performClick();
        settle();
    }
}
