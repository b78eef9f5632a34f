package com.zenteria

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextView
import java.util.Random

/**
 * Accessibility service that draws the always-on clock overlay.
 */
 class OnLock_Service : AccessibilityService() {

    // ========== Interfaces ==========
    interface OverlayCallback {
        fun onShow()
        fun onHide()
    }

    // ========== Inner Classes ==========
    class switchButtonListener: BroadcastReceiver() {

        /**
         * Only actions built by createSwitchIntent are handled; every matching broadcast advances
         * pageIndex.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null)
                return
            val action = intent.getAction()!!
            if (action.startsWith("okopenthedoor")) {
                OnLock_Service.lastPageIndex = intent.extras!!
                    .getInt("nType", 0)
                if (OnLock_Service.lastPageIndex == 2) {
                    // The action suffix after "okopenthedoor" carries the switch index
                    val id = action.substring(13)
                    OnLock_Service.unlockCount = id.toInt()
                }
                OnLock_Service.pageIndex = OnLock_Service.pageIndex + 1
            }
        }
    }
    class BitmapHolder() {
        var bitmap: Bitmap? = null
    }
    
    // ========== Companion Object ==========
    companion object {
    private val m_listCClockCanvasAnalog = ArrayList<OverlayPaints>()
    private val random = Random()
    var elapsedTime: Long = 0
    var selectedPathIndex: Int = -1
    private var dialBitmap: Bitmap? = null

    /**
     * Keeps at most one entry per height: an existing entry with the same height is dropped (its
     * bitmap released) before the new one is appended. A null argument is ignored, and exceptions
     * are swallowed.
     */
    private fun addPaints(paints: OverlayPaints?) {
        if (paints != null) {
            try {
                val iterator = m_listCClockCanvasAnalog.iterator()
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    if (item.height == paints.height) {
                        item.bitmap = null
                        iterator.remove()
                        break
                    }
                }
                m_listCClockCanvasAnalog.add(paints)
            }
            catch (exception: Exception) {
            }
        }
    }

    /**
     * viewId is the request code and the action carries the index, so each view/index pair gets
     * its own PendingIntent rather than sharing one.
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
     * Loads saved state once; it is a no-op without a context or once the state is loaded.
     */
    private fun registerSettingsObserver() {
        if (zenteria.isLoaded)
            return
        if (m_Context == null)
            return
        val context = m_Context!!
        zenteria.reloadState(context)
    }

    /**
     * Bitmap references are released before the list is emptied.
     */
    private fun clearCanvasItems() {
        for (item in canvasItems) {
            item.bitmap = null
        }
        canvasItems.clear()
    }

    /**
     * The dial bitmap is decoded once and cached. Its width is scaled by dialSize percent, so
     * width 200 at size 150 gives 300.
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
     * Scales the cached dial width by overlaySize percent; buildOverlays uses this for both window
     * dimensions.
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
     * Resources.getIdentifier returns 0 when no drawable has that name.
     */
    private fun whiteDialId(context: Context): Int {
        val res = context.getResources()
        val id = context.getPackageName()
        return res.getIdentifier("whitedial", "drawable", id)
    }

    /**
     * Maps 0..255 alpha to 0..1; for example, 255 gives 1.0 and 127 gives about 0.5.
     */
    private fun alphaFraction(): Float {
        val alpha = currentAlpha()
        return alpha.toFloat() / 255f
    }

    /**
     * Triangle wave over elapsed ms since lastChange. At 250 ms: 250*2 = 500, giving alpha 127. At
     * 500 ms: 1000, giving 255. At 750 ms: 250*2 = 500, giving 127 again.
     */
    private fun currentAlpha(): Int {
        // While blinking, the alpha ramps up and down once per second
        if (lastChange != 0L
            && zenteria.settings.isBlinking
        ) {
            var l = System.currentTimeMillis() - lastChange
            if (l > 500)
                l = 1000 - l
            l *= 2
            if (l > 1000)
                l = 1000
            val f = l.toFloat()
            return (f / 1000f * 255f).toInt()
        }
        // Without blinking, or before any change is recorded, the configured clockAlpha is used
        // unchanged.
        return zenteria.settings.clockAlpha
    }

    /**
     * Picks the stored position (drag, alternate or normal), jitters it on the lock screen, clamps
     * it to 0..200, and scales it to pixels. The result is written to dragStartX/dragStartY.
     */
    private fun computePosition(context: Context, fromSettings: Boolean) {
        val baseX = zenteria.settings.baseOffsetX
        val baseY = zenteria.settings.baseOffsetY
        if (zenteria.settings.jitterRange > 0
            && isLockScreen
            && !zenteria.settings.isDragMode
        ) {
            val jitteredX = baseX + (random.nextInt(zenteria.settings.jitterRange) - zenteria.settings.jitterRange / 2)
            val jitteredY = baseY + (random.nextInt(zenteria.settings.jitterRange) - zenteria.settings.jitterRange / 2)
        }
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
        // nextInt(r) - r/2 spreads around the base; r = 20 gives -10..9. The jitterRange > 0 check
        // keeps nextInt from receiving zero.
        if (zenteria.settings.jitterRange > 0
            && isLockScreen
            && !zenteria.settings.isDragMode
        ) {
            posX += random.nextInt(zenteria.settings.jitterRange) - zenteria.settings.jitterRange / 2
            posY += random.nextInt(zenteria.settings.jitterRange) - zenteria.settings.jitterRange / 2
        }
        // The clamp runs after jitter, so jitter can never push the position off the 0..200 scale.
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
        // posX 100 with brightnessLevel2 1080 gives 100/200*1080 = 540 px.
        val pixelX = (posX.toFloat() / 200f * brightnessLevel2.toFloat()).toInt()
        val pixelY = (posY.toFloat() / 200f * selectedPathIndex.toFloat()).toInt()
        val bitmapOffset = dialBitmap!!.width * 0
        val halfWidth = dialWidth() / 2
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
        dragStartX = x
        dragStartY = y
    }
    /**
     * Flips lockMode between 0 and 1; any other non-zero value becomes 0.
     */
    private fun toggleLockMode(context: Context) {
        if (zenteria.settings.lockMode == 0)
            zenteria.settings.lockMode = 1
        else
            zenteria.settings.lockMode = 0
        zenteria.applyFlagTwo(true)
        zenteria.toggleCount = zenteria.toggleCount + 1
        // The mode flip and toggleCount increment have already happened here; without
        // write-settings permission, only the permission activity is opened and the views are not
        // rebuilt.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(context)) {
            val intent = Intent()
            intent.setClass(m_Context!!, zenteria::class.java)
            intent.putExtra("bPermission", true)
            intent.addFlags(872415232)
            m_Context!!.startActivity(intent)
            return
        }
        updateTextLayout()
        ClockWidgetProvider.refreshEnabled = true
        restartLockService(m_Context!!, -2)
        rebuildViews(context)
        lastShowTime = System.currentTimeMillis()
    }

    /**
     * Touch state machine driven by MotionEvent action codes (0 down, 1 up, 2 move).
     * pendingTimeout is 0 when idle, -1 once a swipe has fired for this gesture, otherwise the
     * start time of the gesture. Only a release after a long press returns true.
     */
    private fun handleTouch(
        action: Int,
        view: View?,
        event: MotionEvent?
    ): Boolean {
        if (action != 0) {
            if (action != 1) {
                if (action != 2 || pendingTimeout == -1L || isDisabled)
                    return false
                if (pendingTimeout == 0L) {
                    pendingTimeout = System.currentTimeMillis()
                    return false
                }
                // Moves within 500 ms of the last release are ignored, so a quick re-touch cannot
                // start a drag or swipe.
                val sinceUp = System.currentTimeMillis() - lastHideTime
                val minInterval: Long = 500
                if (sinceUp >= minInterval) {
                    // Held longer than 200 ms: the dial follows the finger instead of reacting to
                    // swipes.
                    if (System.currentTimeMillis() - pendingTimeout > 200) {
                        setDirty(false)
                        if (zenteria.settings.isPositionLocked)
                            return false
                        // Only on the first held move, the offset between the finger and the
                        // dial's top-left corner is folded into dragOffsetX/Y, so the dial does
                        // not jump under the finger.
                        if (isDragging) {
                            isDragging = false
                            updatePosition(touchDownX, touchDownY, true)
                            computePosition(m_Context!!, true)
                            val left = -brightnessLevel2 / 2.0f + dragStartX
                            val zero = 0f
                            val top = -selectedPathIndex / 2.0f + dragStartY + zero
                            dragOffsetX = dragOffsetX - (left + zero)
                            dragOffsetY = dragOffsetY - top
                        }
                        val rawX = event!!.getRawX()
                        val rawY = event.getRawY()
                        val dx = Math.abs(touchDownX - rawX)
                        val slop = 20f
                        // Inside the 20 px slop the dial stays put until the gesture is 500 ms
                        // old; a larger move clears isMoved.
                        if (dx < slop && Math.abs(touchDownY - rawY) < slop) {
                            if (System.currentTimeMillis() - pendingTimeout < minInterval)
                                return false
                        } else
                            isMoved = false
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
                    // A quick move must leave the 20 px slop on either axis before it counts as a
                    // swipe.
                    if (!(dx > slop) && !(Math.abs(touchDownY - rawY) > slop))
                        return false
                    if (zenteria.settings.isDragMode) {
                        // Swipes only act when the dial sits in an edge zone: within a quarter of
                        // dragWidth (or dragHeight) of 0 or 200. For example, dragWidth 40 gives
                        // zones 0..10 and 190..200 on X.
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
                        if (zenteria.settings.isToggleMode) {
                            val context = m_Context!!
                            toggleLockMode(context)
                        } else {
                            zenteria.settings.showing = false
                            refreshOverlays()
                            if (zenteria.settings.isFontWatch
                                && zenteria.settings.containsFont(lastFontPath)
                            )
                                zenteria.applyFlagTwo(true)
                        }
                        // Marks the swipe as handled so it fires at most once until the next
                        // touch-down.
                        pendingTimeout = -1L
                    }
                    return false
                }
            } else {
                // Releasing after a 200 ms hold disables the overlays and consumes the event.
                if (System.currentTimeMillis() - pendingTimeout > 200) {
                    disableAll()
                    pendingTimeout = 0L
                    lastHideTime = 0L
                    return true
                }
                if (pendingTimeout == 0L)
                    return false
                pendingTimeout = 0L
            }
            lastHideTime = System.currentTimeMillis()
            return false
        }
        // A new gesture timer starts only when idle or after a fired swipe; a down during a live
        // gesture keeps the earlier start time.
        if (pendingTimeout == 0L || pendingTimeout == -1L) {
            pendingTimeout = System.currentTimeMillis()
            isMoved = true
            isHidden = false
        }
        touchDownX = event!!.getRawX()
        touchDownY = event.getRawY()
        // Set so the first move after the 200 ms hold recalibrates the drag offset from this
        // touch-down point.
        isDragging = true
        return false
    }

    @SuppressLint("ClickableViewAccessibility", "InflateParams", "NewApi")
    private fun buildOverlays() {
        if (m_Context == null)
            return
        val context = m_Context!!
        prepareOverlay(context)
        // The overlay is built only once; it is rebuilt only after clockLayout has been cleared.
        if (clockLayout != null)
            return
        // With the screen off, any existing overlays are removed and nothing is added.
        if (!isScreenOn) {
            removeOverlays(true)
            return
        }
        val flags = 131336
        // From API 23 on, windows are added only when the overlay permission has been granted.
        if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(
                m_Context
            )
        ) {
            val size = dialHeight()
            val params = if (Build.VERSION.SDK_INT >= 26) {
                WindowManager.LayoutParams(
                    size,
                    size,
                    2038,
                    flags,
                    -3
                )
            } else {
                WindowManager.LayoutParams(
                    size,
                    size,
                    2002,
                    flags, -3
                )
            }
            val wm = m_Context!!
                .getSystemService("window") as WindowManager
            removeOverlays(false)
            // Panels are created lazily and reused on later builds; touch listeners are attached
            // only at creation.
            if (primaryPanel == null) {
                primaryPanel = OverlayView(m_Context!!)
                primaryPanel!!.selected = true
                val panel = primaryPanel
                panel!!.frame.setBackgroundColor(
                    Color.argb(
                        0,
                        0,
                        0,
                        0
                    )
                )
                primaryPanel!!.setKindAndSub(35, -1)
                primaryPanel!!.frame
                    .setOnTouchListener(dialTouchListener)
            }
            if (secondaryPanel == null) {
                secondaryPanel = OverlayView(m_Context!!)
                val textView: TextView
                val textSize: Float
                // Shorter titles get larger text. With dialSize 20: under 3 chars gives 24, 3
                // chars gives 22, and 4 or more gives 20.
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
                textView.setTextSize(1, textSize)
                updateTextLayout()
                secondaryPanel!!.selected = true
                val panel2 = secondaryPanel
                panel2!!.frame.setBackgroundColor(
                    Color.argb(
                        0,
                        0,
                        0,
                        0
                    )
                )
                secondaryPanel!!.setKindAndSub(33, -1)
                secondaryPanel!!.frame
                    .setOnTouchListener(pinTouchListener)
            }
            if (tertiaryPanel == null) {
                tertiaryPanel = OverlayView(m_Context!!)
                tertiaryPanel!!.selected = true
                val panel3 = tertiaryPanel
                panel3!!.setKindAndSub(35, -1)
            }
            if (activePanel == null) {
                activePanel = OverlayView(m_Context!!)
                val panel4 = activePanel
                panel4!!.frame.setBackgroundColor(
                    Color.argb(
                        0,
                        0,
                        0,
                        0
                    )
                )
                activePanel!!.setKindAndSub(33, -1)
                activePanel!!.frame
                    .setOnTouchListener(handTouchListener)
            }
            val pkg = m_Context!!.getPackageName()
            remoteViews = RemoteViews(
                pkg,
                R.layout.widget_layout_analogdigital
            )
            if (clockLayout != null) {
                val wm2 = m_Context!!
                    .getSystemService("window") as WindowManager
                wm2.removeView(clockLayout)
                clockLayout = null
            }
            clockLayout = LinearLayout(m_Context)
            // A non-zero elapsedTime starts the clock hidden; updateVisibility at the end decides
            // whether it shows.
            if (elapsedTime != 0L)
                clockLayout!!.visibility = View.INVISIBLE
            val inflater = m_Context!!
                .getSystemService("layout_inflater")
            val inflater2 =
                inflater as LayoutInflater
            val layout = inflater2
                .inflate(R.layout.widget_layout_analog, null) as LinearLayout
            clockLayout!!
                .addView(layout)
            // In fullscreen mode, the clock joins the fullscreen layout instead of its own window,
            // so that layout must already exist.
            if (isFullscreenShown) {
                val fsLayout =
                    CAlwaysclockFullscreen.fullscreenLayout!!
                fsLayout.addView(clockLayout)
            } else {
                wm.addView(clockLayout, params)
            }
            clockLayout!!
                .setOnTouchListener(layoutTouchListener)
            if (zenteria.settings.isDimmed || zenteria.settings.isBlinking) {
                Color.argb(255, 100, 100, 100)
            }
            // Refreshes run only after clockLayout is attached, so they draw into the live views.
            refreshBackground()
            refreshClock(false)
            ClockWidgetProvider.refreshClock(
                m_Context,
                AppWidgetManager.getInstance(m_Context)
            )
            refreshWidget(m_Context)
            updateVisibility(zenteria.settings.isAlwaysOn, false)
        }
    }
    }
}
