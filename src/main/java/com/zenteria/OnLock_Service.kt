/*
 * Keeps an analog clock drawn over other apps and the lock screen from an accessibility service,
 * and copies its bitmaps into RemoteViews for widgets and a foreground notification. Nearly all
 * state sits in the companion object, which the service, the receivers, the shake listener and the
 * static helpers all share. onCreate stores the context, registers the screen and battery
 * receiver, the settings observer and the shake sensor, then calls refresh. refresh reposts itself
 * on the main handler, lets updateLockState build or remove the overlay windows, and redraws the
 * hands and dial through the renderDial layer cache. Touches go through handleTouch, which turns
 * holds and drags into stored 0..200 positions.
 */
package com.zenteria

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Random

/**
 * Lifecycle shell around the companion. onCreate wires up the receivers, the settings observer and
 * the shake sensor and starts the tick. onConfigurationChanged rebuilds the windows for the new
 * screen size, and onDestroy undoes the setup. Accessibility events play no part in the drawing.
 */
class OnLock_Service : AccessibilityService() {
    /**
     * No event is acted on. The clock is driven by the handler tick started in onCreate and by the
     * registered broadcast receiver.
     */
    override fun onAccessibilityEvent(accessibilityEvent: AccessibilityEvent) {}

    /**
     * Nothing runs per event, so an interrupt needs no handling.
     */
    override fun onInterrupt() {}

    /**
     * Rotation changes the display size, so the metrics are read first, because computePosition
     * and moveWindow convert through screenWidth and screenHeight. The windows are then torn down
     * and rebuilt for the new size, and one tick redraws at once. redrawCount is the value
     * currentRefreshCount reports.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateScreenMetrics()
        // context is null once onDestroy has run, and recreateViews needs it to reach the window
        // manager.
        if (context != null) recreateViews(true)
        refresh()
        redrawCount++
    }

    /**
     * Any orientation other than portrait, including undefined, counts as landscape. The scale
     * factors compare the display with a 1440 x 2560 reference: a 1080 x 1920 display gives scaleX
     * = 1080 / 1440 = 0.75 and scaleY = 1920 / 2560 = 0.75.
     */
    private fun updateScreenMetrics() {
        isLandscape = resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT
        val displayMetrics = resources.displayMetrics
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels
        scaleX = screenWidth / 1440.0f
        scaleY = screenHeight / 2560.0f
    }

    // Kept so that onDestroy can unregister it.
    private var settingsObserver: SettingsObserver? = null

    /**
     * Observes every entry under Settings.System, descendants included. A change such as the
     * SCREEN_OFF_TIMEOUT written by updateTimeoutLabel therefore also reaches the observer. The
     * Handler binds to the calling thread's looper, which is the main thread when this is called
     * from onCreate.
     */
    private fun registerSettingsObserver() {
        val observer = SettingsObserver(Handler())
        settingsObserver = observer
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered, and that exception is
     * swallowed here. The field is cleared only after a successful unregister, so a receiver that
     * failed to unregister stays in the companion and onCreate reuses it.
     */
    private fun unregisterScreenReceiver() {
        try {
            val receiver = screenReceiver
            if (receiver != null) {
                unregisterReceiver(receiver)
                screenReceiver = null
            }
        } catch (e: Exception) {
        }
    }

    // Registers the accelerometer listener for shake toggling when the setting is on
    private fun setupShakeSensor() {
        // context must already be set; onCreate assigns it before calling this.
        sensorManager = context!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Both magnitudes start at standard gravity, so the first sample's delta is near zero. A
        // leftover shakeAccel from an earlier registration therefore cannot fire a toggle at once.
        shakeAccel = 0.0f
        accelCurrent = SensorManager.GRAVITY_EARTH
        accelLast = SensorManager.GRAVITY_EARTH
        if (LockSettings.prefs.shakeToToggle) {
            // Unregistering first keeps repeated calls from leaving the same listener registered
            // twice.
            sensorManager!!.unregisterListener(shakeListener)
            sensorManager!!.registerListener(
                shakeListener,
                sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        } else {
            sensorManager!!.unregisterListener(shakeListener)
        }
    }

    /**
     * The order matters. context is stored before anything reads it through the companion, since
     * setupShakeSensor uses context!!. mainHandler is set before the first refresh so that refresh
     * can post the next tick. restartLockService puts the service in the foreground after that
     * first draw.
     */
    override fun onCreate() {
        super.onCreate()
        context = this
        updateScreenMetrics()
        isRunning = true
        isPaused = false
        ClockWidgetProvider.setServiceActive(true)
        // Drops a receiver left in the companion by an earlier instance before the new
        // registration.
        unregisterScreenReceiver()
        val screenFilter = IntentFilter()
        screenFilter.addAction(Intent.ACTION_SCREEN_ON)
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF)
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering for it delivers the current
        // battery state straight away as well as later changes.
        screenFilter.addAction(Intent.ACTION_BATTERY_CHANGED)
        registerSettingsObserver()
        // The existing receiver object is reused when the unregister above did not clear it.
        if (screenReceiver == null) screenReceiver = OnLock_BroadcastReceiver()
        registerReceiver(screenReceiver, screenFilter)
        // mainHandler is what getHandler returns through the handler alias, so every tick posted
        // by refresh runs on this main-thread handler.
        mainHandler = Handler()
        LockSettings.attach(this)
        setupShakeSensor()

        // Marks the state as stale; handleTouch clears it through setDirty(false) when a hold-drag
        // starts.
        needsReset = true

        // A schedule counts only when both ends are positive; 0 in either field means no schedule.
        isScheduled = LockSettings.prefs.scheduleStart > 0 && LockSettings.prefs.scheduleEnd > 0

        // First tick. It posts the next one after refreshInterval ms, so the chain runs from here
        // on.
        refresh()
        redrawCount++
        restartLockService(this, -2)

        // random only feeds the lock-screen position jitter in computePosition.
        random.setSeed(System.currentTimeMillis())

        // A second tick one second later. refresh removes any pending tick before posting its own,
        // so this does not start a second chain.
        Handler().postDelayed({ refresh() }, 1000L)

    }

    /**
     * Teardown mirrors onCreate. The tick and the shake listener stop before the windows go.
     * context is cleared last because cancelLock, removeOverlays and the window calls all
     * dereference it with !!.
     */
    override fun onDestroy() {
        super.onDestroy()

        AlarmReceiver.updateAlarm(this, false)
        LockSettings.detach(this)

        unregisterScreenReceiver()
        settingsObserver?.let { contentResolver.unregisterContentObserver(it) }

        // Removes the pending tick and the shake listener before the windows are taken down.
        stopUpdates()
        // hideOverlay(true) removes every overlay window and clears the bitmap caches.
        hideOverlay(true)

        lockPrefs?.release()

        // isRunning is the field behind isRunning(), isServiceRunning() and the running alias.
        isRunning = false
        AlarmReceiver.cancelAlarm(this)
        // The system services and the notification kept in the companion hold this service too.
        context = null
        sensorManager = null
        notificationManager = null
        notification = null

    }

    // Callback interface
    interface LockCallback {
        fun onShow()

        fun onHide()
    }

    /**
     * Receives the broadcasts that createSwitchIntent builds for the notification buttons. The
     * nType extra goes into lastPageIndex, and every matching broadcast adds one to pageIndex.
     */
    class switchButtonListener: BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null)
                return
            // getAction()!! throws for a broadcast without an action; the intents from
            // createSwitchIntent always carry one.
            val action = intent.getAction()!!
            if (action.startsWith("okopenthedoor")) {
                // extras!! throws when there are no extras. createSwitchIntent always adds nType,
                // and a missing nType reads as 0.
                OnLock_Service.lastPageIndex = intent.extras!!
                    .getInt("nType", 0)
                // nType 2 is the value startForegroundNotification gives R.id.mybutton.
                if (OnLock_Service.lastPageIndex == 2) {
                    // The action suffix after "okopenthedoor" carries the switch index
                    val id = action.substring(13)
                    // Example: the action "okopenthedoor-2" (index -2 from
                    // startForegroundNotification) gives substring(13) = "-2", so unlockCount
                    // becomes -2. A suffix that is not an integer makes toInt throw.
                    OnLock_Service.unlockCount = id.toInt()
                }
                OnLock_Service.pageIndex = OnLock_Service.pageIndex + 1
            }
        }
    }

    /**
     * Wraps one bitmap reference. resetState nulls each holder's bitmap before clearing
     * bitmapHolders, so no entry keeps an old bitmap reachable.
     */
    class BitmapHolder {
        private var bitmap: Bitmap? = null

        fun setBitmap(bitmap: Bitmap?) {
            this.bitmap = bitmap
        }
    }

    /**
     * Process-wide state shared by the service instance, the receivers and the static helpers. It
     * outlives onDestroy, so the views and context held here are dropped explicitly:
     * removeOverlays clears the windows, and onDestroy clears context and the system services.
     * Many functions below return early when context is null.
     */
    companion object Companion {
        private var markedTime: Long = 0
        @SuppressLint("StaticFieldLeak")
        private var overlayLayout: LinearLayout? = null
        private var brightness = 0
        private var pendingTime: Long = 0
        private var opacity = 0
        private var originX = 0f
        @SuppressLint("StaticFieldLeak")
        private var mainView: ClockView? = null
        private var originY = 0f
        @SuppressLint("StaticFieldLeak")
        private var secondaryView: ClockView? = null
        private var centerX = 0f
        @SuppressLint("StaticFieldLeak")
        private var overlayView: ClockView? = null
        private var centerY = 0f
        private var timerHandler: Handler? = null
        private var pivotX = 0f
        private var pivotY = 0f
        @SuppressLint("StaticFieldLeak")
        private var extraView: ClockView? = null
        private var touchX = 0f
        private var touchY = 0f
        private var isPending = false
        private var checkTime: Long = 0
        private var isRunning = false
        private var isMoving = false
        private var isAlarmActive = false
        private var eventTime: Long = 0
        private var sensorManager: SensorManager? = null
        private var isLocked = false
        private var isNightMode = false
        private var batteryLevel = 0
        private var triggerTime: Long = 0
        private var referenceTime: Long = 0
        private var screenWidth = 0
        private var colorValue = 0
        private var screenHeight = 0
        private var updatedTime: Long = 0
        private var isTouched = false
        private var screenReceiver: BroadcastReceiver? = null
        private var textColor = 0
        private var primaryColor = 0
        private var recordedTime: Long = 0
        private var secondaryColor = 0
        private var accentColor = 0
        private var isAnimating = false
        private var backgroundColor = 0
        private var shadowColor = 0
        private var storedTime: Long = 0
        private var pageIndex = 0
        private var expiryTime: Long = 0
        private var textBitmap: Bitmap? = null
        private var shadowBitmap: Bitmap? = null
        private var backgroundBitmap: Bitmap? = null
        private var remoteViews: RemoteViews? = null
        private var dialBitmap: Bitmap? = null
        private var notificationManager: NotificationManager? = null
        private var hourBitmap: Bitmap? = null
        private var notification: Notification? = null
        private var toast: Toast? = null
        @SuppressLint("StaticFieldLeak")
        private var context: Context? = null
        private var lockPrefs: LockPrefs? = null
        private var minuteBitmap: Bitmap? = null
        private var baseTime: Long = 0
        private var secondBitmap: Bitmap? = null
        private var offsetX = 0
        private var modeIndex = 0
        private var dateBitmap: Bitmap? = null
        private var paletteIndex = 0
        private var offsetY = 0
        private var batteryBitmap: Bitmap? = null
        private var fontIndex = 0
        private var marginX = 0
        private var weekBitmap: Bitmap? = null
        private var layoutIndex = 0
        private var marginY = 0
        private var iconBitmap: Bitmap? = null
        private var styleIndex = 0
        private var redrawCount = 0
        private var frameBitmap: Bitmap? = null
        private var themeIndex = 0

        // Shake detection state
        private var shakeAccel = 0f
        private var accelCurrent = 0f
        private var accelLast = 0f

        private var isLandscape = false
        private var isPaused = false
        private var isDimmed = false
        private var lastShakeTime: Long = 0
        private var mainHandler: Handler? = null
        private var isScheduled = false
        private var targetTime: Long = 0
        private var isCharging = false
        /**
         * Only resetState touches this list: it nulls every holder's bitmap and then clears the
         * list.
         */
        private val bitmapHolders = ArrayList<BitmapHolder>()
        /**
         * renderDial's cache holds one OverlayPaints per layer. Entries are looked up by width and
         * height (the layer and key arguments) and replaced by key in addPaints.
         */
        private val overlayPaints = ArrayList<OverlayPaints>()
        private var textScale = 1.0f
        /**
         * The single tick runnable. getReceiverHandle and tickRunnable return this same object, so
         * removeCallbacks in refresh, cancelLock and startLockTimer all cancel the same pending
         * tick.
         */
        private val timerRunnable = Runnable { refresh() }
        private var isVisible = true
        /**
         * Delay in ms between the ticks posted by refresh. 100 ms gives about ten redraws a
         * second, which the second hand uses because its angle includes milliseconds.
         */
        private var refreshInterval = 100L
        private var frameInterval = 25L
        private var scaleX = 1.0f
        private var scaleY = 1.0f
        private var selectedIndex = -1
        private var previousIndex = -1
        private var highlightIndex = -1
        private var isFirstShow = true
        private var lastHour = -1
        private var lastMinute = -1
        private var statusText = ""

        // Toggles the clock when the device is shaken, at most once every 333 ms
        private val shakeListener: SensorEventListener = object : SensorEventListener {
            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

            override fun onSensorChanged(se: SensorEvent) {
                // Shakes are ignored while the widget provider reports no active widget.
                if (!ClockWidgetProvider.isWidgetActive()) {
                    return
                }
                val values = se.values
                val x = values[0]
                val y = values[1]
                val z = values[2]
                accelLast = accelCurrent
                // Length of the acceleration vector. At rest it is about 9.81 (gravity), whatever
                // the orientation.
                accelCurrent = Math.sqrt((x * x + y * y + z * z).toDouble()).toFloat()
                val delta = accelCurrent - accelLast
                // shakeAccel keeps 90% of its old value and adds the latest change in magnitude,
                // so steady motion decays and only a quick rise crosses 12. Example: from rest, a
                // jump from 9.8 to 25 gives delta 15.2 and shakeAccel about 15.2, which fires. A
                // steady rise of 0.5 per sample settles near 5 and never fires.
                shakeAccel = shakeAccel * 0.9f + delta
                if (shakeAccel > 12) {
                    // Within 333 ms of the last toggle the sample is dropped. shakeAccel is not
                    // reset on this path, so it is tested again on the next sample.
                    if (System.currentTimeMillis() - lastShakeTime < 333) {
                        return
                    }
                    lastShakeTime = System.currentTimeMillis()
                    // Resetting the filter means the next toggle needs a fresh shake rather than
                    // the tail of this one.
                    shakeAccel = 0.0f
                    accelCurrent = SensorManager.GRAVITY_EARTH
                    accelLast = SensorManager.GRAVITY_EARTH
                    onShakeDetected()
                    // The isClockShown setter writes the showing setting and calls
                    // updateVisibility; refresh then redraws at once.
                    isClockShown = !isClockShown
                    refresh()
                }
            }
        }
        private val random = Random()
        /**
         * Replaced with the current time at the start of each refresh. updateAnalogClock reads the
         * hand angles from it, and renderDial formats the weekday and day from it.
         */
        private var calendar: Calendar = Calendar.getInstance()!!
        private var needsReset = true


        /**
         * startTime, lastChange and lastShowTime all read and write lastShowTime, so the blink
         * phase in renderDial and currentAlpha starts from the same moment.
         */
        private var startTime: Long get() = lastShowTime; set(value) { lastShowTime = value }

        // Draws the clock layer chosen by widgetWidth (0-2 hands, 3 dial, 4 weekday box, 5 day box)
        // into the cached overlay bitmap and returns that bitmap.
        @SuppressLint("SimpleDateFormat")
        private fun renderDial(
            context: Context?, angle: Float, widgetWidth: Int, widgetHeight: Int
        ): Bitmap? {
            // The layer and key arguments arrive as widgetWidth and widgetHeight and are matched
            // against the cache entry's width and height. Example: hour hand (0, 0), minute hand
            // (1, 1), second hand (2, 2), dial (3, 6), weekday box (4, 8), day box (5, 9).
            var d: OverlayPaints? = null
            for (r in overlayPaints) {
                if (r.width == widgetWidth && r.height == widgetHeight) { d = r; break }
            }
            // Each base image is decoded once and kept. whiteDialBitmap is the dialBitmap field,
            // so dialWidth, dialHeight and computePosition measure the same image.
            whiteDialBitmap = whiteDialBitmap ?: BitmapFactory.decodeResource(context!!.resources, R.drawable.whitedial)
            whiteDialTopBitmap = whiteDialTopBitmap ?: BitmapFactory.decodeResource(context!!.resources, R.drawable.whitedial_t)
            blackDialBitmap = blackDialBitmap ?: BitmapFactory.decodeResource(context!!.resources, R.drawable.blackdial)
            blackDialTopBitmap = blackDialTopBitmap ?: BitmapFactory.decodeResource(context!!.resources, R.drawable.blackdial_t)
            // Any missing hand or box image reloads all of them. loadHandBitmaps also clears
            // handsScaled, so the fresh hands get scaled below.
            if (hourHandSource == null || minuteHandSource == null || secondHandSource == null || dayBoxBitmap == null || weekdayBoxBitmap == null) {
                loadHandBitmaps(context)
            }
            // A zero scale draws nothing and returns null. This also keeps Bitmap.createBitmap
            // from being asked for a zero-sized bitmap, which it rejects.
            if (zenteria.settings.scalePercent == 0) return null
            // Example: scalePercent 80 gives zoom 0.8.
            val zoom = zenteria.settings.scalePercent / 100f
            if (d == null) {
                // A failure anywhere while building the entry (font file, bitmap, scaling) clears
                // every cache through resetState and returns null for this call.
                try {
                    d = OverlayPaints()
                    d.width = widgetWidth
                    d.height = widgetHeight
                    // Every layer uses a canvas the size of the white dial times zoom, so the
                    // stacked ImageViews line up: a 600 px dial at zoom 0.8 gives 480 x 480.
                    // ARGB_4444 uses half the memory of ARGB_8888.
                    d.bitmap = Bitmap.createBitmap(
                        (whiteDialBitmap!!.width * zoom).toInt(), (whiteDialBitmap!!.height * zoom).toInt(),
                        Bitmap.Config.ARGB_4444
                    )
                    d.canvas = Canvas(d.bitmap!!)
                    d.iconPaint = Paint()
                    // fontType 0..4 pick built-in or bundled faces. Any other value loads the file
                    // named by fontFileName from app storage, and a failure there lands in the
                    // catch.
                    d.typeface = when (zenteria.settings.fontType) {
                        0 -> Typeface.DEFAULT
                        1 -> Typeface.DEFAULT_BOLD
                        2 -> Typeface.SERIF
                        3 -> Typeface.createFromAsset(context!!.assets, "fonts/BebasNeue.otf")
                        4 -> Typeface.DEFAULT
                        else -> Typeface.createFromFile(
                            File(context!!.filesDir.toString(), zenteria.settings.fontFileName)
                        )
                    }
                    // Text height is 20 dp times zoom, converted to pixels: zoom 0.8 gives 16 dp,
                    // which is 32 px at density 2.
                    val textPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20 * zoom, context!!.resources.displayMetrics).toInt()
                    d.iconPaint!!.textSize = textPx.toFloat()
                    d.iconPaint!!.textAlign = Paint.Align.CENTER
                    d.iconPaint!!.typeface = d.typeface
                    applyTextStyle(d)
                    d.borderPaint = Paint()
                    d.borderPaint!!.alpha = zenteria.settings.layerAlpha
                    // Each colour filter uses SRC_IN, which keeps the bitmap's alpha shape and
                    // paints it in one settings colour (alpha first in Color.argb). Entries 28..31
                    // tint the dial base in the customDialEnabled branch. Entries 24..27, 32..35
                    // and 36..39 tint the hour, minute and second hands when rotationEnabled picks
                    // those paints.
                    d.borderPaint!!.setColorFilter(
                        PorterDuffColorFilter(
                            Color.argb(
                                zenteria.settings.colorArray[28], zenteria.settings.colorArray[29],
                                zenteria.settings.colorArray[30], zenteria.settings.colorArray[31]
                            ), PorterDuff.Mode.SRC_IN
                        )
                    )
                    d.iconPaint!!.alpha = zenteria.settings.textAlpha
                    d.textPaint = Paint()
                    d.edgePaint = Paint()
                    d.fillPaint = Paint()
                    d.shadowPaint = Paint()
                    d.edgePaint!!.alpha = zenteria.settings.layerAlpha
                    d.textPaint!!.setColorFilter(
                        PorterDuffColorFilter(
                            Color.argb(
                                zenteria.settings.colorArray[24], zenteria.settings.colorArray[25],
                                zenteria.settings.colorArray[26], zenteria.settings.colorArray[27]
                            ), PorterDuff.Mode.SRC_IN
                        )
                    )
                    d.fillPaint!!.setColorFilter(
                        PorterDuffColorFilter(
                            Color.argb(
                                zenteria.settings.colorArray[32], zenteria.settings.colorArray[33],
                                zenteria.settings.colorArray[34], zenteria.settings.colorArray[35]
                            ), PorterDuff.Mode.SRC_IN
                        )
                    )
                    d.shadowPaint!!.setColorFilter(
                        PorterDuffColorFilter(
                            Color.argb(
                                zenteria.settings.colorArray[36], zenteria.settings.colorArray[37],
                                zenteria.settings.colorArray[38], zenteria.settings.colorArray[39]
                            ), PorterDuff.Mode.SRC_IN
                        )
                    )
                    // The hands are scaled by the width and height percents only once per load.
                    // Without handsScaled, every new cache entry would shrink the already scaled
                    // bitmaps again. Example: widthPercent 50 on a 40 px wide hand gives 20 px.
                    if (!handsScaled) {
                        hourHandSource = Bitmap.createScaledBitmap(
                            hourHandSource!!, (zenteria.settings.widthPercent * hourHandSource!!.width / 100f).toInt(),
                            (zenteria.settings.heightPercent * hourHandSource!!.height / 100f).toInt(), true
                        )
                        minuteHandSource = Bitmap.createScaledBitmap(
                            minuteHandSource!!, (zenteria.settings.widthPercent * minuteHandSource!!.width / 100f).toInt(),
                            (zenteria.settings.heightPercent * minuteHandSource!!.height / 100f).toInt(), true
                        )
                        secondHandSource = Bitmap.createScaledBitmap(
                            secondHandSource!!, (zenteria.settings.widthPercent * secondHandSource!!.width / 100f).toInt(),
                            (zenteria.settings.heightPercent * secondHandSource!!.height / 100f).toInt(), true
                        )
                        handsScaled = true
                    }
                    // The new entry is cached only after all its paints are set.
                    addPaints(d)
                } catch (e: Exception) { resetState(); return null }
            }
            // The cached canvas is reused every tick, so it is cleared to transparent before the
            // layer is redrawn.
            d.canvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // While a show time is set and animation is on, both hand paints follow a triangle
            // wave with a one-second period. Elapsed 250 ms gives progress 500 and alpha 127, 500
            // ms gives 1000 and alpha 255, and 750 ms gives 500 again.
            if (startTime != 0L && zenteria.settings.animationEnabled) {
                val elapsed = (System.currentTimeMillis() - startTime) % 1000
                var progress = (if (elapsed > 500) 1000 - elapsed else elapsed) * 2
                if (progress > 1000) {
                    progress = 1000L
                }
                val alpha = (progress / 1000f * 255f).toInt()
                d.iconPaint!!.alpha = alpha
                d.textPaint!!.alpha = alpha
            }
            // The matrix scales first; rotation and translation are then appended in the scaled
            // space.
            val matrix = Matrix().apply { postScale(zoom, zoom) }
            when (widgetWidth) {
                // Hour hand: rotated about its own centre, then moved so its centre sits on the
                // dial centre. Example: dial 600 px wide, hand 40 px wide, zoom 0.5 gives handX =
                // 300 - 20 = 280, a shift of 140 px, with the pivot 10 px in. With rotationEnabled
                // the tinted textPaint is used, otherwise the untinted iconPaint.
                0 -> {
                    if (zenteria.settings.rotationEnabled) {
                        val handX = whiteDialBitmap!!.width / 2 - hourHandBitmap!!.width / 2
                        val handY = whiteDialBitmap!!.height / 2 - hourHandBitmap!!.height / 2
                        matrix.postRotate(angle, hourHandBitmap!!.width / 2 * zoom, hourHandBitmap!!.height / 2 * zoom)
                        matrix.postTranslate(handX * zoom, handY * zoom)
                        d.canvas!!.drawBitmap(hourHandBitmap!!, matrix, d.textPaint)
                    } else {
                        val handX = whiteDialBitmap!!.width / 2 - hourHandBitmap!!.width / 2
                        val handY = whiteDialBitmap!!.height / 2 - hourHandBitmap!!.height / 2
                        matrix.postRotate(angle, hourHandBitmap!!.width / 2 * zoom, hourHandBitmap!!.height / 2 * zoom)
                        matrix.postTranslate(handX * zoom, handY * zoom)
                        d.canvas!!.drawBitmap(hourHandBitmap!!, matrix, d.iconPaint)
                    }
                }
                // Minute hand, placed the same way. It uses fillPaint (entries 32..35) when
                // rotationEnabled, otherwise iconPaint.
                1 -> {
                    if (zenteria.settings.rotationEnabled) {
                        val handX = whiteDialBitmap!!.width / 2 - minuteHandBitmap!!.width / 2
                        val handY = whiteDialBitmap!!.height / 2 - minuteHandBitmap!!.height / 2
                        matrix.postRotate(angle, minuteHandBitmap!!.width / 2 * zoom, minuteHandBitmap!!.height / 2 * zoom)
                        matrix.postTranslate(handX * zoom, handY * zoom)
                        d.canvas!!.drawBitmap(minuteHandBitmap!!, matrix, d.fillPaint)
                    } else {
                        val handX = whiteDialBitmap!!.width / 2 - minuteHandBitmap!!.width / 2
                        val handY = whiteDialBitmap!!.height / 2 - minuteHandBitmap!!.height / 2
                        matrix.postRotate(angle, minuteHandBitmap!!.width / 2 * zoom, minuteHandBitmap!!.height / 2 * zoom)
                        matrix.postTranslate(handX * zoom, handY * zoom)
                        d.canvas!!.drawBitmap(minuteHandBitmap!!, matrix, d.iconPaint)
                    }
                }
                // Second hand, placed the same way. It uses shadowPaint (entries 36..39) when
                // rotationEnabled, otherwise iconPaint.
                2 -> {
                    if (zenteria.settings.rotationEnabled) {
                        val handX = whiteDialBitmap!!.width / 2 - secondHandBitmap!!.width / 2
                        val handY = whiteDialBitmap!!.height / 2 - secondHandBitmap!!.height / 2
                        matrix.postRotate(angle, secondHandBitmap!!.width / 2 * zoom, secondHandBitmap!!.height / 2 * zoom)
                        matrix.postTranslate(handX * zoom, handY * zoom)
                        d.canvas!!.drawBitmap(secondHandBitmap!!, matrix, d.shadowPaint)
                    } else {
                        val handX = whiteDialBitmap!!.width / 2 - secondHandBitmap!!.width / 2
                        val handY = whiteDialBitmap!!.height / 2 - secondHandBitmap!!.height / 2
                        matrix.postRotate(angle, secondHandBitmap!!.width / 2 * zoom, secondHandBitmap!!.height / 2 * zoom)
                        matrix.postTranslate(handX * zoom, handY * zoom)
                        d.canvas!!.drawBitmap(secondHandBitmap!!, matrix, d.iconPaint)
                    }
                }
                // Dial layer. With customDialEnabled, the base is tinted through borderPaint and a
                // top image is laid over it with edgePaint. dialStyle 0 and 1 pick built-in
                // images; any other value picks a PNG from app storage, with a separate file used
                // in lock-screen mode.
                3 -> {
                    if (zenteria.settings.customDialEnabled) {
                        when (zenteria.settings.dialStyle) {
                            0 -> {
                                d.canvas!!.drawBitmap(whiteDialBitmap!!, matrix, d.borderPaint)
                                d.canvas!!.drawBitmap(whiteDialTopBitmap!!, matrix, d.edgePaint)
                            }
                            1 -> {
                                blackDialBitmap = blackDialBitmap ?: BitmapFactory.decodeResource(
                                    context!!.resources, R.drawable.whitedial
                                )
                                blackDialTopBitmap = blackDialTopBitmap ?: BitmapFactory.decodeResource(
                                    context!!.resources, R.drawable.whitedial_t
                                )
                                d.canvas!!.drawBitmap(blackDialBitmap!!, matrix, d.borderPaint)
                                d.canvas!!.drawBitmap(blackDialTopBitmap!!, matrix, d.edgePaint)
                            }
                            else -> {
                                // decodeFile returns null for an unreadable file, which then fails
                                // at custom.width. That exception is caught and the layer stays
                                // empty for this tick.
                                try {
                                    val customFile = if (isLockScreen())
                                        File(context!!.filesDir.toString(), "okdial1_lockscreen.png")
                                    else
                                        File(context!!.filesDir.toString(), "okdial1.png")
                                    // Without the file, the white dial is drawn instead.
                                    if (customFile.exists()) {
                                        val custom = BitmapFactory.decodeFile(customFile.absolutePath)
                                        // The custom PNG is stretched to the white dial's size on
                                        // top of zoom: a 300 px file against a 600 px dial at zoom
                                        // 1 is drawn at 2x, filling the canvas.
                                        matrix.postScale(
                                            whiteDialBitmap!!.width.toFloat() / custom.width,
                                            whiteDialBitmap!!.height.toFloat() / custom.height
                                        )
                                        d.canvas!!.drawBitmap(custom, matrix, d.borderPaint)
                                    } else {
                                        d.canvas!!.drawBitmap(whiteDialBitmap!!, matrix, d.borderPaint)
                                    }
                                } catch (e: Exception) { /* custom dial could not be drawn; skip */ }
                            }
                        }
                    } else {
                        // Without customDialEnabled only the untinted base is drawn, through
                        // edgePaint; iconPaint's alpha follows currentAlpha first.
                        d.iconPaint!!.alpha = getAccelerationY()
                        when (zenteria.settings.dialStyle) {
                            0 -> d.canvas!!.drawBitmap(whiteDialBitmap!!, matrix, d.edgePaint)
                            1 -> {
                                blackDialBitmap = blackDialBitmap ?: BitmapFactory.decodeResource(
                                    context!!.resources, R.drawable.whitedial
                                )
                                d.canvas!!.drawBitmap(blackDialBitmap!!, matrix, d.edgePaint)
                            }
                            else -> {
                                try {
                                    val customFile = if (isLockScreen())
                                        File(context!!.filesDir.toString(), "okdial1_lockscreen.png")
                                    else
                                        File(context!!.filesDir.toString(), "okdial1.png")
                                    if (customFile.exists()) {
                                        val custom = BitmapFactory.decodeFile(customFile.absolutePath)
                                        matrix.postScale(
                                            whiteDialBitmap!!.width.toFloat() / custom.width,
                                            whiteDialBitmap!!.height.toFloat() / custom.height
                                        )
                                        d.canvas!!.drawBitmap(custom, matrix, d.edgePaint)
                                    } else {
                                        d.canvas!!.drawBitmap(whiteDialBitmap!!, matrix, d.edgePaint)
                                    }
                                } catch (e: Exception) { /* custom dial could not be drawn; skip */ }
                            }
                        }
                    }
                }
                // Weekday box. Its size and position come from settings on a 0..255 scale.
                // weekAlpha 255 draws the box and 20 dp text at full size, and weekOffsetX 128 on
                // a 480 px canvas puts the box's left edge at 240 px.
                4 -> {
                    val scale = zenteria.settings.weekAlpha / 255f
                    val weekTextPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20 * scale, context!!.resources.displayMetrics).toInt()
                    d.iconPaint!!.textSize = weekTextPx.toFloat()
                    val weekX = (d.bitmap!!.width * (zenteria.settings.weekOffsetX / 255f)).toInt()
                    val weekY = (d.bitmap!!.height * (zenteria.settings.weekOffsetY / 255f)).toInt()
                    // Without the English flag, the default locale's abbreviation is used. A name
                    // shorter than three characters gets a leading space.
                    val weekFmt = if (zenteria.settings.useEnglishLocale)
                        SimpleDateFormat("EEE", Locale.ENGLISH) else SimpleDateFormat("EEE")
                    var weekText = weekFmt.format(displayTime())
                    if (weekText.length < 3) weekText = " $weekText"
                    val shape = Path()
                    shape.addRect(
                        RectF(
                            weekX.toFloat(), weekY.toFloat(),
                            weekX + weekdayBoxBitmap!!.width * scale,
                            weekY + weekdayBoxBitmap!!.height * scale
                        ),
                        Path.Direction.CCW
                    )
                    // The box is filled with entries 40..43 and outlined 2 px wide with 44..47.
                    // The text is drawn in 48..51 at 46% across and 80% down the box.
                    d.iconPaint!!.color = Color.argb(
                        zenteria.settings.colorArray[40], zenteria.settings.colorArray[41],
                        zenteria.settings.colorArray[42], zenteria.settings.colorArray[43]
                    )
                    d.canvas!!.drawPath(shape, d.iconPaint!!)
                    d.iconPaint!!.strokeWidth = 1f
                    d.iconPaint!!.color = Color.argb(
                        zenteria.settings.colorArray[44], zenteria.settings.colorArray[45],
                        zenteria.settings.colorArray[46], zenteria.settings.colorArray[47]
                    )
                    d.iconPaint!!.strokeWidth = 2f
                    d.iconPaint!!.style = Paint.Style.STROKE
                    d.canvas!!.drawPath(shape, d.iconPaint!!)
                    // The style goes back to FILL because iconPaint is kept in the cache and
                    // reused for the text and on the next tick.
                    d.iconPaint!!.style = Paint.Style.FILL
                    d.iconPaint!!.color = Color.argb(
                        zenteria.settings.colorArray[48], zenteria.settings.colorArray[49],
                        zenteria.settings.colorArray[50], zenteria.settings.colorArray[51]
                    )
                    d.canvas!!.drawText(
                        weekText,
                        (weekX + weekdayBoxBitmap!!.width * scale.toDouble() * 0.46).toFloat(),
                        (weekY + weekdayBoxBitmap!!.height * scale.toDouble() * 0.8).toFloat(),
                        d.iconPaint!!
                    )
                }
                // Day-of-month box, laid out like the weekday box from textAlphaRaw and the day
                // offsets. Colours 52..55 fill it, 56..59 outline it and 60..63 draw the text,
                // centred at 50% across. "d" gives the day without padding, e.g. "7".
                5 -> {
                    val scale = zenteria.settings.textAlphaRaw / 255f
                    val dayTextPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20 * scale, context!!.resources.displayMetrics).toInt()
                    d.iconPaint!!.textSize = dayTextPx.toFloat()
                    val dayX = (d.bitmap!!.width * (zenteria.settings.dayOffsetX / 255f)).toInt()
                    val dayY = (d.bitmap!!.height * (zenteria.settings.dayOffsetY / 255f)).toInt()
                    val dayFmt = if (zenteria.settings.useEnglishLocale)
                        SimpleDateFormat("d", Locale.ENGLISH) else SimpleDateFormat("d")
                    val dayText = dayFmt.format(displayTime())
                    val shape = Path()
                    shape.addRect(
                        RectF(
                            dayX.toFloat(), dayY.toFloat(),
                            dayX + dayBoxBitmap!!.width * scale,
                            dayY + dayBoxBitmap!!.height * scale
                        ),
                        Path.Direction.CCW
                    )
                    d.iconPaint!!.color = Color.argb(
                        zenteria.settings.colorArray[52], zenteria.settings.colorArray[53],
                        zenteria.settings.colorArray[54], zenteria.settings.colorArray[55]
                    )
                    d.canvas!!.drawPath(shape, d.iconPaint!!)
                    d.iconPaint!!.strokeWidth = 1f
                    d.iconPaint!!.color = Color.argb(
                        zenteria.settings.colorArray[56], zenteria.settings.colorArray[57],
                        zenteria.settings.colorArray[58], zenteria.settings.colorArray[59]
                    )
                    d.iconPaint!!.strokeWidth = 2f
                    d.iconPaint!!.style = Paint.Style.STROKE
                    d.canvas!!.drawPath(shape, d.iconPaint!!)
                    d.iconPaint!!.style = Paint.Style.FILL
                    d.iconPaint!!.color = Color.argb(
                        zenteria.settings.colorArray[60], zenteria.settings.colorArray[61],
                        zenteria.settings.colorArray[62], zenteria.settings.colorArray[63]
                    )
                    d.canvas!!.drawText(
                        dayText,
                        (dayX + dayBoxBitmap!!.width * scale.toDouble() * 0.5).toFloat(),
                        (dayY + dayBoxBitmap!!.height * scale.toDouble() * 0.8).toFloat(),
                        d.iconPaint!!
                    )
                }
            }
            // Returns the cached bitmap itself, so every call for the same layer hands out the
            // same object, redrawn in place.
            return d.bitmap
        }


    /**
     * Replaces the first cached entry with the same height (the renderDial key) and appends the
     * new one, so each key keeps one entry. The old bitmap reference is dropped first, and any
     * exception is swallowed.
     */
    private fun addPaints(paints: OverlayPaints?) {
        if (paints != null) {
            try {
                val iterator = overlayPaints.iterator()
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    if (item.height == paints.height) {
                        item.bitmap = null
                        iterator.remove()
                        break
                    }
                }
                overlayPaints.add(paints)
            }
            catch (exception: Exception) {
            }
        }
    }

    /**
     * Builds the broadcast for one notification button. The view id is the request code, so each
     * button gets its own PendingIntent. The action carries the index, and nType tells
     * switchButtonListener which button fired. Example: R.id.mybutton with index -2 and nType 2
     * gives action "okopenthedoor-2".
     */
    private fun createSwitchIntent(context: Context, viewId: Int, index: Int, nType: Int): PendingIntent {
        val intent = Intent(context, switchButtonListener::class.java)
        intent.action = "okopenthedoor" + index.toString()
        intent.putExtra("viewId", viewId)
        intent.putExtra("nType", nType)
        return PendingIntent.getBroadcast(
            context, viewId, intent,
            ClockWidgetProvider.getPendingIntentFlag()
        )
    }

    /**
     * Loads the saved settings once. Nothing happens when they are already loaded or the service
     * context is gone.
     */
    private fun loadSavedState() {
        if (zenteria.isLoaded)
            return
        if (m_Context == null)
            return
        zenteria.reloadState(m_Context!!)
    }

    /**
     * Empties drawAlarmIcon's cache, dropping each entry's bitmap first.
     */
    private fun clearCanvasItems() {
        for (item in clockItems) {
            item.bitmap = null
        }
        clockItems.clear()
    }

    /**
     * Width of the white dial scaled by the dialSize percent: a 600 px dial at 75 gives 450. The
     * image is decoded on first use and shared with renderDial.
     */
    private fun dialWidth(): Int {
        val size = zenteria.settings.dialSize
        val scale = size.toFloat() / 100f
        if (dialBitmap == null) {
            dialBitmap = BitmapFactory.decodeResource(
                m_Context!!.getResources(),
                R.drawable.whitedial
            )
            return (dialBitmap!!.width.toFloat() * scale).toInt()
        }
        return (dialBitmap!!.width.toFloat() * scale).toInt()
    }

    /**
     * Size from the overlaySize percent of the white dial. buildOverlays uses it for both sides of
     * the clock window, so a 600 px dial at 50 gives a 300 x 300 window.
     */
    private fun dialHeight(): Int {
        val size = zenteria.settings.overlaySize
        val scale = size.toFloat() / 100f
        if (dialBitmap == null) {
            dialBitmap = BitmapFactory.decodeResource(
                m_Context!!.getResources(),
                R.drawable.whitedial
            )
            return (dialBitmap!!
                .width.toFloat() * scale).toInt()
        }
        return (dialBitmap!!
            .width.toFloat() * scale).toInt()
    }

    /**
     * Resolves the white dial's resource id by name at run time; getIdentifier returns 0 when no
     * such drawable exists.
     */
    private fun whiteDialId(context: Context): Int {
        val res = context.getResources()
        val id = context.getPackageName()
        return res.getIdentifier("whitedial", "drawable", id)
    }

    /**
     * currentAlpha on a 0..1 scale for View.alpha: 255 gives 1.0 and 128 about 0.5.
     */
    private fun alphaFraction(): Float {
        val alpha = currentAlpha()
        return alpha.toFloat() / 255f
    }

    /**
     * Blinking uses the same one-second triangle wave as renderDial, measured from the
     * lastShowTime moment. Without blinking, or before any show time is set, the fixed clockAlpha
     * setting applies.
     */
    private fun currentAlpha(): Int {
        // While blinking, the alpha ramps up and down once per second
        if (lastChange != 0L
            && zenteria.settings.isBlinking
        ) {
            // Example: 1250 ms after the change, 1250 % 1000 = 250, doubled to 500, so alpha is
            // 500 / 1000 * 255 = 127.
            var l = (System.currentTimeMillis() - lastChange) % 1000
            if (l > 500)
                l = 1000 - l
            l *= 2
            if (l > 1000)
                l = 1000
            val f = l.toFloat()
            return (f / 1000f * 255f).toInt()
        }
        return zenteria.settings.clockAlpha
    }

    /**
     * Turns a stored 0..200 position into the pixel centre used for every window and leaves it in
     * dragStartX and dragStartY. With fromSettings, the setting pair is chosen by mode: drag mode,
     * the alternate pair while in lock-screen mode, or the normal pair. Otherwise the last
     * position from updatePosition is used.
     */
    private fun computePosition(context: Context, fromSettings: Boolean) {
        if (dialBitmap == null) {
            dialBitmap = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.whitedial
            )
        }
        // Positions are stored on a 0..200 scale
        var posX: Int
        var posY: Int
        if (fromSettings) {
            if (zenteria.settings.isDragMode) {
                posX = zenteria.settings.dragPosX
                posY = zenteria.settings.dragPosY
            } else if (zenteria.settings.isAltPosition
                && isDialVisible
            ) {
                posX = zenteria.settings.altPosX
                posY = zenteria.settings.altPosY
            } else {
                posX = zenteria.settings.posX
                posY = zenteria.settings.posY
            }
        } else {
            posX = dialOffsetX.toInt()
            posY = dialOffsetY.toInt()
        }
        // In lock-screen mode, outside drag mode, the position shifts by a random amount in [-r/2,
        // r/2): jitterRange 10 adds nextInt(10) - 5, i.e. -5..4. The > 0 check also keeps nextInt
        // from being called with 0, which it rejects.
        if (zenteria.settings.jitterRange > 0
            && isLockScreen()
            && !zenteria.settings.isDragMode
        ) {
            posX += random.nextInt(zenteria.settings.jitterRange) - zenteria.settings.jitterRange / 2
            posY += random.nextInt(zenteria.settings.jitterRange) - zenteria.settings.jitterRange / 2
        }
        // Clamping happens after the jitter, so a jittered position never leaves the area.
        if (posX > 200) {
            posX = 200
        } else if (posX < 0) {
            posX = 0
        }
        if (posY > 200) {
            posY = 200
        } else if (posY < 0) {
            posY = 0
        }
        // posX 100 with an area 1080 wide gives 100/200*1080 = 540 px.
        val pixelX = (posX.toFloat() / 200f * getAreaWidth().toFloat()).toInt()
        val pixelY = (posY.toFloat() / 200f * getAreaHeight().toFloat()).toInt()
        val bitmapOffset = dialBitmap!!.width * 0
        val x: Int
        val offsetY: Int
        if (fromSettings) {
            if (zenteria.settings.isDragMode) {
                x = pixelX - (200 - (200 - zenteria.settings.dragPosX)) * bitmapOffset / 200
                offsetY = zenteria.settings.dragPosY
            } else if (zenteria.settings.isAltPosition
                && isDialVisible
            ) {
                x = pixelX - (200 - (200 - zenteria.settings.altPosX)) * bitmapOffset / 200
                offsetY = zenteria.settings.altPosY
            } else {
                x = pixelX - (200 - (200 - zenteria.settings.posX)) * bitmapOffset / 200
                offsetY = zenteria.settings.posY
            }
        } else {
            x = pixelX - (200 - (200 - dialOffsetX.toInt())) * bitmapOffset / 200
            offsetY = dialOffsetY.toInt()
        }
        val y = pixelY - bitmapOffset * (200 - (200 - offsetY)) / 200
        // Read by updateClockView, updateIconView and updateLockViews, and by refreshBackground
        // when the aspect ratio changes.
        dragStartX = x
        dragStartY = y
    }
    /**
     * Flips lockMode between 0 and any other value, counts the toggle, then rebuilds the windows.
     * On Android 6 and later without write-settings permission, it opens the zenteria activity
     * with bPermission and stops there. The flipped mode and the count are already stored by that
     * point.
     */
    private fun toggleLockMode(context: Context) {
        if (zenteria.settings.lockMode == 0)
            zenteria.settings.lockMode = 1
        else
            zenteria.settings.lockMode = 0
        zenteria.applyFlagTwo(true)
        zenteria.toggleCount = zenteria.toggleCount + 1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            val intent = Intent()
            intent.setClass(m_Context!!, zenteria::class.java)
            intent.putExtra("bPermission", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            m_Context!!.startActivity(intent)
            return
        }
        updateTextLayout()
        ClockWidgetProvider.refreshEnabled = true
        restartLockService(m_Context!!, -2)
        rebuildViews(context)
        // Recording the show time starts the blink phase used by currentAlpha and renderDial.
        lastShowTime = System.currentTimeMillis()
    }

    /**
     * One touch handler for the clock window and panels, driven by pendingTimeout: 0 is idle, a
     * positive value is when the press began, and -1 means this gesture already triggered a swipe.
     * A press held over 200 ms and then moved drags the clock. A quicker swipe in drag mode hides
     * the clock or toggles lock mode. A release after more than 200 ms calls disableAll, and only
     * that release returns true.
     */
    private fun handleTouch(
        action: Int,
        view: View?,
        event: MotionEvent?
    ): Boolean {
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                // Other actions such as CANCEL end here, as do a consumed swipe (-1) and the
                // paused state.
                if (action != MotionEvent.ACTION_MOVE || pendingTimeout == -1L || isPaused)
                    return false
                // A move with no recorded press starts the timing now, as a DOWN would.
                if (pendingTimeout == 0L) {
                    pendingTimeout = System.currentTimeMillis()
                    return false
                }
                // Moves less than 500 ms after the last release fall through to the end, which
                // sets lastHideTime to now. A steady stream of moves right after a release
                // therefore stays blocked until a 500 ms gap.
                val sinceUp = System.currentTimeMillis() - lastHideTime
                val minInterval: Long = 500
                if (sinceUp >= minInterval) {
                    // Held for more than 200 ms, so the clock follows the finger.
                    if (System.currentTimeMillis() - pendingTimeout > 200) {
                        setDirty(false)
                        if (zenteria.settings.isPositionLocked)
                            return false
                        // First move of this drag: the position is set from the down point before
                        // the finger's current point is used.
                        if (isDragging) {
                            isDragging = false
                            updatePosition(touchDownX, touchDownY, true)
                            computePosition(m_Context!!, true)
                            val left = -getAreaWidth() / 2.0f + dragStartX
                            val top = -getAreaHeight() / 2.0f + dragStartY
                            dragOffsetX = dragOffsetX - left
                            dragOffsetY = dragOffsetY - top
                        }
                        val rawX = event!!.getRawX()
                        val rawY = event.getRawY()
                        val dx = Math.abs(touchDownX - rawX)
                        val slop = 20f
                        // Within the 20 px slop, the drag starts only after the press has lasted
                        // 500 ms. Moving beyond the slop starts it at once and clears isMoved.
                        if (dx < slop && Math.abs(touchDownY - rawY) < slop) {
                            if (System.currentTimeMillis() - pendingTimeout < minInterval)
                                return false
                        } else
                            isMoved = false
                        // The new 0..200 position is saved in settings, converted back to pixels,
                        // and every window is moved there.
                        updatePosition(rawX, rawY, true)
                        computePosition(m_Context!!, true)
                        updateIconView(dragStartX, dragStartY)
                        updateClockView(dragStartX, dragStartY)
                        updateLockViews(dragStartX, dragStartY)
                        return false
                    }
                    val rawX = event!!.getRawX()
                    val rawY = event.getRawY()
                    val dx = Math.abs(touchDownX - rawX)
                    val slop = 20f
                    // A quick press must move more than 20 px along at least one axis to count as
                    // a swipe.
                    if (!(dx > slop) && !(Math.abs(touchDownY - rawY) > slop))
                        return false
                    if (zenteria.settings.isDragMode) {
                        // In drag mode the swipe only acts when the clock's stored position lies
                        // within a quarter of the drag size from an edge. Example: dragWidth 40
                        // gives a margin of 10, so dragPosX must be <= 10 or >= 190 (or the same
                        // for Y with dragHeight).
                        if (!(zenteria.settings.dragPosX <= zenteria.settings.dragWidth / 4.0f)) {
                            val posX = zenteria.settings.dragPosX.toFloat()
                            val limit = 200f
                            if (!(posX >= limit - zenteria.settings.dragWidth / 4.0f)
                                && !(zenteria.settings.dragPosY <= zenteria.settings.dragHeight / 4.0f)
                                && !(zenteria.settings.dragPosY >= limit - zenteria.settings.dragHeight / 4.0f)
                            ) {
                                return false
                            }
                        }
                        // The swipe either toggles lock mode, or hides the clock and rebuilds the
                        // windows.
                        if (zenteria.settings.isToggleMode) {
                            toggleLockMode(m_Context!!)
                        } else {
                            zenteria.settings.showing = false
                            refreshOverlays()
                            if (zenteria.settings.isFontWatch
                                && zenteria.settings.containsFont(lastFontPath)
                            )
                                zenteria.applyFlagTwo(true)
                        }
                        // Marks the gesture as used, so later moves are ignored until the next
                        // DOWN.
                        pendingTimeout = -1L
                    }
                    return false
                }
            } else {
                // Released after a press of more than 200 ms, including after a drag: everything
                // is disabled and the release is consumed.
                if (pendingTimeout > 0L && System.currentTimeMillis() - pendingTimeout > 200) {
                    disableAll()
                    pendingTimeout = 0L
                    lastHideTime = 0L
                    return true
                }
                // A release with no recorded press is ignored.
                if (pendingTimeout == 0L)
                    return false
                pendingTimeout = 0L
            }
            // A quick release, or one after a swipe, resets the press and records the release time
            // that later moves check.
            lastHideTime = System.currentTimeMillis()
            return false
        }
        // A fresh press shows the clock (isHidden false writes the showing setting) and starts
        // timing. A DOWN while a press is already being timed keeps the earlier start.
        if (pendingTimeout == 0L || pendingTimeout == -1L) {
            pendingTimeout = System.currentTimeMillis()
            isMoved = true
            isHidden = false
        }
        touchDownX = event!!.getRawX()
        touchDownY = event.getRawY()
        isDragging = true
        return false
    }

    /**
     * Creates the clock window and four panel windows once. It returns early while the clock
     * layout exists, so the call from every tick is cheap after the first build. With the screen
     * off it removes everything instead, and without overlay permission on Android 6 and later
     * nothing is added.
     */
    @SuppressLint("ClickableViewAccessibility", "InflateParams", "NewApi")
    private fun buildOverlays() {
        if (m_Context == null)
            return
        val context = m_Context!!
        prepareOverlay(context)
        if (clockLayout != null)
            return
        if (!isScreenOn()) {
            removeOverlays(true)
            return
        }
        // Not focusable, so key input stays with the app underneath.
        val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(
                m_Context
            )
        ) {
            val size = dialHeight()
            // Uses TYPE_APPLICATION_OVERLAY on Android 8 and later and TYPE_PHONE on older
            // versions.
            val params = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams(
                    size,
                    size,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    flags,
                    PixelFormat.TRANSLUCENT
                )
            } else {
                WindowManager.LayoutParams(
                    size,
                    size,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    flags, PixelFormat.TRANSLUCENT
                )
            }
            val wm = m_Context!!
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // With false, only the bitmap caches are cleared; the windows stay.
            removeOverlays(false)
            // Each panel is added at its creation as its own overlay window, of the clock
            // window's type and flags, sized to its content.
            fun addPanelWindow(panel: ControlHandle?) =
                wm.addView(panel!!.frame, WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, params.type, flags,
                    PixelFormat.TRANSLUCENT
                ))
            // Panels are created only when missing. The clock panel (secondaryPanel), the primary
            // panel and the active panel take the shared touch listener; the tertiary panel does
            // not.
            if (primaryPanel == null) {
                primaryPanel = OverlayView(m_Context!!)
                primaryPanel!!.selected = true
                primaryPanel!!.frame.setBackgroundColor(Color.TRANSPARENT)
                primaryPanel!!.setKindAndSub(35, -1)
                primaryPanel!!.frame
                    .setOnTouchListener(layoutTouchListener)
                addPanelWindow(primaryPanel)
            }
            if (secondaryPanel == null) {
                secondaryPanel = OverlayView(m_Context!!)
                val textView: TextView
                val textSize: Float
                // The label size shrinks with its length: dialSize 20 gives 24 dp for fewer than
                // three characters, 22 for three and 20 for more.
                if (secondaryPanel!!.titleView.getText().length < 3) {
                    textView = secondaryPanel!!.titleView
                    textSize = zenteria.settings.dialSize * 1.2f
                } else {
                    val baseSize: Float
                    val reduction: Float
                    if (secondaryPanel!!.titleView.getText().length < 4) {
                        textView = secondaryPanel!!.titleView
                        baseSize = zenteria.settings.dialSize * 1.2f
                        reduction = 2f
                    } else {
                        textView = secondaryPanel!!.titleView
                        baseSize = zenteria.settings.dialSize * 1.2f
                        reduction = 4f
                    }
                    textSize = baseSize - reduction
                }
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
                // updateTextLayout runs updateTimeoutLabel, which reads secondaryPanel through
                // clockOverlay; that field is set just above.
                updateTextLayout()
                secondaryPanel!!.selected = true
                secondaryPanel!!.frame.setBackgroundColor(Color.TRANSPARENT)
                secondaryPanel!!.setKindAndSub(33, -1)
                secondaryPanel!!.frame
                    .setOnTouchListener(layoutTouchListener)
                addPanelWindow(secondaryPanel)
            }
            if (tertiaryPanel == null) {
                tertiaryPanel = OverlayView(m_Context!!)
                tertiaryPanel!!.selected = true
                tertiaryPanel!!.setKindAndSub(35, -1)
                addPanelWindow(tertiaryPanel)
            }
            if (activePanel == null) {
                activePanel = OverlayView(m_Context!!)
                activePanel!!.frame.setBackgroundColor(Color.TRANSPARENT)
                activePanel!!.setKindAndSub(33, -1)
                activePanel!!.frame
                    .setOnTouchListener(layoutTouchListener)
                addPanelWindow(activePanel)
            }
            val pkg = m_Context!!.getPackageName()
            // A fresh RemoteViews is made on each build; updateAnalogClock and updateDial push the
            // layer bitmaps into it.
            remoteViews = RemoteViews(
                pkg,
                R.layout.widget_layout_analogdigital
            )
            if (clockLayout != null) {
                val wm2 = m_Context!!
                    .getSystemService(Context.WINDOW_SERVICE) as WindowManager
                wm2.removeView(clockLayout)
                clockLayout = null
            }
            clockLayout = LinearLayout(m_Context)
            // Hidden while elapsedTime is set, which updateLockState does when the lock screen is
            // left.
            if (elapsedTime != 0L)
                clockLayout!!.visibility = View.INVISIBLE
            val inflater = m_Context!!
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater
                .inflate(R.layout.widget_layout_analog, null) as LinearLayout
            clockLayout!!
                .addView(layout)
            // When the fullscreen activity is showing, the clock goes into its layout. Those
            // layout params are not WindowManager params, so moveWindow leaves the clock where the
            // layout puts it.
            if (isFullscreenShown()) {
                val fsLayout =
                    CAlwaysclockFullscreen.fullscreenLayout!!
                fsLayout.addView(clockLayout)
            } else {
                wm.addView(clockLayout, params)
            }
            // All windows are centred on the same computed point.
            computePosition(context, true)
            updateClockView(dragStartX, dragStartY)
            updateIconView(dragStartX, dragStartY)
            updateLockViews(dragStartX, dragStartY)
            clockLayout!!
                .setOnTouchListener(layoutTouchListener)
            refreshBackground()
            refreshClock(false)
            ClockWidgetProvider.refreshClock(
                m_Context,
                AppWidgetManager.getInstance(m_Context)
            )
            refreshWidget(m_Context!!)
            // updateVisibility decides which of the new windows end up visible.
            updateVisibility(zenteria.settings.isAlwaysOn, false)
        }
    }

        private var layoutWidth = 0
        private var lastTouchTime = 0L
        private var layoutHeight = 0
        private var downX = 0f
        private var downY = 0f
        private var moveX = 0f

        @SuppressLint("StaticFieldLeak")
        private var timeOverlay: zenteria.OverlayView? = null
        private var moveY = 0f
        private var uiHandler: Handler? = null
        private var startPosX = 0f
        private var startPosY = 0f

        @SuppressLint("StaticFieldLeak")
        private var labelOverlay: zenteria.OverlayView? = null
        private var lastPosX = 0f
        private var lastPosY = 0f
        private var isDragging = false
        private var isLongPress = false
        private var lastClickTime = 0L
        private var sensorRegistered = false
        private var displayWidth = 0
        private var displayHeight = 0
        private var lastUpdateTime = 0L
        private val widgetView get() = remoteViews

        private var dayBitmap: Bitmap? = null
        private var lastTapTime = 0L
        private var clickCount = 0
        private var retryCount = 0
        private var screenState = 0
        private var touchScale = 0f
        private var overlayAdded = false
        private var lastRefreshTime = 0L
        private var clockHandler: Handler? = null
        /**
         * This alias and the others like it put a JvmName on the setter. Without it, the property
         * setter would have the same JVM signature as the explicit setServiceRunning function.
         */
        @set:JvmName("aliasSetServiceRunning") private var serviceRunning: Boolean get() = isRunning; set(value) { isRunning = value }
        private var firstRun = true
        private var moveInterval = 25L
        private var scaleFactor = 1.0f
        private var lastDay = -1
        private var lastDate = -1
        private var canShow = true
        private var lastBatteryLevel = -1
        private var lastTimeText = ""
        /**
         * lockActive and lockScreen are one field, so setScreenLocked and setLockScreen write the
         * same flag that isLockScreen reads.
         */
        private var lockActive: Boolean get() = lockScreen; set(value) { lockScreen = value }

        /**
         * Clamps a raw screen point to the area and stores it on the 0..200 scale: x = 540 on a
         * 1080 px wide area gives 100. With persist, the value also goes into one settings pair:
         * the clock-layout pair in that mode, then the alternate pair in lock-screen mode,
         * otherwise the normal pair.
         */
        private fun updatePosition(x: Float, y: Float, persist: Boolean) {
            var px = x
            var py = y
            if (px > getAreaWidth()) px = getAreaWidth().toFloat() else if (px < 0) px = 0f
            if (py > getAreaHeight()) py = getAreaHeight().toFloat() else if (py < 0) py = 0f
            posX = px / getAreaWidth() * 200f
            posY = py / getAreaHeight() * 200f

            if (persist) {
                if (zenteria.settings.useClockLayout()) {
                    zenteria.settings.setClockLayoutX((px / getAreaWidth() * 200f).toInt())
                    zenteria.settings.setClockLayoutY((py / getAreaHeight() * 200f).toInt())
                } else if (zenteria.settings.useAlternatePosition() && isEnabled()) {
                    zenteria.settings.setAlternateX((px / getAreaWidth() * 200f).toInt())
                    zenteria.settings.setAlternateY((py / getAreaHeight() * 200f).toInt())
                } else {
                    zenteria.settings.setPositionX((px / getAreaWidth() * 200f).toInt())
                    zenteria.settings.setPositionY((py / getAreaHeight() * 200f).toInt())
                }
            }
        }

        /**
         * Returns pendingTimeout as handleTouch keeps it: 0 idle, -1 after a swipe, otherwise the
         * press start in ms.
         */
        fun getPressTime(): Long = pendingTimeout

        fun setDelayMs(value: Long) {
            delayMs = value
        }

        /**
         * Asks every AfterminWidgetProvider instance to update, through an explicit
         * APPWIDGET_UPDATE broadcast listing all its ids. forceRedraw is set before the broadcast
         * is sent.
         */
        fun refreshWidget(ca: Context) {
            val updateIntent = Intent(ca, AfterminWidgetProvider::class.java)
            updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            updateIntent.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(ca)
                    .getAppWidgetIds(ComponentName(ca, AfterminWidgetProvider::class.java))
            )
            AfterminWidgetProvider.forceRedraw = true
            ca.sendBroadcast(updateIntent)
        }

        fun getReleaseTime(): Long = lastHideTime

        fun setAnimationStep(value: Int) {
            animationStep = value
        }

        /**
         * Hides all five views, then shows those the current state allows. It does nothing until
         * the context, the clock layout and both optional panels exist. While the lock timer runs
         * (delayMs set, timerValue 0) everything stays hidden, and startLockTimer creates exactly
         * that state.
         */
        fun updateVisibility(showOptional: Boolean, resetDial: Boolean) {
            if (getServiceContext() == null) return
            if (getClockLayout() == null) return
            if (firstOptionalOverlay == null) return
            if (secondOptionalOverlay == null) return
            if (getClockLayout() != null) getClockLayout()!!.visibility = View.GONE
            if (clockOverlay != null) clockOverlay!!.setOverlayVisibility(View.GONE)
            if (secondaryOverlay != null) secondaryOverlay!!.setOverlayVisibility(View.GONE)
            if (firstOptionalOverlay != null) firstOptionalOverlay!!.setOverlayVisibility(View.GONE)
            if (secondOptionalOverlay != null) secondOptionalOverlay!!.setOverlayVisibility(View.GONE)
            if (getTimerEnd() == 0L && getTimerStart() != 0L) return
            // Views are shown only when the locked flag is off and either the timer has an end
            // value or no timer was started.
            if (!isFakeLock() && (getTimerEnd() != 0L || !isTimerArmed())) {
                if (clockOverlay != null) clockOverlay!!.setOverlayVisibility(View.VISIBLE)
                // The primary panel shows unless clock-layout mode is on.
                if (!zenteria.settings.useClockLayout()) {
                    if (secondaryOverlay != null) secondaryOverlay!!.setOverlayVisibility(View.VISIBLE)
                } else if (secondaryOverlay != null) {
                    secondaryOverlay!!.setOverlayVisibility(View.GONE)
                }

                // With hideWhenEnabled in lock-screen mode, only the clock and primary panels
                // stay.
                if (zenteria.settings.hideWhenEnabled() && isEnabled()) return
                // Outside clock-layout mode the clock layout itself stays hidden. showOptional
                // adds the two optional panels and picks mode 38 instead of 33 for the clock
                // panel.
                if (!zenteria.settings.useClockLayout()) {
                    if (showOptional) {
                        secondOptionalOverlay!!.setOverlayVisibility(View.VISIBLE)
                        firstOptionalOverlay!!.setOverlayVisibility(View.VISIBLE)
                        applyColors(getServiceContext()!!)
                        clockOverlay!!.setMode(38, -1)
                    } else {
                        applyColors(getServiceContext()!!)
                        clockOverlay!!.setMode(33, -1)
                    }
                    refreshBackground()
                } else {
                    // In clock-layout mode the clock layout shows unless the user has hidden the
                    // clock. With resetDial, a set dialReady flag is cleared and lastHourIndex
                    // goes back to -1.
                    if (!isAdjusting()) {
                        if (getClockLayout() != null) getClockLayout()!!.visibility = View.VISIBLE
                        if (resetDial && isDialHidden()) {
                            setDialHidden(false)
                            setHourOffset(-1)
                        }
                    }

                    setEdgeColor(getServiceContext()!!, resetDial)
                    clockOverlay!!.setMode(43, -1)
                }
            }
        }

        fun getPressCount(): Int = clickCount

        fun setLastTickTime(value: Long) {
            lastTickTime = value
        }

        fun getTimerEnd(): Long = timerValue

        fun getOffsetX(): Int = offsetX

        fun setActiveEdgeValue(value: Int) {
            activeEdge = value
        }

        fun getOffsetY(): Int = offsetY

        fun setScale(value: Int) {
            scaleValue = value
        }

        /**
         * Shows the screen-off timeout on the clock panel and writes it to the system. Mode 0 uses
         * timeoutSeconds and mode 1 the alternate value; any other mode gives an empty label but
         * still writes timeoutSeconds. 60 s or more shows whole minutes without a unit (90 gives
         * "1"), and less shows seconds (45 gives "45s"). Returns true only when the panel and
         * context exist.
         */
        fun updateTimeoutLabel(): Boolean {
            if (clockOverlay != null && getServiceContext() != null) {
                var timeout = zenteria.settings.timeoutSeconds() * 1000
                if (zenteria.settings.timeoutMode() == 0) {
                    if (zenteria.settings.timeoutSeconds() >= 60) {
                        val minutes = zenteria.settings.timeoutSeconds() / 60
                        clockOverlay!!.getTimeText().text = "" + minutes
                    } else {
                        clockOverlay!!.getTimeText().text = "" + zenteria.settings.timeoutSeconds() + "s"
                    }
                } else if (zenteria.settings.timeoutMode() != 1) {
                    clockOverlay!!.getTimeText().text = ""
                } else {
                    timeout = zenteria.settings.alternateTimeoutSeconds() * 1000
                    if (zenteria.settings.alternateTimeoutSeconds() >= 60) {
                        val minutes = zenteria.settings.alternateTimeoutSeconds() / 60
                        clockOverlay!!.getTimeText().text = "" + minutes
                    } else {
                        clockOverlay!!.getTimeText().text = "" + zenteria.settings.alternateTimeoutSeconds() + "s"
                    }
                }

                // fontIndex 4 needs the custom typeface loaded once; if loading leaves it null,
                // DEFAULT is used.
                if (zenteria.settings.fontIndex() == 4 && zenteria.customTypeface == null) {
                    zenteria.loadCustomTypeface(getServiceContext()!!, zenteria.settings.customFontName())
                }
                // 4 uses the loaded custom typeface, values outside 0..4 the font file in app storage
                when (zenteria.settings.fontIndex()) {
                    0 -> clockOverlay!!.getTimeText().typeface = Typeface.DEFAULT
                    1 -> clockOverlay!!.getTimeText().typeface = Typeface.DEFAULT_BOLD
                    2 -> clockOverlay!!.getTimeText().typeface = Typeface.SERIF
                    3 -> clockOverlay!!.getTimeText().typeface =
                        Typeface.createFromAsset(getServiceContext()!!.assets, "fonts/BebasNeue.otf")
                    4 -> if (zenteria.customTypeface != null) {
                        clockOverlay!!.getTimeText().typeface = zenteria.customTypeface
                    } else {
                        clockOverlay!!.getTimeText().typeface = Typeface.DEFAULT
                    }
                    else -> {
                        val filesDir = getServiceContext()!!.filesDir.toString()
                        val file = File(filesDir, "okfont1.ttf")
                        clockOverlay!!.getTimeText().typeface = Typeface.createFromFile(file)
                    }
                }

                clockOverlay!!.getTimeText().setTextColor(
                    Color.argb(
                        zenteria.settings.colors()[64],
                        zenteria.settings.colors()[65],
                        zenteria.settings.colors()[66],
                        zenteria.settings.colors()[67]
                    )
                )
                // Writes SCREEN_OFF_TIMEOUT in ms (45 s gives 45000), which needs the
                // write-settings permission. A failure is swallowed and the label still shows.
                try {
                    Settings.System.putInt(getServiceContext()!!.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, timeout)
                } catch (e: Exception) {
                }
                // The size is textSize times textScale / 10, made smaller for longer labels.
                // textSize 20 with textScale 10 gives 20 dp, 18 for "45s" and 15 for four or more
                // characters.
                if (clockOverlay!!.getTimeText().text.length < 3) {
                    clockOverlay!!.getTimeText().setTextSize(
                        TypedValue.COMPLEX_UNIT_DIP,
                        zenteria.settings.textSize().toFloat() * zenteria.settings.textScale() / 10.0f
                    )
                } else if (clockOverlay!!.getTimeText().text.length < 4) {
                    clockOverlay!!.getTimeText().setTextSize(
                        TypedValue.COMPLEX_UNIT_DIP,
                        zenteria.settings.textSize().toFloat() * zenteria.settings.textScale() / 10.0f - 2
                    )
                } else {
                    clockOverlay!!.getTimeText().setTextSize(
                        TypedValue.COMPLEX_UNIT_DIP,
                        zenteria.settings.textSize().toFloat() * zenteria.settings.textScale() / 10.0f - 5
                    )
                }
                return true
            }
            return false
        }

        fun getDragX(): Int = dragStartX

        fun setRotation(value: Int) {
            rotation = value
        }

        /**
         * Recolours and rewrites the label, then resizes it from textSize * 1.2. textSize 20 gives
         * 24 dp, 22 for three characters and 20 for more, overriding the size updateTimeoutLabel
         * just set. upd adds an immediate tick.
         */
        fun refreshClock(upd: Boolean) {
            if (getServiceContext() == null) return
            setColors(getServiceContext()!!, true)
            updateOverlayText()
            if (clockOverlay != null) {
                if (clockOverlay!!.getTimeText().text.length < 3) {
                    clockOverlay!!.getTimeText().setTextSize(
                        TypedValue.COMPLEX_UNIT_DIP,
                        zenteria.settings.textSize() * 1.2f
                    )
                } else if (clockOverlay!!.getTimeText().text.length >= 4) {
                    clockOverlay!!.getTimeText().setTextSize(
                        TypedValue.COMPLEX_UNIT_DIP,
                        zenteria.settings.textSize() * 1.2f - 4
                    )
                } else {
                    clockOverlay!!.getTimeText().setTextSize(
                        TypedValue.COMPLEX_UNIT_DIP,
                        zenteria.settings.textSize() * 1.2f - 2
                    )
                }
            }

            if (upd) refresh()
        }

        fun getDragY(): Int = dragStartY

        fun setColorIndex(value: Int) {
            colorIndex = value
        }

        /**
         * Sets each layer's bitmap on the clock layout and into remoteViews, then re-posts the
         * stored notification. The angles come from fractions of a turn that include the smaller
         * units, so the hands move smoothly.
         */
        fun updateAnalogClock(context: Context) {
            try {
                val hour = getCalendar().get(Calendar.HOUR)
                val minute = getCalendar().get(Calendar.MINUTE)
                val second = getCalendar().get(Calendar.SECOND)
                // Example 3:30:15.500: second fraction 15.5 / 60 = 0.258, minute fraction 0.5 +
                // 0.258 / 60 = 0.504, hour fraction 3 / 12 + 0.504 / 12 = 0.292, which is about
                // 105 degrees. Calendar.HOUR runs 0..11.
                val secondFraction = second / 60.0f + getCalendar().get(Calendar.MILLISECOND) / 1000.0f / 60.0f
                val minuteFraction = minute / 60.0f + secondFraction / 60.0f
                val hourFraction = hour / 12.0f + minuteFraction / 12.0f
                // A changed clock or a settings reload clears the caches and reloads the hands
                // before drawing.
                if (zenteria.isClockChanged() || zenteria.settings.needsReload()) {
                    zenteria.setClockChanged(false)
                    reloadClock(context)
                }
                // A layout without the widget root returns without notifying. Any exception
                // inside, such as a missing clock layout, is swallowed, and the notify below still
                // runs.
                if (getClockLayout()!!.findViewById<View>(R.id.widgetlayout) == null) {
                    return
                }
                // The hands and date boxes are drawn only when handStyle and dialStyle are both
                // non-zero; otherwise their images are cleared.
                if (zenteria.settings.handStyle() != 0 && zenteria.settings.dialStyle() != 0) {
                    if (zenteria.settings.showDay()) {
                        (getClockLayout()!!.findViewById<View>(R.id.imgday) as ImageView)
                            .setImageBitmap(rotatedBitmap(context, 0.0f, 4, 8))
                        widgetView!!.setImageViewBitmap(R.id.imgday, rotatedBitmap(context, 0.0f, 4, 8))
                    }
                    if (zenteria.settings.showDate()) {
                        (getClockLayout()!!.findViewById<View>(R.id.imgdate) as ImageView)
                            .setImageBitmap(rotatedBitmap(context, 90.0f, 5, 9))
                        widgetView!!.setImageViewBitmap(R.id.imgdate, rotatedBitmap(context, 90.0f, 5, 9))
                    }
                    val hourView = getClockLayout()!!.findViewById<View>(R.id.imghands_hour) as ImageView
                    val hourAngle = hourFraction * 360.0f
                    hourView.setImageBitmap(rotatedBitmap(context, hourAngle, 0, 0))
                    val minuteView = getClockLayout()!!.findViewById<View>(R.id.imghands_minutes) as ImageView
                    val minuteAngle = minuteFraction * 360.0f
                    minuteView.setImageBitmap(rotatedBitmap(context, minuteAngle, 1, 1))
                    // The second hand is drawn only in secondsHandMode 1.
                    if (zenteria.settings.secondsHandMode() == 1) {
                        val secondView = getClockLayout()!!.findViewById<View>(R.id.imghands_seconds) as ImageView
                        val secondAngle = secondFraction * 360.0f
                        secondView.setImageBitmap(rotatedBitmap(context, secondAngle, 2, 2))
                        widgetView!!.setImageViewBitmap(R.id.imghands_seconds, rotatedBitmap(context, secondAngle, 2, 2))
                    }
                    widgetView!!.setImageViewBitmap(R.id.imghands_hour, rotatedBitmap(context, hourAngle, 0, 0))
                    widgetView!!.setImageViewBitmap(R.id.imghands_minutes, rotatedBitmap(context, minuteAngle, 1, 1))
                } else {
                    (getClockLayout()!!.findViewById<View>(R.id.imghands_hour) as ImageView).setImageBitmap(null)
                    (getClockLayout()!!.findViewById<View>(R.id.imghands_minutes) as ImageView).setImageBitmap(null)
                    if (zenteria.settings.secondsHandMode() == 1) {
                        (getClockLayout()!!.findViewById<View>(R.id.imghands_seconds) as ImageView).setImageBitmap(null)
                    }
                    if (zenteria.settings.showDay()) {
                        (getClockLayout()!!.findViewById<View>(R.id.imgday) as ImageView).setImageBitmap(null)
                    }
                    if (zenteria.settings.showDate()) {
                        (getClockLayout()!!.findViewById<View>(R.id.imgdate) as ImageView).setImageBitmap(null)
                    }
                }
                lastSecond = second
            } catch (e: Exception) {
            }
            // Re-posts the foreground notification under the same id -2 on each tick.
            if (notification != null) {
                getNotificationManager()!!.notify(-2, notification)
            }
        }

        fun getFrameIndex(): Int = frameCounter

        fun setPendingCount(value: Int) {
            pendingCount = value
        }

        fun getLayoutIndex(): Int = layoutIndex

        fun setBrightnessLevelValue(value: Int) {
            brightnessLevel = value
        }

        fun getStyleIndex(): Int = styleIndex

        private var overlayWidth = 0
        private var lastX = 0f
        private var lastY = 0f
        private var baseDistance = 0f
        private var downTime = 0L
        private var moved = false
        private var longPressed = false
        private var clickPending = false
        private var resizing = false
        private var lastTickTime = 0L
        private var lastDrawTime = 0L
        private var overlayHeight = 0
        private var widgetWidth = 0
        private var widgetHeight = 0
        private var tickHandler: ServiceHandler? = null
        private var alpha = 0
        private var overlayShown = false
        private var lastSelectedIndex = -1

        /**
         * These public update and current functions only forward to private setters and getters.
         */
        fun updateHoldCount(value: Int) {
            setHoldCount(value)
        }

        fun updateOffsetX(value: Int) {
            setOffsetX(value)
        }

        fun updateFrameCounter(value: Int) {
            setFrameCounter(value)
        }

        fun updateAlphaLevel(value: Int) {
            setAlphaLevel2(value)
        }

        fun updateDialStyle(value: Int) {
            setDialStyle(value)
        }

        fun updateStatusValue(value: String) {
            setStatusValue(value)
        }

        fun setNotificationManager(manager: NotificationManager?) {
            storeNotificationManager(manager)
        }

        fun updateDisplayMode(value: Int) {
            setDisplayModeValue(value)
        }

        fun getWidgetScaleX(): Int {
            return getBrightness()
        }

        fun currentMaxWidth(): Int {
            return getMaxWidth()
        }

        fun currentDialColor(): Int {
            return getDialColor()
        }

        fun currentCounter(): Int {
            return getCounter()
        }

        fun currentHourColor(): Int {
            return getHourColor()
        }

        fun currentMaxPages(): Int {
            return getMaxPagesValue()
        }

        fun currentRefreshCount(): Int {
            return getRefreshCountValue()
        }

        fun currentPageIndex(): Int {
            return getPageIndexValue()
        }

        fun currentLastPageIndex(): Int {
            return getLastPageIndexValue()
        }

        fun currentWidgetSize(): Int {
            return getWidgetSizeValue()
        }

        /** Refreshes the panel background: a built-in background, the custom okmouse.png or the default image. */
        fun refreshBackground() {
            // Nothing changes without a context, with a fixed background, or before the clock
            // panel exists. Any exception below is swallowed.
            if (getContext() == null) return
            val companion = zenteria.Companion
            if (companion.getSettings().isBackgroundFixed()) return
            if (getClockPanel() == null) return
            try {
                val context = getContext()!!
                applyButtonColors(context)
                // The previous aspect ratio is kept so a change can be detected at the end.
                var sw = getScaleBase()

                val index = companion.getSettings().getBackgroundIndex()
                // Index -2 uses the built-in image, and -1 the custom okmouse.png (or the built-in
                // image when it is absent). Any other index draws the background model through
                // drawAlarmIcon as a 24 x 24 bitmap under request code 0. Each path records width
                // / height, so a 200 x 100 image gives 2.0.
                if (index != -2) {
                    if (index != -1) {
                        val model = BackgroundModel()
                        model.setMarker(companion.getSettings().getBackgroundIndex())
                        companion.loadDrawData(getContext()!!, model)
                        val bmp = drawAlarmIcon(getContext()!!, model, 0)
                        if (bmp != null) {
                            setScaleRatio(bmp.width.toFloat() / bmp.height)
                            val resources: Resources = getContext()!!.resources
                            val d = BitmapDrawable(resources, bmp)
                            // Both panels share the same drawable.
                            getClockPanel()!!.getBody().background = d
                            getPrimaryPanel()!!.getBody().background = d
                        }
                    } else {
                        val imgFile = File(getContext()!!.filesDir.toString(), "okmouse.png")
                        if (!imgFile.exists()) {
                            getClockPanel()!!.setKindAndSub(33, -1)
                            getPrimaryPanel()!!.setKindAndSub(35, -1)
                            getClockPanel()!!.refreshBackground()
                            getPrimaryPanel()!!.refreshBackground()
                            val myBitmap: Bitmap = BitmapFactory.decodeResource(getContext()!!.resources, R.drawable.btx)
                            setScaleRatio(myBitmap.width.toFloat() / myBitmap.height)
                        } else {
                            val myBitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                            val resources: Resources = getContext()!!.resources
                            val pd = BitmapDrawable(resources, myBitmap)
                            setScaleRatio(myBitmap.width.toFloat() / myBitmap.height)
                            getClockPanel()!!.getBody().setBackgroundColor(Color.TRANSPARENT)
                            getClockPanel()!!.getBody().setBackgroundResource(android.R.color.transparent)
                            getPrimaryPanel()!!.getBody().setBackgroundColor(Color.TRANSPARENT)
                            getPrimaryPanel()!!.getBody().setBackgroundResource(android.R.color.transparent)
                            getClockPanel()!!.getBody().background = pd
                            getPrimaryPanel()!!.getBody().background = pd
                        }
                    }
                } else {
                    getClockPanel()!!.setKindAndSub(33, -1)
                    getPrimaryPanel()!!.setKindAndSub(35, -1)
                    getClockPanel()!!.refreshBackground()
                    getPrimaryPanel()!!.refreshBackground()
                    val myBitmap: Bitmap = BitmapFactory.decodeResource(getContext()!!.resources, R.drawable.btx)
                    setScaleRatio(myBitmap.width.toFloat() / myBitmap.height)
                }
                // A changed aspect ratio moves the clock again.
                if (sw != getScaleBase()) {
                    updateClockView(dragStartX, dragStartY)
                }
            } catch (_: Exception) {
            }
        }

        /**
         * Runs every tick to decide whether the overlay windows should exist. The fullscreen
         * activity, or its dummy on Android 8 and later, keeps them built. Otherwise the keyguard
         * state and the settings choose between building them, clearing only the caches, or
         * calling cancelLock, which also stops the tick.
         */
        fun updateLockState() {
            if (getContext() == null) return
            if (CAlwaysclockFullscreen.isShowing()) {
                getLastShakeTime()
                return
            }
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= Build.VERSION_CODES.O && CAlwaysclockFullscreenDummy.getInstance() != null) {
                getLastShakeTime()
                return
            }
            var keyguardLocked = (getContext()!!.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
                .inKeyguardRestrictedInputMode()
            val cp = zenteria.Companion
            if (sdk >= Build.VERSION_CODES.O) {
                // The earlier return guarantees the dummy is null here, so on Android 8 and later
                // keyguardLocked ends as false.
                if (keyguardLocked && CAlwaysclockFullscreenDummy.getInstance() == null) keyguardLocked = false
            } else if (!keyguardLocked && isLockScreen()) {
                if (cp.getModeValue() != 0) {
                    setScreenLocked(false)
                    cp.applyFlagOne(false)
                    cp.reloadState(getContext()!!)
                    if (getClockLayout() != null) {
                        loadHandBitmaps(getContext())
                        updateDialImage(getContext())
                        setTouchTime(System.currentTimeMillis())
                        getClockLayout()!!.visibility = View.INVISIBLE
                    }
                    removeOverlays(false)
                }
            }
            // ensureInitialized loads settings on first use, drawing once without scheduling, and
            // reports whether the service is enabled. When unlocked with the overlay on, the
            // windows are built, unless overlays are delayed and the lock screen has not been
            // shown; in that case they are removed.
            if (ensureInitialized() && !keyguardLocked && cp.getSettings().isOverlayEnabled()) {
                if (cp.getSettings().isDelayedOverlay() && !isLockScreenShown()) {
                    removeOverlays(true)
                    return
                }
                getLastShakeTime()
                return
            }
            // When locked with the overlay on, the caches are cleared. The tick goes on only with
            // the locked-state setting; otherwise cancelLock stops it.
            if (ensureInitialized() && keyguardLocked && cp.getSettings().isOverlayEnabled()) {
                removeOverlays(false)
                if (cp.getSettings().isLockedState() || cp.getSettings().isLockedState() == keyguardLocked) return
                cancelLock()
                return
            }
            // When enabled without the overlay setting, the windows are built unless the
            // locked-state setting is on while the keyguard is unlocked.
            if (ensureInitialized()) {
                if (cp.getSettings().isLockedState() == keyguardLocked || !cp.getSettings().isLockedState()) {
                    if (cp.getSettings().isDelayedOverlay() && !isLockScreenShown()) {
                        removeOverlays(true)
                        return
                    }
                    getLastShakeTime()
                    return
                }
            }
            // The remaining cases clear the caches; cancelLock runs when the locked-state setting
            // is off and the keyguard is locked.
            removeOverlays(false)
            if (cp.getSettings().isLockedState() || cp.getSettings().isLockedState() == keyguardLocked) return
            cancelLock()
        }

        /**
         * Cancels the pending tick and runs one now. That tick posts the next, so the chain
         * restarts from this moment.
         */
        fun restartTick() {
            cancelLock()
            getReceiverHandle().run()
        }

        /**
         * Removes the pending tick and cancels all of this app's notifications. getContext()!!
         * throws once onDestroy has cleared the context.
         */
        fun cancelLock() {
            if (getHandler() != null) {
                getHandler()!!.removeCallbacks(getReceiverHandle())
            }
            clearNotifications(getContext()!!)
        }

        /**
         * Builds the ongoing notification and makes the service foreground with id -2. It uses the
         * widget provider's shared RemoteViews, refreshed first, and wires four buttons to
         * switchButtonListener through createSwitchIntent with index -2.
         */
        fun startForegroundNotification(context: Service) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            setNotificationManager(nm)
            // Before Android 4.1 the manager is stored but the service never goes foreground.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channel id "-2" at low importance, with its sound turned off.
                val ch = NotificationChannel((-2).toString(), "Channel Name", NotificationManager.IMPORTANCE_LOW)
                ch.setSound(null, null)
                getNotificationManager()!!.createNotificationChannel(ch)
            }
            val intent = Intent(context, zenteria::class.java).apply {
                putExtra("addNotification", true)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val pi: PendingIntent = PendingIntent.getActivity(context, 1, intent, ClockWidgetProvider.getPendingFlags())
            val builder = NotificationCompat.Builder(context, (-2).toString())
            val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java))
            ClockWidgetProvider.updateAllWidgets(context, AppWidgetManager.getInstance(context), ids!!)
            val rv = ClockWidgetProvider.getSharedRemoteViews()
            if (rv != null) {
                // Each button's view id is its request code, and nType tells the receiver which
                // button fired: 0, 1 and 4 for the background views, 2 for mybutton.
                rv.setOnClickPendingIntent(R.id.widgetlayoutbg1, buildPendingIntent(context, R.id.widgetlayoutbg1, -2, 0))
                rv.setOnClickPendingIntent(R.id.widgetlayoutbg, buildPendingIntent(context, R.id.widgetlayoutbg, -2, 1))
                rv.setOnClickPendingIntent(R.id.widgetlayoutbg3, buildPendingIntent(context, R.id.widgetlayoutbg3, -2, 4))
                val cp = zenteria.Companion
                rv.setInt(R.id.widgetlayout, "setBackgroundColor", Color.argb(cp.getSettings().getColorTable()[72], cp.getSettings().getColorTable()[73], cp.getSettings().getColorTable()[74], cp.getSettings().getColorTable()[75]))
                rv.setTextViewTextSize(R.id.widgetlayoutbg, TypedValue.COMPLEX_UNIT_DIP, 20f)
                // Same label rule as updateTimeoutLabel: 60 or more shows whole minutes, less
                // shows seconds with "s", and other modes leave the label empty.
                var labelText = ""
                if (cp.getSettings().getTimeMode() == 0) {
                    labelText = if (cp.getSettings().getMinuteValue() >= 60) "" + cp.getSettings().getMinuteValue() / 60 else "" + cp.getSettings().getMinuteValue() + "s"
                } else if (cp.getSettings().getTimeMode() == 1) {
                    labelText = if (cp.getSettings().getSecondValue() >= 60) "" + cp.getSettings().getSecondValue() / 60 else "" + cp.getSettings().getSecondValue() + "s"
                }
                rv.setTextViewText(R.id.widgetlayoutbg, labelText)
                rv.setOnClickPendingIntent(R.id.mybutton, buildPendingIntent(context, R.id.mybutton, -2, 2))
                rv.setTextColor(R.id.widgetlayoutbg, Color.argb(cp.getSettings().getColorTable()[88], cp.getSettings().getColorTable()[89], cp.getSettings().getColorTable()[90], cp.getSettings().getColorTable()[91]))
                builder.setCustomContentView(rv)
            }
            builder.setContentIntent(pi)
            // The status-bar icon shows the current hour.
            val hour = Calendar.getInstance().get(Calendar.HOUR)
            // HOUR runs 0..11, so 0 maps to the 12 o'clock icon.
            when (hour) {
                0 -> builder.setSmallIcon(R.drawable.h12)
                1 -> builder.setSmallIcon(R.drawable.h1)
                2 -> builder.setSmallIcon(R.drawable.h2)
                3 -> builder.setSmallIcon(R.drawable.h3)
                4 -> builder.setSmallIcon(R.drawable.h4)
                5 -> builder.setSmallIcon(R.drawable.h5)
                6 -> builder.setSmallIcon(R.drawable.h6)
                7 -> builder.setSmallIcon(R.drawable.h7)
                8 -> builder.setSmallIcon(R.drawable.h8)
                9 -> builder.setSmallIcon(R.drawable.h9)
                10 -> builder.setSmallIcon(R.drawable.h10)
                11 -> builder.setSmallIcon(R.drawable.h11)
            }
            builder.setOngoing(true)
            builder.setAutoCancel(false)
            builder.setPriority(NotificationCompat.PRIORITY_MIN)
            val notification: Notification = builder.build()
            // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the user from swiping it away.
            notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
            // Kept so updateAnalogClock can re-post it on each tick.
            Companion.notification = notification
            context.startForeground(-2, notification)
        }

        @SuppressLint("ObsoleteSdkInt")
        fun restartLockService(context: Context, type: Int) {
            clearNotifications(context)
            try {
                val service = context as Service
                startForegroundNotification(service)
            } catch (_: Exception) {
            }

            refreshWidget(context)
        }

        @SuppressLint("StaticFieldLeak")
        private var clockLayout: LinearLayout? = null
        @SuppressLint("StaticFieldLeak")
        private var overlay: zenteria.OverlayView? = null

        /**
         * Backed by mainHandler, so getHandler, setHandler and handler all reach the handler set
         * in onCreate.
         */
        @get:JvmName("aliasHandler") @set:JvmName("aliasSetHandler") private var handler: Handler? get() = mainHandler; set(value) { mainHandler = value }

        private var lastFontPath: String = ""

        private var callbackHolder: ServiceHelper? = null

        private var overlayBitmap: Bitmap? = null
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
        @get:JvmName("aliasLastChange") @set:JvmName("aliasSetLastChange") private var lastChange: Long get() = lastShowTime; set(value) { lastShowTime = value }
        private var lastTimeMillis: Long = 0
        private var lastUnlockTime: Long = 0
        private var elapsedTime: Long = 0
        private var lastVibrateTime: Long = 0

        private var scale: Float = 1.0F

        private var screenOn: Boolean = true
        @set:JvmName("aliasSetLocked") private var locked: Boolean get() = isLocked; set(value) { isLocked = value }
        @set:JvmName("aliasSetRunning") private var running: Boolean get() = isRunning; set(value) { isRunning = value }
        private var dialReady: Boolean = false
        private var widgetVisible: Boolean = false
        @set:JvmName("aliasSetCharging") private var charging: Boolean get() = isCharging; set(value) { isCharging = value }
        private var lockScreen: Boolean = false
        private var alarmsLoaded: Boolean = false
        private var hasWidget: Boolean = false

        private var clockItems: ArrayList<ListEntry> = ArrayList()

        /**
         * Renders a cell grid into a cached 24 x 24 bitmap, one cache entry per request code. Each
         * pair in m_listDraw1, then in m_listDraw, is one cell, scaled from the m_width x m_height
         * grid to 24 px: on a 12 x 12 grid, cell (3, 5) fills x 6..8 and y 10..12. The second list
         * uses entries 80..83 and is drawn over the first (84..87).
         */
        fun drawAlarmIcon(context: Context?, cCAlarmData: zenteria.CCAlarmData, requestCode: Int): Bitmap? {
            var cache: ListEntry? = null
            for (item in clockItems) {
                if (item.id == requestCode) {
                    cache = item
                    break
                }
            }
            if (cache == null) {
                try {
                    cache = ListEntry()
                    cache.state = 0
                    cache.id = requestCode
                    cache.bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_4444)
                    cache.canvas = Canvas(cache.bitmap!!)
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
                    val pixels: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20F, context!!.resources.displayMetrics).toInt()
                    cache.fillPaint!!.textSize = pixels.toFloat()
                    cache.fillPaint!!.textAlign = Paint.Align.CENTER
                    cache.fillPaint!!.style = Paint.Style.FILL
                    cache.strokePaint!!.style = Paint.Style.STROKE
                    clockItems.add(cache)
                } catch (e: Exception) {
                    // A failure clears the whole icon cache and returns null.
                    releaseBitmaps()
                    return null
                }
            }
            // The cached canvas is cleared before each redraw.
            cache.canvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            if (cCAlarmData.m_listDraw1.size > 0) {
                cache.fillPaint!!.color = zenteria.getSettings().getColorValues()[84].let { Color.argb(it, zenteria.getSettings().getColorValues()[85], zenteria.getSettings().getColorValues()[86], zenteria.getSettings().getColorValues()[87]) }
                // The loop covers size / 2 pairs, so an odd last value is ignored.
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

        /**
         * Without a stored manager, before startForegroundNotification has run, nothing is
         * cancelled.
         */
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

        fun getCalendar(): Calendar { return calendar }

        fun getBrightnessLevel(): Int { return brightnessLevel }

        /**
         * Leaves lock-screen mode once the keyguard is no longer locked, using isKeyguardLocked on
         * Android 9 and later and the older check before. It then re-enables widget refresh and
         * restarts the foreground notification.
         */
        fun unlockScreen() {
            if (!isLockScreen()) return
            val keyguardManager = getContext()!!.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            if (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) !keyguardManager.isKeyguardLocked else !keyguardManager.inKeyguardRestrictedInputMode()) {
                setLockScreen(false)
                ClockWidgetProvider.setRefreshEnabled(true)
                restartLockService(getContext()!!, -2)
            }
        }

        fun getHandler(): Handler? { return handler }

        fun setScale(value: Float) { Companion.scale = value }

        /**
         * Drops every cached layer and icon bitmap, so the next draw rebuilds them with current
         * settings; the loaded hand bitmaps are kept. Does nothing once the context is gone.
         */
        fun resetState() {
            if (getContext() == null) return
            for (i in 0 until bitmapHolders.size) {
                bitmapHolders[i].setBitmap(null)
            }
            bitmapHolders.clear()
            for (i in 0 until overlayPaints.size) {
                overlayPaints[i].setBitmap(null)
            }
            overlayPaints.clear()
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

        /**
         * Clears both alarm flags and sends command 25 to both overlays. It then clears the bitmap
         * caches (the windows remain, since removeOverlays gets false) and hides the clock layout,
         * marking the clock hidden.
         */
        fun disableAll() {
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

        fun getSensorListener(): SensorEventListener? { return shakeListener }

        fun setHandler(handler: Handler?) { Companion.handler = handler }

        fun getSensorManager(): SensorManager? { return sensorManager }

        fun setLastChange(lastChange: Long) { Companion.lastChange = lastChange }

        fun getContext(): Context? { return context }

        fun setClockLayout(layout: LinearLayout?) { clockLayout = layout }

        fun getClockLayout(): LinearLayout? { return clockLayout }

        fun setScreenOn(on: Boolean) { screenOn = on }

        fun isRunning(): Boolean { return running }

        fun setLocked(locked: Boolean) { Companion.locked = locked }

        fun isDialReady(): Boolean { return dialReady }

        fun setRunning(running: Boolean) { Companion.running = running }

        fun isWidgetVisible(): Boolean { return widgetVisible }

        fun setDialReady(ready: Boolean) { dialReady = ready }

        /**
         * Loads settings on first use, then draws once with refresh(false), which does not post
         * another tick. Returns the service-enabled setting.
         */
        fun checkEnabled(): Boolean {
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
            if (context == null) return
            if (getClockLayout() == null) return
            if (zenteria.getSettings().getShowDial() != 0 && zenteria.getSettings().getShowClock() != 0) {
                val dialType = zenteria.getSettings().getDialType()
                if (dialType == 0 || dialType == 1) {
                    val view = getClockLayout()!!.findViewById<View>(R.id.imgdial) as ImageView
                    view.setBackgroundColor(Color.TRANSPARENT)
                    view.setImageResource(android.R.color.transparent)
                    view.setImageBitmap(drawDial(context, 0.0F, 3, 6))
                    remoteViews!!.setImageViewBitmap(R.id.imgdial, drawDial(context, 0.0F, 3, 6))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        view.alpha = getDialAlpha()
                    }
                } else {
                    // Any exception leaves the dial as it was.
                    try {
                        val file = if (isLockScreen()) {
                            File(context.filesDir.toString(), "okdial1_lockscreen.png")
                        } else {
                            File(context.filesDir.toString(), "okdial1.png")
                        }
                        if (file.exists()) {
                            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                            val view = getClockLayout()!!.findViewById<View>(R.id.imgdial) as ImageView
                            view.setBackgroundColor(Color.TRANSPARENT)
                            view.setImageResource(android.R.color.transparent)
                            view.setImageBitmap(bitmap)
                            view.setImageBitmap(drawDial(context, 0.0F, 3, 6))
                            remoteViews!!.setImageViewBitmap(R.id.imgdial, drawDial(context, 0.0F, 3, 6))
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // imageAlpha takes 0..255 directly, whereas View.alpha takes 0..1.
                                view.imageAlpha = getDialImageAlpha()
                            }
                            return
                        }
                        val view = getClockLayout()!!.findViewById<View>(R.id.imgdial) as ImageView
                        view.setBackgroundColor(Color.TRANSPARENT)
                        view.setImageResource(android.R.color.transparent)
                        view.setBackgroundResource(getDialResource(context))
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            view.alpha = getDialAlpha()
                        }
                    } catch (e: Exception) {
                        return
                    }
                }
            } else {
                (getClockLayout()!!.findViewById<View>(R.id.imgdial) as ImageView).setImageBitmap(null)
            }
        }

        fun isDragging(): Boolean { return isDragging }

        fun setLockScreen(lockScreen: Boolean) { Companion.lockScreen = lockScreen }

        /**
         * For each hand, an empty name uses the built-in image and the default1... name the second
         * built-in image. Any other name loads a PNG from app storage (a separate file in
         * lock-screen mode), falling back to the built-in image when the file is missing.
         * handsScaled is cleared so renderDial scales the hands when it next builds a cache entry.
         * An exception leaves the hands decoded so far in place.
         */
        fun loadHandBitmaps(context: Context?) {
            try {
                val hourBitmap: Bitmap?
                if (zenteria.getSettings().getHourHandName().length == 0) {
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
                handsScaled = false

                dayHandBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.okday_hands)
                dateHandBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.okdate_hands)
            } catch (e: Exception) {
            }
        }

        fun isLockScreen(): Boolean { return lockScreen }

        fun setCharging(charging: Boolean) { Companion.charging = charging }

        private var lastShowTime = 0L
        private var timerValue = 0L
        private var counterValue = 0L
        private var timestamp = 0L

        private var scale2 = 1.0f

        private val tickRunnable get() = timerRunnable
        private var tickInterval = 100L
        private var counterSix = 25L

        @SuppressLint("StaticFieldLeak")
        private var primaryPanel: ControlHandle? = null

        @SuppressLint("StaticFieldLeak")
        private var secondaryPanel: ControlHandle? = null

        @SuppressLint("StaticFieldLeak")
        private var tertiaryPanel: ControlHandle? = null

        @SuppressLint("StaticFieldLeak")
        private var activePanel: ControlHandle? = null

        // Pixel position computed by computePosition: the centre of the clock and panel windows.
        private var dragStartX = 0
        private var dragStartY = 0

        private var lockScreenShown = false
        private var fullscreenShown = false
        private var flagSet = false
        private var screenOff = false
        private var dimmed = false

        private var repeatCount = 0
        private var offsetValue = 0
        private var activeEdge = -1

        private var backgroundHandler: Handler? = null

        private var lastSecondValue: Bitmap? = null
        private var clockBitmap: Bitmap? = null
        private var customBitmap: Bitmap? = null

        private var alphaStep = 0f
        private var alphaLevel2 = 0f
        private var positionX = 0f
        private var positionY = 0f

        fun isServiceRunning(): Boolean = serviceRunning

        fun setServiceRunning(z: Boolean) {
            serviceRunning = z
        }

        fun isLockScreenShown(): Boolean = lockScreenShown

        fun setLockScreenShown(shown: Boolean) {
            lockScreenShown = shown
        }

        fun isLockActive(): Boolean = lockActive

        fun setScreenLocked(locked: Boolean) {
            lockActive = locked
        }

        fun isFlagSet(): Boolean = flagSet

        fun isFullscreenShown(): Boolean = fullscreenShown

        /**
         * Removes and rebuilds all windows, recentres them, then recomputes visibility with
         * resetDial. With lock time enabled, the show time is restarted, which restarts the blink
         * phase.
         */
        fun refreshOverlays() {
            val context = context ?: return
            updateOverlayWindows(context, true)
            updateIconView(dragStartX, dragStartY)
            updateClockView(dragStartX, dragStartY)
            updateLockViews(dragStartX, dragStartY)
            updateVisibility(SettingsManager.settings.isLockTimeEnabled(), true)
            if (SettingsManager.settings.isLockTimeEnabled()) {
                setLastShowTime(System.currentTimeMillis())
            }
        }

        /**
         * Records whether the fullscreen lock screen shows, clears timerValue, sets rotation to
         * pageCount + 1 and restarts the foreground notification. this.context!! throws once the
         * service is destroyed.
         */
        fun lockScreenNow(context: Context, fullscreen: Boolean) {
            setLockScreenShown(fullscreen)
            if (getTimerValue() != 0L) {
                setTimerValue(0L)
            }
            setRotation(pageCount + 1)
            ClockWidgetProvider.setUpdating(true)
            restartLockService(this.context!!, -2)
        }

        /**
         * Starts a lock timer. delayMs gets the current time and timerValue 0, which makes
         * updateVisibility hide every window. The next tick is pushed back to 5 seconds, and after
         * it refresh posts at refreshInterval again.
         */
        fun startLockTimer() {
            if (context == null) {
                return
            } else {
                setDelayMs(System.currentTimeMillis())
                setTimerValue(0L)
                refreshViews()
                updateVisibility(SettingsManager.settings.isLockTimeEnabled(), false)
                if (handler == null) {
                    handler = Handler()
                }
                handler!!.removeCallbacks(tickRunnable)
                handler!!.postDelayed(tickRunnable, 5000L)
            }
        }

        /**
         * Acts only once the panels exist and the value actually changes; then the windows are
         * rebuilt.
         */
        fun setLockTimeEnabled(enabled: Boolean) {
            if (secondaryPanel == null) {
                return
            } else if (SettingsManager.settings.isFullscreen() == enabled) {
                return
            } else {
                SettingsManager.settings.setFullscreen(enabled)
                refreshOverlays()
            }
        }

        fun setTickInterval(value: Long) {
            tickInterval = value
        }

        fun getTickInterval(): Long = tickInterval

        fun setRepeatCount(count: Int) {
            repeatCount = count
        }

        fun getRepeatCount(): Int = repeatCount

        fun setOffsetValue(offset: Int) {
            offsetValue = offset
        }

        fun getOffsetValue(): Int = offsetValue

        fun setTimestamp(value: Long) {
            timestamp = value
        }

        fun getElapsedTime(): Long = elapsedTime

        fun setLastShowTime(value: Long) {
            lastShowTime = value
        }

        fun setElapsedTime(value: Long) {
            elapsedTime = value
        }

        fun getTimerValue(): Long = timerValue

        fun setTimerValue(value: Long) {
            timerValue = value
        }

        fun getCounterValue(): Long = counterValue

        fun setCounterValue(value: Long) {
            counterValue = value
        }

        /**
         * With hide enabled, the request goes out as a broadcast, with status 1 for fullscreen and
         * 2 otherwise. Without it, the lock happens here.
         */
        fun toggleLock(context: Context, fullscreen: Boolean) {
            if (SettingsManager.settings.isHideEnabled()) {
                sendHideBroadcast(false, if (fullscreen) 1 else 2)
            } else {
                lockScreenNow(context, fullscreen)
            }
        }

        /**
         * With fullscreen true, every window is removed and its field nulled, even when removal
         * throws. That happens, for example, when the clock layout sits in the fullscreen activity
         * rather than a window, and it lets buildOverlays create new windows. The clock layout
         * goes last because buildOverlays checks it to decide whether to build. The caches are
         * cleared in both cases.
         */
        fun removeOverlays(fullscreen: Boolean) {
            if (fullscreen) {
                if (isFullscreenShown()) {
                    CAlwaysclockFullscreen.layout?.removeAllViews()
                }
                try {
                    if (primaryPanel != null) {
                        (context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                            .removeView(primaryPanel!!.frame)
                        primaryPanel = null
                    }
                } catch (e: Exception) {
                    primaryPanel = null
                }
                try {
                    if (secondaryPanel != null) {
                        (context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                            .removeView(secondaryPanel!!.frame)
                        secondaryPanel = null
                    }
                } catch (e: Exception) {
                    secondaryPanel = null
                }
                try {
                    if (tertiaryPanel != null) {
                        (context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                                .removeView(tertiaryPanel!!.frame)
                        tertiaryPanel = null
                    }
                } catch (e: Exception) {
                    tertiaryPanel = null
                }
                try {
                    if (activePanel != null) {
                        (context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                            .removeView(activePanel!!.frame)
                        activePanel = null
                    }
                } catch (e: Exception) {
                    activePanel = null
                }
                try {
                    if (clockLayout != null) {
                        (context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                            .removeView(clockLayout)
                        clockLayout = null
                    }
                } catch (e: Exception) {
                    clockLayout = null
                }
            }
            resetState()
        }

        // Sends the hide request to the OnLock_BroadcastReceiver of each companion app
        fun sendHideBroadcast(shown: Boolean, status: Int) {
            // One intent is re-targeted and sent once per component in a fixed list, this app's
            // own receiver among them. Explicit components matter because manifest receivers on
            // Android 8 and later do not get most implicit broadcasts.
            val broadcast = Intent()
            broadcast.action = "com.oksoft.hide"
            // Receivers in apps that are installed but stopped still get the broadcast.
            broadcast.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            // The extras carry the long-click mode, the shown flag and the status code from
            // toggleLock.
            broadcast.putExtra("m_nLongclkHide", SettingsManager.settings.getLongClickMode())
            broadcast.putExtra("bRecentShow", shown)
            broadcast.putExtra("nStatusHide", status)
            broadcast.setComponent(
                ComponentName("com.FlashLight1", "com.FlashLight1" + ".OnLock_BroadcastReceiver")
            )
            // context!! throws if the service has been destroyed.
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                ComponentName("com.automouse", "com.automouse" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.alwayshomekey", "com.alwayshomekey" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.alwayscalculator", "com.alwayscalculator" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.oksfot.alwayskeyboard", "com.oksfot.alwayskeyboard" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.oksoft.alwaysdata", "com.oksoft.alwaysdata" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.alwaysmouse", "com.alwaysmouse" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.alwaysmusic", "com.alwaysmusic" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.alwaysnotes", "com.alwaysnotes" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.alwayspowerbutton", "com.alwayspowerbutton" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.alwaysappbutton", "com.alwaysappbutton" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.alwaysrotate", "com.alwaysrotate" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.alwaysscreenshot", "com.alwaysscreenshot" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.alwaysscroll", "com.alwaysscroll" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.alwayssplitscreen", "com.alwayssplitscreen" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.oksoft.alwayswindows", "com.oksoft.alwayswindows" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                ComponentName("com.oksoft.alwaysbooster", "com.oksoft.alwaysbooster" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                ComponentName("com.alwaysvolumebutton", "com.alwaysvolumebutton" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                ComponentName("com.dateautomouse", "com.dateautomouse" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                ComponentName("com.oksoft.alwayslockscreen", "com.oksoft.alwayslockscreen" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                ComponentName("com.alwaysnoise", "com.alwaysnoise" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                ComponentName("com.alwaysmouseremote", "com.alwaysmouseremote" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                ComponentName("com.alwaysvibe", "com.alwaysvibe" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.oksoft.cpumemoryinfo", "com.oksoft.cpumemoryinfo" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.alwaysbrightnessbutton", "com.alwaysbrightnessbutton" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.oksoft.alwayschat", "com.oksoft.alwayschat" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                    ComponentName("com.alwaysclock", "com.alwaysclock" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                ComponentName("com.zenteria", "com.zenteria" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                ComponentName("com.alwayscallrecorder", "com.alwayscallrecorder" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                ComponentName("com.copytexttoclipboard", "com.copytexttoclipboard" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
            broadcast.setComponent(
                ComponentName("com.alwaysmagnifyingglass", "com.alwaysmagnifyingglass" + ".OnLock_BroadcastReceiver")
            )
            context!!.sendBroadcast(broadcast)
        }

        /**
         * These aliases add no storage: each reads and writes another field, so renderDial,
         * loadHandBitmaps, dialWidth and computePosition share the same images and positions.
         */
        private val m_Context get() = context
        private var whiteDialBitmap: Bitmap? get() = dialBitmap; set(value) { dialBitmap = value }
        private var whiteDialTopBitmap: Bitmap? = null
        private var blackDialBitmap: Bitmap? = null
        private var blackDialTopBitmap: Bitmap? = null
        private var hourHandSource: Bitmap? get() = hourHandBitmap; set(value) { hourHandBitmap = value }
        private var minuteHandSource: Bitmap? get() = minuteHandBitmap; set(value) { minuteHandBitmap = value }
        private var secondHandSource: Bitmap? get() = secondHandBitmap; set(value) { secondHandBitmap = value }
        private var dayHandBitmap: Bitmap? = null
        private var dateHandBitmap: Bitmap? = null
        /**
         * The weekday and day boxes use the images loadHandBitmaps decodes for the day and the
         * date.
         */
        private val weekdayBoxBitmap get() = dayHandBitmap
        private val dayBoxBitmap get() = dateHandBitmap
        // Set by loadHandBitmaps, so the width/height percents scale a freshly loaded hand once.
        private var handsScaled = false
        private var lastSecond = 0
        private var lastPageIndex = 0
        private var unlockCount = 0
        private var delayMs = 0L
        /**
         * 0 when idle, -1 after a consumed swipe, otherwise the time the current press began.
         */
        private var pendingTimeout = 0L
        /**
         * Set on release, and on moves blocked by the 500 ms rule in handleTouch.
         */
        private var lastHideTime = 0L
        private var touchDownX: Float get() = downX; set(value) { downX = value }
        private var touchDownY: Float get() = downY; set(value) { downY = value }
        private var dragOffsetX = 0f
        private var dragOffsetY = 0f
        private var isMoved: Boolean get() = moved; set(value) { moved = value }
        // The 0..200 position last written by updatePosition, read back by computePosition.
        private var posX = 0f
        private var posY = 0f
        /**
         * computePosition reads these when it does not use the stored settings.
         */
        private val dialOffsetX get() = posX
        private val dialOffsetY get() = posY
        /**
         * True in lock-screen mode, where it selects the alternate position pair.
         */
        private val isDialVisible get() = isEnabled()
        // The clock shown or hidden by the user (shake, swipe, hide request, release after a hold).
        private var isHidden: Boolean get() = !zenteria.settings.showing; set(value) { zenteria.settings.showing = !value }
        /**
         * Setting it writes the showing setting and recomputes window visibility at once.
         */
        private var isClockShown: Boolean
            get() = !isHidden
            set(value) {
                isHidden = !value
                updateVisibility(zenteria.settings.isLockTimeEnabled(), false)
            }
        /**
         * The clock panel is secondaryPanel; the optional panels are tertiaryPanel and
         * activePanel.
         */
        private val clockOverlay get() = secondaryPanel
        private val secondaryOverlay get() = primaryPanel
        private val firstOptionalOverlay get() = tertiaryPanel
        private val secondOptionalOverlay get() = activePanel
        private var rotation = 0
        private var scaleValue = 0
        private var pendingCount = 0
        /**
         * Shared by the clock layout and three panels, so a gesture behaves the same on any of
         * them. It consumes only the long-press release.
         */
        private val layoutTouchListener = View.OnTouchListener { v, e -> handleTouch(e.action, v, e) }

        /**
         * One clock tick: the time is read, the next tick is queued (when upd is true), the
         * overlay follows the lock state, and the hands and dial are drawn.
         */
        fun refresh(upd: Boolean = true) {
            // Without a context (service destroyed) the tick stops here, since no new tick is
            // posted.
            val context = context ?: return
            calendar = Calendar.getInstance()
            // Removing before posting keeps a single pending tick, however many callers (shake,
            // touch, onCreate, settings) trigger a refresh.
            if (upd && getHandler() != null) {
                getHandler()!!.removeCallbacks(getReceiverHandle())
                getHandler()!!.postDelayed(getReceiverHandle(), refreshInterval)
            }
            updateLockState()
            // With no clock layout nothing is drawn, but the next tick is already posted.
            if (getClockLayout() == null) return
            updateAnalogClock(context)
            updateDial(context)
        }

        fun getRemoteViews(): RemoteViews? = remoteViews

        fun getServiceContext(): Context? = context

        private fun getReceiverHandle(): Runnable = timerRunnable

        private fun getAreaWidth(): Int = screenWidth

        private fun getAreaHeight(): Int = screenHeight

        private fun isEnabled(): Boolean = isLockScreen()

        private fun getClockPanel(): ControlHandle? = secondaryPanel

        private fun getPrimaryPanel(): ControlHandle? = primaryPanel

        private fun displayTime() = calendar.time

        private fun getAccelerationY(): Int = currentAlpha()

        private fun getDialImageAlpha(): Int = currentAlpha()

        private fun getDialAlpha(): Float = alphaFraction()

        private fun getDialResource(context: Context): Int = whiteDialId(context)

        /**
         * Both names route to renderDial with the same arguments.
         */
        private fun rotatedBitmap(context: Context?, angle: Float, layer: Int, key: Int) = renderDial(context, angle, layer, key)

        private fun drawDial(context: Context?, angle: Float, layer: Int, key: Int) = renderDial(context, angle, layer, key)

        /**
         * Anti-aliased fill; the box layers in renderDial switch to stroke and back.
         */
        private fun applyTextStyle(d: OverlayPaints) {
            d.iconPaint!!.isAntiAlias = true
            d.iconPaint!!.style = Paint.Style.FILL
        }

        private fun releaseBitmaps() = clearCanvasItems()

        /**
         * Clears the caches, reloads the hand images (which marks them for rescaling) and redraws
         * the dial.
         */
        private fun reloadClock(context: Context) {
            resetState()
            loadHandBitmaps(context)
            updateDial(context)
        }

        private fun updateDialImage(context: Context?) = updateDial(context)

        private fun ensureInitialized(): Boolean = checkEnabled()

        // In updateLockState, the branches that keep the clock build it (a no-op once built).
        private fun getLastShakeTime() = buildOverlays()

        private fun prepareOverlay(context: Context) = loadSavedState()

        /**
         * With full, the windows are removed and built again. Without it, only the caches are
         * cleared before buildOverlays, which then leaves existing windows in place.
         */
        private fun recreateViews(full: Boolean) {
            removeOverlays(full)
            buildOverlays()
        }

        private fun rebuildViews(context: Context) = recreateViews(true)

        private fun updateOverlayWindows(context: Context, full: Boolean) = recreateViews(full)

        private fun hideOverlay(full: Boolean) = removeOverlays(full)

        /**
         * Stops the tick (cancelLock also cancels the notifications) and the shake listener.
         */
        private fun stopUpdates() {
            cancelLock()
            sensorManager?.unregisterListener(shakeListener)
        }

        private fun updateTextLayout() = updateTimeoutLabel()

        private fun updateOverlayText() = updateTimeoutLabel()

        private fun refreshViews() = refreshClock(false)

        private fun buildPendingIntent(context: Context, viewId: Int, index: Int, nType: Int) = createSwitchIntent(context, viewId, index, nType)

        // Moves a window so that its centre sits at pixel (x, y) of the drawable area; the
        // windows have the default (centred) gravity, so the offset is taken from the centre.
        private fun moveWindow(view: View?, x: Int, y: Int) {
            // Views outside a window, such as the clock layout inside the fullscreen activity,
            // have other layout params and are left alone. Example: on a 1080 x 1920 area, centre
            // point (540, 960) gives offset (0, 0).
            val params = view?.layoutParams as? WindowManager.LayoutParams ?: return
            params.x = x - getAreaWidth() / 2
            params.y = y - getAreaHeight() / 2
            try {
                (context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager).updateViewLayout(view, params)
            } catch (e: Exception) {
            }
        }

        fun updateClockView(x: Int, y: Int) = moveWindow(clockLayout, x, y)

        fun updateIconView(x: Int, y: Int) = moveWindow(primaryPanel?.frame, x, y)

        /**
         * The clock panel and both optional panels share the clock's centre.
         */
        fun updateLockViews(x: Int, y: Int) {
            moveWindow(secondaryPanel?.frame, x, y)
            moveWindow(tertiaryPanel?.frame, x, y)
            moveWindow(activePanel?.frame, x, y)
        }

        // The label colour (entries 64..67) on the clock panel.
        private fun applyColors(context: Context) {
            clockOverlay?.getTimeText()?.setTextColor(
                Color.argb(
                    zenteria.settings.colors()[64], zenteria.settings.colors()[65],
                    zenteria.settings.colors()[66], zenteria.settings.colors()[67]
                )
            )
        }

        private fun applyButtonColors(context: Context) = applyColors(context)

        private fun setColors(context: Context, upd: Boolean) = applyColors(context)

        private fun setEdgeColor(context: Context, upd: Boolean) = applyColors(context)

        /**
         * Records when a shake last toggled the clock.
         */
        private fun onShakeDetected() {
            lastVibrateTime = System.currentTimeMillis()
        }

        /**
         * Marks the clock hidden in settings and takes the clock layout out of view.
         */
        fun setHideMain() {
            isHidden = true
            getClockLayout()?.visibility = View.GONE
        }

        private fun setDirty(dirty: Boolean) {
            needsReset = dirty
        }

        /**
         * Returns the delayMs that startLockTimer sets; a non-zero value means the lock timer was
         * started.
         */
        private fun getTimerStart(): Long = delayMs

        private fun isTimerArmed(): Boolean = getTimerStart() != 0L

        private fun isFakeLock(): Boolean = isLocked()

        private fun isAdjusting(): Boolean = isHidden

        private fun isDialHidden(): Boolean = isDialReady()

        private fun setDialHidden(hidden: Boolean) = setDialReady(hidden)

        private fun setHourOffset(value: Int) {
            lastHourIndex = value
        }

        private fun setTouchTime(value: Long) = setElapsedTime(value)

        /**
         * Aspect ratio of the last background drawn by refreshBackground.
         */
        private fun getScaleBase(): Float = scale2

        private fun setScaleRatio(value: Float) {
            scale2 = value
        }

        private fun setHoldCount(value: Int) {
            holdCount = value
        }

        private fun setOffsetX(value: Int) {
            offsetX = value
        }

        private fun setFrameCounter(value: Int) {
            frameCounter = value
        }

        /**
         * Stored as a float.
         */
        private fun setAlphaLevel2(value: Int) {
            alphaLevel2 = value.toFloat()
        }

        private fun setDialStyle(value: Int) {
            zenteria.settings.dialStyle = value
        }

        private fun setStatusValue(value: String) {
            statusText = value
        }

        private fun storeNotificationManager(manager: NotificationManager?) {
            notificationManager = manager
        }

        private fun setDisplayModeValue(value: Int) {
            modeIndex = value
        }

        private fun getBrightness(): Int = brightness

        private fun getMaxWidth(): Int = overlayWidth

        private fun getDialColor(): Int = colorValue

        private fun getCounter(): Int = clickCount

        private fun getHourColor(): Int = primaryColor

        private fun getMaxPagesValue(): Int = pageCount

        private fun getRefreshCountValue(): Int = redrawCount

        private fun getPageIndexValue(): Int = pageIndex

        private fun getLastPageIndexValue(): Int = lastPageIndex

        private fun getWidgetSizeValue(): Int = widgetWidth
    }

}
