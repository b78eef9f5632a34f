/*
 * Runs the service with write-settings allowed, lets it tick for three seconds, and checks its
 * windows, its single notification and the rendered clock. Hand direction is checked by drawing a
 * fixed time and probing alpha along the hand and opposite it. Motion is checked by comparing
 * second-hand snapshots taken across real time. Finally the whole clock window is saved as a PNG.
 */
package com.zenteria

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

// The start command of the README: the service as Android starts it, ticking for a few seconds.
class StartTest : ServiceTestBase() {

    @Test
    fun startShowsTheTickingClock() {
        // The overlay permission is granted by the base; write settings as a user grants it.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        start()
        idle(3000)
        val clock = OnLock_Service.getClockLayout()!!
        // Equal lists mean the service added exactly the four panels and then the clock, in that
        // order.
        assertEquals(overlays(), windows())
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notes = shadowOf(nm).allNotifications
        println("windows: " + windows())
        println("notification: " + notes)
        assertEquals(1, notes.size)

        // At 3:30:00 the hour hand points to 105 degrees and the minute hand to 180.
        drawAt(3, 30, 0)
        val hour = layer(R.id.imghands_hour)!!
        assertTrue(alphaAt(hour, 105.0, 60.0) > 0)
        // 285 is 105 plus 180, so no alpha there shows a hand drawn from the centre in one
        // direction rather than a line through it.
        assertEquals(0, alphaAt(hour, 285.0, 60.0))
        val minute = layer(R.id.imghands_minutes)!!
        assertTrue(alphaAt(minute, 180.0, 100.0) > 0)
        assertEquals(0, alphaAt(minute, 0.0, 100.0))
        assertTrue(layer(R.id.imgdial) != null && layer(R.id.imgday) != null && layer(R.id.imgdate) != null)

        // It keeps ticking: a frame a second later shows the second hand moved.
        idle(200)
        // A copy, so the snapshot cannot change when the layer is redrawn or replaced by a later
        // tick.
        val before = layer(R.id.imghands_seconds)!!.copy(Bitmap.Config.ARGB_8888, false)
        // A wall-clock sleep, because idle advances only the looper's clock and not real time.
        Thread.sleep(1100)
        idle(200)
        assertTrue(!before.sameAs(layer(R.id.imghands_seconds)!!.copy(Bitmap.Config.ARGB_8888, false)))

        val png = Bitmap.createBitmap(clock.width, clock.height, Bitmap.Config.ARGB_8888)
        clock.draw(Canvas(png))
        File("target").mkdirs()
        File("target/clock.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("clock window drawn to target/clock.png")
        // Half width and quarter height lies above the centre; non-zero alpha there shows the
        // window actually drew something.
        assertNotEquals(0, png.getPixel(png.width / 2, png.height / 4) ushr 24)
    }
}
