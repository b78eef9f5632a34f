package com.zenteria

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.app.Notification
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.SensorManager
import android.os.Handler
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.Toast
import java.io.File
import java.util.Calendar
import java.util.Random

class OnLock_Service : AccessibilityService() {

    interface LockCallback {
        fun onShow()
        fun onHide()
    }

    companion object Statics {
        @SuppressLint("StaticFieldLeak")
        private var overlayLayout: LinearLayout? = null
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
        private var sensorManager: SensorManager? = null
        private var sensorRegistered = false
        private var lastMinute = 0
        private var screenOn = false
        private var displayWidth = 0
        private var displayHeight = 0
        private var locked = false
        private var lastHour = 0
        private var lastUpdateTime = 0L
        private var hourBitmap: Bitmap? = null
        private var minuteBitmap: Bitmap? = null
        private var widgetView: RemoteViews? = null
        private var secondBitmap: Bitmap? = null
        private var notification: Notification? = null
        private var toast: Toast? = null

        @SuppressLint("StaticFieldLeak")
        private var ctx: Context? = null
        private var dayBitmap: Bitmap? = null
        private var lastTapTime = 0L
        private var dateBitmap: Bitmap? = null
        private var dialBitmap: Bitmap? = null
        private var clickCount = 0
        private var retryCount = 0
        private var screenState = 0
        private var backgroundBitmap: Bitmap? = null
        private var touchX = 0f
        private var touchY = 0f
        private var touchScale = 0f
        private var overlayAdded = false
        private var lastRefreshTime = 0L
        private var clockHandler: Handler? = null
        private var serviceRunning = false
        private val tickRunnable = Runnable { }
        private var firstRun = true
        private var refreshInterval = 100L
        private var moveInterval = 25L
        private var scaleFactor = 1.0f
        private var lastDay = -1
        private var lastDate = -1
        private var canShow = true
        private var lastBatteryLevel = -1
        private var lastTimeText = ""
        private val random = Random()
        private var calendar: Calendar? = null
        private var lockActive = false

        /**
         * Clamps the point into the drawable area, then stores it as a 0..200 fraction of that
         * area, so a saved position survives a change of screen size. With an area 1080 wide, x =
         * 540 gives posX = 100, and x = 1500 is first clamped to 1080, giving 200.
         */
        private fun updatePosition(x: Float, y: Float, persist: Boolean) {
            var px = x
            var py = y
            if (px > getAreaWidth()) px = getAreaWidth().toFloat() else if (px < 0) px = 0f
            if (py > getAreaHeight()) py = getAreaHeight().toFloat() else if (py < 0) py = 0f
            posX = px / getAreaWidth() * 200f
            posY = py / getAreaHeight() * 200f

            // Only one pair of saved coordinates is written. The clock layout takes priority, then
            // the alternate position when it is in use and isEnabled() holds, else the default
            // position. posX/posY above are updated even when nothing is persisted.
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

        fun getPressTime(): Long = pressTime

        fun setDelayMs(value: Long) {
            delayMs = value
        }

        /**
         * Sends ACTION_APPWIDGET_UPDATE to every placed AfterminWidgetProvider instance.
         * forceRedraw is set before the broadcast so that it is already true when the provider
         * handles the update.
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

        fun getReleaseTime(): Long = releaseTime

        fun setAnimationStep(value: Int) {
            animationStep = value
        }

        /**
         * Returns before touching any view if the context, clock layout or either optional overlay
         * is missing. Otherwise every overlay is hidden first and only the ones the current state
         * allows are shown again, so no earlier VISIBLE state can leak through.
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
            // A timer that has started but not yet ended keeps everything hidden.
            if (getTimerEnd() == 0L && getTimerStart() != 0L) return
            if (!isFakeLock() && (getTimerEnd() != 0L || !isTimerArmed())) {
                if (!zenteria.settings.hideWhenEnabled() || !isEnabled()) {
                    if (clockOverlay != null) clockOverlay!!.setOverlayVisibility(View.VISIBLE)
                    if (!zenteria.settings.useClockLayout()) {
                        if (secondaryOverlay != null) secondaryOverlay!!.setOverlayVisibility(View.VISIBLE)
                    } else if (secondaryOverlay != null) {
                        secondaryOverlay!!.setOverlayVisibility(View.GONE)
                    }

                    // With hideWhenEnabled and isEnabled() both true, the clock and secondary
                    // overlays are still shown above, but the optional overlays and the
                    // mode/colour refresh below are skipped.
                    if (zenteria.settings.hideWhenEnabled() && isEnabled()) return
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
                        // While adjusting, the clock layout stays GONE, but its edge colour and
                        // mode are still applied.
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
        }

        fun getPressCount(): Int = pressCount

        fun setLastTickTime(value: Long) {
            lastTickTime = value
        }

        fun getTimerEnd(): Long = timerEnd

        fun setOffsetValue(value: Int) {
            offsetValue = value
        }

        fun getOffsetX(): Int = offsetX

        fun setActiveEdgeValue(value: Int) {
            activeEdgeValue = value
        }

        fun getOffsetY(): Int = offsetY

        fun setScale(value: Int) {
            scaleValue = value
        }

        /**
         * Returns true only when the clock overlay and the service context both exist. In that
         * case it sets the label text, font, colour and size, and tries to write the system
         * screen-off timeout.
         */
        fun updateTimeoutLabel(): Boolean {
            if (clockOverlay != null && getServiceContext() != null) {
                var timeout = zenteria.settings.timeoutSeconds() * 1000
                // Mode 0 uses timeoutSeconds and mode 1 uses alternateTimeoutSeconds. Any other
                // mode blanks the label but still writes timeoutSeconds as the timeout. From 60
                // seconds up the label shows whole minutes only: 150 s shows "2" and 45 s shows
                // "45s".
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

                // The custom typeface is loaded lazily, only when font 4 is selected and nothing
                // is cached yet. If loading leaves it null, the when below falls back to
                // Typeface.DEFAULT.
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

                // Entries 64..67 of the colour array are read in Color.argb order: alpha, red,
                // green, blue.
                clockOverlay!!.getTimeText().setTextColor(
                    Color.argb(
                        zenteria.settings.colors()[64],
                        zenteria.settings.colors()[65],
                        zenteria.settings.colors()[66],
                        zenteria.settings.colors()[67]
                    )
                )
                // Writing Settings.System can throw, for example without write-settings
                // permission. The exception is swallowed so the label is still sized and true is
                // returned.
                try {
                    Settings.System.putInt(getServiceContext()!!.contentResolver, "screen_off_timeout", timeout)
                } catch (e: Exception) {
                }
                zenteria.settings.textSize()
                if (getTimerEnd() != 0L) {
                    zenteria.settings.textSize()
                }
                // Longer labels are drawn smaller. With textSize 20 and textScale 10 the base is
                // 20 dip: up to two characters get 20, three get 18, and four or more get 15.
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

        fun getDragX(): Int = dragX

        fun setRotation(value: Int) {
            rotation = value
        }

        /**
         * Sizes the label from textSize * 1.2, with no textScale factor. With textSize 20 that is
         * 24 dip for up to two characters, 22 for three and 20 for four or more. The widget is
         * refreshed only when upd is true.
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

        fun getDragY(): Int = dragY

        fun setColorIndex(value: Int) {
            colorIndex = value
        }

        /**
         * Each hand angle includes the fraction carried from the smaller units, so the hands move
         * smoothly. At 3:30:00 the minute fraction is 0.5 (180°). The hour fraction is 3/12 +
         * 0.5/12 ≈ 0.292, which is 105°. Calendar.HOUR is 0..11, so the hour fraction stays below
         * 1.
         */
        fun updateAnalogClock(context: Context) {
            try {
                val hour = getCalendar().get(Calendar.HOUR)
                val minute = getCalendar().get(Calendar.MINUTE)
                val second = getCalendar().get(Calendar.SECOND)
                val secondFraction = second / 60.0f + getCalendar().get(Calendar.MILLISECOND) / 1000.0f / 60.0f
                val minuteFraction = minute / 60.0f + secondFraction / 60.0f
                val hourFraction = hour / 12.0f + minuteFraction / 12.0f
                // The reload has to run before the layout lookups below, so those lookups find the
                // views of the reloaded clock.
                if (zenteria.isClockChanged() || zenteria.settings.needsReload()) {
                    zenteria.setClockChanged(false)
                    reloadClock(context)
                }
                // This return leaves the whole method, so the notification below is not reposted
                // either. An exception, by contrast, is swallowed and the notification is still
                // posted.
                if (getClockLayout()!!.findViewById<View>(R.id.widgetlayout) == null) {
                    return
                }
                // Hands, day and date are drawn only when both handStyle and dialStyle are
                // non-zero. Otherwise the in-app images are cleared, and the widget views are left
                // as they were.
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
                    // The seconds hand is drawn, and cleared, only in secondsHandMode 1.
                    if (zenteria.settings.secondsHandMode() == 1) {
                        val secondView = getClockLayout()!!.findViewById<View>(R.id.imghands_seconds) as ImageView
                        val secondAngle = secondFraction * 360.0f
                        secondView.setImageBitmap(rotatedBitmap(context, secondAngle, 2, 2))
                        widgetView!!.setImageViewBitmap(R.id.imghands_seconds, rotatedBitmap(context, secondAngle, 2, 2))
                    }
                    // The widget view gets the same hour and minute bitmaps as the in-app layout.
                    // It reaches the home screen only through a later widget update.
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
            // Posting under the same fixed id replaces the previous notification instead of adding
            // a new one.
            if (notification != null) {
                getNotificationManager()!!.notify(-2, notification)
            }
        }

        fun getFrameIndex(): Int = frameIndex

        fun setPendingCount(value: Int) {
            pendingCount = value
        }

        fun getLayoutIndex(): Int = layoutIndex

        fun setBrightnessLevelValue(value: Int) {
            brightnessLevel = value
        }

        fun getStyleIndex(): Int = styleIndex
    }
}
