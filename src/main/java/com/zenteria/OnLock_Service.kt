package com.zenteria

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.Toast
import java.util.ArrayList
import java.util.Calendar
import java.util.Random

class OnLock_Service : AccessibilityService() {
    override fun onAccessibilityEvent(accessibilityEvent: AccessibilityEvent) {}

    override fun onInterrupt() {}

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateScreenMetrics()
        // Metrics are refreshed first so recreated views use the new size; the null check skips
        // this until onCreate has set context.
        if (context != null) recreateViews(true)
        refresh()
        redrawCount++
    }

    private fun updateScreenMetrics() {
        val resources = resources
        // Anything other than portrait, including an undefined orientation, counts as landscape.
        isLandscape = resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT
        val resources2 = resources
        val displayMetrics = resources2.displayMetrics
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels
        // Scales are relative to a 1440x2560 reference; a 1080x1920 screen gives 0.75 for both.
        scaleX = screenWidth / 1440.0f
        scaleY = screenHeight / 2560.0f
    }

    private fun registerSettingsObserver() {
        val observer = SettingsObserver(Handler())
        // Passing true also reports changes to any URI under the system settings.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
    }

    private fun unregisterScreenReceiver() {
        try {
            val receiver = screenReceiver
            if (receiver != null) {
                // The field is cleared only if unregister returns normally; an exception from it
                // is ignored.
                unregisterReceiver(receiver)
                screenReceiver = null
            }
        } catch (e: Exception) {
        }
    }

    // Registers the accelerometer listener for shake toggling when the setting is on
    private fun setupShakeSensor() {
        // Needs context set by onCreate; the !! throws if this runs before the service is created.
        sensorManager = context!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shakeAccel = 0.0f
        // Starting both readings at gravity makes the first delta close to zero for a device at
        // rest, so enabling the setting does not fire a shake at once.
        accelCurrent = SensorManager.GRAVITY_EARTH
        accelLast = SensorManager.GRAVITY_EARTH
        if (LockSettings.prefs.shakeToToggle) {
            // Unregistering first keeps repeated calls from stacking a second registration of the
            // same listener.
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

    override fun onCreate() {
        super.onCreate()
        // Set before anything else because helpers read the static context.
        context = this
        updateScreenMetrics()
        isRunning = true
        isPaused = false
        ClockWidgetProvider.setServiceActive(true)
        // The receiver lives in the companion and outlives an instance, so any earlier
        // registration is removed before registering again.
        unregisterScreenReceiver()
        val screenFilter = IntentFilter()
        screenFilter.addAction(Intent.ACTION_SCREEN_ON)
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF)
        screenFilter.addAction(Intent.ACTION_BATTERY_CHANGED)
        registerSettingsObserver()
        if (screenReceiver == null) screenReceiver = OnLock_BroadcastReceiver()
        registerReceiver(screenReceiver, screenFilter)
        mainHandler = Handler()
        LockSettings.attach(this)

        needsReset = true

        // A schedule counts only when both start and end are positive.
        isScheduled = LockSettings.prefs.scheduleStart > 0 && LockSettings.prefs.scheduleEnd > 0

        refresh()
        redrawCount++

        random.setSeed(System.currentTimeMillis())

        // A second refresh one second after startup, on top of the immediate one.
        Handler().postDelayed({ refresh() }, 1000L)

    }

    override fun onDestroy() {
        super.onDestroy()

        // Receivers and updates are stopped before the overlay is hidden, and isRunning goes false
        // only after cleanup.
        AlarmReceiver.updateAlarm(this, false)
        LockSettings.detach(this)

        unregisterScreenReceiver()

        stopUpdates()
        hideOverlay(true)

        lockPrefs?.let {
            it.release()
        }

        isRunning = false
        AlarmReceiver.cancelAlarm(this)

    }

    // Callback 接口
    interface LockCallback {
        fun onShow()
        fun onHide()
    }

    // Bitmap 容器
    class BitmapHolder {
        var bitmap: Bitmap? = null
    }

    /**
     * Shared by every instance of the service; it holds the service context and views, so it must
     * be cleared on destroy.
     */
    companion object {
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

        // 传感器积分辅助变量
        private var shakeAccel = 0f
        private var accelCurrent = 0f
        private var accelLast = 0f

        private var isLandscape = false
        private var isPaused = false
        private var isDimmed = false
        private var lastShakeTime: Long = 0
        private var isHidden = false
        private var mainHandler: Handler? = null
        private var isScheduled = false
        private var targetTime: Long = 0
        private var isCharging = false
        private val bitmapHolders = ArrayList<BitmapHolder>()
        private val overlayPaints = ArrayList<OverlayPaints>()
        private var textScale = 1.0f
        private val timerRunnable = Runnable { refresh() }
        private var isVisible = true
        private var refreshInterval = 100L
        private var frameInterval = 25L
        private var scaleX = 1.0f
        private var scaleY = 1.0f
        private var selectedIndex = -1
        private var previousIndex = -1
        private var highlightIndex = -1
        private var displayItems = ArrayList<DisplayItem>()
        private var isFirstShow = true
        private var lastHour = -1
        private var lastMinute = -1
        private var statusText = ""

        // Toggles the clock when the device is shaken, at most once every 333 ms
        private val shakeListener: SensorEventListener = object : SensorEventListener {
            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

            override fun onSensorChanged(se: SensorEvent) {
                if (!ClockWidgetProvider.isWidgetActive()) {
                    return
                }
                val values = se.values
                val x = values[0]
                val y = values[1]
                val z = values[2]
                accelLast = accelCurrent
                // Magnitude of the acceleration vector; a phone lying still reads about 9.8
                // (gravity), whatever its orientation.
                accelCurrent = Math.sqrt((x * x + y * y + z * z).toDouble()).toFloat()
                val delta = accelCurrent - accelLast
                // Low-pass sum of magnitude changes: each step keeps 90% of the old value, so one
                // jolt of 5 decays to 4.5, 4.05 and so on, and only rapid repeated jolts pass 12.
                shakeAccel = shakeAccel * 0.9f + delta
                if (shakeAccel > 12) {
                    // Shakes within 333 ms of the last accepted one are dropped, but shakeAccel
                    // stays high, so the next reading can trigger once the window ends.
                    if (System.currentTimeMillis() - lastShakeTime < 333) {
                        return
                    }
                    lastShakeTime = System.currentTimeMillis()
                    // Resetting to rest values stops the same shake from toggling again on the
                    // next reading.
                    shakeAccel = 0.0f
                    accelCurrent = SensorManager.GRAVITY_EARTH
                    accelLast = SensorManager.GRAVITY_EARTH
                    onShakeDetected()
                    isClockShown = !isClockShown
                    refresh()
                }
            }
        }
        private val random = Random()
        private var calendar: Calendar = Calendar.getInstance()!!
        private var needsReset = true

    } // companion object 结束

} // class OnLock_Service 结束
