package com.lornetro.timer;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Sounds finished timers in the foreground until they are dismissed. Tones are generated, one
 * pattern a sound; the newest ringing timer is heard, over and over while its repeat is on and
 * once when it is off. Touched only on the main thread.
 */
public class AlarmAudioService extends Service {
    private static final String[] SOUNDS = {"Bell", "Chime", "Digital", "Soft", "Pulse"};
    /** Per sound, in SOUNDS order: the tone, how long it sounds and how often it comes back, in ms. */
    private static final int[][] PATTERNS = {
        {ToneGenerator.TONE_CDMA_HIGH_L, 900, 1600},
        {ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE, 600, 1400},
        {ToneGenerator.TONE_DTMF_9, 120, 300},
        {ToneGenerator.TONE_PROP_PROMPT, 400, 2200},
        {ToneGenerator.TONE_SUP_PIP, 250, 700}
    };
    private static AlarmAudioService running;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Timer id to the run that finished; insertion order puts the newest last. */
    private final LinkedHashMap<String, String> playing = new LinkedHashMap<>();
    private ToneGenerator tones;
    private int volume = -1;
    private final Runnable beat = this::beat;

    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onCreate() { super.onCreate(); running = this; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        TimerAlarms.channels(this);
        TimerItem item = intent == null ? null : ringing(intent.getStringExtra("id"), intent.getStringExtra("run"));
        startForeground(2, new Notification.Builder(this, TimerAlarms.SERVICE)
            .setSmallIcon(R.drawable.ic_timer_notification)
            .setContentTitle(item == null ? "Timer alarm" : item.name + " alarm").setContentText("Playing the alarm sound")
            .setCategory(Notification.CATEGORY_ALARM).build());
        if (item != null) {
            playing.remove(item.id); playing.put(item.id, item.runId);
            handler.removeCallbacks(beat); beat();
        } else if (playing.isEmpty()) stop();
        return START_NOT_STICKY;
    }

    /** Plays the newest ringing timer's pattern once, and comes back for the next one while it repeats. */
    private void beat() {
        TimerItem item = null;
        while (!playing.isEmpty()) {
            String id = new ArrayList<>(playing.keySet()).get(playing.size() - 1);
            item = ringing(id, playing.get(id));
            if (item != null) break;
            playing.remove(id);
        }
        if (item == null) { stop(); return; }
        int[] pattern = PATTERNS[Math.max(0, Arrays.asList(SOUNDS).indexOf(item.sound))];
        if (tones == null || volume != item.volume) {
            if (tones != null) tones.release();
            volume = item.volume; tones = new ToneGenerator(AudioManager.STREAM_ALARM, volume);
        }
        tones.startTone(pattern[0], pattern[1]);
        // A timer without repeat is heard once; the service waits for the next one or stops.
        if (!item.repeat) playing.remove(item.id);
        handler.postDelayed(beat, pattern[2]);
    }

    /** The timer while it still rings on the run that finished, else null. */
    private TimerItem ringing(String id, String run) {
        TimerItem item = TimerStore.get(this).find(id);
        return TimerAlarms.ringing(item) && item.runId.equals(run) ? item : null;
    }

    private void stop() {
        handler.removeCallbacks(beat);
        if (tones != null) { tones.stopTone(); tones.release(); tones = null; }
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(beat);
        if (tones != null) { tones.release(); tones = null; }
        if (running == this) running = null;
        super.onDestroy();
    }

    /** Stops the sound and the service once none of the timers it plays still rings. */
    static void refreshExisting() {
        AlarmAudioService service = running;
        if (service == null) return;
        service.playing.entrySet().removeIf(entry -> service.ringing(entry.getKey(), entry.getValue()) == null);
        if (service.playing.isEmpty()) service.stop();
    }
}
