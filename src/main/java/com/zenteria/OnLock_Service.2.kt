package com.zenteria

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class OnLock_Service : AccessibilityService() {

    interface Callback {
        fun onStart()

        fun onStop()
    }

    class BitmapHolder {
        private var bitmap: Bitmap? = null

        fun setBitmap(bitmap: Bitmap?) {
            this.bitmap = bitmap
        }
    }

    companion object {
        private val receiverList = ArrayList<OverlayPaints>()
        /**
         * Zero means no fade is running.
         */
        private var startTime = 0L

        // Draws the clock layer chosen by widgetWidth (0-2 hands, 3 dial, 4 weekday box, 5 day box)
        // into the cached overlay bitmap and returns that bitmap.
        @SuppressLint("SimpleDateFormat")
        private fun renderDial(
            context: Context?, angle: Float, widgetWidth: Int, widgetHeight: Int
        ): Bitmap? {
            // The first entry matching both width and height is reused; otherwise a new one is
            // built below.
            var d: OverlayPaints? = null
            for (r in receiverList) {
                if (r.width == widgetWidth && r.height == widgetHeight) { d = r; break }
            }
            // Each dial bitmap is decoded once and kept across calls. The first call needs a
            // non-null context or the !! throws.
            whiteDialBitmap = whiteDialBitmap ?: BitmapFactory.decodeResource(context!!.resources, R.drawable.whitedial)
            whiteDialTopBitmap = whiteDialTopBitmap ?: BitmapFactory.decodeResource(context!!.resources, R.drawable.whitedial_t)
            blackDialBitmap = blackDialBitmap ?: BitmapFactory.decodeResource(context!!.resources, R.drawable.blackdial)
            blackDialTopBitmap = blackDialTopBitmap ?: BitmapFactory.decodeResource(context!!.resources, R.drawable.blackdial_t)
            // If any hand or box bitmap is missing, they are all reloaded before the sizes below
            // are read.
            if (hourHandSource == null || minuteHandSource == null || secondHandSource == null || dayBoxBitmap == null || weekdayBoxBitmap == null) {
                loadHandBitmaps(context)
            }
            // A scale of 0 returns before any bitmap is created, because createBitmap throws on a
            // zero width or height.
            if (zenteria.settings.scalePercent == 0) return null
            // scalePercent 150 gives zoom 1.5.
            val zoom = zenteria.settings.scalePercent / 100f
            if (d == null) {
                // Any failure while building, including a font file that cannot be loaded, resets
                // state and returns null. The half-built entry is not used.
                try {
                    d = OverlayPaints()
                    d.width = widgetWidth
                    d.height = widgetHeight
                    // The layer bitmap is the white dial size times zoom. A 400x400 dial at 150%
                    // gives 600x600. Every layer shares this size, so hands and dial line up.
                    d.bitmap = Bitmap.createBitmap(
                        (whiteDialBitmap!!.width * zoom).toInt(), (whiteDialBitmap!!.height * zoom).toInt(),
                        Bitmap.Config.ARGB_4444
                    )
                    d.canvas = Canvas(d.bitmap!!)
                    d.iconPaint = Paint()
                    // Font types 0 and 4 both map to the default face. Any value above 4 loads
                    // fontFileName from filesDir.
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
                    // Text size is 20 dp times zoom, so at density 2 and zoom 1.5 it is 60 px.
                    val textGPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20 * zoom, context!!.resources.displayMetrics).toInt()
                    d.iconPaint!!.textSize = textGPx.toFloat()
                    d.iconPaint!!.textAlign = Paint.Align.CENTER
                    d.iconPaint!!.typeface = d.typeface
                    applyTextStyle(d)
                    d.borderPaint = Paint()
                    d.borderPaint!!.alpha = zenteria.settings.layerAlpha
                    // SRC_IN keeps the bitmap's own alpha shape and paints it in one colour.
                    // Entries 28 to 31 are read as alpha, red, green, blue.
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
                    val r6 = zenteria.settings.colorArray[25]
                    val g6 = zenteria.settings.colorArray[26]
                    val b6 = zenteria.settings.colorArray[27]
                    // The source is replaced by its scaled copy. widthPercent 80 on a 100 px hand
                    // gives 80 px, and heightPercent applies the same way to the height.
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
                } catch (e: Exception) { resetState(); return null }
            }
            // The bitmap is reused for every call with the same key, so it is cleared first.
            // Without this, earlier hand positions stay visible under the new one.
            d.canvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // The fade runs only while startTime is nonzero and animation is on. progress rises
            // and falls over one second: elapsed 250 ms gives 500, 500 ms gives 1000 and 750 ms
            // gives 500 again, so alpha goes 127, 255, 127. The alpha stays on the cached paints
            // and carries into later calls.
            if (startTime != 0L && zenteria.settings.animationEnabled) {
                val elapsed = System.currentTimeMillis() - startTime
                var progress = (if (elapsed > 500) 1000 - elapsed else elapsed) * 2
                if (progress > 1000) {
                    progress = 1000L
                }
                val alpha = (progress / 1000f * 255f).toInt()
                d.iconPaint!!.alpha = alpha
                d.textPaint!!.alpha = alpha
            }
            // The zoom is applied first. Later post operations then work in zoomed pixels, which
            // is why the pivot and offsets below are multiplied by zoom.
            val matrix = Matrix().apply { postScale(zoom, zoom) }
            // widgetWidth selects the layer here and is also half of the cache key, so each layer
            // keeps its own bitmap.
            when (widgetWidth) {
                0 -> {
                    // Rotation on or off draws the same geometry. Only the paint changes: the
                    // tinted paint when on, iconPaint when off.
                    if (zenteria.settings.rotationEnabled) {
                        // This centres the hand on the dial centre. A 400 px dial with a 20 px
                        // hand gives 190, which is 285 at zoom 1.5. Integer division drops the odd
                        // half pixel.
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
                3 -> {
                    matrix.postTranslate(0f, 0f)
                    if (zenteria.settings.customDialEnabled) {
                        when (zenteria.settings.dialStyle) {
                            0 -> {
                                d.canvas!!.drawBitmap(whiteDialBitmap!!, matrix, d.borderPaint)
                                d.canvas!!.drawBitmap(whiteDialTopBitmap!!, matrix, d.edgePaint)
                            }
                            1 -> {
                                // If the black dial decoded to null earlier, the white dial
                                // resource is drawn in its place.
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
                                try {
                                    // The lock screen and the normal view read separate custom
                                    // dial files.
                                    val customFile = if (isLockScreen)
                                        File(context!!.filesDir.toString(), "okdial1_lockscreen.png")
                                    else
                                        File(context!!.filesDir.toString(), "okdial1.png")
                                    if (customFile.exists()) {
                                        // If the file cannot be decoded, reading custom.width
                                        // throws, the catch below swallows it, and the dial layer
                                        // stays blank for this frame.
                                        val custom = BitmapFactory.decodeFile(customFile.absolutePath)
                                        // postScale runs after the zoom, so the net scale is zoom
                                        // times dial size over image size. An 800 px image over a
                                        // 400 px dial at zoom 1.5 gives 0.75, which draws 600 px
                                        // and fills the bitmap.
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
                        // This alpha is left on the cached iconPaint, so later layers drawn with
                        // that paint use it.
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
                                    val customFile = if (isLockScreen)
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
                4 -> {
                    // weekAlpha is used as a 0 to 255 size factor. At 255 the text is 20 dp and
                    // the box is full size; at 128 both are about half.
                    val scale = zenteria.settings.weekAlpha / 255f
                    val textSweek = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20 * scale, context!!.resources.displayMetrics).toInt()
                    d.iconPaint!!.textSize = textSweek.toFloat()
                    // The offsets are fractions of the layer bitmap out of 255. weekOffsetX 128 on
                    // a 600 px bitmap gives 301 px.
                    val xPlace6 = (d.bitmap!!.width * (zenteria.settings.weekOffsetX / 255f)).toInt()
                    val yPlace6 = (d.bitmap!!.height * (zenteria.settings.weekOffsetY / 255f)).toInt()
                    val weekFmt = if (zenteria.settings.useEnglishLocale)
                        SimpleDateFormat("EEE", Locale.ENGLISH) else SimpleDateFormat("EEE")
                    var weekText = weekFmt.format(displayTime())
                    // Names shorter than three characters get a leading space, so "Mo" becomes "
                    // Mo".
                    if (weekText.length < 3) weekText = " $weekText"
                    val shape = Path()
                    shape.addRect(
                        RectF(
                            xPlace6.toFloat(), yPlace6.toFloat(),
                            xPlace6 + weekdayBoxBitmap!!.width * scale,
                            yPlace6 + weekdayBoxBitmap!!.height * scale
                        ),
                        Path.Direction.CCW
                    )
                    // The box is filled first, then stroked 2 px wide in the border colour, and
                    // then the text is drawn.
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
                    // The style goes back to FILL because iconPaint is cached. The fill on the
                    // next call depends on it.
                    d.iconPaint!!.style = Paint.Style.FILL
                    d.iconPaint!!.color = Color.argb(
                        zenteria.settings.colorArray[48], zenteria.settings.colorArray[49],
                        zenteria.settings.colorArray[50], zenteria.settings.colorArray[51]
                    )
                    // With centred alignment, x is the text centre at 46% of the box width and the
                    // baseline sits at 80% of its height. A 100 px box at scale 1 gives x+46 and
                    // y+80.
                    d.canvas!!.drawText(
                        weekText,
                        (xPlace6 + weekdayBoxBitmap!!.width * scale.toDouble() * 0.46).toFloat(),
                        (yPlace6 + weekdayBoxBitmap!!.height * scale.toDouble() * 0.8).toFloat(),
                        d.iconPaint!!
                    )
                }
                5 -> {
                    // textAlphaRaw scales the day box and its text the same way weekAlpha scales
                    // the weekday box.
                    val scale = zenteria.settings.textAlphaRaw / 255f
                    val textSday = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20 * scale, context!!.resources.displayMetrics).toInt()
                    d.iconPaint!!.textSize = textSday.toFloat()
                    val xPlace7 = (d.bitmap!!.width * (zenteria.settings.dayOffsetX / 255f)).toInt()
                    val yPlace7 = (d.bitmap!!.height * (zenteria.settings.dayOffsetY / 255f)).toInt()
                    val dayFmt = if (zenteria.settings.useEnglishLocale)
                        SimpleDateFormat("d", Locale.ENGLISH) else SimpleDateFormat("d")
                    val dayText = dayFmt.format(displayTime())
                    val shape = Path()
                    shape.addRect(
                        RectF(
                            xPlace7.toFloat(), yPlace7.toFloat(),
                            xPlace7 + dayBoxBitmap!!.width * scale,
                            yPlace7 + dayBoxBitmap!!.height * scale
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
                        (xPlace7 + dayBoxBitmap!!.width * scale.toDouble() * 0.5).toFloat(),
                        (yPlace7 + dayBoxBitmap!!.height * scale.toDouble() * 0.8).toFloat(),
                        d.iconPaint!!
                    )
                }
            }
            // The cached bitmap itself is returned. The next call with the same key clears and
            // redraws it.
            return d.bitmap
        }
    }
}
