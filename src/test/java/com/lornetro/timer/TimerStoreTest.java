/*
 * Tests TimerStore against the file it keeps in the app's files directory. Each test resets the
 * singletons and gets the store through TestSupport.store. It changes the store with create,
 * control, edit or savePreset, then settles so the store's worker has finished before results are
 * read. Callbacks report one error per request, null on success, and record collects them in
 * request order.
 */
package com.lornetro.timer;

import static com.lornetro.timer.TestSupport.settle;
import static com.lornetro.timer.TestSupport.settleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Loading, saving and the limits of the timer store. */
@RunWith(RobolectricTestRunner.class)
public class TimerStoreTest {
    private File file;
    private final List<String> errors = new ArrayList<>();
    /**
     * Appends each request's error, or null, so list positions match the order of requests.
     */
    private final TimerStore.Callback record = (id, error) -> errors.add(error);

    @Before public void start() throws Exception {
        TestSupport.reset();
        file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "timers-v1.json");
    }

    /**
     * A ready countdown with the default duration and only a name.
     */
    private static TimerItem countdown(String name) { TimerItem t = new TimerItem(); t.name = name; return t; }

    @Test public void firstLaunchWritesPresetsAndSavedTimersReload() throws Exception {
        TimerStore store = TestSupport.store();
        assertTrue(file.exists());
        List<String> names = new ArrayList<>();
        for (TimerItem p : store.presets()) names.add(p.name);
        assertEquals(List.of("Break 5 minutes", "Break 10 minutes", "Focus", "Stopwatch"), names);
        store.create(countdown("Tea"), null); settle();
        TimerItem tea = store.items().get(0);
        store.control(tea.id, "start", null); settle();
        String run = store.find(tea.id).runId;
        // Dropping the instance makes the next store reload the file, as after a process restart.
        TestSupport.reset();
        TimerStore again = TestSupport.store();
        assertEquals("running", again.find(tea.id).state);
        assertNotEquals("a recovered clock gets a new run", run, again.find(tea.id).runId);
        // A clock found running on load produces a recovery warning.
        assertNotNull(again.recoveryWarning());
        assertEquals(4, again.presets().size());
    }

    @Test public void corruptOrOversizedFileBlocksChangesAndIsKept() throws Exception {
        // Two bad files: JSON cut off inside the items array, and 4 194 305 bytes, one more than 4
        // × 1024 × 1024.
        for (byte[] saved : new byte[][]{"{\"schema\":1,\"items\":[".getBytes(), new byte[4_194_305]}) {
            Files.write(file.toPath(), saved);
            TestSupport.reset();
            TimerStore store = TestSupport.store();
            assertNotNull(store.loadError());
            errors.clear();
            // The change is refused with the load error itself, and the file stays byte for byte
            // as it was.
            store.create(countdown("Tea"), record); settle();
            assertEquals(List.of(store.loadError()), errors);
            assertTrue(store.items().isEmpty() && store.presets().isEmpty());
            assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
        }
    }

    @Test public void editResetsTheRunOnlyWhenTheTimeChanges() {
        TimerStore store = TestSupport.store();
        store.create(countdown("Tea"), null); settle();
        TimerItem tea = store.items().get(0);
        store.control(tea.id, "start", null); settle();
        // Changing the theme and the sound keeps the run going; a new duration then resets it to
        // ready.
        TimerItem plan = store.find(tea.id); plan.theme = "brass"; plan.sound = "Chime";
        store.edit(plan, null); settle();
        assertEquals("running", store.find(tea.id).state);
        plan.durationMs = 120_000;
        store.edit(plan, null); settle();
        assertEquals("ready", store.find(tea.id).state);
    }

    @Test public void limitsOnInstrumentsAudibleCountdownsAndPresets() {
        TimerStore store = TestSupport.store();
        for (int i = 0; i < 17; i++) store.create(countdown("Tea " + i), null);
        settle();
        // The first 16 start; the 17th, at index 16, is refused.
        for (TimerItem t : store.items()) store.control(t.id, "start", record);
        settle();
        assertEquals("running", store.items().get(15).state);
        assertEquals("ready", store.items().get(16).state);
        assertTrue(errors.get(16).startsWith("Dismiss an alarm or pause a timer first."));
        // The refusal is also kept as the store's saveError.
        assertEquals(errors.get(16), store.saveError());
        // 84 more requests make 101 items tried against a limit of 100; with the 17 start results,
        // errors reaches 101 entries.
        for (int i = 17; i < 101; i++) store.create(countdown("Tea " + i), record);
        settleUntil(() -> errors.size() == 101);
        assertEquals(100, store.items().size());
        assertEquals("The library limit is 100 instruments.", errors.get(errors.size() - 1));
        // 197 presets on top of the four make 201 tried against 200; 101 + 197 gives the 298
        // errors awaited.
        for (int i = 4; i < 201; i++) store.savePreset(null, countdown("Preset " + i), record);
        settleUntil(() -> errors.size() == 298);
        assertEquals(200, store.presets().size());
        assertEquals("Preset limit reached.", errors.get(errors.size() - 1));
        // Replacing by an existing id does not count toward the limit.
        store.savePreset(store.presets().get(0).id, countdown("Replaced"), record); settle();
        assertNull("replacing a preset is within the limit", errors.get(errors.size() - 1));
    }
}
