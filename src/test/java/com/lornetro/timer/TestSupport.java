package com.lornetro.timer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** Resets the process-wide singletons between tests and runs the main looper until work settles. */
final class TestSupport {
    private TestSupport() {}

    static void reset() throws Exception {
        set(TimerStore.class, "instance", null);
        set(TimerAlarms.class, "pending", false);
        set(TimerWidgetProvider.class, "pending", false);
        set(AlarmAudioService.class, "running", null);
        TimerAlarms.bootRecovery = false;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name); field.setAccessible(true); field.set(null, value);
    }

    /** Lets the store's worker answer and the 30 ms and 80 ms passes run: about 0.6 s of clock. */
    static void settle() {
        for (int i = 0; i < 30; i++) {
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Settles until the condition holds, for queues of many changes. */
    static void settleUntil(java.util.function.BooleanSupplier done) {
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
        if (view == null) throw new AssertionError("No view shows " + text);
        view.performClick();
        settle();
    }
}
