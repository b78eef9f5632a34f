/*
 * Shared Robolectric setup for OnLock_Service tests. Each test starts from cleared preferences and
 * reset companion state, creates the service through a ServiceController, and advances the main
 * looper with idle. The other helpers look at the running service from outside: they read its
 * windows, panels and clock layers, and they render the clock at a chosen time so tests can probe
 * hand pixels. Every helper except idle needs start to have run first, because it reads the
 * controller or the clock layout and throws without them.
 */
package com.zenteria

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.util.Calendar

// Starts OnLock_Service as Android does, with the overlay permission granted, on fresh settings.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ServiceTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    var controller: ServiceController<OnLock_Service>? = null

    @Before
    fun freshState() {
        ShadowSettings.setCanDrawOverlays(true)
        // commit writes synchronously, so the reloadState below reads the emptied file rather than
        // stale values.
        app.getSharedPreferences("zenteria_settings", Context.MODE_PRIVATE).edit().clear().commit()
        zenteria.reloadState(app)
        zenteria.settings.needsReload()
        // The service keeps its state in its companion, which outlives one test.
        OnLock_Service.setLockScreen(false)
        OnLock_Service.setLocked(false)
        OnLock_Service.setScreenOn(true)
        OnLock_Service.setDelayMs(0L)
        OnLock_Service.setTimerValue(0L)
        OnLock_Service.setLastShowTime(0L)
        OnLock_Service.setElapsedTime(0L)
        OnLock_Service.setLockScreenShown(false)
    }

    @After
    fun stopService() {
        controller?.destroy()
        idle(0)
    }

    fun start(): OnLock_Service {
        // Only onCreate runs; the controller is kept so stopService can destroy it and windows can
        // reach it.
        controller = Robolectric.buildService(OnLock_Service::class.java).create()
        return controller!!.get()
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due; idle(0) only runs tasks
     * already due. Real wall time does not move.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // The windows the service added through its WindowManager
    fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(
        controller!!.get().getSystemService(Context.WINDOW_SERVICE)
    ).views

    // A panel as the service's companion keeps it
    fun panel(name: String) = OnLock_Service::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(null) as OverlayView

    // Every window the service adds, in its order: the four panels, then the clock
    fun overlays(): List<View> = listOf("primaryPanel", "secondaryPanel", "tertiaryPanel", "activePanel")
        .map { panel(it).frame } + OnLock_Service.getClockLayout()!!

    fun layer(id: Int): Bitmap? =
        (OnLock_Service.getClockLayout()!!.findViewById<ImageView>(id)!!.drawable as? BitmapDrawable)?.bitmap

    // Draws the clock at a fixed time through the service's own tick drawing
    fun drawAt(hour: Int, minute: Int, second: Int) {
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, hour)
        c.set(Calendar.MINUTE, minute)
        c.set(Calendar.SECOND, second)
        c.set(Calendar.MILLISECOND, 0)
        // Replacing the service's static calendar field sets the time that updateAnalogClock then
        // renders.
        val f = OnLock_Service::class.java.getDeclaredField("calendar")
        f.isAccessible = true
        f.set(null, c)
        OnLock_Service.updateAnalogClock(app)
    }

    // Alpha of the pixel at distance r from the layer centre in the direction of angle (0 = up)
    fun alphaAt(b: Bitmap, angle: Double, r: Double): Int {
        val a = Math.toRadians(angle)
        // sin for x and minus cos for y measure the angle clockwise from up on a y-down bitmap: on
        // a 200×200 layer, angle 90 and r 60 give x 160, y 100.
        val x = (b.width / 2 + r * Math.sin(a)).toInt()
        val y = (b.height / 2 - r * Math.cos(a)).toInt()
        // ushr 24 keeps the alpha byte of the ARGB pixel.
        return b.getPixel(x, y) ushr 24
    }
}
