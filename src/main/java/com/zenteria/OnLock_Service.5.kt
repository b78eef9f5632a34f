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
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.Calendar

class OnLock_Service : AccessibilityService() {

    // ============ 内部状态 ============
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

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var overlayLayout: LinearLayout? = null
        private var overlayWidth = 0
        private var downX = 0f
        @SuppressLint("StaticFieldLeak")
        private var clockPanel: com.zenteria.ControlHandle? = null
        private var downY = 0f
        private var lastX = 0f
        private var lastY = 0f
        private var moveX = 0f
        @SuppressLint("StaticFieldLeak")
        private var primaryPanel: com.zenteria.ControlHandle? = null
        private var moveY = 0f
        private var baseDistance = 0f
        private var dragging = false
        private var downTime = 0L
        private var moved = false
        private var longPressed = false
        private var lastClickTime = 0L
        private var clickPending = false
        private var resizing = false
        private var clickCount = 0
        private var lastTickTime = 0L
        private var lastDrawTime = 0L
        private var overlayHeight = 0
        private var screenWidth = 0
        private var screenHeight = 0
        private var screenReceiver: BroadcastReceiver? = null
        private var widgetWidth = 0
        private var widgetHeight = 0
        private var startTime = 0L
        private var hourBitmap: Bitmap? = null
        private var minuteBitmap: Bitmap? = null
        private var remoteViews: RemoteViews? = null
        private var tickHandler: ServiceHandler? = null
        private var lastUpdateTime = 0L
        private var holdCount = 0
        private var offsetX = 0
        private var secondBitmap: Bitmap? = null
        private var offsetY = 0
        private var dialBitmap: Bitmap? = null
        private var alpha = 0
        private var overlayShown = false
        private var overlayAdded = false
        private var scale = 1.0f
        private var selectedIndex = -1
        private var lastSelectedIndex = -1
        private var calendar: Calendar? = null

        // ============ 公开 setter / getter ============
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

        /** 刷新锁屏面板背景（内置背景、自定义图片 okmouse.png 或默认图片） */
        fun refreshBackground() {
            if (getContext() == null) return
            val companion = zenteria.Companion
            // A fixed background leaves both panels untouched.
            if (companion.getSettings().isBackgroundFixed()) return
            if (getClockPanel() == null) return
            try {
                val context = getContext()!!
                applyButtonColors(context)
                // The scale base is captured before the background changes, so the check at the
                // end can detect a new aspect ratio.
                var sw = getScaleBase()

                val index = companion.getSettings().getBackgroundIndex()
                // An index of -2 selects the default drawable. An index of -1 selects the custom
                // okmouse.png, falling back to the default when the file is absent. Any other
                // index builds a built-in background model.
                if (index != -2) {
                    if (index != -1) {
                        val model = com.zenteria.BackgroundModel()
                        model.setMarker(companion.getSettings().getBackgroundIndex())
                        companion.loadDrawData(getContext()!!, model)
                        val bmp = drawAlarmIcon(getContext()!!, model, 0)
                        if (bmp != null) {
                            setScaleRatio(bmp.width.toFloat() / bmp.height)
                            val resources: Resources = getContext()!!.resources
                            val d = BitmapDrawable(resources, bmp)
                            // Both panels share one drawable instance.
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
                            // BitmapFactory.decodeFile returns null for an unreadable file. The
                            // width access then throws, and the catch below ends the refresh.
                            setScaleRatio(myBitmap.width.toFloat() / myBitmap.height)
                            // Colour and resource backgrounds are cleared before the image
                            // drawable is assigned.
                            getClockPanel()!!.getBody().setBackgroundColor(Color.argb(0, 0, 0, 0))
                            getClockPanel()!!.getBody().setBackgroundResource(android.R.color.transparent)
                            getPrimaryPanel()!!.getBody().setBackgroundColor(Color.argb(0, 0, 0, 0))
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
                // 宽高比变化时重新布局时钟
                if (sw != getScaleBase()) {
                    updateClockView(getBackgroundState(), getPollInterval())
                }
            } catch (_: Exception) {
            }
        }

        // ========================================================================
        // 锁屏核心逻辑
        // ========================================================================

        fun updateLockState() {
            if (getContext() == null) return
            // While the fullscreen clock is showing, lock handling is skipped entirely.
            if (CAlwaysclockFullscreen.isShowing()) {
                getLastShakeTime()
                return
            }
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= Build.VERSION_CODES.O && CAlwaysclockFullscreenDummy.getInstance() != null) {
                getLastShakeTime()
                return
            }
            val ctx2 = getContext()!!
            var keyguardLocked = (ctx2.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
                .inKeyguardRestrictedInputMode()
            val cp = zenteria.Companion
            if (sdk >= Build.VERSION_CODES.O) {
                // The early return above already handles a non-null instance, so on O and later
                // this always clears keyguardLocked.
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
            // Overlay enabled and keyguard unlocked: with delayed overlay and no lock screen shown
            // yet, the overlays are removed with true. Otherwise only getLastShakeTime runs.
            if (ensureInitialized() && !keyguardLocked && cp.getSettings().isOverlayEnabled()) {
                if (cp.getSettings().isDelayedOverlay() && !isLockScreenShown()) {
                    removeOverlays(true)
                    return
                }
                getLastShakeTime()
                return
            }
            if (ensureInitialized() && keyguardLocked && cp.getSettings().isOverlayEnabled()) {
                removeOverlays(false)
                // With keyguardLocked true here, this condition reduces to isLockedState(). The
                // tick is cancelled only when the locked state is off.
                if (cp.getSettings().isLockedState() || cp.getSettings().isLockedState() == keyguardLocked) return
                cancelLock()
                return
            }
            if (ensureInitialized()) {
                // This is true when the locked state is off, or when it is on and the keyguard is
                // locked too.
                if (cp.getSettings().isLockedState() == keyguardLocked || !cp.getSettings().isLockedState()) {
                    if (cp.getSettings().isDelayedOverlay() && !isLockScreenShown()) {
                        removeOverlays(true)
                        return
                    }
                    getLastShakeTime()
                    return
                }
            }
            removeOverlays(false)
            // This returns unless the locked state is off and the keyguard is locked. Only that
            // case cancels the tick.
            if (cp.getSettings().isLockedState() || cp.getSettings().isLockedState() == keyguardLocked) return
            cancelLock()
        }

        fun restartTick() {
            // Pending callbacks are removed first so the runnable is never queued twice before it
            // runs again at once.
            cancelLock()
            getReceiverHandle().run()
        }

        fun cancelLock() {
            if (getHandler() != null) {
                val handler: Handler = getHandler()!!
                handler.removeCallbacks(getReceiverHandle())
            }
            // This throws when no context is set. Callers reach it only after a context exists.
            val ctx = getContext()!!
            clearNotifications(ctx)
        }

        // ========================================================================
        // Notification / Widget 管理
        // ========================================================================
        fun startForegroundNotification(context: Service) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            setNotificationManager(nm)
            // Below Jelly Bean the manager is still stored but no foreground notification is
            // started.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id (-2 as the string "-2") must match the id passed to the builder
                // below. Otherwise the notification has no channel on O and later.
                val ch = NotificationChannel((-2).toString(), "Channel Name", NotificationManager.IMPORTANCE_LOW)
                ch.setSound(null, null)
                getNotificationManager()!!.createNotificationChannel(ch)
            }
            val intent = Intent(context, zenteria::class.java).apply {
                putExtra("addNotification", true)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val widgetProvider = ClockWidgetProvider.Companion
            val pi: PendingIntent = PendingIntent.getActivity(context, 1, intent, widgetProvider.getPendingFlags())
            val builder = NotificationCompat.Builder(context, (-2).toString())
            val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java))
            // getAppWidgetIds returns an empty array when no widgets exist, so the update then
            // covers no ids.
            widgetProvider.updateAllWidgets(context, AppWidgetManager.getInstance(context), ids!!)
            val rv = widgetProvider.getSharedRemoteViews()
            if (rv != null) {
                // Each button gets a different last argument (0, 1, 4, 2) along with its own view
                // id.
                rv.setOnClickPendingIntent(R.id.widgetlayoutbg1, buildPendingIntent(context, R.id.widgetlayoutbg1, (-2), 0))
                rv.setOnClickPendingIntent(R.id.widgetlayoutbg, buildPendingIntent(context, R.id.widgetlayoutbg, (-2), 1))
                rv.setOnClickPendingIntent(R.id.widgetlayoutbg3, buildPendingIntent(context, R.id.widgetlayoutbg3, (-2), 4))
                val cp = zenteria.Companion
                // Color.argb takes alpha, red, green, blue, so table entries 72 to 75 are read in
                // that order.
                rv.setInt(R.id.widgetlayout, "setBackgroundColor", Color.argb(cp.getSettings().getColorTable()[72], cp.getSettings().getColorTable()[73], cp.getSettings().getColorTable()[74], cp.getSettings().getColorTable()[75]))
                rv.setTextViewTextSize(R.id.widgetlayoutbg, 1, 20f)
                var labelText = ""
                if (cp.getSettings().getTimeMode() == 0) {
                    // Values of 60 or more are shown in whole minutes with integer division,
                    // smaller ones in seconds. For example, 150 gives "2" and 45 gives "45s".
                    labelText = if (cp.getSettings().getMinuteValue() >= 60) "" + cp.getSettings().getMinuteValue() / 60 else "" + cp.getSettings().getMinuteValue() + "s"
                } else if (cp.getSettings().getTimeMode() == 1) {
                    labelText = if (cp.getSettings().getSecondValue() >= 60) "" + cp.getSettings().getSecondValue() / 60 else "" + cp.getSettings().getSecondValue() + "s"
                }
                rv.setTextViewText(R.id.widgetlayoutbg, labelText)
                rv.setOnClickPendingIntent(R.id.mybutton, buildPendingIntent(context, R.id.mybutton, (-2), 2))
                rv.setTextColor(R.id.widgetlayoutbg, Color.argb(cp.getSettings().getColorTable()[88], cp.getSettings().getColorTable()[89], cp.getSettings().getColorTable()[90], cp.getSettings().getColorTable()[91]))
                builder.e(rv)
            }
            builder.f(pi)
            // 状态栏小图标显示当前小时
            val hour = Calendar.getInstance().get(Calendar.HOUR)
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
            builder.d(true)
            builder.k(true)
            builder.d(false)
            builder.l((-2))
            val notification: Notification = builder.build()
            // Ongoing plus no-clear keeps the user from swiping the foreground notification away.
            notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
            // The notification id -2 is reused for every restart, so each call replaces the same
            // notification.
            context.startForeground((-2), notification)
        }

        @SuppressLint("ObsoleteSdkInt")
        fun restartLockService(context: Context, Type: Int) {
            clearNotifications(context)
            try {
                // A context that is not a Service fails this cast. The failure is swallowed and
                // the widget is still refreshed below.
                val service = context as Service
                startForegroundNotification(service)
            } catch (_: Exception) {
            }

            refreshWidget(context)
        }
    }
}
