/*
 * A process-wide settings store. Each value of ZenSettings is a Pref delegate with a key and a
 * default, registered in the list all, so load reads every value from SharedPreferences and save
 * writes every value back. The 96 colors and the watched font set are stored outside that list.
 * SettingsManager and LockSettings hand out the one instance held by zenteria; LockSettings.attach
 * loads it once per process and detach saves it. Many getters and setters are aliases over one
 * shared Pref, so changing one name changes the others.
 */
package com.zenteria

import android.content.Context
import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * An alias only: LockPrefs and ZenSettings are the same type.
 */
typealias LockPrefs = ZenSettings

// Views of the one settings store (zenteria.settings) under the names the service uses
object SettingsManager {
    val settings: ZenSettings get() = zenteria.settings
}

object LockSettings {
    val prefs: LockPrefs get() = zenteria.settings

    fun attach(c: Context) {
        // Loads only on the first attach of the process; later attaches keep the values already in
        // memory.
        if (!zenteria.isLoaded) zenteria.reloadState(c)
    }

    fun detach(c: Context) {
        // Writes whatever is in memory; before any load, save does nothing.
        zenteria.settings.save()
    }
}

/**
 * The app settings, kept in memory and in the SharedPreferences file "zenteria_settings".
 * Before load() the values live in memory only; after it every change is written through.
 * Several names of the service map to one value: each group below reads and writes one key.
 */
class ZenSettings {
    /**
     * Null until load. While it is null, setters change memory only.
     */
    private var prefs: SharedPreferences? = null
    /**
     * pref() fills this list as the properties initialize, so load and save cover every Pref made
     * through pref().
     */
    private val all = ArrayList<Pref<*>>()

    // One stored value with its key and default
    private inner class Pref<T : Any>(val key: String, val def: T) {
        private var v: T = def
        var value: T
            get() = v
            set(x) {
                v = x
                // Each change opens its own editor and applies only this key, asynchronously.
                prefs?.let { put(it.edit()).apply() }
            }

        operator fun getValue(r: Any?, p: KProperty<*>): T = value
        operator fun setValue(r: Any?, p: KProperty<*>, x: T) {
            value = x
        }

        // Only Int and Boolean have typed storage. Any other type, here String, is written as its
        // toString().
        fun put(e: SharedPreferences.Editor): SharedPreferences.Editor = when (val x: Any = v) {
            is Int -> e.putInt(key, x)
            is Boolean -> e.putBoolean(key, x)
            else -> e.putString(key, x.toString())
        }

        // Reads the stored value, or the default when absent or of another type
        @Suppress("UNCHECKED_CAST")
        fun read(p: SharedPreferences) {
            // The runtime type of the default picks the getter. A key stored with another type
            // throws ClassCastException, and the value falls back to the default.
            v = try {
                when (def) {
                    is Int -> p.getInt(key, def) as T
                    is Boolean -> p.getBoolean(key, def) as T
                    else -> (p.getString(key, def.toString()) ?: def) as T
                }
            } catch (_: ClassCastException) {
                def
            }
        }
    }

    /**
     * Every property built here joins all. A Pref created any other way would be skipped by load
     * and save.
     */
    private fun <T : Any> pref(key: String, def: T): Pref<T> = Pref(key, def).also { all.add(it) }

    // ARGB quads (alpha first) for hands, dial, boxes, labels and icons
    val colorArray = IntArray(96)
    /**
     * All three aliases return the same array, not a copy, so a write through any of them changes
     * the colors saved next.
     */
    fun colors() = colorArray
    fun getColorTable() = colorArray
    fun getColorValues() = colorArray

    // Font paths watched by isFontWatch
    private val fonts = HashSet<String>()
    /**
     * Only read here; load fills the set.
     */
    fun containsFont(path: String) = fonts.contains(path)

    // Set by load(), cleared by the first needsReload() after it
    private var reloadPending = false
    /**
     * Read-once: it returns true only to the first call after a load, then false until the next
     * load.
     */
    fun needsReload(): Boolean {
        val r = reloadPending
        reloadPending = false
        return r
    }

    init {
        // Colors get their defaults at construction, so the table is complete before any load.
        defaultColors(colorArray)
    }

    // Sizes and scales
    var scalePercent by pref("scalePercent", 100)
    var overlaySize by pref("overlaySize", 100)
    var widthPercent by pref("widthPercent", 100)
    var heightPercent by pref("heightPercent", 100)
    var dialSize by pref("dialSize", 20)
    fun textSize() = dialSize
    /**
     * Stored under the key textScale but exposed only through textScale().
     */
    private val textScaleValue = pref("textScale", 10)
    fun textScale() = textScaleValue.value

    // Fonts: 0 default, 1 bold, 2 serif, 3 BebasNeue, 4 custom, above 4 fontFileName
    var fontType by pref("fontType", 0)
    fun fontIndex() = fontType
    var fontFileName by pref("fontFileName", "okfont1.ttf")
    private val customFont = pref("customFontName", "okfont1.ttf")
    fun customFontName() = customFont.value
    var isFontWatch by pref("isFontWatch", false)

    // Alphas (0..255); weekAlpha and textAlphaRaw scale the weekday and day boxes
    var layerAlpha by pref("layerAlpha", 255)
    var textAlpha by pref("textAlpha", 255)
    var clockAlpha by pref("clockAlpha", 255)
    var weekAlpha by pref("weekAlpha", 255)
    var textAlphaRaw by pref("textAlphaRaw", 255)

    // Weekday and day boxes, placed as fractions (/255) of the clock bitmap
    var weekOffsetX by pref("weekOffsetX", 64)
    var weekOffsetY by pref("weekOffsetY", 112)
    var dayOffsetX by pref("dayOffsetX", 160)
    var dayOffsetY by pref("dayOffsetY", 112)
    var useEnglishLocale by pref("useEnglishLocale", false)
    private val dayShown = pref("showDay", true)
    private val dateShown = pref("showDate", true)
    fun showDay() = dayShown.value
    fun showDate() = dateShown.value

    // Dial and hands
    var isBlinking by pref("isBlinking", false)
    /**
     * Another name for isBlinking.
     */
    val animationEnabled get() = isBlinking
    var isDimmed by pref("isDimmed", false)
    var rotationEnabled by pref("rotationEnabled", false)
    var customDialEnabled by pref("customDialEnabled", false)
    // Dial type: 0 white, 1 black, else okdial1.png
    var dialStyle by pref("dialStyle", 0)
    fun getDialType() = dialStyle
    // Show flags, non-zero = drawn
    private val showClock = pref("showClock", 1)
    private val showDial = pref("showDial", 1)
    fun handStyle() = showClock.value
    fun getShowClock() = showClock.value
    /**
     * dialStyle() reads the showDial key, which differs from the dialStyle property above (key
     * dialStyle).
     */
    fun dialStyle() = showDial.value
    fun getShowDial() = showDial.value
    private val secondsHand = pref("secondsHandMode", 1)
    fun secondsHandMode() = secondsHand.value
    private val hourHand = pref("hourHandName", "")
    private val minuteHand = pref("minuteHandName", "")
    private val secondHand = pref("secondHandName", "")
    fun getHourHandName() = hourHand.value
    fun getMinuteHandName() = minuteHand.value
    fun getSecondHandName() = secondHand.value

    // Position on a 0..200 scale: clock layout first, then the alternate, then the normal one
    var isDragMode by pref("isDragMode", true)
    var dragPosX by pref("dragPosX", 100)
    var dragPosY by pref("dragPosY", 100)
    var isAltPosition by pref("isAltPosition", false)
    var altPosX by pref("altPosX", 100)
    var altPosY by pref("altPosY", 100)
    var posX by pref("posX", 100)
    var posY by pref("posY", 100)
    fun useClockLayout() = isDragMode
    fun useAlternatePosition() = isAltPosition
    fun setClockLayoutX(v: Int) {
        dragPosX = v
    }

    fun setClockLayoutY(v: Int) {
        dragPosY = v
    }

    fun setAlternateX(v: Int) {
        altPosX = v
    }

    fun setAlternateY(v: Int) {
        altPosY = v
    }

    fun setPositionX(v: Int) {
        posX = v
    }

    fun setPositionY(v: Int) {
        posY = v
    }

    var jitterRange by pref("jitterRange", 0)
    var isPositionLocked by pref("isPositionLocked", false)
    var isToggleMode by pref("isToggleMode", false)
    var dragWidth by pref("dragWidth", 40)
    var dragHeight by pref("dragHeight", 40)

    // Screen timeout preset: mode 0 uses timeoutSeconds, mode 1 the alternate
    var lockMode by pref("lockMode", 0)
    fun timeoutMode() = lockMode
    fun getTimeMode() = lockMode
    /**
     * minutes reads the key timeoutSeconds and seconds reads alternateTimeoutSeconds; the getters
     * below are pairs of names for these two values.
     */
    private val minutes = pref("timeoutSeconds", 30)
    private val seconds = pref("alternateTimeoutSeconds", 600)
    fun timeoutSeconds() = minutes.value
    fun getMinuteValue() = minutes.value
    fun alternateTimeoutSeconds() = seconds.value
    fun getSecondValue() = seconds.value

    // Visibility
    var showing by pref("showing", true)
    /**
     * Stored under the key isAlwaysOn. isAlwaysOn, isLockTimeEnabled and isFullscreen all read it,
     * and setFullscreen writes it.
     */
    private val lockTime = pref("isAlwaysOn", false)
    var isAlwaysOn: Boolean
        get() = lockTime.value
        set(b) {
            lockTime.value = b
        }

    fun isLockTimeEnabled() = lockTime.value
    fun isFullscreen() = lockTime.value
    fun setFullscreen(b: Boolean) {
        lockTime.value = b
    }

    private val serviceEnabled = pref("isServiceEnabled", true)
    private val overlayEnabled = pref("isOverlayEnabled", false)
    private val delayedOverlay = pref("isDelayedOverlay", false)
    private val lockedState = pref("isLockedState", false)
    private val backgroundFixed = pref("isBackgroundFixed", false)
    private val hideWhen = pref("hideWhenEnabled", false)
    private val hideEnabled = pref("isHideEnabled", false)
    fun isServiceEnabled() = serviceEnabled.value
    fun isOverlayEnabled() = overlayEnabled.value
    fun isDelayedOverlay() = delayedOverlay.value
    fun isLockedState() = lockedState.value
    fun isBackgroundFixed() = backgroundFixed.value
    fun hideWhenEnabled() = hideWhen.value
    fun isHideEnabled() = hideEnabled.value

    // -2 btx drawable, -1 okmouse.png, 0.. built-in pattern
    private val background = pref("backgroundIndex", -2)
    fun getBackgroundIndex() = background.value

    private val longClick = pref("longClickMode", 0)
    fun getLongClickMode() = longClick.value

    private val alarmActive = pref("alarmActive", false)
    private val alarmPending = pref("alarmPending", false)
    fun setAlarmActive(b: Boolean) {
        alarmActive.value = b
    }

    fun setAlarmPending(b: Boolean) {
        alarmPending.value = b
    }

    var modeValue by pref("modeValue", 0)
    var shakeToToggle by pref("shakeToToggle", false)
    // Schedule in minutes of the day; both > 0 to be active
    var scheduleStart by pref("scheduleStart", 0)
    var scheduleEnd by pref("scheduleEnd", 0)

    /** Attaches the app's prefs and reads every value; a missing key gives its default. */
    fun load(c: Context) {
        // The application context is used when there is one, so the store is not tied to an
        // activity.
        val p = (c.applicationContext ?: c).getSharedPreferences("zenteria_settings", Context.MODE_PRIVATE)
        prefs = p
        // Each read replaces memory with the stored value or the default, so anything set before
        // load is overwritten.
        for (x in all) x.read(p)
        val stored = try {
            (p.getString("colors", "") ?: "").split(",").mapNotNull { it.trim().toIntOrNull() }
        } catch (_: ClassCastException) {
            emptyList()
        }
        // Only a full table of 96 is taken. A string with one mangled entry leaves 95 numbers and
        // restores all the defaults instead of a partial table.
        if (stored.size == colorArray.size) stored.toIntArray().copyInto(colorArray)
        else defaultColors(colorArray)
        fonts.clear()
        try {
            // If the key holds another type, the ClassCastException is swallowed and the set stays
            // empty.
            fonts.addAll(p.getStringSet("fonts", null) ?: emptySet())
        } catch (_: ClassCastException) {
        }
        // Lets the next needsReload() caller know that the values changed.
        reloadPending = true
    }

    /** Writes every value (no-op before load). */
    fun save() {
        val p = prefs ?: return
        val e = p.edit()
        // Every value goes into one editor, which is applied once.
        for (x in all) x.put(e)
        e.putString("colors", colorArray.joinToString(","))
        // A copy is stored, so later changes to fonts are not shared with the editor.
        e.putStringSet("fonts", HashSet(fonts))
        e.apply()
    }

    fun release() = save()

    private fun defaultColors(a: IntArray) {
        // Each color is four ints: alpha at i, then red, green, blue. Zeroing the table and
        // setting every fourth int to 255 makes every entry opaque black before the overrides
        // below.
        a.fill(0)
        for (i in a.indices step 4) a[i] = 255
        rgb(a, 28, 255, 255, 255)  // dial tint
        rgb(a, 36, 255, 0, 0)      // second hand
        rgb(a, 40, 255, 255, 255)  // weekday box fill
        rgb(a, 52, 255, 255, 255)  // day box fill
        rgb(a, 64, 255, 255, 255)  // timeout label
        // Only the alpha of quad 72 changes and its RGB stays 0, giving half-transparent black.
        a[72] = 128                // notification background, half black
        rgb(a, 80, 0, 0, 139)      // icon cells, dark blue
        rgb(a, 84, 173, 216, 230)  // icon cells, light blue
        rgb(a, 88, 255, 255, 255)  // notification text
    }

    /**
     * Sets the RGB of the quad that starts at i and leaves its alpha untouched.
     */
    private fun rgb(a: IntArray, i: Int, r: Int, g: Int, b: Int) {
        a[i + 1] = r
        a[i + 2] = g
        a[i + 3] = b
    }
}
