/*
 * Three callbacks forward system events into OnLock_Service's static methods.
 * OnLock_BroadcastReceiver maps screen off to hiding the overlays, screen on to a refresh, battery
 * changes to the charging flag and one named action to the hide request. AlarmReceiver refreshes a
 * running service and then arms the next alarm, because AlarmManager.set fires only once.
 * SettingsObserver updates the timeout label whenever the observed setting changes.
 */
package com.zenteria

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.os.BatteryManager
import android.os.Handler
import java.util.Calendar

// Screen on/off and battery (registered by the service), and the hide request of sibling apps
class OnLock_BroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> {
                OnLock_Service.setScreenOn(false)
                OnLock_Service.removeOverlays(true)
            }
            Intent.ACTION_SCREEN_ON -> {
                OnLock_Service.setScreenOn(true)
                OnLock_Service.refresh()
            }
            Intent.ACTION_BATTERY_CHANGED ->
                OnLock_Service.setCharging(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
            "com.oksoft.hide" -> OnLock_Service.setHideMain()
        }
    }
}

// Wakes the service at the start of the daily schedule
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (OnLock_Service.isRunning()) OnLock_Service.refresh()
        // The alarm is one-shot, so each firing sets the next one.
        updateAlarm(context, true)
    }

    companion object {
        /**
         * Request code 0 with the same explicit intent always yields a matching PendingIntent, so
         * cancelAlarm removes the one that updateAlarm set.
         */
        private fun pending(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context, 0, Intent(context, AlarmReceiver::class.java),
            ClockWidgetProvider.getPendingIntentFlag()
        )

        // Sets the alarm at the next schedule start, or cancels it when off or unscheduled
        fun updateAlarm(context: Context, enabled: Boolean) {
            val s = LockSettings.prefs
            // Both bounds must be positive. A zero end cancels the alarm even though only the
            // start decides its time.
            if (!enabled || s.scheduleStart <= 0 || s.scheduleEnd <= 0) {
                cancelAlarm(context)
                return
            }
            // Values past one day wrap around: scheduleStart 1530 gives 1530 % 1440 = 90, which is
            // 01:30.
            val start = s.scheduleStart % 1440
            val cal = Calendar.getInstance()
            val now = cal.timeInMillis
            cal.set(Calendar.HOUR_OF_DAY, start / 60)
            cal.set(Calendar.MINUTE, start % 60)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            // A time that is now or already past moves to tomorrow: at 09:00 with a start of 480
            // (08:00), the alarm is set for 08:00 the next day.
            if (cal.timeInMillis <= now) cal.add(Calendar.DAY_OF_YEAR, 1)
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.set(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pending(context))
        }

        fun cancelAlarm(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(pending(context))
        }
    }
}

// Refreshes the clock's timeout label after a system settings change
class SettingsObserver(h: Handler?) : ContentObserver(h) {
    override fun onChange(selfChange: Boolean) {
        OnLock_Service.updateTimeoutLabel()
    }
}
