/*
 * Tests how OnLock_Service picks and applies panel backgrounds. Private state is read by
 * reflection: the kind of each panel and the static ratio scale2. Each case writes settings into
 * the same SharedPreferences file the app uses and reloads them. It then starts the service and
 * checks the bitmaps on the clock and primary panel bodies, the ratio and the clock's layout
 * position. The last test calls drawAlarmIcon directly to check cell pixels and how bitmaps are
 * cached by request code.
 */
package com.zenteria

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

// Panel backgrounds set by refreshBackground: default, okmouse.png, built-in pattern, fixed.
class BackgroundTest : ServiceTestBase() {

    /**
     * Makes a private member readable. It is used with an instance, or with null for a static
     * field.
     */
    private fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
    private fun clock() = panel("secondaryPanel").getBody()
    private fun primary() = panel("primaryPanel").getBody()
    private fun bmp(v: android.view.View) = (v.background as BitmapDrawable).bitmap
    private fun kind(name: String) = field(OverlayView::class.java, "kind").getInt(panel(name))
    /**
     * scale2 is static, so getFloat and setFloat receive null.
     */
    private val scale2 get() = field(OnLock_Service::class.java, "scale2")
    private fun params() = OnLock_Service.getClockLayout()!!.layoutParams as WindowManager.LayoutParams
    private val okmouse get() = File(app.filesDir, "okmouse.png")
    private fun btx() = BitmapFactory.decodeResource(app.resources, R.drawable.btx)
    /**
     * Reads one color quad in the order alpha, red, green, blue, the same layout that
     * defaultColors uses.
     */
    private fun quad(i: Int) = zenteria.settings.colorArray.let { Color.argb(it[i], it[i + 1], it[i + 2], it[i + 3]) }

    // Stores a setting as the app does and reloads it
    private fun pref(key: String, v: Any) {
        val e = app.getSharedPreferences("zenteria_settings", Context.MODE_PRIVATE).edit()
        // Only Int and Boolean are needed; any other value fails the cast.
        if (v is Int) e.putInt(key, v) else e.putBoolean(key, v as Boolean)
        // commit rather than apply, so the write is on disk before reloadState reads the file.
        e.commit()
        zenteria.reloadState(app)
    }

    private fun writePicture() {
        // A 30x10 picture has a width/height ratio of 3, which is checked as scale2 below.
        val b = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.RED)
        okmouse.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // Starts the service with a stale ratio, so the refresh of the overlay build must set it
    private fun startWith(index: Int) {
        pref("backgroundIndex", index)
        // 0.5 matches none of the expected ratios, so any later value must have been set during
        // start.
        scale2.setFloat(null, 0.5f)
        start()
    }

    @Test
    fun startShowsDefaultBackground() {
        okmouse.delete()
        startWith(-2)
        // sameAs compares pixels, so a freshly decoded btx must match the panel bitmap.
        assertTrue(bmp(clock()).sameAs(btx()) && bmp(primary()).sameAs(btx()))
        assertEquals(2f, scale2.getFloat(null)) // btx is 200x100
    }

    @Test
    fun startShowsCustomPicture() {
        writePicture()
        startWith(-1)
        // assertSame: both panels share one drawable instance.
        assertSame(clock().background, primary().background)
        assertEquals(30, bmp(clock()).width)
        assertEquals(Color.RED, bmp(clock()).getPixel(5, 5))
        // 30 / 10 = 3.
        assertEquals(3f, scale2.getFloat(null))
        okmouse.delete()
    }

    @Test
    fun startShowsBuiltInPattern() {
        startWith(0) // 6x6 checkerboard: cell (0,0) in m_listDraw, (1,0) in m_listDraw1
        assertSame(clock().background, primary().background)
        val b = bmp(clock())
        // The 24-pixel icon over 6 cells gives 4-pixel cells.
        assertEquals(24, b.width)
        // Pixel (1,1) lies in cell (0,0), taken from m_listDraw with color quad 80; pixel (5,1)
        // lies in cell (1,0), taken from m_listDraw1 with quad 84.
        assertEquals(quad(80), b.getPixel(1, 1))
        assertEquals(quad(84), b.getPixel(5, 1))
        // A 24x24 bitmap gives a ratio of 1.
        assertEquals(1f, scale2.getFloat(null))
    }

    @Test
    fun indexBranches() {
        writePicture()
        startWith(-2)
        // -2 ignores okmouse.png; -1 without it is -2: kinds and btx come back
        for (i in listOf(-2, -1)) {
            pref("backgroundIndex", i)
            // The kinds are reset to 0, so the asserted 33 and 35 must come from the refresh.
            panel("secondaryPanel").setKindAndSub(0, 0)
            panel("primaryPanel").setKindAndSub(0, 0)
            // Blue placeholders show that the btx bitmap is set again.
            clock().background = ColorDrawable(Color.BLUE)
            primary().background = ColorDrawable(Color.BLUE)
            scale2.setFloat(null, 0.5f)
            OnLock_Service.refreshBackground()
            assertEquals(33, kind("secondaryPanel"))
            assertEquals(35, kind("primaryPanel"))
            assertTrue(bmp(clock()).sameAs(btx()) && bmp(primary()).sameAs(btx()))
            assertEquals(2f, scale2.getFloat(null))
            // Deleting the picture after the -2 pass makes the -1 pass run without it.
            okmouse.delete()
        }
        // An unreadable picture ends the refresh quietly: nothing changes
        val old = clock().background
        // Five bytes that are not a PNG cannot be decoded.
        okmouse.writeBytes(byteArrayOf(1, 2, 3, 4, 5))
        OnLock_Service.refreshBackground()
        assertSame(old, clock().background)
        assertEquals(2f, scale2.getFloat(null))
        okmouse.delete()
    }

    @Test
    fun fixedBackgroundAndRatioChange() {
        okmouse.delete()
        startWith(-2)
        val old = clock().background
        // A marker on the layout: if the clock were laid out again, x would change.
        params().x = 777
        // Same ratio: the clock is not laid out again
        OnLock_Service.refreshBackground()
        assertEquals(777, params().x)
        // Fixed: a new index changes nothing
        pref("isBackgroundFixed", true)
        pref("backgroundIndex", 0)
        OnLock_Service.refreshBackground()
        assertSame(old, clock().background)
        assertEquals(2f, scale2.getFloat(null))
        assertEquals(777, params().x)
        // Not fixed: the pattern changes the ratio, the clock goes back to the drag position
        pref("isBackgroundFixed", false)
        OnLock_Service.refreshBackground()
        assertEquals(1f, scale2.getFloat(null))
        assertEquals(0, params().x) // the default drag position is the centre
    }

    @Test
    fun drawAlarmIconCellsAndCache() {
        val c = zenteria.settings.colorArray
        intArrayOf(255, 255, 0, 0, 255, 0, 0, 255).copyInto(c, 80) // 80..83 red, 84..87 blue
        val m = BackgroundModel()
        // A 12-cell grid over a 24-pixel icon makes each cell 2 pixels square.
        m.m_width = 12
        m.m_height = 12
        m.m_listDraw.addAll(listOf(3, 5))
        m.m_listDraw1.addAll(listOf(3, 5, 0, 0))
        val b = OnLock_Service.drawAlarmIcon(app, m, 7)!!
        // Cell (3,5) covers pixels (6,10)-(8,12); m_listDraw lies over m_listDraw1
        assertEquals(Color.RED, b.getPixel(6, 10))
        assertEquals(Color.RED, b.getPixel(7, 11))
        // (8,11) and (7,12) lie just past the cell, so the right and bottom edges are exclusive.
        assertEquals(0, b.getPixel(8, 11))
        assertEquals(0, b.getPixel(7, 12))
        assertEquals(0, b.getPixel(5, 9))
        // Cell (0,0) appears only in m_listDraw1, so it is blue; (2,2) lies in cell (1,1), which
        // neither list has, so it stays transparent.
        assertEquals(Color.BLUE, b.getPixel(1, 1))
        assertEquals(0, b.getPixel(2, 2))
        // Same request code: the same bitmap, redrawn in place
        m.m_listDraw1.clear()
        m.m_listDraw.clear()
        m.m_listDraw.addAll(listOf(0, 0))
        // With request code 7, the cached bitmap is cleared and redrawn: cell (0,0) turns red and
        // cell (3,5) is now empty.
        assertSame(b, OnLock_Service.drawAlarmIcon(app, m, 7))
        assertEquals(Color.RED, b.getPixel(1, 1))
        assertEquals(0, b.getPixel(6, 10))
        // A different request code gets its own bitmap.
        assertNotSame(b, OnLock_Service.drawAlarmIcon(app, m, 8))
    }
}
