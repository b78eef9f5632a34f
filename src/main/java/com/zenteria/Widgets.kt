/*
 * Two widget providers that draw nothing themselves; they push the RemoteViews built by
 * OnLock_Service to their widget ids. ClockWidgetProvider's companion also keeps the
 * service-active flag, a refresh request that every update clears, and the PendingIntent flags
 * shared with AlarmReceiver. refreshClock looks up every placed id of the provider and updates
 * them. AfterminWidgetProvider falls back to a bare layout while the service has no views, and
 * clears its own forceRedraw flag.
 */
package com.zenteria

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.widget.RemoteViews

// The analog clock widget; its views are filled by the service on each tick
class ClockWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateAllWidgets(context, appWidgetManager, appWidgetIds)
    }

    companion object {
        private var serviceActive = false
        fun setServiceActive(b: Boolean) {
            serviceActive = b
        }

        fun isWidgetActive() = serviceActive

        // Asks for a full redraw on the next update
        @JvmField var refreshEnabled = false
        fun setRefreshEnabled(b: Boolean) {
            refreshEnabled = b
        }

        /**
         * Writes the same flag as setRefreshEnabled.
         */
        fun setUpdating(b: Boolean) {
            refreshEnabled = b
        }

        fun getPendingIntentFlag(): Int =
            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)

        fun getPendingFlags() = getPendingIntentFlag()

        fun getSharedRemoteViews(): RemoteViews? = OnLock_Service.getRemoteViews()

        fun updateAllWidgets(context: Context, mgr: AppWidgetManager, ids: IntArray) {
            val views = getSharedRemoteViews()
            // With no shared views or no ids nothing is sent, but the next line still clears the
            // refresh request.
            if (views != null && ids.isNotEmpty()) mgr.updateAppWidget(ids, views)
            refreshEnabled = false
        }

        fun refreshClock(context: Context?, mgr: AppWidgetManager) {
            if (context == null) return
            // getAppWidgetIds returns every placed instance of this provider. An empty array
            // passes through and sends nothing.
            val ids = mgr.getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java)) ?: return
            updateAllWidgets(context, mgr, ids)
        }
    }
}

// The second clock widget, updated by the service's explicit APPWIDGET_UPDATE
class AfterminWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val views = OnLock_Service.getRemoteViews()
            ?: RemoteViews(context.packageName, R.layout.widget_layout_analogdigital)
        if (appWidgetIds.isNotEmpty()) appWidgetManager.updateAppWidget(appWidgetIds, views)
        forceRedraw = false
    }

    companion object {
        @JvmField var forceRedraw = false
    }
}
