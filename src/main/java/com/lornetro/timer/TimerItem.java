/*
 * Holds one countdown or stopwatch as plain public fields and derives its live time from stored
 * accumulated milliseconds plus, while running, the distance from an elapsed-realtime anchor.
 * from() type-checks every JSON field before assigning and then runs validate(), so an item it
 * returns meets the same rules that validate() enforces; json() writes the same keys back.
 * display() and format() turn the live value into an H:MM:SS string, with countdowns rounded up to
 * whole seconds.
 */
package com.lornetro.timer;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Durable clock value. Running clocks are stored as accumulated time plus an anchor. */
public final class TimerItem {
    /**
     * Equals 999 h 59 m 59 s: 3,596,400,000 + 3,540,000 + 59,000 = 3,599,999,000 ms.
     */
    public static final long MAX_DURATION_MS = 999L * 3_600_000L + 59L * 60_000L + 59_000L;
    /**
     * Caps accumulatedMs in validate at a quarter of Long.MAX_VALUE, leaving headroom for adding a
     * running interval.
     */
    private static final long MIN_COUNTDOWN_MS = 1000L, MAX_ELAPSED_MS = Long.MAX_VALUE / 4L;
    static final int MAX_LAPS = 2000;

    public String id = UUID.randomUUID().toString();
    public String name = "Timer";
    public String face = "hourglass";
    public String theme = "follow";
    public String sound = "Bell";
    public String state = "ready";
    public String runId = UUID.randomUUID().toString();
    public boolean stopwatch = false;
    public boolean repeat = true;
    public boolean acknowledged = true;
    public int volume = 70;
    /**
     * Stays -1 until a start action stores the caller's boot number.
     */
    public int bootCount = -1;
    public long durationMs = 5L * 60L * 1000L;
    public long accumulatedMs = 0L;
    /**
     * Both anchors are meaningful only while running; pause, reset and expire zero them.
     */
    public long anchorElapsed = 0L;
    public long anchorWall = 0L;
    /**
     * Cumulative elapsed times at each lap, non-decreasing and non-negative per validate.
     */
    public ArrayList<Long> laps = new ArrayList<>();

    public long elapsed() { return elapsedAt(SystemClock.elapsedRealtime()); }

    public long elapsedAt(long nowElapsed) {
        // Time counts only in the running state, clamped to zero if nowElapsed precedes the
        // anchor.
        long active = state.equals("running") ? Math.max(0L, nowElapsed - anchorElapsed) : 0L;
        // Saturating add: accumulated 1,000 plus active 500 gives 1,500, but a sum past
        // Long.MAX_VALUE yields Long.MAX_VALUE instead of wrapping negative.
        long value = accumulatedMs <= Long.MAX_VALUE - active ? accumulatedMs + active : Long.MAX_VALUE;
        // Countdowns stop at their duration: duration 60,000 with value 75,000 returns 60,000.
        return stopwatch ? value : Math.min(durationMs, value);
    }

    public long remaining() { return Math.max(0L, durationMs - elapsed()); }

    public float fraction() {
        // Share of time still remaining, clamped to 0..1; duration 60,000 with 15,000 left gives
        // 0.25, and a stopwatch's zero duration gives 0.
        return durationMs <= 0L ? 0f : Math.max(0f, Math.min(1f, remaining() / (float) durationMs));
    }

    public TimerItem copy() {
        TimerItem c = new TimerItem();
        c.id = id; c.name = name; c.face = face; c.theme = theme; c.sound = sound;
        c.state = state; c.runId = runId; c.stopwatch = stopwatch; c.repeat = repeat;
        c.acknowledged = acknowledged; c.volume = volume; c.bootCount = bootCount;
        c.durationMs = durationMs; c.accumulatedMs = accumulatedMs; c.anchorElapsed = anchorElapsed;
        // Laps go into a new list so edits to one item's laps leave the other's unchanged.
        c.anchorWall = anchorWall; c.laps = new ArrayList<>(laps);
        return c;
    }

    /** Rejects invalid or out-of-range state. */
    public void validate() {
        // Parsing and re-printing rejects non-canonical UUID text such as uppercase; unparseable
        // text makes fromString throw IllegalArgumentException.
        if (!UUID.fromString(id).toString().equals(id) || !UUID.fromString(runId).toString().equals(runId)) {
            throw new IllegalArgumentException("Invalid identity.");
        }
        if (name == null || name.trim().isEmpty() || name.length() > 120) {
            throw new IllegalArgumentException("Name must contain 1–120 characters.");
        }
        if (!Arrays.asList("ready", "running", "paused", "finished").contains(state)) {
            throw new IllegalArgumentException("Invalid saved timer state.");
        }
        // Countdowns need 1,000 ms through MAX_DURATION_MS, while stopwatches must store exactly
        // 0.
        if (durationMs < 0 || (!stopwatch && durationMs < MIN_COUNTDOWN_MS)
                || durationMs > MAX_DURATION_MS || (stopwatch && durationMs != 0)) {
            throw new IllegalArgumentException("Countdown duration must be 1 second through 999:59:59.");
        }
        if (accumulatedMs < 0 || accumulatedMs > MAX_ELAPSED_MS || anchorElapsed < 0
                || anchorWall < 0 || volume < 0 || volume > 100) {
            throw new IllegalArgumentException("Invalid saved clock values.");
        }
        if (!Arrays.asList("hourglass", "dial", "stopwatch").contains(face)
                || !Arrays.asList("follow", "lornetro", "brass", "silver", "blueprint",
                        "forest", "cosmic", "ember", "pop").contains(theme)
                || !Arrays.asList("Bell", "Chime", "Digital", "Soft", "Pulse", "Silent").contains(sound)) {
            throw new IllegalArgumentException("Invalid appearance or sound.");
        }
        if (laps.size() > MAX_LAPS) throw new IllegalArgumentException("Too many saved laps.");
        // After the loop, last holds the final lap, or 0 when there are none, for the check at the
        // end.
        long last = 0L;
        for (long lap : laps) {
            if (lap < last || lap < 0) throw new IllegalArgumentException("Invalid cumulative laps.");
            last = lap;
        }
        // Countdowns carry no laps and cannot have accumulated more than their duration.
        if (!stopwatch && (!laps.isEmpty() || accumulatedMs > durationMs)) {
            throw new IllegalArgumentException("Invalid countdown state.");
        }
        if (stopwatch && state.equals("finished")) {
            throw new IllegalArgumentException("Stopwatches cannot finish.");
        }
        if (state.equals("ready") && (accumulatedMs != 0L || !laps.isEmpty())) {
            throw new IllegalArgumentException("Ready clock contains elapsed time.");
        }
        // Only stopped stopwatches are checked, since a running one's live time already exceeds
        // accumulatedMs.
        if (stopwatch && !state.equals("running") && last > accumulatedMs) {
            throw new IllegalArgumentException("Lap exceeds elapsed time.");
        }
        // Pause past the end and expire both set accumulatedMs to exactly durationMs.
        if (state.equals("finished") && accumulatedMs != durationMs) {
            throw new IllegalArgumentException("Invalid finished duration.");
        }
    }

    public JSONObject json() throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("face", face).put("theme", theme)
                .put("sound", sound).put("state", state).put("runId", runId)
                .put("stopwatch", stopwatch).put("repeat", repeat).put("acknowledged", acknowledged)
                .put("volume", volume).put("bootCount", bootCount).put("durationMs", durationMs)
                .put("accumulatedMs", accumulatedMs).put("anchorElapsed", anchorElapsed)
                .put("anchorWall", anchorWall).put("laps", new JSONArray(laps));
    }

    /**
     * Raw get() throws on missing keys, and the instanceof checks reject types the typed getters
     * would coerce, such as a numeric name or the string "70" as volume.
     */
    public static TimerItem from(JSONObject o) throws JSONException {
        for (String k : new String[]{"id", "name", "face", "theme", "sound", "state", "runId"}) {
            if (!(o.get(k) instanceof String)) throw new JSONException("Invalid string field: " + k);
        }
        for (String k : new String[]{"stopwatch", "repeat", "acknowledged"}) {
            if (!(o.get(k) instanceof Boolean)) throw new JSONException("Invalid boolean field: " + k);
        }
        for (String k : new String[]{"volume", "bootCount", "durationMs", "accumulatedMs",
                "anchorElapsed", "anchorWall"}) {
            Object v = o.get(k);
            if (!(v instanceof Integer || v instanceof Long)) {
                throw new JSONException("Invalid integer field: " + k);
            }
        }
        TimerItem t = new TimerItem();
        t.id = o.getString("id"); t.name = o.getString("name"); t.face = o.getString("face");
        t.theme = o.getString("theme"); t.sound = o.getString("sound"); t.state = o.getString("state");
        t.runId = o.getString("runId"); t.stopwatch = o.getBoolean("stopwatch");
        t.repeat = o.getBoolean("repeat"); t.acknowledged = o.getBoolean("acknowledged");
        t.volume = o.getInt("volume"); t.bootCount = o.getInt("bootCount");
        t.durationMs = o.getLong("durationMs"); t.accumulatedMs = o.getLong("accumulatedMs");
        t.anchorElapsed = o.getLong("anchorElapsed"); t.anchorWall = o.getLong("anchorWall");
        JSONArray a = o.getJSONArray("laps");
        for (int i = 0; i < a.length(); i++) {
            Object lap = a.get(i);
            // Laps get the same integer-only check, so fractional or string values are refused.
            if (!(lap instanceof Integer || lap instanceof Long)) {
                throw new JSONException("Invalid lap value.");
            }
            t.laps.add(a.getLong(i));
        }
        // Rule violations surface as IllegalArgumentException, not JSONException, so callers must
        // handle both.
        t.validate(); return t;
    }

    public String display() {
        long ms = stopwatch ? elapsed() : remaining();
        // Rounds up to whole seconds: 1 ms left shows 0:00:01, and 59,001 ms becomes 60,000, shown
        // as 0:01:00.
        if (!stopwatch && ms > 0L) ms = ((ms + 999L) / 1000L) * 1000L;
        return format(ms);
    }

    public static String format(long ms) {
        // Negative input shows as zero, sub-second parts are dropped, and hours are unbounded:
        // 3,599,999,000 gives 999:59:59.
        long s = Math.max(0L, ms) / 1000L;
        return String.format(Locale.getDefault(), "%d:%02d:%02d", s / 3600L, (s / 60L) % 60L, s % 60L);
    }
}
