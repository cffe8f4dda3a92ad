/*
 * Applies a named action to a TimerItem in place, moving it between ready, running, paused and
 * finished, and reports whether stored state changed. Callers pass current elapsed-realtime and
 * wall-clock readings and a boot number, which start records as anchors. Start, pause and reset
 * draw a fresh runId. Unknown actions and invalid laps throw IllegalArgumentException.
 */
package com.lornetro.timer;

import java.util.UUID;

/** Clock state transitions. */
public final class TimerMath {
    private TimerMath() {}

    /** Mutates the timer and returns whether stored state changed. */
    public static boolean action(TimerItem t, String action, long eNow, long wNow,
            int boot) {
        switch (action) {
            case "start":
                if (t.state.equals("running")) return false;
                // A finished countdown starts over from zero, while a paused clock keeps its
                // accumulated time and resumes.
                if (t.state.equals("finished")) { t.accumulatedMs = 0; t.laps.clear(); }
                t.state = "running"; t.anchorElapsed = eNow; t.anchorWall = wNow;
                t.bootCount = boot; t.runId = UUID.randomUUID().toString();
                t.acknowledged = true; return true;
            case "pause":
                if (!t.state.equals("running")) return false;
                // With duration 60,000, an anchor at 0 and a pause at 70,000, the capped value
                // 60,000 is stored and the state becomes finished and unacknowledged.
                t.accumulatedMs = t.elapsedAt(eNow);
                t.state = !t.stopwatch && t.accumulatedMs >= t.durationMs ? "finished" : "paused";
                t.acknowledged = !t.state.equals("finished");
                t.anchorElapsed = t.anchorWall = 0; t.runId = UUID.randomUUID().toString(); return true;
            case "reset":
                t.accumulatedMs = 0; t.anchorElapsed = t.anchorWall = 0;
                t.state = "ready"; t.acknowledged = true; t.laps.clear();
                t.runId = UUID.randomUUID().toString(); return true;
            case "restart":
                // Reset always succeeds and leaves the clock ready, so the following start always
                // returns true.
                action(t, "reset", eNow, wNow, boot);
                return action(t, "start", eNow, wNow, boot);
            case "lap":
                if (!t.stopwatch || !t.state.equals("running")) {
                    throw new IllegalArgumentException("Laps require a running stopwatch.");
                }
                if (t.laps.size() >= TimerItem.MAX_LAPS) {
                    throw new IllegalArgumentException("This stopwatch has reached 2,000 laps.");
                }
                // Stores cumulative elapsed time, not the split since the previous lap.
                t.laps.add(t.elapsedAt(eNow)); return true;
            case "dismiss":
                if (t.acknowledged) return false; t.acknowledged = true; return true;
            case "expire":
                // Returns false unless a running countdown has reached its duration, so repeated
                // calls are harmless.
                if (t.stopwatch || !t.state.equals("running") || t.elapsedAt(eNow) < t.durationMs) return false;
                t.accumulatedMs = t.durationMs; t.state = "finished"; t.acknowledged = false;
                t.anchorElapsed = t.anchorWall = 0; return true;
            default: throw new IllegalArgumentException("Unknown timer action.");
        }
    }
}
