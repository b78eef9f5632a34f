/*
 * Checks the clock that the running service draws from stored settings and from images in
 * filesDir, by reading back the rendered layer bitmaps. The helpers png and store must run before
 * start so that the first load sees them. Later changes either go through store, which reloads
 * state, or are written straight into zenteria.settings and then followed by setClockChanged or an
 * idle, so that a tick redraws. drawAt fixes the time, and px, alphaAt and widget then sample the
 * result along a hand's direction or from the widget RemoteViews.
 */
package com.zenteria

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.Locale

// The clock face the running service draws from stored settings and files.
class ClockFaceTest : ServiceTestBase() {

    // An image saved in filesDir as the editor saves it, with an opaque bar of colour c in rows
    // h/20 until h/2 (a 24x400 hand: 20 to 180 px up from the centre)
    private fun png(name: String, c: Int, w: Int = 24, h: Int = 400) {
        // A new ARGB_8888 bitmap is fully transparent, so only the bar drawn below is opaque, and
        // the alpha checks elsewhere rely on that.
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // For h = 400 the rows run from 20 through 199, ending just above the row-200 centre, so
        // the default probe radius of 150 lands inside the bar.
        for (y in h / 20 until h / 2) for (x in 0 until w) b.setPixel(x, y, c)
        // PNG is lossless, so the quality argument of 100 has no effect, and the colours read back
        // are exact.
        File(app.filesDir, name).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // Stores settings as the app does; the next tick reloads the clock
    private fun store(vararg kv: Pair<String, Any>) {
        // Commits rather than applies, so the write has finished before reloadState reads the same
        // preference file.
        val e = app.getSharedPreferences("zenteria_settings", Context.MODE_PRIVATE).edit()
        // Int values are stored as ints and everything else as its string form, so "hourHandName"
        // to "mine" becomes putString.
        for ((k, v) in kv) if (v is Int) e.putInt(k, v) else e.putString(k, "$v")
        e.commit()
        zenteria.reloadState(app)
    }

    /**
     * The double-bang asserts fail the test with an NPE if the clock layout was never built or
     * lacks the id.
     */
    private fun view(id: Int) = OnLock_Service.getClockLayout()!!.findViewById<ImageView>(id)!!

    // Colour at distance r from the layer centre in the direction of angle (0 = up)
    private fun px(b: Bitmap, angle: Double, r: Double = 150.0): Int {
        // Angle 0 points up: sin gives the x offset, and cos is subtracted from y because bitmap
        // rows grow downward. For example, 90° at r 150 on a 400 px layer reads pixel (350, 200).
        val a = Math.toRadians(angle)
        return b.getPixel((b.width / 2 + r * Math.sin(a)).toInt(), (b.height / 2 - r * Math.cos(a)).toInt())
    }

    /**
     * Applies the published RemoteViews to a fresh FrameLayout, as a widget host would, and takes
     * the bitmap that ends up in the image view.
     */
    private fun widget(id: Int) = (OnLock_Service.getRemoteViews()!!.apply(app, FrameLayout(app))
        .findViewById<ImageView>(id)!!.drawable as BitmapDrawable).bitmap

    @Test
    fun customHandsTurnToTheTime() {
        for (f in listOf("okhours1.png", "okminutes1.png", "okseconds1.png")) png(f, Color.GREEN)
        store("hourHandName" to "mine", "minuteHandName" to "mine", "secondHandName" to "mine")
        start()
        idle(300)
        // 3:30:50 puts the minute hand at (30 + 50/60) × 6 = 185° and the second hand at 50 × 6 =
        // 300°.
        drawAt(3, 30, 50)
        // hour (3 + 30/60 + 50/3600) / 12 turns = 105.35°, minute 185°, second 300°
        val hands = listOf(R.id.imghands_hour to 105.35, R.id.imghands_minutes to 185.0, R.id.imghands_seconds to 300.0)
        for ((id, a) in hands) {
            val b = layer(id)!!
            assertEquals(Color.GREEN, px(b, a))
            // A ±7° offset at r 150 is about 150 × sin 7° ≈ 18 px sideways, beyond half of the 24
            // px hand width. The 180° offset checks that no tail is drawn opposite the hand.
            for (off in listOf(-7.0, 7.0, 180.0)) assertEquals(0, alphaAt(b, a + off, 150.0))
        }
        // The widget copy must show the same minute hand, so it is rebuilt on the same tick.
        assertEquals(Color.GREEN, px(widget(R.id.imghands_minutes), 185.0))
    }

    @Test
    fun handImagesFallBackTintAndHide() {
        png("okhours1.png", Color.GREEN)
        png("okhours1_lockscreen.png", Color.BLUE)
        store("hourHandName" to "mine", "minuteHandName" to "default1minutes", "secondHandName" to "gone",
            "secondsHandMode" to 0)
        // Set before start so that the first load picks the lock-screen variant of the hour image.
        OnLock_Service.setLockScreen(true)
        start()
        idle(300)
        drawAt(0, 0, 0)
        // The lock-screen file, okminutes1_hands (orange), no seconds hand in mode 0
        assertEquals(Color.BLUE, px(layer(R.id.imghands_hour)!!, 0.0))
        // Only the red channel is pinned, because the other channels of the orange image are not
        // asserted.
        assertEquals(255, Color.red(px(layer(R.id.imghands_minutes)!!, 0.0)))
        assertNull(layer(R.id.imghands_seconds))
        // The missing custom second hand falls back to okseconds_hands (red, not magenta)
        store("secondsHandMode" to 1)
        drawAt(0, 0, 0)
        // Blue 0 tells the red fallback apart from magenta, which has full blue.
        assertEquals(0, Color.blue(px(layer(R.id.imghands_seconds)!!, 0.0)))

        // Tinting on: the hands take colour quads 24, 32, 36
        zenteria.settings.rotationEnabled = true
        val c = zenteria.settings.colorArray
        // Each quad is alpha, red, green, blue: 255,255,255,0 is opaque yellow, 255,0,255,255 is
        // cyan and 255,0,0,255 is blue. The quads are copied into the live array, so
        // setClockChanged is enough to redraw without a reload.
        intArrayOf(255, 255, 255, 0).copyInto(c, 24)
        intArrayOf(255, 0, 255, 255).copyInto(c, 32)
        intArrayOf(255, 0, 0, 255).copyInto(c, 36)
        zenteria.setClockChanged(true)
        drawAt(0, 0, 0)
        assertEquals(Color.YELLOW, px(layer(R.id.imghands_hour)!!, 0.0))
        assertEquals(Color.CYAN, px(layer(R.id.imghands_minutes)!!, 0.0))
        assertEquals(Color.BLUE, px(layer(R.id.imghands_seconds)!!, 0.0))

        // Show flag 0 clears hands, weekday, day and dial
        store("showDial" to 0)
        // store already reloaded the state; the layers are cleared on the following tick, hence
        // the idle.
        idle(200)
        for (id in listOf(R.id.imghands_hour, R.id.imghands_minutes, R.id.imghands_seconds, R.id.imgday, R.id.imgdate, R.id.imgdial))
            assertNull(layer(id))
    }

    @Test
    fun customDialOnTheClockAndWidget() {
        png("okdial1.png", Color.BLUE, 100, 100)
        // Style 2 selects okdial1.png. The value is written directly and is picked up at start.
        zenteria.settings.dialStyle = 2
        zenteria.settings.clockAlpha = 200
        start()
        idle(300)
        // okdial1.png scaled from 100 to 400 px: blue to the centre, clear below
        val d = layer(R.id.imgdial)!!
        // At ×4 the bar rows 5–49 become rows 20–199, so (200, 190) is blue; at (200, 300) ushr 24
        // leaves the alpha, which is 0.
        assertEquals(Color.BLUE, d.getPixel(200, 190))
        assertEquals(0, d.getPixel(200, 300) ushr 24)
        // Here clockAlpha reaches the view as imageAlpha 200, not as the float view alpha checked
        // in the next test.
        assertEquals(200, view(R.id.imgdial).imageAlpha)
        // sameAs compares both size and pixels, so the widget must carry an identical dial bitmap.
        assertTrue(d.sameAs(widget(R.id.imgdial)))
    }

    @Test
    fun dialTypesAndFallback() {
        zenteria.settings.clockAlpha = 51
        start()
        idle(300)
        val d = layer(R.id.imgdial)!!
        assertEquals(Color.WHITE, d.getPixel(200, 200))
        // 51 / 255 = 0.2.
        assertEquals(0.2f, view(R.id.imgdial).alpha, 0.01f)
        // whitedial_t (grey mark at the centre) on top with the custom-dial tint
        zenteria.settings.customDialEnabled = true
        // No setClockChanged is needed; the next tick alone picks up the flag.
        idle(100)
        assertEquals(Color.rgb(200, 200, 200), d.getPixel(200, 200))
        zenteria.settings.customDialEnabled = false
        zenteria.settings.dialStyle = 1
        idle(100)
        assertEquals(Color.BLACK, d.getPixel(200, 300))
        // Type 2 without okdial1.png: whitedial
        zenteria.settings.dialStyle = 2
        idle(100)
        // In the fallback the white dial is set as the view background, so it is read there rather
        // than from the layer.
        val bg = (view(R.id.imgdial).background as BitmapDrawable).bitmap
        assertEquals(Color.WHITE, bg.getPixel(200, 300))
    }

    @Test
    fun weekdayAndDayBoxes() {
        start()
        idle(300)
        val c = zenteria.settings.colorArray
        // Quads 40, 44 and 48 are green fill, blue edge and red text in alpha-red-green-blue
        // order. Quad 52 colours the day box.
        intArrayOf(255, 0, 255, 0, 255, 0, 0, 255, 255, 255, 0, 0).copyInto(c, 40)
        intArrayOf(255, 0, 0, 255).copyInto(c, 52)
        zenteria.setClockChanged(true)
        drawAt(10, 0, 0)
        // Weekday box at 64/255, 112/255 of 400 px: green fill, blue edge, red text
        val week = layer(R.id.imgday)!!
        // 64/255 × 400 ≈ 100 and 112/255 × 400 ≈ 175, so (100, 175) sits on the edge and (105,
        // 180) is just inside the fill.
        assertEquals(Color.GREEN, week.getPixel(105, 180))
        assertEquals(Color.BLUE, week.getPixel(100, 175))
        // The text position depends on the font, so any red pixel in the box area counts.
        assertTrue((100..200).any { x -> (175..235).any { week.getPixel(x, it) == Color.RED } })
        assertEquals(Color.BLUE, layer(R.id.imgdate)!!.getPixel(256, 180))

        // Half size at other offsets
        zenteria.settings.weekAlpha = 128
        zenteria.settings.weekOffsetX = 128
        zenteria.settings.weekOffsetY = 0
        drawAt(10, 0, 0)
        assertEquals(Color.GREEN, week.getPixel(245, 25))
        assertEquals(0, week.getPixel(205, 35) ushr 24)

        // English names under another locale
        Locale.setDefault(Locale.GERMANY)
        drawAt(10, 0, 0)
        val german = week.copy(Bitmap.Config.ARGB_8888, false)
        zenteria.settings.useEnglishLocale = true
        drawAt(10, 0, 0)
        val english = week.copy(Bitmap.Config.ARGB_8888, false)
        Locale.setDefault(Locale.US)
        zenteria.settings.useEnglishLocale = false
        drawAt(10, 0, 0)
        // With English names forced, the German-locale output must equal the US output, and the
        // plain German output must differ from it.
        assertTrue(english.sameAs(week))
        assertTrue(!german.sameAs(week))
    }

    @Test
    fun zoomScalesLayersAndHandsOnce() {
        png("okhours1.png", Color.GREEN)
        store("scalePercent" to 150, "widthPercent" to 50, "hourHandName" to "mine")
        start()
        idle(300)
        drawAt(0, 0, 0)
        val h = layer(R.id.imghands_hour)!!
        // 400 px × 1.5 = 600.
        assertEquals(600, h.width)
        // The 24 px hand at 50% and zoom 1.5 is 18 px wide
        assertEquals(18, (0 until 600).count { h.getPixel(it, 150) ushr 24 > 128 })
        // Scale 0 draws nothing, and the tick goes on
        zenteria.settings.scalePercent = 0
        zenteria.setClockChanged(true)
        idle(300)
        assertNull(layer(R.id.imghands_hour))
        assertNull(layer(R.id.imgdial))
    }

    // Alpha a due at time t, give or take the time the call took (0.51 per ms)
    private fun near(a: Float, got: Float, t: Long) =
        assertEquals(a, got, 2 + (System.currentTimeMillis() - t) * 0.51f)

    @Test
    fun fadeFollowsTheTriangle() {
        zenteria.settings.isAlwaysOn = true
        zenteria.settings.isBlinking = true
        zenteria.settings.clockAlpha = 51
        start()
        idle(300)
        // Showing the clock starts the fade: 250, 500, 750 ms on, dial and hands at 127, 255, 127
        OnLock_Service.refreshOverlays()
        var t = System.currentTimeMillis()
        drawAt(0, 0, 0)
        // coerceAtLeast keeps the wait from going negative, which Thread.sleep rejects with an
        // exception.
        Thread.sleep((t + 250 - System.currentTimeMillis()).coerceAtLeast(0))
        for ((ms, a) in listOf(250L to 127f, 500L to 255f, 750L to 127f)) {
            // The later points are reached by backdating the show time rather than by sleeping.
            if (ms > 250) {
                t = System.currentTimeMillis() - ms
                OnLock_Service.setLastShowTime(t)
            }
            OnLock_Service.updateDial(app)
            near(a, view(R.id.imgdial).alpha * 255, t + ms)
            drawAt(0, 0, 0)
            // The hand alpha is read 60 px up from the centre, inside the 0° hour hand.
            near(a, alphaAt(layer(R.id.imghands_hour)!!, 0.0, 60.0).toFloat(), t + ms)
        }
        // No fade running: clockAlpha
        OnLock_Service.setLastShowTime(0L)
        OnLock_Service.updateDial(app)
        assertEquals(0.2f, view(R.id.imgdial).alpha, 0.01f)
    }

    @Test
    fun windowIsDialHeightSquare() {
        store("overlaySize" to 150)
        start()
        idle(300)
        val p = OnLock_Service.getClockLayout()!!.layoutParams as WindowManager.LayoutParams
        // overlaySize 150 gives a 400 × 1.5 = 600 px square window.
        assertEquals(600, p.width)
        assertEquals(600, p.height)
    }
}
