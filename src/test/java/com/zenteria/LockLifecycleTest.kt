/*
 * Drives the service through start, broadcasts, sensor events, configuration changes and destroy,
 * and checks which overlay windows, panels, notifications, alarms, receivers and observers exist
 * afterwards. Companion statics are read through reflection with st, and stored flags that have no
 * setter are written with pref and reloaded. Most steps change one input and then idle so that the
 * service's scheduled work runs before the assertions. The panel visibility lists always follow
 * the order clock window, secondary, primary, tertiary, active.
 */
package com.zenteria

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

// Keyguard, visibility rules, receivers, lock timer, shake, rotation, stop, settings observer.
class LockLifecycleTest : ServiceTestBase() {
    private val V = View.VISIBLE
    private val G = View.GONE

    // A static of the service's companion, read as the app keeps it
    @Suppress("UNCHECKED_CAST")
    private fun <T> st(name: String): T =
        OnLock_Service::class.java.getDeclaredField(name).also { it.isAccessible = true }.get(null) as T

    private fun vis(panel: String) = st<zenteria.OverlayView>(panel).frame.visibility

    // Settings without a setter are written to the store and read back
    private fun pref(key: String, v: Boolean) {
        // Mode 0 is MODE_PRIVATE, the same file the app reads, and commit finishes before the
        // reload.
        app.getSharedPreferences("zenteria_settings", 0).edit().putBoolean(key, v).commit()
        zenteria.reloadState(app)
    }

    private fun nm() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Counts the notifications currently posted, so the tests cancel all notifications before
     * counting new ones.
     */
    private fun notes() = shadowOf(nm()).allNotifications.size
    private fun clock() = OnLock_Service.getClockLayout()

    @Test
    fun clockFollowsKeyguardAndOverlaySettings() {
        pref("isOverlayEnabled", true)
        start()
        idle(300)
        assertEquals(overlays(), windows())
        // On O and later updateLockState clears the keyguard reading (see its comment): still shown.
        val kg = shadowOf(app.getSystemService(KeyguardManager::class.java))
        kg.setinRestrictedInputMode(true)
        kg.setKeyguardLocked(true)
        idle(300)
        // Five windows stay up even though the keyguard reports locked.
        assertEquals(5, windows().size)
        // Delayed overlay: removed until the lock screen is shown
        pref("isDelayedOverlay", true)
        idle(300)
        // The delayed overlay removes every window until the lock screen is reported shown.
        assertTrue(windows().isEmpty())
        // The fullscreen clock or its dummy skips the rules; without them the delay removes again.
        for (c in listOf(CAlwaysclockFullscreen::class.java, CAlwaysclockFullscreenDummy::class.java)) {
            // Marking the lock screen shown brings all the windows back.
            OnLock_Service.setLockScreenShown(true)
            idle(300)
            assertEquals(overlays(), windows())
            val a = Robolectric.buildActivity(c).create()
            // While the activity lives the windows stay up even though the shown flag is cleared.
            // They go only after destroy.
            OnLock_Service.setLockScreenShown(false)
            idle(300)
            assertEquals(5, windows().size)
            a.destroy()
            idle(300)
            assertTrue(windows().isEmpty())
        }
        // unlockScreen leaves lock-screen mode only once the keyguard is unlocked
        OnLock_Service.setLockScreen(true)
        // Cleared so that notes afterwards counts only what unlockScreen posts.
        nm().cancelAll()
        OnLock_Service.unlockScreen()
        // The keyguard is still locked, so the mode stays on and nothing is posted. After
        // unlocking, one notification follows.
        assertTrue(OnLock_Service.isLockScreen())
        assertEquals(0, notes())
        kg.setKeyguardLocked(false)
        OnLock_Service.unlockScreen()
        assertFalse(OnLock_Service.isLockScreen())
        assertEquals(1, notes())
    }

    @Test
    fun disabledServiceOrLockedStateBuildsNoClock() {
        pref("isServiceEnabled", false)
        start()
        idle(300)
        // A disabled service shows no windows at all.
        assertTrue(windows().isEmpty())
        // Locked state wants the keyguard locked, which O and later never report here
        pref("isServiceEnabled", true)
        pref("isLockedState", true)
        // With isLockedState set, no windows appear while the keyguard reads unlocked, and
        // clearing the flag restores them.
        idle(300)
        assertTrue(windows().isEmpty())
        pref("isLockedState", false)
        idle(300)
        assertEquals(overlays(), windows())
    }

    @Test
    fun visibilityRules() {
        start()
        idle(300)
        val c = clock()!!
        fun all() = listOf(c.visibility, vis("secondaryPanel"), vis("primaryPanel"), vis("tertiaryPanel"), vis("activePanel"))
        // Clock layout: the clock window and the clock panel
        assertEquals(listOf(V, V, G, G, G), all())
        // Adjusting (hidden by the user) keeps the clock window hidden
        zenteria.settings.showing = false
        OnLock_Service.updateVisibility(true, false)
        assertEquals(listOf(G, V, G, G, G), all())
        zenteria.settings.showing = true
        // Without the clock layout: the secondary panel, and the optional ones when asked
        zenteria.settings.isDragMode = false
        OnLock_Service.updateVisibility(false, false)
        assertEquals(listOf(G, V, V, G, G), all())
        OnLock_Service.updateVisibility(true, false)
        assertEquals(listOf(G, V, V, V, V), all())
        // Hide-when-enabled on the lock screen stops after the first two
        pref("hideWhenEnabled", true)
        OnLock_Service.setLockScreen(true)
        OnLock_Service.updateVisibility(true, false)
        assertEquals(listOf(G, V, V, G, G), all())
        // A fake lock hides everything
        OnLock_Service.setLocked(true)
        OnLock_Service.updateVisibility(true, false)
        // A fake lock overrides every other rule, even with panels requested.
        assertEquals(listOf(G, G, G, G, G), all())
    }

    @Test
    fun screenBatteryAndHideBroadcasts() {
        start()
        idle(300)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle(300)
        // Screen off removes the windows. Screen on rebuilds them within the same idle, so idle(0)
        // is enough.
        assertTrue(windows().isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle(0)
        assertEquals(overlays(), windows())
        assertEquals(V, clock()!!.visibility)
        for (plugged in listOf(BatteryManager.BATTERY_PLUGGED_AC, 0)) {
            app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))
            idle(0)
            // Any nonzero EXTRA_PLUGGED value counts as charging, and 0 clears it.
            assertEquals(plugged != 0, OnLock_Service.isCharging())
        }
        // The explicit component lets the app's own receiver get the broadcast, which turns
        // showing off.
        app.sendBroadcast(
            Intent("com.oksoft.hide").setComponent(ComponentName("com.zenteria", "com.zenteria.OnLock_BroadcastReceiver"))
        )
        idle(0)
        assertFalse(zenteria.settings.showing)
        assertEquals(G, clock()!!.visibility)
    }

    @Test
    fun toggleLockLocksNowOrSendsHide() {
        start()
        idle(300)
        nm().cancelAll()
        OnLock_Service.setTimerValue(5L)
        OnLock_Service.toggleLock(app, true)
        assertTrue(OnLock_Service.isLockScreenShown())
        // Locking at once resets the timer to 0, moves rotation one past currentMaxPages and posts
        // one notification.
        assertEquals(0L, OnLock_Service.getTimerValue())
        assertEquals(OnLock_Service.currentMaxPages() + 1, st<Int>("rotation"))
        assertEquals(1, notes())
        val sa = shadowOf(app)
        assertTrue(sa.broadcastIntents.none { it.action == "com.oksoft.hide" })
        pref("isHideEnabled", true)
        // longClickMode is an int, so it is written here instead of through pref, which only takes
        // booleans.
        app.getSharedPreferences("zenteria_settings", 0).edit().putInt("longClickMode", 3).commit()
        zenteria.reloadState(app)
        // The host records the one reused Intent per send; only this app's own receiver exists here.
        for ((fullscreen, status) in listOf(true to 1, false to 2)) {
            sa.clearBroadcastIntents()
            zenteria.settings.showing = true
            OnLock_Service.setLockScreenShown(false)
            OnLock_Service.toggleLock(app, fullscreen)
            idle(0)
            assertFalse(OnLock_Service.isLockScreenShown())
            assertFalse(zenteria.settings.showing)
            val sent = sa.broadcastIntents.filter { it.action == "com.oksoft.hide" }
            // The test expects exactly 31 recorded sends per toggle. Since they are all one reused
            // Intent, the first one stands for all.
            assertEquals(31, sent.size)
            val i = sent[0]
            assertEquals(i.component!!.packageName + ".OnLock_BroadcastReceiver", i.component!!.className)
            // Masking with 32 checks only that bit, so other flags may also be set.
            assertEquals(32, i.flags and 32)
            assertEquals(3, i.getIntExtra("m_nLongclkHide", -1))
            assertFalse(i.getBooleanExtra("bRecentShow", true))
            // A fullscreen toggle sends status 1 and any other sends status 2.
            assertEquals(status, i.getIntExtra("nStatusHide", -1))
        }
    }

    @Test
    fun lockTimerAndFullscreenSetting() {
        OnLock_Service.setLockTimeEnabled(true)
        // Enabling the lock timer before start leaves fullscreen off.
        assertFalse(zenteria.settings.isFullscreen())
        start()
        idle(2000)
        val before = clock()
        OnLock_Service.setLockTimeEnabled(false)
        // Turning the timer off keeps the same clock layout object. Turning it on again switches
        // to fullscreen and builds a new layout.
        assertSame(before, clock())
        OnLock_Service.setLockTimeEnabled(true)
        assertTrue(zenteria.settings.isFullscreen())
        assertNotSame(before, clock())
        assertEquals(overlays(), windows())
        assertEquals(V, clock()!!.visibility)
        // The timer hides the clock and holds the tick back 5 s from the latest call
        OnLock_Service.startLockTimer()
        assertEquals(G, clock()!!.visibility)
        idle(2000)
        // The second call at 2 s restarts the 5 s hold, so no tick posts at 4.9 s after it and one
        // does by 5.1 s.
        OnLock_Service.startLockTimer()
        nm().cancelAll()
        idle(4900)
        assertEquals(0, notes())
        idle(200)
        assertEquals(1, notes())
    }

    @Test
    fun shakeTogglesTheClock() {
        val sm = app.getSystemService(SensorManager::class.java)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(accel)
        start()
        // Without shakeToToggle no listener is registered, so the service is destroyed and
        // restarted with it set.
        assertFalse(shadowOf(sm).hasListener(OnLock_Service.getSensorListener()))
        controller!!.destroy()
        zenteria.settings.shakeToToggle = true
        start()
        idle(300)
        assertTrue(shadowOf(sm).hasListener(OnLock_Service.getSensorListener(), accel))
        // Each value becomes one accelerometer event with only the z axis set.
        fun shake(vararg z: Float) = z.forEach {
            shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(0f, 0f, it)).build()
            )
        }
        val g = SensorManager.GRAVITY_EARTH
        // At rest, and one moderate jolt that decays: nothing
        shake(g, g, 20f, g, g)
        assertTrue(zenteria.settings.showing)
        shake(30f)
        assertFalse(zenteria.settings.showing)
        assertEquals(G, clock()!!.visibility)
        // A second shake within 333 ms is dropped, the next reading after it counts
        shake(30f)
        assertFalse(zenteria.settings.showing)
        // The 350 ms sleep outlasts the 333 ms window in which a second shake is ignored.
        Thread.sleep(350)
        shake(30f)
        assertTrue(zenteria.settings.showing)
        assertEquals(V, clock()!!.visibility)
    }

    @Test
    fun rotationRebuildsAtTheNewSize() {
        zenteria.settings.dragPosX = 150
        zenteria.settings.dragPosY = 50
        val s = start()
        idle(300)
        fun pos() = (clock()!!.layoutParams as WindowManager.LayoutParams).let { it.x to it.y }
        fun expect(): Pair<Int, Int> {
            // Drag positions run from 0 to 200 across the screen and are turned into offsets from
            // the centre. On a 400 px wide screen, for example, 150 gives 300 − 200 = 100.
            val m = app.resources.displayMetrics
            return ((150 / 200f * m.widthPixels).toInt() - m.widthPixels / 2) to
                ((50 / 200f * m.heightPixels).toInt() - m.heightPixels / 2)
        }
        assertFalse(st<Boolean>("isLandscape"))
        assertEquals(expect(), pos())
        val before = clock()
        RuntimeEnvironment.setQualifiers("+land")
        // Robolectric does not deliver the change by itself, so the qualifier switch is passed to
        // the service by hand.
        s.onConfigurationChanged(app.resources.configuration)
        assertTrue(st<Boolean>("isLandscape"))
        assertEquals(app.resources.displayMetrics.widthPixels, st<Int>("screenWidth"))
        assertTrue(st<Int>("screenWidth") > st<Int>("screenHeight"))
        // The layout is rebuilt for the new size, and the position is recomputed from the
        // landscape metrics.
        assertNotSame(before, clock())
        assertEquals(overlays(), windows())
        assertEquals(expect(), pos())
    }

    @Test
    fun stopCleansUp() {
        // A schedule is set so that updateAlarm has an alarm to register.
        zenteria.settings.scheduleStart = 60
        zenteria.settings.scheduleEnd = 120
        start()
        idle(300)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        AlarmReceiver.updateAlarm(app, true)
        assertEquals(1, am.scheduledAlarms.size)
        val sa = shadowOf(app)
        fun screenReceivers() = sa.getReceiversForIntent(Intent(Intent.ACTION_SCREEN_OFF)).filter { it is OnLock_BroadcastReceiver }
        assertEquals(1, screenReceivers().size)
        fun observers() = shadowOf(app.contentResolver).getContentObservers(Settings.System.CONTENT_URI).filter { it is SettingsObserver }
        assertEquals(1, observers().size)
        // This value is changed only in memory. After destroy it must appear at index 64 of the
        // stored comma-separated colors string.
        zenteria.settings.colorArray[64] = 7
        controller!!.destroy()
        val left = windows()
        controller = null
        assertTrue(left.isEmpty())
        assertEquals(0, notes())
        assertFalse(OnLock_Service.isRunning())
        assertTrue(am.scheduledAlarms.isEmpty())
        assertEquals("7", app.getSharedPreferences("zenteria_settings", 0).getString("colors", "")!!.split(",")[64])
        assertTrue(screenReceivers().isEmpty())
        assertTrue(observers().isEmpty())
        // No tick runs after stop, so no notification comes back.
        idle(1000)
        assertEquals(0, notes())
    }

    @Test
    fun systemSettingChangeRefreshesTheTimeoutLabel() {
        start()
        idle(300)
        val cr = app.contentResolver
        // Mode 1 shows the alternate 600 s; the label is refreshed only by the observer
        zenteria.settings.lockMode = 1
        Settings.System.putInt(cr, "screen_off_timeout", 15000)
        idle(100)
        // Mode 1 writes the alternate timeout of 600 s as 600000 ms over the 15000 just stored.
        // The label shows it in whole minutes, 600 / 60 = 10.
        assertEquals(600000, Settings.System.getInt(cr, "screen_off_timeout"))
        assertEquals("10", st<zenteria.OverlayView>("secondaryPanel").titleView.text.toString())
    }
}
