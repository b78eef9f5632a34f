/*
 * The settings activity and the shared statics around it. The companion holds the one ZenSettings
 * of the process, flags the service reads and clears, a custom typeface and panel references.
 * loadDrawData parses built-in background patterns into a CCAlarmData. onCreate loads the
 * settings, may open the write-settings screen, and finishes at once. OverlayView wraps a
 * LinearLayout with a centered TextView filling it, and records a kind and a sub command that the
 * service sets.
 */
package com.zenteria

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

// Panels and background models are declared inside zenteria; the service uses the bare names.
typealias OverlayView = zenteria.OverlayView
/**
 * ControlHandle, ClockView and OverlayView are one class.
 */
typealias ControlHandle = zenteria.OverlayView
typealias ClockView = zenteria.OverlayView
/**
 * BackgroundModel and CCAlarmData are one class.
 */
typealias BackgroundModel = zenteria.CCAlarmData

/**
 * The settings activity. Its editor UI is not part of this project: here it only loads the
 * settings, asks for the write-settings permission when the service needs it, and closes.
 */
class zenteria : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The file is read again each time the activity opens, replacing the values held in
        // memory.
        loadSettings(this)
        // The service opens this activity with bPermission when it may not write the
        // screen-off timeout.
        if (intent.getBooleanExtra("bPermission", false)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)
        ) {
            // The package: URI opens the write-settings page for this app only.
            val i = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName"))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                // Without a screen for this action, startActivity throws; the catch lets the
                // activity still finish.
                startActivity(i)
            } catch (_: Exception) {
            }
        }
        // The activity finishes in every case and never shows a UI.
        finish()
    }

    companion object {
        // The one settings store of the process, shared by the activity and the service
        @JvmField val settings = ZenSettings()
        fun getSettings() = settings

        /**
         * Set only by reloadState. LockSettings.attach checks it so the store loads once.
         */
        var isLoaded = false
        fun isSettingsLoaded() = isLoaded

        fun reloadState(c: Context) {
            settings.load(c)
            isLoaded = true
        }

        fun loadSettings(c: Context) = reloadState(c)

        private var flagOne = false

        // true: the service changed settings itself, so they are written out now
        fun applyFlagTwo(b: Boolean) {
            // Passing false does nothing; it does not discard changes.
            if (b) settings.save()
        }

        fun applyFlagOne(b: Boolean) {
            flagOne = b
        }

        fun getModeValue(): Int = settings.modeValue

        var toggleCount = 0

        var customTypeface: Typeface? = null

        // Loads a font file from filesDir; null when it is missing or unreadable
        fun loadCustomTypeface(c: Context, name: String) {
            // Any failure, including a missing file, sets customTypeface to null and so replaces
            // an earlier typeface.
            customTypeface = try {
                Typeface.createFromFile(File(c.filesDir, name))
            } catch (_: Exception) {
                null
            }
        }

        // Set by the editor after a change; the service reloads the clock and clears it
        private var clockChanged = false
        fun isClockChanged() = clockChanged
        fun setClockChanged(b: Boolean) {
            clockChanged = b
        }

        // Panels the activity shows while editing; none in this project
        private var primaryOverlay: OverlayView? = null
        private var secondaryOverlay: OverlayView? = null
        fun getPrimaryOverlay(): OverlayView? = primaryOverlay
        fun getSecondaryOverlay(): OverlayView? = secondaryOverlay

        private var lastDrawnIndex = -1
        fun setLastDrawnIndex(i: Int) {
            lastDrawnIndex = i
        }

        /**
         * Fills the model with built-in background pattern number getMarker() from
         * assets/patterns.txt: one line per pattern, "width height|x,y,...|x,y,...". The first
         * list goes to m_listDraw, the second to m_listDraw1. A missing pattern or a bad line
         * leaves both lists empty.
         */
        fun loadDrawData(ctx: Context, model: CCAlarmData) {
            // The lists are cleared first, so every early return leaves them empty.
            model.m_listDraw.clear()
            model.m_listDraw1.clear()
            try {
                val lines = ctx.assets.open("patterns.txt").bufferedReader().use { it.readLines() }
                // A marker past the last line returns with empty lists, and m_width and m_height
                // keep their old values.
                val line = lines.getOrNull(model.getMarker()) ?: return
                val parts = line.trim().split("|")
                // For example, the line "6 6|0,0,2,0|1,0,3,0" gives w=6 and h=6, m_listDraw
                // [0,0,2,0] and m_listDraw1 [1,0,3,0].
                val size = parts[0].trim().split(" ").filter { it.isNotEmpty() }
                val w = size[0].toInt()
                val h = size[1].toInt()
                // A size below 1 returns with empty lists and the old dimensions.
                if (w < 1 || h < 1) return
                // Both lists are parsed before anything is stored, so a bad number throws and the
                // model keeps its old size with cleared lists.
                val draw = cells(parts.getOrElse(1) { "" })
                val draw1 = cells(parts.getOrElse(2) { "" })
                model.m_width = w
                model.m_height = h
                model.m_listDraw.addAll(draw)
                model.m_listDraw1.addAll(draw1)
            } catch (_: Exception) {
                // Reached on a missing asset, missing size fields or text that is not a number.
                model.m_listDraw.clear()
                model.m_listDraw1.clear()
            }
        }

        private fun cells(s: String): List<Int> =
            s.split(",").map { it.trim() }.filter { it.isNotEmpty() }.map { it.toInt() }
    }

    // A background pattern: x,y cell pairs on an m_width x m_height grid
    open class CCAlarmData {
        /**
         * Flat pairs: even indexes hold x and odd indexes hold y.
         */
        var m_listDraw = ArrayList<Int>()
        var m_listDraw1 = ArrayList<Int>()
        /**
         * The grid starts at 1x1, so a fresh model never has a zero size.
         */
        var m_width = 1
        var m_height = 1

        // Index of the built-in pattern
        private var marker = 0
        fun setMarker(index: Int) {
            marker = index
        }

        fun getMarker() = marker
    }

    /**
     * A panel window of the service: frame is the window root and holds the label titleView.
     * It owns its views instead of being a View itself.
     */
    class OverlayView(context: Context) {
        var selected = false
        val frame = LinearLayout(context)
        val titleView = TextView(context)

        // Panel kind (33 label, 35 dial, ...) and sub command
        private var kind = 0
        private var sub = 0

        init {
            frame.gravity = Gravity.CENTER
            titleView.gravity = Gravity.CENTER
            // The label fills the frame, so its centered gravity centers the text across the whole
            // panel.
            frame.addView(
                titleView,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }

        fun getTimeText(): TextView = titleView

        // The view that carries the panel background
        fun getBody(): View = frame

        fun setKindAndSub(kind: Int, sub: Int) {
            this.kind = kind
            this.sub = sub
        }

        fun setMode(kind: Int, sub: Int) = setKindAndSub(kind, sub)

        fun sendCommand(kind: Int, sub: Int) = setKindAndSub(kind, sub)

        // Puts the default background back
        fun refreshBackground() {
            // Always sets the btx drawable, whatever background was there before.
            getBody().setBackgroundResource(R.drawable.btx)
        }

        fun setOverlayVisibility(v: Int) {
            frame.visibility = v
        }
    }
}
