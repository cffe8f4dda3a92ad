/*
 * Unit tests of TimerMath.action and TimerItem's validate, json and from, with no views. action
 * takes a timer, an action name, an elapsed-clock time, a second time and a boot count. It returns
 * whether the timer changed, and it throws IllegalArgumentException for an action that does not
 * apply. The traces treat elapsed time as accumulatedMs plus the time since anchorElapsed while
 * running. Each sequence must leave a timer that validate accepts.
 */
package com.lornetro.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** TimerMath's transitions and TimerItem's rules for valid and saved clocks. */
public class TimerRulesTest {
    /**
     * A ready one-minute countdown; 60 000 ms is the end that expire and pause compare against.
     */
    private static TimerItem countdown() { TimerItem t = new TimerItem(); t.durationMs = 60_000; return t; }
    /**
     * A stopwatch keeps durationMs at 0 and uses the stopwatch face, since validate rejects a
     * stopwatch with a duration.
     */
    private static TimerItem stopwatch() { TimerItem t = new TimerItem(); t.stopwatch = true; t.durationMs = 0; t.face = "stopwatch"; return t; }

    @Test public void startAndPause() {
        TimerItem t = countdown();
        // Starting makes a new runId, so the old one is kept for comparison.
        String run = t.runId;
        assertTrue(TimerMath.action(t, "start", 1_000, 5_000, 3));
        assertEquals("running", t.state);
        assertEquals(1_000, t.anchorElapsed);
        assertEquals(3, t.bootCount);
        assertNotEquals(run, t.runId);
        // Starting a running timer returns false and leaves the anchor at 1 000.
        assertFalse("a second start keeps the anchor", TimerMath.action(t, "start", 9_000, 9_000, 3));
        assertEquals(1_000, t.anchorElapsed);
        // Pause at 21 000 adds 21 000 − 1 000 = 20 000 ms to accumulatedMs.
        assertTrue(TimerMath.action(t, "pause", 21_000, 25_000, 3));
        assertEquals("paused", t.state);
        assertEquals(20_000, t.accumulatedMs);
        assertTrue(t.acknowledged);
        assertFalse(TimerMath.action(t, "pause", 22_000, 26_000, 3));
        TimerMath.action(t, "start", 30_000, 30_000, 3);
        // Resumed at 30 000 with no time since the anchor, elapsed is still the 20 000 ms held
        // while paused.
        assertEquals("resuming keeps the time", 20_000, t.elapsedAt(30_000));
        // By 90 000 another 60 000 ms have run on top of 20 000, past the 60 000 ms end. Pause
        // therefore finishes the countdown, caps accumulatedMs at the duration and leaves the
        // alarm unacknowledged.
        assertTrue(TimerMath.action(t, "pause", 90_000, 90_000, 3));
        assertEquals("pausing at the end finishes", "finished", t.state);
        assertEquals(60_000, t.accumulatedMs);
        assertFalse(t.acknowledged);
        // Throws if any rule was broken; here it must pass.
        t.validate();
    }

    @Test public void resetRestartAndStartAfterFinishing() {
        TimerItem t = countdown();
        TimerMath.action(t, "start", 0, 0, 1);
        // Expiring exactly at the 60 000 ms end finishes the countdown.
        TimerMath.action(t, "expire", 60_000, 60_000, 1);
        assertTrue(TimerMath.action(t, "start", 70_000, 70_000, 1));
        assertEquals("starting a finished countdown begins from full", 0, t.accumulatedMs);
        TimerMath.action(t, "pause", 80_000, 80_000, 1);
        // Restart from paused runs again with zero elapsed.
        assertTrue(TimerMath.action(t, "restart", 90_000, 90_000, 1));
        assertEquals("running", t.state);
        assertEquals(0, t.elapsedAt(90_000));
        // Reset clears both the accumulated time and the anchor.
        assertTrue(TimerMath.action(t, "reset", 95_000, 95_000, 1));
        assertEquals("ready", t.state);
        assertEquals(0, t.accumulatedMs);
        assertEquals(0, t.anchorElapsed);
        t.validate();
    }

    @Test public void lapsNeedARunningStopwatchAndStopAt2000() {
        TimerItem t = stopwatch();
        // A lap before start throws, because the stopwatch is not running.
        assertThrows(IllegalArgumentException.class, () -> TimerMath.action(t, "lap", 0, 0, 1));
        TimerMath.action(t, "start", 1_000, 0, 1);
        // A lap at 4 000 records 3 000 ms, counted from the start at 1 000.
        assertTrue(TimerMath.action(t, "lap", 4_000, 0, 1));
        assertEquals(Long.valueOf(3_000), t.laps.get(0));
        while (t.laps.size() < 2000) t.laps.add(3_000L);
        // With 2 000 laps already stored, the next lap throws.
        assertThrows(IllegalArgumentException.class, () -> TimerMath.action(t, "lap", 5_000, 0, 1));
        // Laps on a countdown and unknown action names throw as well.
        assertThrows(IllegalArgumentException.class, () -> TimerMath.action(countdown(), "lap", 0, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> TimerMath.action(t, "rewind", 0, 0, 1));
    }

    @Test public void expireOnlyAtTheEndAndDismissOnce() {
        TimerItem t = countdown();
        TimerMath.action(t, "start", 0, 0, 1);
        String run = t.runId;
        // One millisecond before the end, expire changes nothing.
        assertFalse("early", TimerMath.action(t, "expire", 59_999, 0, 1));
        // Well past the end, expire still finishes the countdown and caps accumulatedMs at 60 000.
        assertTrue("late", TimerMath.action(t, "expire", 75_000, 0, 1));
        assertEquals("finished", t.state);
        assertEquals(60_000, t.accumulatedMs);
        assertEquals("the run stays", run, t.runId);
        assertFalse("repeated", TimerMath.action(t, "expire", 80_000, 0, 1));
        // Dismiss acknowledges the finished alarm once; a second dismiss returns false.
        assertTrue(TimerMath.action(t, "dismiss", 0, 0, 1));
        assertTrue(t.acknowledged);
        assertFalse(TimerMath.action(t, "dismiss", 0, 0, 1));
        TimerItem s = stopwatch();
        TimerMath.action(s, "start", 0, 0, 1);
        assertFalse("stopwatches never expire", TimerMath.action(s, "expire", 999_999_999, 0, 1));
    }

    @Test public void validateRejectsBrokenClocks() {
        // Each case breaks one rule: an uppercase id, a blank name, a duration under 1 000 ms or
        // over the maximum, a stopwatch with a duration, volume 101 or an unknown theme. Laps of 5
        // then 4 fail even though they sum to the 9 ms elapsed, and a lap of 5 fails beyond 3 ms
        // elapsed. A ready countdown with time counted and a finished countdown short of its
        // duration also fail, as does a finished stopwatch.
        Runnable[] broken = {
            () -> { TimerItem t = countdown(); t.id = t.id.toUpperCase(); t.validate(); },
            () -> { TimerItem t = countdown(); t.name = " "; t.validate(); },
            () -> { TimerItem t = countdown(); t.durationMs = 999; t.validate(); },
            () -> { TimerItem t = countdown(); t.durationMs = TimerItem.MAX_DURATION_MS + 1; t.validate(); },
            () -> { TimerItem t = stopwatch(); t.durationMs = 1_000; t.validate(); },
            () -> { TimerItem t = countdown(); t.volume = 101; t.validate(); },
            () -> { TimerItem t = countdown(); t.theme = "neon"; t.validate(); },
            () -> { TimerItem t = stopwatch(); t.state = "paused"; t.accumulatedMs = 9; t.laps.add(5L); t.laps.add(4L); t.validate(); },
            () -> { TimerItem t = stopwatch(); t.state = "paused"; t.accumulatedMs = 3; t.laps.add(5L); t.validate(); },
            () -> { TimerItem t = countdown(); t.accumulatedMs = 5; t.validate(); },
            () -> { TimerItem t = countdown(); t.state = "finished"; t.accumulatedMs = 5; t.validate(); },
            () -> { TimerItem t = stopwatch(); t.state = "finished"; t.validate(); },
        };
        for (Runnable r : broken) assertThrows(IllegalArgumentException.class, r::run);
        // An empty name gives the same message the dashboard dialog shows.
        TimerItem empty = countdown(); empty.name = "";
        assertEquals("Name must contain 1–120 characters.",
            assertThrows(IllegalArgumentException.class, empty::validate).getMessage());
    }

    @Test public void fromRejectsBadSavedDataAndReadsGoodData() throws Exception {
        TimerItem t = stopwatch();
        TimerMath.action(t, "start", 0, 0, 1);
        // With the lap, the saved JSON carries laps as well as a running state.
        TimerMath.action(t, "lap", 500, 0, 1);
        TimerItem back = TimerItem.from(new JSONObject(t.json().toString()));
        // Writing, parsing and writing again gives identical text, so no field is lost.
        assertEquals(t.json().toString(), back.json().toString());
        // Each pair swaps one field for a value of the wrong JSON type or an unknown state: a
        // number for the name, a string for a boolean, a fraction for a whole number.
        String[][] bad = {{"name", "5"}, {"stopwatch", "\"true\""}, {"durationMs", "1.5"}, {"laps", "[1.5]"}, {"state", "\"lost\""}};
        for (String[] change : bad) {
            // The value is parsed from a one-field object so it keeps its JSON type; json() is
            // called afresh, so each change starts from good data.
            JSONObject o = t.json().put(change[0], new JSONObject("{\"v\":" + change[1] + "}").get("v"));
            assertThrows(change[0], Exception.class, () -> TimerItem.from(o));
        }
        JSONObject missing = t.json(); missing.remove("runId");
        // A missing runId surfaces as JSONException.
        assertThrows(JSONException.class, () -> TimerItem.from(missing));
    }
}
