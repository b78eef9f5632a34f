/*
 * Checks the foreground notification, the notification button receiver, the timeout label with its
 * system setting, and the home-screen widgets that the service refreshes. The notification is
 * looked up by id -2 and its RemoteViews are inflated into a FrameLayout to read the label and
 * click the buttons. The label tests call updateTimeoutLabel directly after changing settings, and
 * they read the secondaryPanel static and the screen_off_timeout system setting to see both sides
 * of each write.
 */
package com.zenteria

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar
import java.util.TimeZone

class NotificationWidgetTest : ServiceTestBase() {
    /**
     * A getter, so the manager is fetched again on each use rather than held.
     */
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * -2 is the id the service uses for its foreground notification.
     */
    private fun note() = shadowOf(nm).getNotification(-2)!!
    private fun content() = note().contentView.apply(app, FrameLayout(app))
    private fun text(v: View) = v.findViewById<TextView>(R.id.widgetlayoutbg)!!.text.toString()
    private fun field(n: String) = OnLock_Service::class.java.getDeclaredField(n).apply { isAccessible = true }
    private fun label() = (field("secondaryPanel").get(null) as OverlayView).titleView
    private fun lt() = "" + label().text
    /**
     * -1 signals that the setting was never written.
     */
    private fun timeout() = Settings.System.getInt(app.contentResolver, "screen_off_timeout", -1)
    private fun unlockCount() = field("unlockCount").getInt(null)
    private fun store(key: String, v: Int) {
        app.getSharedPreferences("zenteria_settings", Context.MODE_PRIVATE).edit().putInt(key, v).commit()
        zenteria.reloadState(app)
    }

    @Test
    fun startPostsTheForegroundNotification() {
        val s = start()
        idle(300)
        val n = note()
        assertEquals(-2, shadowOf(s).lastForegroundNotificationId)
        // The same Notification object is both posted and passed to startForeground.
        assertSame(n, shadowOf(s).lastForegroundNotification)
        // The channel id is the string form of the notification id, and the channel is low
        // importance and silent.
        val ch = nm.getNotificationChannel("-2")!!
        assertEquals(NotificationManager.IMPORTANCE_LOW, ch.importance)
        assertEquals(null, ch.sound)
        val keep = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        assertEquals(keep, n.flags and keep)
        val v = content()
        assertEquals(Color.argb(128, 0, 0, 0), (v.findViewById<View>(R.id.widgetlayout)!!.background as ColorDrawable).color)
        val t = v.findViewById<TextView>(R.id.widgetlayoutbg)!!
        // The default mode shows the seconds value with an s suffix, here 30.
        assertEquals("30s", "" + t.text)
        assertEquals(20f, t.textSize, 0.01f)
        assertEquals(Color.WHITE, t.currentTextColor)
        // The content intent must be immutable and open the zenteria activity with the
        // addNotification extra.
        assertTrue(shadowOf(n.contentIntent).isImmutable)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(zenteria::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("addNotification", false))
        // Each tick posts it again
        nm.cancelAll()
        idle(200)
        // The next tick reposts the very same Notification instance.
        assertSame(n, note())
    }

    @Test
    fun iconFollowsTheHourAndLabelTheMode() {
        val s = start()
        // 150 s shows as "2" in mode 1, because the label truncates to whole minutes.
        store("alternateTimeoutSeconds", 150)
        val tz = TimeZone.getDefault()
        try {
            // Twelve zones an hour apart give every hour of the dial
            for (k in 0..11) {
                TimeZone.setDefault(TimeZone.getTimeZone("GMT+$k"))
                zenteria.settings.lockMode = k % 3
                // Called with a Service, the restart rebuilds the notification at once, so no idle
                // is needed.
                OnLock_Service.restartLockService(s, -2)
                val h = Calendar.getInstance().get(Calendar.HOUR)
                // Calendar.HOUR runs 0–11, so 0 maps to the h12 icon.
                val icon = app.resources.getIdentifier("h" + (if (h == 0) 12 else h), "drawable", app.packageName)
                assertEquals(icon, note().smallIcon.resId)
                // lockMode cycles 0, 1, 2, which gives the seconds label, the minutes label and a
                // blank label.
                assertEquals(listOf("30s", "2", "")[k % 3], text(content()))
            }
        } finally {
            TimeZone.setDefault(tz)
        }
    }

    @Test
    fun notificationButtonsReachTheSwitchReceiver() {
        start()
        val v = content()
        // Each nType differs from the one before
        for ((id, type) in listOf(R.id.mybutton to 2, R.id.widgetlayoutbg1 to 0, R.id.widgetlayoutbg to 1, R.id.widgetlayoutbg3 to 4)) {
            val page = OnLock_Service.currentPageIndex()
            assertTrue(v.findViewById<View>(id)!!.performClick())
            // Each tap sends the action okopenthedoor-2 with the tapped view id, and the receiver
            // turns that into an nType.
            val sent = shadowOf(app).broadcastIntents.last()
            assertEquals("okopenthedoor-2", sent.action)
            assertEquals(id, sent.getIntExtra("viewId", 0))
            idle(0)
            assertEquals(type, OnLock_Service.currentLastPageIndex())
            assertEquals(page + 1, OnLock_Service.currentPageIndex())
            // Type 2 stores the number after the action prefix, here -2.
            if (type == 2) assertEquals(-2, unlockCount())
        }
    }

    @Test
    fun switchReceiverGuards() {
        // The receiver is used directly, without starting the service.
        val r = OnLock_Service.switchButtonListener()
        // nType 2 sets the last page index to 2, and this becomes the baseline for the checks
        // below.
        r.onReceive(app, Intent("okopenthedoor5").putExtra("nType", 2))
        val page = OnLock_Service.currentPageIndex()
        // Other actions and a null intent change nothing
        r.onReceive(app, Intent("okclose7").putExtra("nType", 1))
        r.onReceive(app, null)
        assertEquals(2, OnLock_Service.currentLastPageIndex())
        assertEquals(page, OnLock_Service.currentPageIndex())
        // Only nType 2 records the index
        r.onReceive(app, Intent("okopenthedoor9").putExtra("nType", 1))
        // The 5 from the earlier nType 2 action is kept, because nType 1 does not overwrite it.
        assertEquals(5, unlockCount())
        assertEquals(1, OnLock_Service.currentLastPageIndex())
        assertEquals(page + 1, OnLock_Service.currentPageIndex())
    }

    @Test
    fun settingsChangeRefreshesTheTimeoutLabel() {
        start()
        store("timeoutSeconds", 150)
        // Quad 64 is alpha, red, green, blue, so 164..167 becomes argb(164, 165, 166, 167).
        for (i in 64..67) zenteria.settings.colors()[i] = i + 100
        // A system setting change reaches the service
        Settings.System.putInt(app.contentResolver, "screen_off_timeout", 1234)
        idle(0)
        assertEquals("2", lt())
        assertEquals(Color.argb(164, 165, 166, 167), label().currentTextColor)
        // The observer puts back the stored 150 s as 150000 ms over the 1234 just written.
        assertEquals(150000, timeout())
    }

    @Test
    fun timeoutLabelModesSizesAndFailures() {
        start()
        store("textScale", 15)
        store("timeoutSeconds", 45)
        store("alternateTimeoutSeconds", 60000)
        assertTrue(OnLock_Service.updateTimeoutLabel())
        assertEquals("45s", lt())
        // Longer labels get smaller text: 28 for "45s", 25 for "1000" and 30 for "2", all at
        // textScale 15.
        assertEquals(28f, label().textSize, 0.01f)
        zenteria.settings.lockMode = 1
        OnLock_Service.updateTimeoutLabel()
        assertEquals("1000", lt())
        assertEquals(25f, label().textSize, 0.01f)
        // 60000 s × 1000 = 60,000,000 ms, which still fits in an Int.
        assertEquals(60000000, timeout())
        // Other modes blank the label and write the first timeout
        zenteria.settings.lockMode = 2
        OnLock_Service.updateTimeoutLabel()
        assertEquals("", lt())
        assertEquals(45000, timeout())
        // A failing write still leaves the label set and sized
        val bad = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) = throw SecurityException()
        }
        app.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, bad)
        store("timeoutSeconds", 120)
        zenteria.settings.lockMode = 0
        try {
            assertTrue(OnLock_Service.updateTimeoutLabel())
        } finally {
            app.contentResolver.unregisterContentObserver(bad)
        }
        assertEquals("2", lt())
        assertEquals(30f, label().textSize, 0.01f)
        // No clock panel: nothing to do
        field("secondaryPanel").set(null, null)
        // With the panel static cleared there is no label, and the call returns false.
        assertFalse(OnLock_Service.updateTimeoutLabel())
    }

    @Test
    fun timeoutLabelFonts() {
        start()
        fun font(type: Int): Typeface {
            zenteria.settings.fontType = type
            assertTrue(OnLock_Service.updateTimeoutLabel())
            return label().typeface
        }
        // createFromAsset gives a new instance each time, so the Bebas font is matched by measured
        // text width rather than by identity.
        fun width(tf: Typeface) = Paint().apply { typeface = tf; textSize = 40f }.measureText("30s")
        assertSame(Typeface.DEFAULT_BOLD, font(1))
        assertSame(Typeface.DEFAULT, font(0))
        assertSame(Typeface.SERIF, font(2))
        val bebas = width(Typeface.createFromAsset(app.assets, "fonts/BebasNeue.otf"))
        assertTrue(bebas != width(Typeface.DEFAULT))
        assertEquals(bebas, width(font(3)), 0.01f)
        // 4: the loaded custom font, else the default
        zenteria.customTypeface = null
        assertSame(Typeface.DEFAULT, font(4))
        zenteria.customTypeface = Typeface.MONOSPACE
        assertSame(Typeface.MONOSPACE, font(4))
        zenteria.customTypeface = null
        // Above 4: okfont1.ttf from the files folder
        app.assets.open("fonts/BebasNeue.otf").use { i -> File(app.filesDir, "okfont1.ttf").outputStream().use { i.copyTo(it) } }
        assertEquals(bebas, width(font(5)), 0.01f)
    }

    @Test
    fun widgetsShowTheTickedClock() {
        val mgr = AppWidgetManager.getInstance(app)
        // Two widget instances, to check that every id gets updated.
        val ids = shadowOf(mgr).createWidgets(ClockWidgetProvider::class.java, R.layout.widget_layout_analogdigital, 2)
        start()
        // At 3:30 the hour hand points to 105 degrees
        drawAt(3, 30, 0)
        ClockWidgetProvider.refreshClock(app, mgr)
        for (id in ids) {
            val w = shadowOf(mgr).getViewFor(id)
            val hour = (w.findViewById<ImageView>(R.id.imghands_hour)!!.drawable as BitmapDrawable).bitmap
            assertTrue(alphaAt(hour, 105.0, 60.0) > 0)
            // At 3:30 the hand has ink at 105° and nothing at the opposite 285°.
            assertEquals(0, alphaAt(hour, 285.0, 60.0))
            assertNotNull(w.findViewById<ImageView>(R.id.imgdial)!!.drawable)
            assertTrue(w.findViewById<View>(R.id.mybutton)!!.hasOnClickListeners())
        }
    }

    @Test
    fun restartFromAnyContextRefreshesAfterminWidgets() {
        val mgr = AppWidgetManager.getInstance(app)
        val ids = shadowOf(mgr).createWidgets(AfterminWidgetProvider::class.java, R.layout.widget_layout_analogdigital, 2)
        // Every update then creates new view objects, so the identity check at the end proves a
        // redraw happened.
        shadowOf(mgr).setAlwaysRecreateViewsDuringUpdate(true)
        val before = ids.map { shadowOf(mgr).getViewFor(it) }
        shadowOf(app).clearBroadcastIntents()
        // The application is not a Service: no foreground start, but the widgets update
        OnLock_Service.restartLockService(app, -2)
        val sent = shadowOf(app).broadcastIntents.single()
        assertEquals(ids.toList(), sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
        // forceRedraw stays set until the provider handles the broadcast during idle, then it is
        // cleared.
        assertTrue(AfterminWidgetProvider.forceRedraw)
        idle(0)
        assertFalse(AfterminWidgetProvider.forceRedraw)
        for (i in ids.indices) assertTrue(before[i] !== shadowOf(mgr).getViewFor(ids[i]))
    }
}
