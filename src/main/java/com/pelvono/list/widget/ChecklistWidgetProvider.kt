/*
 * Draws a home-screen widget that lists checklists with a progress bar and percentage each. The
 * system's update callback redraws the given ids, while configuration, time, timezone and date
 * changes, or the app's own data-changed broadcast, redraw every placed instance. Each redraw goes
 * through updateWidget, which reads the per-widget selection and the checklist data from
 * WidgetDataManager. It fills up to six fixed slots, applies day or night colors, shows an empty
 * message when no slot is filled and makes the whole container open MainActivity.
 */
package com.pelvono.list.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.pelvono.list.R

class ChecklistWidgetProvider : AppWidgetProvider() {
    /**
     * The system passes only the ids that need refreshing, and each one is rebuilt on its own.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass still dispatches the standard widget actions to onUpdate and the other
        // callbacks, so the branch below only adds extra triggers.
        super.onReceive(context, intent)
        // The custom action string matches the broadcast sent by the configuration activity after
        // it saves a selection.
        when (intent.action) {
            Intent.ACTION_CONFIGURATION_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            "com.pelvono.list.WIDGET_DATA_CHANGED" -> {
                val mgr = AppWidgetManager.getInstance(context)
                // This looks up every id bound to this provider class, so all placed instances
                // refresh, not only one.
                val ids = mgr.getAppWidgetIds(ComponentName(context, ChecklistWidgetProvider::class.java))
                ids.forEach { updateWidget(context, mgr, it) }
            }
        }
    }

    companion object {
        /**
         * Builds a complete RemoteViews from scratch on every call, because updateAppWidget
         * replaces the widget's whole view state.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.checklist_widget_layout)

            val prefs = context.getSharedPreferences("com.pelvono.list_preferences", Context.MODE_PRIVATE)
            val defaultColor = android.graphics.Color.parseColor("#d2691e")
            prefs.getInt("widget_color_$appWidgetId", defaultColor)
            try {
                views.setInt(R.id.checklist_header_title, "setTextColor", android.graphics.Color.parseColor("#333333"))
                views.setInt(R.id.checklist_widget_container, "setBackgroundColor", android.graphics.Color.parseColor("#FFFFFF"))
            } catch (_: Exception) { }
            val selected = WidgetDataManager.getSelectedChecklistIds(context, appWidgetId)
            val all = WidgetDataManager.getWidgetChecklists(context)
            // If the widget-specific list is empty, the full checklist list is used instead.
            val allFinal = if (all.isEmpty()) WidgetDataManager.getAllChecklists(context) else all
            // Selected ids keep their selected order, and ids with no matching checklist are
            // dropped. For example, selected [c, a] with checklists a, b, c shows c then a. With
            // no selection, the first checklists in list order are shown.
            val show = if (selected.isNotEmpty()) selected.mapNotNull { id -> allFinal.find { it.id == id } }.take(8) else allFinal.take(8)

            val titleIds = intArrayOf(R.id.check_item_title_overlay_1, R.id.check_item_title_overlay_2, R.id.check_item_title_overlay_3, R.id.check_item_title_overlay_4, R.id.check_item_title_overlay_5, R.id.check_item_title_overlay_6)
            val progressIds = intArrayOf(R.id.check_item_progress_1, R.id.check_item_progress_2, R.id.check_item_progress_3, R.id.check_item_progress_4, R.id.check_item_progress_5, R.id.check_item_progress_6)
            val percentIds = intArrayOf(R.id.check_item_percent_1, R.id.check_item_percent_2, R.id.check_item_percent_3, R.id.check_item_percent_4, R.id.check_item_percent_5, R.id.check_item_percent_6)

            var anyVisible = false

            // If reading the configuration throws, the light palette is used.
            val isDark = try {
                val uiMode = context.resources.configuration.uiMode
                (uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
            } catch (_: Exception) { false }
            try {
                views.setInt(R.id.checklist_widget_container, "setBackgroundColor", if (isDark) android.graphics.Color.parseColor("#1A1A1A") else android.graphics.Color.parseColor("#FFFFFF"))
                views.setInt(R.id.checklist_header_title, "setTextColor", if (isDark) android.graphics.Color.parseColor("#DDFFFFFF") else android.graphics.Color.parseColor("#333333"))
                views.setInt(R.id.checklist_empty_text, "setTextColor", if (isDark) android.graphics.Color.parseColor("#99FFFFFF") else android.graphics.Color.parseColor("#666666"))
            } catch (_: Exception) { }
            // Only the six slots held in the id arrays are drawn, indices 0 to 5.
            for (idx in 0 until 6) {
                val titleId = titleIds[idx]; val progressId = progressIds[idx]; val percentId = percentIds[idx]
                val item = show.getOrNull(idx)
                if (item != null) {
                    val total = item.total
                    val done = item.done
                    // Integer truncation applies. With done 3 and total 8, 0.375 × 100 = 37.5
                    // becomes 37. A total of 0 gives 0 and avoids division by zero.
                    val percent = if (total > 0) ((done.toFloat() / total) * 100).toInt() else 0
                    views.setTextViewText(titleId, item.title)
                    views.setTextViewText(percentId, "${percent}%")
                    try { views.setInt(titleId, "setTextColor", android.graphics.Color.parseColor("#FFFFFF")); views.setInt(percentId, "setTextColor", android.graphics.Color.parseColor("#FFFFFF")) } catch (_: Exception) { }
                    // coerceIn keeps the bar within 0..100 even if done exceeds total.
                    try { views.setProgressBar(progressId, 100, percent.coerceIn(0, 100), false) } catch (_: Exception) { }
                    views.setViewVisibility(titleId, android.view.View.VISIBLE)
                    views.setViewVisibility(progressId, android.view.View.VISIBLE)
                    views.setViewVisibility(percentId, android.view.View.VISIBLE)
                    anyVisible = true
                } else {
                    // In an unused slot the title and percent text are cleared, and the bar
                    // becomes INVISIBLE, so the layout keeps its space.
                    views.setTextViewText(titleId, "")
                    views.setTextViewText(percentId, "")
                    views.setViewVisibility(progressId, android.view.View.INVISIBLE)
                }
            }
            // The empty message appears only when no slot received an item.
            try { views.setViewVisibility(R.id.checklist_empty_text, if (anyVisible) android.view.View.GONE else android.view.View.VISIBLE) } catch (_: Exception) { }

            // The "entry" extra with value "open_today" travels to MainActivity with the launch.
            val intent = Intent(context, com.pelvono.list.MainActivity::class.java).apply {
                putExtra("entry", "open_today")
            }
            // The widget's id as request code gives each instance its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces its extras, and FLAG_IMMUTABLE is required when
            // targeting Android 12 or later.
            val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pi = PendingIntent.getActivity(context, appWidgetId, intent, pendingFlags)
            views.setOnClickPendingIntent(R.id.checklist_widget_container, pi)

            // Nothing is shown on the widget until this push. Every setter above only records
            // changes into views.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
