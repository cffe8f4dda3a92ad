package com.lornetro.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives expiry alarms, notification and widget commands, and boot completion. Each broadcast is
 * kept alive until the store has answered.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PendingResult done = goAsync();
        TimerStore store = TimerStore.get(context);
        String action = String.valueOf(intent.getAction());
        String id = intent.getStringExtra("id"), run = intent.getStringExtra("run");
        switch (action) {
            case "com.lornetro.timer.EXPIRE":
                store.expire(id, run, (identity, error) -> done.finish()); break;
            case "com.lornetro.timer.CONTROL":
                store.control(id, run, intent.getStringExtra("command"), (identity, error) -> done.finish()); break;
            case Intent.ACTION_BOOT_COMPLETED:
                // Loading has recovered running clocks; overdue countdowns finish with their
                // notification but without audio, then the alarms of the rest are set again.
                TimerAlarms.bootRecovery = true;
                store.reconcile((identity, error) -> TimerAlarms.sync(context, () -> {
                    TimerAlarms.bootRecovery = false; done.finish(); }));
                break;
            default: done.finish();
        }
    }
}
