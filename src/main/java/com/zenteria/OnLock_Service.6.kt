package com.zenteria

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.Toast
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Random

class OnLock_Service : AccessibilityService() {

    interface LockCallback {
        fun onShow()
        fun onHide()
    }

    class BitmapHolder {
        private var bitmap: Bitmap? = null
        fun setBitmap(bitmap: Bitmap?) {
            this.bitmap = bitmap
        }
    }

    companion object Companion {

        @SuppressLint("StaticFieldLeak")
        private var clockLayout: LinearLayout? = null
        @SuppressLint("StaticFieldLeak")
        private var overlay: zenteria.Overlay? = null
        @SuppressLint("StaticFieldLeak")
        private var appContext: Context? = null

        private var handler: Handler? = null
        private val random = Random()

        private var lastFontPath: String = ""

        private var calendar: Calendar? = null
        private var notificationManager: NotificationManager? = null
        private var notification: Notification? = null
        private var remoteViews: RemoteViews? = null
        private var screenReceiver: BroadcastReceiver? = null
        private var toast: Toast? = null
        private var callbackHolder: ServiceHelper? = null

        private var backgroundBitmap: Bitmap? = null
        private var dialBitmap: Bitmap? = null
        private var overlayBitmap: Bitmap? = null
        private var frameBitmap: Bitmap? = null
        private var centerBitmap: Bitmap? = null
        private var hourHandBitmap: Bitmap? = null
        private var minuteHandBitmap: Bitmap? = null
        private var secondHandBitmap: Bitmap? = null

        private var flagCount: Int = 0
        private var hourCounter: Int = 0
        private var dayCounter: Int = 0
        private var animationStep: Int = 0
        private var holdCount: Int = 0
        private var frameCounter: Int = 0
        private var colorIndex: Int = 0
        private var alphaLevel: Int = 0
        private var fontScale: Int = 0
        private var backgroundIndex: Int = 0
        private var offsetX: Int = 0
        private var pageCount: Int = 0
        private var alarmId: Int = 0
        private var toastCount: Int = 0
        private var smallRandomThreshold: Int = 0
        private var brightnessLevel: Int = 0

        private var lastHourIndex: Int = -1
        private var lastIndex: Int = -1
        private var lastDrawnIndex: Int = -1

        private var alarmUpdate: Long = 0
        private var frameTime: Long = 0
        private var lastChange: Long = 0
        private var lastTimeMillis: Long = 0
        private var lastUnlockTime: Long = 0
        private var elapsedTime: Long = 0
        private var lastVibrateTime: Long = 0

        private var scale: Float = 1.0F

        private var screenOn: Boolean = false
        private var locked: Boolean = false
        private var running: Boolean = false
        private var dialReady: Boolean = false
        private var widgetVisible: Boolean = false
        private var charging: Boolean = false
        private var dragging: Boolean = false
        private var lockScreen: Boolean = false
        private var alarmsLoaded: Boolean = false
        private var hasWidget: Boolean = false

        private val alarmList: ArrayList<OverlayPaints> = ArrayList()
        private var clockItems: ArrayList<com.zenteria.ListEntry> = ArrayList()

        /**
         * Returns a 24x24 icon cached per requestCode in clockItems and redrawn in place on each
         * call, so earlier callers holding the same bitmap see the new content. Returns null if
         * the first-time setup throws.
         */
        fun drawAlarmIcon(context: Context?, cCAlarmData: zenteria.CCAlarmData, requestCode: Int): Bitmap? {
            var cache: com.zenteria.ListEntry? = null
            // Linear search over clockItems. Each requestCode gets at most one entry, because an
            // entry is only added when this search finds none.
            for (item in clockItems) {
                if (item.id == requestCode) {
                    cache = item
                    break
                }
            }
            if (cache == null) {
                try {
                    cache = com.zenteria.ListEntry()
                    cache.state = 0
                    cache.id = requestCode
                    // ARGB_4444 keeps the 24x24 icon small. Coordinates below are scaled to this
                    // fixed 24-pixel size, not to the text size.
                    cache.bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_4444)
                    val overlay: Bitmap = cache.bitmap!!
                    cache.canvas = Canvas(overlay)
                    cache.fillPaint = Paint()
                    cache.strokePaint = Paint()
                    // ids from 100000 upwards are drawn semi-transparent
                    if (requestCode >= 100000) {
                        cache.fillPaint!!.color = Color.argb(75, 0, 0, 0)
                        cache.strokePaint!!.color = Color.argb(75, 0, 0, 0)
                    } else {
                        cache.fillPaint!!.color = Color.BLACK
                        cache.strokePaint!!.color = Color.BLACK
                    }
                    cache.fillPaint!!.strokeWidth = 10F
                    cache.strokePaint!!.strokeWidth = 10F
                    // 20dp converted to pixels for the current display. For example, at density
                    // 2.0 this gives a textSize of 40.
                    val pixels: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20F, context!!.resources.displayMetrics).toInt()
                    cache.fillPaint!!.textSize = pixels.toFloat()
                    cache.fillPaint!!.textAlign = Paint.Align.CENTER
                    cache.fillPaint!!.style = Paint.Style.FILL
                    cache.strokePaint!!.style = Paint.Style.STROKE
                    clockItems.add(cache)
                } catch (e: Exception) {
                    releaseBitmaps()
                    return null
                }
            }
            val canvas2: Canvas = cache.canvas!!
            // Clears to fully transparent so nothing from the previous drawing for this id
            // remains.
            canvas2.drawColor(0, PorterDuff.Mode.CLEAR)
            // m_listDraw1 is drawn before m_listDraw, so where both mark the same cell, the
            // m_listDraw colour ends on top.
            if (cCAlarmData.m_listDraw1.size > 0) {
                // Settings colour values 84..87 are passed as alpha, red, green, blue. This
                // overwrites the colour chosen at creation, so the requestCode-based transparency
                // only lasts until a list is drawn.
                cache.fillPaint!!.color = zenteria.getSettings().getColorValues()[84].let { Color.argb(it, zenteria.getSettings().getColorValues()[85], zenteria.getSettings().getColorValues()[86], zenteria.getSettings().getColorValues()[87]) }
                // Entries are flat x,y pairs in source-pixel units. An odd trailing element is
                // ignored. Each point becomes one cell of 24/m_width by 24/m_height pixels. For
                // example, with m_width = m_height = 12, the point (3,5) fills the rect
                // (6,10)-(8,12).
                for (k in 0 until cCAlarmData.m_listDraw1.size / 2) {
                    cache.canvas!!.drawRect(
                        cCAlarmData.m_listDraw1[k * 2] * 24F / cCAlarmData.m_width,
                        cCAlarmData.m_listDraw1[k * 2 + 1] * 24F / cCAlarmData.m_height,
                        (cCAlarmData.m_listDraw1[k * 2] + 1) * 24F / cCAlarmData.m_width,
                        (cCAlarmData.m_listDraw1[k * 2 + 1] + 1) * 24F / cCAlarmData.m_height,
                        cache.fillPaint!!
                    )
                }
            }
            if (cCAlarmData.m_listDraw.size > 0) {
                // Settings colour values 80..83 are passed as alpha, red, green, blue, as for the
                // list above.
                cache.fillPaint!!.color = zenteria.getSettings().getColorValues()[80].let { Color.argb(it, zenteria.getSettings().getColorValues()[81], zenteria.getSettings().getColorValues()[82], zenteria.getSettings().getColorValues()[83]) }
                for (k in 0 until cCAlarmData.m_listDraw.size / 2) {
                    cache.canvas!!.drawRect(
                        cCAlarmData.m_listDraw[k * 2] * 24F / cCAlarmData.m_width,
                        cCAlarmData.m_listDraw[k * 2 + 1] * 24F / cCAlarmData.m_height,
                        (cCAlarmData.m_listDraw[k * 2] + 1) * 24F / cCAlarmData.m_width,
                        (cCAlarmData.m_listDraw[k * 2 + 1] + 1) * 24F / cCAlarmData.m_height,
                        cache.fillPaint!!
                    )
                }
            }
            return cache.bitmap
        }

        fun getAlphaLevel(): Int { return alphaLevel }

        fun getLastFontPath(): String { return lastFontPath }

        fun clearNotifications(context: Context) {
            if (getNotificationManager() == null) return
            getNotificationManager()!!.cancelAll()
        }

        fun isScreenOn(): Boolean { return screenOn }

        fun getScale(): Float { return scale }

        fun isLocked(): Boolean { return locked }

        fun getTextScale(): Float { return textScale }

        fun getNotificationManager(): NotificationManager? { return notificationManager }

        fun getFrameCounter(): Int { return frameCounter }

        fun getCalendar(): Calendar? { return calendar }

        fun getBrightnessLevel(): Int { return brightnessLevel }

        fun unlockScreen() {
            // Only acts while the lock-screen mode is set. Otherwise the keyguard is not queried
            // at all.
            if (!isLockScreen()) return
            val keyguardManager = getContext()!!.getSystemService("keyguard") as KeyguardManager
            // From API 28 the check uses isKeyguardLocked. Older releases use
            // inKeyguardRestrictedInputMode. State is cleared only once the keyguard is no longer
            // locked.
            if (if (Build.VERSION.SDK_INT >= 28) !keyguardManager.isKeyguardLocked else !keyguardManager.inKeyguardRestrictedInputMode()) {
                setLockScreen(false)
                ClockWidgetProvider.setRefreshEnabled(true)
                restartLockService(getContext()!!, -2)
            }
        }

        fun getHandler(): Handler? { return handler }

        fun setScale(value: Float) { Companion.scale = value }

        fun resetState() {
            // Without a context nothing is released, and the draw indices keep their values.
            if (getContext() == null) return
            // Each holder's bitmap reference is nulled before the list is cleared, so no holder
            // still kept elsewhere retains a bitmap.
            for (i in 0 until bitmapHolders.size) {
                bitmapHolders[i].setBitmap(null)
            }
            bitmapHolders.clear()
            for (i in 0 until alarmList.size) {
                alarmList[i].setBitmap(null)
            }
            alarmList.clear()
            releaseBitmaps()
            // Both this index and the one in zenteria are set back to -1, keeping the two in
            // step.
            lastDrawnIndex = -1
            zenteria.setLastDrawnIndex(-1)
            ClockWidgetProvider.setRefreshEnabled(true)
        }

        fun getListenerHolder(): ServiceHelper? { return callbackHolder }

        fun setTextScale(value: Float) { Companion.textScale = value }

        fun getLastChange(): Long { return lastChange }

        fun setBrightnessLevel(brightness: Int) { Companion.brightnessLevel = brightness }

        fun disableAll() {
            // Settings flags are cleared before the overlays get command 25 and are removed, so
            // both flags are already false while that happens.
            zenteria.getSettings().setAlarmActive(false)
            zenteria.getSettings().setAlarmPending(false)
            if (zenteria.getPrimaryOverlay() != null) {
                zenteria.getPrimaryOverlay()!!.sendCommand(25, 0)
            }
            if (zenteria.getSecondaryOverlay() != null) {
                zenteria.getSecondaryOverlay()!!.sendCommand(25, 0)
            }
            removeOverlays(false)
            setHideMain()
        }

        fun getSensorListener(): SensorEventListener? { return sensorListener }

        fun setHandler(handler: Handler?) { Companion.handler = handler }

        fun getSensorManager(): SensorManager? { return sensorManager }

        fun setLastChange(lastChange: Long) { Companion.lastChange = lastChange }

        fun getContext(): Context? { return appContext }

        fun setClockLayout(layout: LinearLayout?) { clockLayout = layout }

        fun getClockLayout(): LinearLayout? { return clockLayout }

        fun setScreenOn(on: Boolean) { screenOn = on }

        fun isRunning(): Boolean { return running }

        fun setLocked(locked: Boolean) { Companion.locked = locked }

        fun isDialReady(): Boolean { return dialReady }

        fun setRunning(running: Boolean) { Companion.running = running }

        fun isWidgetVisible(): Boolean { return widgetVisible }

        fun setDialReady(ready: Boolean) { dialReady = ready }

        fun checkEnabled(): Boolean {
            // Settings are loaded once, on the first check after a context is available, and
            // refresh(false) runs only after that load. Without a context, the value from the
            // unloaded settings is returned.
            if (!zenteria.isSettingsLoaded() && getContext() != null) {
                zenteria.loadSettings(getContext()!!)
                refresh(false)
            }
            return zenteria.getSettings().isServiceEnabled()
        }

        fun isCharging(): Boolean { return charging }

        fun setWidgetVisible(visible: Boolean) { widgetVisible = visible }

        @SuppressLint("ObsoleteSdkInt")
        fun updateDial(context: Context?) {
            // With no context or no clock layout, the dial is left untouched.
            if (context == null) return
            if (getClockLayout() == null) return
            // The dial is shown only when both the dial and the clock settings are non-zero.
            // Otherwise the image is cleared.
            if (zenteria.getSettings().getShowDial() != 0 && zenteria.getSettings().getShowClock() != 0) {
                val dialType = zenteria.getSettings().getDialType()
                // Dial types 0 and 1 are generated by drawDial. Every other type uses a saved file
                // or a bundled resource.
                if (dialType == 0 || dialType == 1) {
                    val view = getClockLayout()!!.findViewById<View>(R.id.imgdial) as ImageView
                    view.setBackgroundColor(Color.argb(0, 0, 0, 0))
                    view.setImageResource(android.R.color.transparent)
                    view.setImageBitmap(drawDial(context, 0.0F, 3, 6))
                    remoteViews!!.setImageViewBitmap(R.id.imgdial, drawDial(context, 0.0F, 3, 6))
                    if (Build.VERSION.SDK_INT >= 11) {
                        view.alpha = getDialAlpha()
                    }
                } else {
                    try {
                        // The lock screen reads its own saved dial file, so the two modes can show
                        // different dials.
                        val file = if (isLockScreen()) {
                            File(context.filesDir.toString(), "okdial1_lockscreen.png")
                        } else {
                            File(context.filesDir.toString(), "okdial1.png")
                        }
                        if (file.exists()) {
                            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                            val view = getClockLayout()!!.findViewById<View>(R.id.imgdial) as ImageView
                            view.setBackgroundColor(Color.argb(0, 0, 0, 0))
                            view.setImageResource(android.R.color.transparent)
                            view.setImageBitmap(bitmap)
                            view.setImageBitmap(drawDial(context, 0.0F, 3, 6))
                            remoteViews!!.setImageViewBitmap(R.id.imgdial, drawDial(context, 0.0F, 3, 6))
                            if (Build.VERSION.SDK_INT >= 16) {
                                view.imageAlpha = getDialImageAlpha()
                            }
                            return
                        }
                        // Reached only when no saved file exists. The dial then comes from the
                        // bundled resource, set as the background rather than as the image.
                        val view = getClockLayout()!!.findViewById<View>(R.id.imgdial) as ImageView
                        view.setBackgroundColor(Color.argb(0, 0, 0, 0))
                        view.setImageResource(android.R.color.transparent)
                        view.setBackgroundResource(getDialResource(context))
                        if (Build.VERSION.SDK_INT >= 11) {
                            view.alpha = getDialAlpha()
                        }
                    } catch (e: Exception) {
                        // Any failure leaves the view in whatever state the steps before it had
                        // reached.
                        return
                    }
                }
            } else {
                (getClockLayout()!!.findViewById<View>(R.id.imgdial) as ImageView).setImageBitmap(null)
            }
        }

        fun isDragging(): Boolean { return dragging }

        fun setLockScreen(lockScreen: Boolean) { Companion.lockScreen = lockScreen }

        /**
         * Each hand picks its image from the setting: an empty name gives the default resource,
         * the named default gives the alternate resource, and anything else gives the saved file
         * for the current mode.
         */
        fun loadHandBitmaps(context: Context?) {
            try {
                val hourBitmap: Bitmap?
                if (zenteria.getSettings().getHourHandName().length == 0) {
                    // Every branch dereferences context with !!, so a null context throws here,
                    // the exception is swallowed, and no hand bitmap changes.
                    hourBitmap = BitmapFactory.decodeResource(context!!.resources, R.drawable.okhours_hands)
                } else if (zenteria.getSettings().getHourHandName() == "default1hour") {
                    hourBitmap = BitmapFactory.decodeResource(context!!.resources, R.drawable.okhours1_hands)
                } else {
                    val file = if (isLockScreen()) {
                        File(context!!.filesDir.toString(), "okhours1_lockscreen.png")
                    } else {
                        File(context!!.filesDir.toString(), "okhours1.png")
                    }
                    hourBitmap = if (file.exists()) {
                        BitmapFactory.decodeFile(file.absolutePath)
                    } else {
                        // A custom name whose file is missing falls back to the default resource,
                        // not to the alternate one.
                        BitmapFactory.decodeResource(context.resources, R.drawable.okhours_hands)
                    }
                }
                hourHandBitmap = hourBitmap

                val minuteBitmap: Bitmap?
                if (zenteria.getSettings().getMinuteHandName().length == 0) {
                    minuteBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.okminutes_hands)
                } else if (zenteria.getSettings().getMinuteHandName() == "default1minutes") {
                    minuteBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.okminutes1_hands)
                } else {
                    val file = if (isLockScreen()) {
                        File(context.filesDir.toString(), "okminutes1_lockscreen.png")
                    } else {
                        File(context.filesDir.toString(), "okminutes1.png")
                    }
                    minuteBitmap = if (file.exists()) {
                        BitmapFactory.decodeFile(file.absolutePath)
                    } else {
                        BitmapFactory.decodeResource(context.resources, R.drawable.okminutes_hands)
                    }
                }
                minuteHandBitmap = minuteBitmap

                val secondBitmap: Bitmap?
                if (zenteria.getSettings().getSecondHandName().length == 0) {
                    secondBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.okseconds_hands)
                } else if (zenteria.getSettings().getSecondHandName() == "default1seconds") {
                    secondBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.okseconds1_hands)
                } else {
                    val file = if (isLockScreen()) {
                        File(context.filesDir.toString(), "okseconds1_lockscreen.png")
                    } else {
                        File(context.filesDir.toString(), "okseconds1.png")
                    }
                    secondBitmap = if (file.exists()) {
                        BitmapFactory.decodeFile(file.absolutePath)
                    } else {
                        BitmapFactory.decodeResource(context.resources, R.drawable.okseconds_hands)
                    }
                }
                secondHandBitmap = secondBitmap

                // The day and date hands always come from resources, whatever the settings say.
                dayHandBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.okday_hands)
                dateHandBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.okdate_hands)
            } catch (e: Exception) {
            }
        }

        fun isLockScreen(): Boolean { return lockScreen }

        fun setCharging(charging: Boolean) { Companion.charging = charging }
    }
}
