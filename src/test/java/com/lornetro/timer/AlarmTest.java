package com.lornetro.timer;

import static com.lornetro.timer.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.ToneGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

/** Expiry alarms, the finished notification, widget commands, boot recovery and the alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private Application app;
    private TimerStore store;

    @Before public void start() throws Exception {
        TestSupport.reset();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app = RuntimeEnvironment.getApplication();
        store = TestSupport.store();
    }

    private TimerItem started(String sound, int volume) {
        TimerItem plan = new TimerItem();
        plan.name = "Tea"; plan.durationMs = 60_000; plan.sound = sound; plan.volume = volume;
        store.create(plan, null); settle();
        String id = store.items().get(0).id;
        store.control(id, "start", null); settle();
        return store.find(id);
    }

    private ScheduledAlarm alarm() {
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0);
    }

    /** Runs the clock to the end and sends the expiry alarm as AlarmManager would. */
    private TimerItem expired(TimerItem item) throws Exception {
        ScheduledAlarm alarm = alarm();
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        alarm.operation.send(); settle();
        return store.find(item.id);
    }

    private Notification notice(TimerItem item) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(item.id, 1);
    }

    @Test public void startedCountdownHasExactWakeupAlarmAtItsEnd() {
        TimerItem item = started("Bell", 70);
        ScheduledAlarm alarm = alarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(item.anchorElapsed + 60_000, alarm.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        store.control(item.id, "pause", null); settle();
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test public void expiryFinishesNotifiesAndPlaysTheSound() throws Exception {
        TimerItem item = expired(started("Digital", 40));
        assertEquals("finished", item.state);
        assertEquals("Dismiss", notice(item).actions[0].title.toString());
        Intent audio = shadowOf(app).getNextStartedService();
        assertEquals(AlarmAudioService.class.getName(), audio.getComponent().getClassName());
        ServiceController<AlarmAudioService> service = Robolectric.buildService(AlarmAudioService.class, audio).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(ToneGenerator.TONE_DTMF_9, ShadowToneGenerator.getPlayedTones().get(0).type());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue("repeats while ringing", ShadowToneGenerator.getPlayedTones().size() > 1);
    }

    @Test public void notificationDismissAcknowledgesAndStopsTheSound() throws Exception {
        TimerItem item = expired(started("Bell", 70));
        ServiceController<AlarmAudioService> service = Robolectric.buildService(AlarmAudioService.class,
            shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        notice(item).actions[0].actionIntent.send(); settle();
        assertTrue(store.find(item.id).acknowledged);
        assertNull(notice(item));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void silentOrMutedTimerStartsNoService() throws Exception {
        expired(started("Silent", 70));
        assertNull(shadowOf(app).getNextStartedService());
        store.control(store.items().get(0).id, "delete", null); settle();
        TimerItem muted = expired(started("Bell", 0));
        assertNotNull(notice(muted));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void widgetCommandsStartAndPauseAndStaleRunsAreIgnored() throws Exception {
        TimerItem plan = new TimerItem(); store.create(plan, null); settle();
        TimerItem ready = store.items().get(0);
        TimerAlarms.command(app, ready, "start").send(); settle();
        TimerItem running = store.find(ready.id);
        assertEquals("running", running.state);
        TimerAlarms.command(app, ready, "pause").send(); settle();
        assertEquals("running", store.find(ready.id).state);
        assertNull(store.saveError());
        TimerAlarms.command(app, running, "pause").send(); settle();
        assertEquals("paused", store.find(ready.id).state);
    }

    @Test public void bootFinishesOverdueCountdownsWithoutSound() throws Exception {
        TimerItem overdue = new TimerItem();
        overdue.name = "Oven"; overdue.durationMs = 60_000; overdue.state = "running";
        overdue.anchorWall = System.currentTimeMillis() - 3_600_000;
        Files.write(new File(app.getFilesDir(), "timers-v1.json").toPath(), new JSONObject().put("schema", 1)
            .put("items", new JSONArray().put(overdue.json())).put("presets", new JSONArray())
            .toString().getBytes(StandardCharsets.UTF_8));
        TestSupport.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        TimerItem item = TimerStore.get(app).find(overdue.id);
        assertEquals("finished", item.state);
        assertNotNull(notice(item));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(TimerAlarms.bootRecovery);
    }
}
