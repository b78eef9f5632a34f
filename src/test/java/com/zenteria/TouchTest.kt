/*
 * Drives the service's touch handling with synthetic MotionEvents on a 360dp × 640dp xhdpi screen,
 * which is 720 × 1280 px, and checks window positions, saved settings, the screen-off timeout and
 * notifications. Positions are saved on a 0..200 scale across the screen, while window x and y are
 * offsets from the screen centre. So a finger at w/4 saves 50 and sets x to w/4 - w/2. Events
 * carry wall-clock timestamps, so tests sleep 250 ms where a hold is needed. They reset the
 * companion's touch state with newTouch before each fresh gesture.
 */
package com.zenteria

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Process
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Touching the clock or panel windows: drag to move, swipe at an edge, release after a hold.
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TouchTest : ServiceTestBase() {
    val s get() = zenteria.settings
    val w get() = app.resources.displayMetrics.widthPixels
    val h get() = app.resources.displayMetrics.heightPixels
    val prefs get() = app.getSharedPreferences("zenteria_settings", Context.MODE_PRIVATE)

    @Before
    fun idleTouch() = newTouch()

    // As if the finger was lifted long ago (the touch state lives in the companion)
    private fun newTouch() {
        for (f in listOf("pendingTimeout", "lastHideTime"))
            // Both are static long fields of the service class, so they carry over between
            // gestures and tests unless zeroed here.
            OnLock_Service::class.java.getDeclaredField(f).apply { isAccessible = true }.setLong(null, 0L)
    }

    private fun touch(action: Int, x: Int, y: Int, v: View = OnLock_Service.getClockLayout()!!): Boolean {
        val t = System.currentTimeMillis()
        // Actions 0, 1 and 2 are MotionEvent ACTION_DOWN, ACTION_UP and ACTION_MOVE. Down time and
        // event time are both now, and meta state is 0. The result tells whether the view consumed
        // the event.
        return v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x.toFloat(), y.toFloat(), 0))
    }

    private fun pos() = (OnLock_Service.getClockLayout()!!.layoutParams as WindowManager.LayoutParams)
        .let { listOf(it.x, it.y) }

    @Test
    fun dragMovesTheClockAndItStaysAfterRestart() {
        start()
        idle(200)
        assertEquals(listOf(0, 0), pos())
        touch(0, w / 2, h / 2)
        Thread.sleep(250)
        touch(2, w / 4, h / 4)
        // The window's centre follows the finger; the place is saved on the 0..200 scale.
        assertEquals(listOf(w / 4 - w / 2, h / 4 - h / 2), pos())
        assertEquals(listOf(50, 50), listOf(s.dragPosX, s.dragPosY))
        // Destroying, reloading settings and starting again shows that the position survives a
        // service restart.
        controller!!.destroy()
        zenteria.reloadState(app)
        start()
        idle(200)
        assertEquals(listOf(w / 4 - w / 2, h / 4 - h / 2), pos())
    }

    @Test
    fun withoutClockLayoutThePanelsShowTheLabelAndFollowADrag() {
        s.isDragMode = false
        s.posX = 150
        s.posY = 50
        start()
        idle(200)
        val label = panel("secondaryPanel").frame
        val primary = panel("primaryPanel").frame
        assertEquals(overlays(), windows())
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE),
            listOf(OnLock_Service.getClockLayout()!!.visibility, label.visibility, primary.visibility))
        assertEquals("30s", panel("secondaryPanel").titleView.text.toString())
        assertTrue((label.background as BitmapDrawable).bitmap.sameAs(BitmapFactory.decodeResource(app.resources, R.drawable.btx)))
        // Wrap-content windows centred at the saved place
        fun at(v: View) = (v.layoutParams as WindowManager.LayoutParams).let { listOf(it.x, it.y, it.width, it.height) }
        // posX 150 and posY 50 put the centre at 3w/4, h/4, which is an offset of 180, -320 px.
        assertEquals(listOf(3 * w / 4 - w / 2, h / 4 - h / 2, -2, -2), at(primary))
        touch(0, w / 2, h / 2, label)
        Thread.sleep(250)
        touch(2, w / 4, 3 * h / 4, label)
        assertEquals(listOf(50, 150), listOf(s.posX, s.posY))
        // Dragging the label moves the primary panel too: both land at -180, 320.
        for (v in listOf(label, primary)) assertEquals(listOf(w / 4 - w / 2, 3 * h / 4 - h / 2, -2, -2), at(v))
    }

    @Test
    fun dragNeedsHoldLeavesSlopClampsAndObeysLock() {
        start()
        idle(200)
        touch(0, w / 2, h / 2)
        // A quick move is no drag (and away from the edges no swipe)
        touch(2, w / 2 + 100, h / 2 + 100)
        assertEquals(listOf(0, 0), pos())
        Thread.sleep(250)
        // Held, but inside the 20 px slop before 500 ms: stays put
        touch(2, w / 2 + 15, h / 2 - 15)
        assertEquals(listOf(0, 0), pos())
        // Still 100, 100, the screen centre, so nothing was saved.
        assertEquals(listOf(100, 100), listOf(s.dragPosX, s.dragPosY))
        // Beyond the area: clamped to its edge
        touch(2, w + 500, -50)
        assertEquals(listOf(200, 0), listOf(s.dragPosX, s.dragPosY))
        // 200 and 0 map to the right and top edges, which are offsets 360 and -640.
        assertEquals(listOf(w - w / 2, -h / 2), pos())
        s.isPositionLocked = true
        // With the position locked, the same move changes neither the saved values nor the window.
        touch(2, w / 4, h / 4)
        assertEquals(listOf(200, 0), listOf(s.dragPosX, s.dragPosY))
        assertEquals(listOf(w - w / 2, -h / 2), pos())
    }

    @Test
    fun dragWritesTheActivePositionSet() {
        s.isDragMode = false
        s.isAltPosition = true
        start()
        idle(200)
        touch(0, w / 2, h / 2)
        Thread.sleep(250)
        // Alternate set in use and enabled (lock screen)
        OnLock_Service.setLockScreen(true)
        touch(2, w / 4, h / 4)
        // Only the alternate pair changes: 50, 50 from the finger at w/4, h/4.
        assertEquals(listOf(50, 50, 100, 100, 100, 100),
            listOf(s.altPosX, s.altPosY, s.posX, s.posY, s.dragPosX, s.dragPosY))
        // Not enabled: the default set
        OnLock_Service.setLockScreen(false)
        touch(2, 3 * w / 4, 3 * h / 4)
        assertEquals(listOf(50, 50, 150, 150, 100, 100),
            listOf(s.altPosX, s.altPosY, s.posX, s.posY, s.dragPosX, s.dragPosY))
        // The window still moves: 3w/4 - w/2 is w/4, 180 px.
        assertEquals(listOf(w / 4, h / 4), pos())
    }

    @Test
    fun swipeAtEdgeTogglesTheTimeoutOncePerTouch() {
        s.isToggleMode = true
        // dragPosX 0 puts the clock in the left edge zone, so a 100 px move with no hold counts as
        // a swipe.
        s.dragPosX = 0
        start()
        idle(200)
        val old = OnLock_Service.getClockLayout()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        nm.cancelAll()
        touch(0, w / 2, h / 2)
        touch(2, w / 2 + 100, h / 2)
        assertEquals(1, s.lockMode)
        // Mode 1 sets the system screen-off timeout to 600000 ms; returning to mode 0 later sets
        // 30000.
        assertEquals(600000, Settings.System.getInt(app.contentResolver, "screen_off_timeout"))
        // The notification is rebuilt with the new label, the clock window too
        val rv = shadowOf(nm).allNotifications.single().contentView.apply(app, null)
        assertEquals("10", rv.findViewById<TextView>(R.id.widgetlayoutbg)!!.text.toString())
        // The clock layout is a new object. The equal window lists show the old one was removed
        // and the new one added in the same order.
        assertNotSame(old, OnLock_Service.getClockLayout())
        assertEquals(overlays(), windows())
        // Once per touch
        touch(2, w / 2 - 100, h / 2)
        assertEquals(1, s.lockMode)
        touch(1, w / 2 - 100, h / 2)
        // After the up and the reset, a fresh downward swipe toggles the mode back.
        newTouch()
        touch(0, w / 2, h / 2)
        touch(2, w / 2, h / 2 + 100)
        assertEquals(0, s.lockMode)
        assertEquals(30000, Settings.System.getInt(app.contentResolver, "screen_off_timeout"))
    }

    @Test
    fun swipeActsOnlyInEdgeZonesAndHidesWithoutToggle() {
        start()
        idle(200)
        // dragWidth/dragHeight 40: zones 0..10 and 190..200
        for ((x, y) in listOf(100 to 100, 11 to 189, 189 to 11)) {
            s.dragPosX = x
            s.dragPosY = y
            newTouch()
            touch(0, w / 2, h / 2)
            touch(2, w / 2 + 100, h / 2 + 100)
            assertTrue(s.showing)
        }
        // With dragPosX 189 outside the zones, y at 190 alone is enough to swipe. The pairs above
        // sit one step inside the zone borders on both axes and left the clock showing.
        s.dragPosY = 190
        newTouch()
        touch(0, w / 2, h / 2)
        touch(2, w / 2 + 100, h / 2 + 100)
        // Without toggle mode the swipe hides the clock and leaves lockMode at 0.
        assertFalse(s.showing)
        assertEquals(0, s.lockMode)
        assertEquals(View.GONE, OnLock_Service.getClockLayout()!!.visibility)
    }

    @Test
    fun swipeWithoutWritePermissionAsksForIt() {
        s.isToggleMode = true
        s.dragPosX = 200
        // MODE_ERRORED makes Settings.System.canWrite return false.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        assertFalse(Settings.System.canWrite(app))
        start()
        idle(200)
        shadowOf(app).clearNextStartedActivities()
        touch(0, w / 2, h / 2)
        touch(2, w / 2 - 100, h / 2)
        // lockMode still flips to 1 even though the timeout cannot be written.
        assertEquals(1, s.lockMode)
        val i = shadowOf(app).nextStartedActivity
        assertEquals(zenteria::class.java.name, i.component!!.className)
        assertTrue(i.getBooleanExtra("bPermission", false))
        // Creating zenteria with that intent shows that the activity passes the request on to the
        // system write-settings screen for this package.
        val a = Robolectric.buildActivity(zenteria::class.java, i).create().get()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next.action)
        assertEquals("package:com.zenteria", next.dataString)
    }

    @Test
    fun releaseAfterHoldDisablesEverything() {
        // Both flags are set and reloaded so the release can be seen clearing them.
        prefs.edit().putBoolean("alarmActive", true).putBoolean("alarmPending", true).commit()
        zenteria.reloadState(app)
        start()
        idle(200)
        // A quick release does nothing
        touch(0, w / 2, h / 2)
        // A quick up is not consumed.
        assertFalse(touch(1, w / 2, h / 2))
        assertEquals(View.VISIBLE, OnLock_Service.getClockLayout()!!.visibility)
        touch(0, w / 2, h / 2)
        Thread.sleep(250)
        assertTrue(touch(1, w / 2, h / 2))
        // Reading with a default of true means the keys must be stored as false; removed keys
        // would fail this check.
        assertFalse(prefs.getBoolean("alarmActive", true) || prefs.getBoolean("alarmPending", true))
        assertFalse(s.showing)
        assertEquals(View.GONE, OnLock_Service.getClockLayout()!!.visibility)
    }
}
