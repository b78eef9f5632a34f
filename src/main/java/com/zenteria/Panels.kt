/*
 * Plain holders for the service's drawing state. OverlayPaints and ListEntry each keep a bitmap, a
 * canvas and paints, so a layer or icon can be redrawn in place rather than rebuilt.
 * ServiceHandler posts onto the main looper, and ServiceHelper holds the show/hide callback. None
 * of these classes draws or checks anything itself.
 */
package com.zenteria

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper

/**
 * One cached layer of the analog clock (hands, dial, weekday or day box): its bitmap, the
 * canvas drawing into it and the paints used. width/height hold the layer key.
 */
class OverlayPaints {
    var width = 0
    var height = 0
    @JvmField var bitmap: Bitmap? = null
    var canvas: Canvas? = null
    var typeface: Typeface? = null
    var iconPaint: Paint? = null
    var borderPaint: Paint? = null
    var textPaint: Paint? = null
    var edgePaint: Paint? = null
    var fillPaint: Paint? = null
    var shadowPaint: Paint? = null

    /**
     * Only the bitmap reference changes; canvas is left as it is, so callers that swap bitmaps set
     * both fields.
     */
    fun setBitmap(b: Bitmap?) {
        bitmap = b
    }
}

// One cached 24x24 icon, keyed by id
class ListEntry {
    var id = 0
    var state = 0
    var bitmap: Bitmap? = null
    var canvas: Canvas? = null
    var fillPaint: Paint? = null
    var strokePaint: Paint? = null
}

// Handler on the main thread for the service's ticks
class ServiceHandler : Handler(Looper.getMainLooper())

// Holds the callback told when the clock is shown or hidden
class ServiceHelper {
    var callback: OnLock_Service.LockCallback? = null
}
