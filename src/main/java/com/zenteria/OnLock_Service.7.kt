package com.zenteria

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.SensorManager
import android.os.Handler
import android.view.WindowManager
import java.util.Calendar

class OnLock_Service : AccessibilityService() {

    /**
     * Holds a single nullable bitmap. Passing null clears it.
     */
    class BitmapHolder {
        private var bitmap: Bitmap? = null

        fun setBitmap(bitmap: Bitmap?) {
            this.bitmap = bitmap
        }
    }

    /**
     * Callback pair for when the lock view is shown and when it is hidden.
     */
    interface LockCallback {
        fun onShow()

        fun onHide()
    }

    /**
     * All state lives in the companion, so it is shared by every instance of the service and
     * persists for as long as the process does.
     */
    companion object Companion {
        private var lastShowTime = 0L
        private var timerValue = 0L
        private var counterValue = 0L
        private var elapsedTime = 0L
        private var timestamp = 0L

        private val bitmapHolders = ArrayList<BitmapHolder>()
        private var scale = 1.0f
        private var scale2 = 1.0f

        private val tickRunnable = Runnable { }
        private var tickInterval = 100L
        private var counterSix = 25L

        /**
         * These panels are views held in static fields. removeOverlays(true) is what detaches them
         * and drops the references.
         */
        @SuppressLint("StaticFieldLeak")
        private var primaryPanel: ControlHandle? = null

        @SuppressLint("StaticFieldLeak")
        private var secondaryPanel: ControlHandle? = null

        @SuppressLint("StaticFieldLeak")
        private var tertiaryPanel: ControlHandle? = null

        @SuppressLint("StaticFieldLeak")
        private var activePanel: ControlHandle? = null

        private var clockItems = ArrayList<ClockItem>()
        private var activeScreen = 0
        private var inactiveScreen = 0
        private var calendar: Calendar? = null

        private var serviceRunning = false
        private var lockActive = false
        private var lockScreenShown = false
        private var fullscreenShown = false
        private var flagSet = false
        private var screenOff = false
        private var dimmed = false
        private var charging = false

        private var brightnessLevel = 0
        private var repeatCount = 0
        private var offsetValue = 0
        private var pageCount = 0
        private var frameCounter = 0
        private var colorIndex = 0
        private var fontIndex = 0
        private var alphaLevel = 0
        private var flagCount = 0
        private var activeEdge = -1
        private var lastIndex = -1

        var handler: Handler? = null
        private var backgroundHandler: Handler? = null
        private var sensorManager: SensorManager? = null

        private var lastSecondValue: Bitmap? = null
        private var backgroundBitmap: Bitmap? = null
        private var clockBitmap: Bitmap? = null
        private var iconBitmap: Bitmap? = null
        private var dateBitmap: Bitmap? = null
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

        fun refreshOverlays() {
            // Without a context nothing is refreshed.
            val context = context ?: return
            updateOverlayWindows(context, true)
            updateIconView(activeScreen, inactiveScreen)
            updateClockView(activeScreen, inactiveScreen)
            updateLockViews(activeScreen, inactiveScreen)
            // Visibility follows the lock-time setting. The show time is only recorded when that
            // setting is on.
            updateVisibility(SettingsManager.settings.isLockTimeEnabled(), true)
            if (SettingsManager.settings.isLockTimeEnabled()) {
                setLastShowTime(System.currentTimeMillis())
            }
        }

        /**
         * The context parameter is not read. The restart uses the companion context and throws if
         * that is null.
         */
        fun lockScreenNow(context: Context, fullscreen: Boolean) {
            setLockScreenShown(fullscreen)
            // After this the timer is always zero. The write is skipped when it already is.
            if (getTimerValue() != 0L) {
                setTimerValue(0L)
            }
            setRotation(maxPages + 1)
            ClockWidgetProvider.setUpdating(true)
            // This runs after the rotation and widget-updating flags are set.
            restartLockService(this.context!!, -2)
        }

        fun startLockTimer() {
            // With no context this does nothing, and the timer and views are left as they were.
            if (context == null) {
                return
            } else {
                setDelayMs(System.currentTimeMillis())
                setTimerValue(0L)
                refreshViews()
                updateVisibility(SettingsManager.settings.isLockTimeEnabled(), false)
                // Handler() binds to the calling thread's Looper, so the first caller's thread
                // decides where ticks run.
                if (handler == null) {
                    handler = Handler()
                }
                // Clearing first keeps at most one tick pending. Repeated calls push the tick to
                // 5000 ms after the latest call instead of stacking posts.
                handler!!.removeCallbacks(tickRunnable)
                handler!!.postDelayed(tickRunnable, 5000L)
            }
        }

        fun setLockTimeEnabled(enabled: Boolean) {
            // This is a no-op until the secondary panel exists, or when the value is unchanged.
            // That avoids a full overlay rebuild on redundant calls.
            if (secondaryPanel == null) {
                return
            } else if (SettingsManager.settings.isFullscreen() == enabled) {
                return
            } else {
                // The value is stored as the fullscreen setting, then every overlay is rebuilt.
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
         * When hiding is enabled, this only broadcasts the request and does not show the lock
         * screen here.
         */
        fun toggleLock(context: Context, fullscreen: Boolean) {
            if (SettingsManager.settings.isHideEnabled()) {
                // Here shown is always false. The status is 1 for fullscreen and 2 otherwise.
                sendHideBroadcast(false, if (fullscreen) 1 else 2)
            } else {
                lockScreenNow(context, fullscreen)
            }
        }

        /**
         * When fullscreen is false, nothing is removed and only resetState runs.
         */
        fun removeOverlays(fullscreen: Boolean) {
            if (fullscreen) {
                if (isFullscreenShown()) {
                    // The fullscreen layout is only cleared while it is marked as shown.
                    CAlwaysclockFullscreen.layout?.removeAllViews()
                }
                // Each removal has its own try, so a failure on one panel does not skip the rest.
                // WindowManager.removeView throws if the view is not attached. The reference is
                // cleared on both paths, so a later call never retries a stale view.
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
            // Runs in both branches, so state is reset even when no views were removed.
            resetState()
        }

        // Sends the hide request to the OnLock_BroadcastReceiver of each companion app
        fun sendHideBroadcast(shown: Boolean, status: Int) {
            // One Intent is reused for every target. Only the component changes between sends, so
            // all receivers get the same action and extras. A target package that isn't installed
            // simply has no receiver for its send.
            val broadcast = Intent()
            broadcast.action = "com.oksoft.hide"
            // Flag 32 is Intent.FLAG_INCLUDE_STOPPED_PACKAGES, so receivers in apps that are
            // installed but stopped still get the broadcast.
            broadcast.addFlags(32)
            broadcast.putExtra("m_nLongclkHide", SettingsManager.settings.getLongClickMode())
            broadcast.putExtra("bRecentShow", shown)
            broadcast.putExtra("nStatusHide", status)
            broadcast.setComponent(
                ComponentName("com.FlashLight1", "com.FlashLight1" + ".OnLock_BroadcastReceiver")
            )
            // Throws if the companion context is null. Since every send depends on it, any
            // receivers after a failure are not reached.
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
    }

}
