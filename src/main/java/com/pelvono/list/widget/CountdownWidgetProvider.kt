/*
 * Renders a home-screen widget that shows up to six countdown items, each with a title, a progress
 * bar, a percentage and a day-count label. Redraws come from the system's periodic update and from
 * a custom data-changed broadcast or clock, time zone, date and configuration changes, and all of
 * them go through updateWidget for every widget id. updateWidget reads the stored items and the
 * per-widget selection from WidgetDataManager. It gets each item's progress and label from the two
 * companion helpers, themes the views for night mode, and pushes the result with a click intent
 * that opens MainActivity.
 */
package com.pelvono.list.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import com.pelvono.list.MainActivity
import com.pelvono.list.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The class holds no fields, so every callback rebuilds the widget entirely from stored data and
 * nothing carries over between broadcasts.
 */
class CountdownWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Each id is redrawn on its own, so one widget's goal selection never affects another
        // instance.
        appWidgetIds.forEach { appWidgetId -> updateWidget(context, appWidgetManager, appWidgetId) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Calling super first keeps the standard widget-update broadcast flowing into onUpdate;
        // the checks below only add extra redraw triggers on top of it.
        super.onReceive(context, intent)
        // The custom action must match the sender's string exactly. Configuration changes are
        // included so a light/dark switch re-themes the widget, because updateWidget reads uiMode
        // fresh on each call.
        if (intent.action == "com.pelvono.list.WIDGET_DATA_CHANGED"
            || intent.action == Intent.ACTION_TIME_CHANGED
            || intent.action == Intent.ACTION_TIMEZONE_CHANGED
            || intent.action == Intent.ACTION_DATE_CHANGED
            || intent.action == Intent.ACTION_CONFIGURATION_CHANGED
        ) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // These broadcasts carry no widget ids, so the ids are looked up here and every placed
            // instance of this provider is redrawn.
            val ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, CountdownWidgetProvider::class.java)
            )
            ids.forEach { appWidgetId -> updateWidget(context, appWidgetManager, appWidgetId) }
        }
    }

    companion object {
        // Percentage of days elapsed between start and target date; falls back to the item's own counters.
        fun computeProgress(item: WidgetDataManager.CountdownItem): Int {
            // A parse or calendar exception drops into the catch, which uses the same counter
            // fallback as the two inner branches.
            return try {
                val endAt = item.targetDate
                val startAt = item.startDate

                // Counter fallback example: progressCurrent 3 and progressTotal 8 give 37.5,
                // truncated to 37; a total of zero or less gives 0 and avoids division by zero.
                if (endAt.isNullOrEmpty() || startAt.isNullOrEmpty()) {
                    if (item.progressTotal > 0) {
                        ((item.progressCurrent / item.progressTotal.toFloat()) * 100).toInt()
                    } else {
                        0
                    }
                } else {
                    // The pattern has no zone and no fractional seconds, so dates are read in the
                    // device's default zone, and text in any other shape throws and ends in the
                    // catch.
                    val format = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss",
                        Locale.getDefault()
                    )

                    val endDate = format.parse(endAt)
                    val startDate = format.parse(startAt)

                    if (endDate == null || startDate == null) {
                        if (item.progressTotal > 0) {
                            ((item.progressCurrent / item.progressTotal.toFloat()) * 100).toInt()
                        } else {
                            0
                        }
                    } else {
                        // All three calendars are cut to midnight, so progress moves in whole-day
                        // steps whatever the time of day.
                        val today = Calendar.getInstance().apply {
                            set(Calendar.HOUR_OF_DAY, 0)
                            set(Calendar.MINUTE, 0)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                        }

                        val startCal = Calendar.getInstance().apply {
                            time = startDate
                            set(Calendar.HOUR_OF_DAY, 0)
                            set(Calendar.MINUTE, 0)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                        }

                        val endCal = Calendar.getInstance().apply {
                            time = endDate
                            set(Calendar.HOUR_OF_DAY, 0)
                            set(Calendar.MINUTE, 0)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                        }

                        // A target on or before the start day yields 0, which also keeps totalDays
                        // from being zero or negative in the normal path.
                        if (!endCal.after(startCal)) {
                            0
                        } else {
                            // Example: a start on the 1st and a target on the 11th give totalDays
                            // 10.
                            val totalDays =
                                Math.round((endCal.timeInMillis - startCal.timeInMillis) / (1000.0 * 60 * 60 * 24)).toInt()

                            // Before the start day the result is 0, and on or after the target day
                            // it is 100; only days strictly between are scaled, e.g. 4 of 10 days
                            // passed gives 40.
                            if (today.before(startCal)) {
                                0
                            } else if (!today.before(endCal)) {
                                100
                            } else {
                                val passedDays =
                                    Math.round((today.timeInMillis - startCal.timeInMillis) / (1000.0 * 60 * 60 * 24)).toInt()
                                // This guards the division below so a zero span cannot divide by
                                // zero.
                                if (totalDays == 0) {
                                    100
                                } else {
                                    ((passedDays.toFloat() / totalDays.toFloat()) * 100).toInt().coerceIn(0, 100)
                                }
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                if (item.progressTotal > 0) {
                    ((item.progressCurrent / item.progressTotal.toFloat()) * 100).toInt()
                } else {
                    0
                }
            }
        }

        /**
         * A stored daysRemaining takes precedence. Zero or more uses the first label form when
         * showRemaining is null or true, and a negative count uses the second form with its
         * magnitude. A non-negative count with showRemaining false falls through to computing from
         * targetDate, which can still produce the first form. Any exception yields an empty label.
         */
        fun buildDaysLabel(item: WidgetDataManager.CountdownItem): String {
            return try {
                val daysRemaining = item.daysRemaining
                val showRemaining = item.showRemaining

                if (daysRemaining != null && (showRemaining == null || showRemaining) && daysRemaining >= 0) {
                    "\u8fd8\u5269 $daysRemaining \u5929"
                } else if (daysRemaining != null && daysRemaining < 0) {
                    "\u5df2\u8fc7\u53bb ${-daysRemaining} \u5929"
                } else {
                    val targetTime = item.targetDate
                    // A missing or empty target gives an empty label rather than a count.
                    if (targetTime.isNullOrEmpty()) {
                        ""
                    } else {
                        val targetDate =
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                                .parse(targetTime)
                        if (targetDate == null) {
                            ""
                        } else {
                            val today = Calendar.getInstance().apply {
                                set(Calendar.HOUR_OF_DAY, 0)
                                set(Calendar.MINUTE, 0)
                                set(Calendar.SECOND, 0)
                                set(Calendar.MILLISECOND, 0)
                            }

                            val targetCal = Calendar.getInstance().apply {
                                time = targetDate
                                set(Calendar.HOUR_OF_DAY, 0)
                                set(Calendar.MINUTE, 0)
                                set(Calendar.SECOND, 0)
                                set(Calendar.MILLISECOND, 0)
                            }

                            // Whole days from today's midnight to the target's midnight, rounded
                            // because a daylight-saving switch makes a day 23 or 25 hours, e.g. a
                            // target 2 days ago gives -2 and the second form shows 2.
                            val days =
                                Math.round((targetCal.timeInMillis - today.timeInMillis) / (1000.0 * 60 * 60 * 24)).toInt()
                            // A target of today gives 0 and uses the first form.
                            if (days >= 0) "\u8fd8\u5269 $days \u5929" else "\u5df2\u8fc7\u53bb ${-days} \u5929"
                        }
                    }
                }
            } catch (_: Exception) {
                ""
            }
        }

        /**
         * Called from both callbacks for one widget id. It builds a fresh RemoteViews each time,
         * so each of the six slots is explicitly filled or cleared below.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.countdown_widget_layout)
            val selectedIds = WidgetDataManager.getSelectedGoalIds(context, appWidgetId)
            val allItems = WidgetDataManager.getCountdownItems(context)

            // Selected items in their configured order, otherwise the first items; at most six slots.
            val matchedItems = if (selectedIds.isNotEmpty()) {
                // Ids with no matching stored item are dropped and later ones move up, e.g.
                // selection [a, x, b] with x gone fills slots 1 and 2 with a and b. If every
                // selected id is gone, the widget shows no items instead of falling back to the
                // first ones.
                selectedIds.mapNotNull { id -> allItems.find { it.id == id } }.take(6)
            } else {
                allItems.take(6)
            }

            // The four arrays are parallel: index i in each names the views of slot i. Their order
            // must match the layout, and each needs six entries for the loop below.
            val overlayTitleIds = intArrayOf(
                R.id.countdown_item_title_overlay_1,
                R.id.countdown_item_title_overlay_2,
                R.id.countdown_item_title_overlay_3,
                R.id.countdown_item_title_overlay_4,
                R.id.countdown_item_title_overlay_5,
                R.id.countdown_item_title_overlay_6
            )

            val progressIds = intArrayOf(
                R.id.countdown_item_progress_1,
                R.id.countdown_item_progress_2,
                R.id.countdown_item_progress_3,
                R.id.countdown_item_progress_4,
                R.id.countdown_item_progress_5,
                R.id.countdown_item_progress_6
            )

            val progressTextIds = intArrayOf(
                R.id.countdown_item_percent_1,
                R.id.countdown_item_percent_2,
                R.id.countdown_item_percent_3,
                R.id.countdown_item_percent_4,
                R.id.countdown_item_percent_5,
                R.id.countdown_item_percent_6
            )

            val daysIds = intArrayOf(
                R.id.countdown_item_date_1,
                R.id.countdown_item_date_2,
                R.id.countdown_item_date_3,
                R.id.countdown_item_date_4,
                R.id.countdown_item_date_5,
                R.id.countdown_item_date_6
            )

            // Night mode comes from the context's current configuration; any failure reading it
            // falls back to the light colours.
            val isDarkMode = try {
                val mode = context.resources.configuration.uiMode and
                        android.content.res.Configuration.UI_MODE_NIGHT_MASK
                mode == android.content.res.Configuration.UI_MODE_NIGHT_YES
            } catch (_: Exception) {
                false
            }

            // Theming failures are swallowed so the item content below is still drawn.
            try {
                views.setInt(
                    R.id.countdown_widget_container,
                    "setBackgroundColor",
                    if (isDarkMode) Color.parseColor("#1A1A1A") else Color.parseColor("#FFFFFF")
                )
                views.setInt(
                    R.id.countdown_header_title,
                    "setTextColor",
                    Color.parseColor(if (isDarkMode) "#DDFFFFFF" else "#333333")
                )
                views.setInt(
                    R.id.countdown_empty_text,
                    "setTextColor",
                    if (isDarkMode) Color.parseColor("#99FFFFFF") else Color.parseColor("#666666")
                )
            } catch (_: Exception) {}

            var hasAnyItem = false

            for (index in 0 until 6) {
                val titleId = overlayTitleIds[index]
                val progressId = progressIds[index]
                val progressTextId = progressTextIds[index]
                val daysId = daysIds[index]
                // getOrNull returns null for slots beyond the matched count, and those slots take
                // the clearing branch.
                val item = matchedItems.getOrNull(index)

                if (item != null) {
                    hasAnyItem = true
                    val progress = computeProgress(item)
                    val daysLabel = buildDaysLabel(item)

                    views.setTextViewText(titleId, item.title)
                    // The percentage text shows progress as returned, while the bar below is
                    // clamped to 0 through 100.
                    views.setTextViewText(progressTextId, "$progress%")
                    views.setTextViewText(daysId, daysLabel)

                    try {
                        views.setInt(titleId, "setTextColor", Color.parseColor("#FFFFFF"))
                        views.setInt(progressTextId, "setTextColor", Color.parseColor("#FFFFFF"))
                        views.setInt(
                            daysId,
                            "setTextColor",
                            if (isDarkMode) Color.parseColor("#99FFFFFF") else Color.parseColor("#666666")
                        )
                    } catch (_: Exception) {}

                    try {
                        // With a max of 100 and indeterminate false, the bar value reads directly
                        // as a percentage.
                        views.setProgressBar(progressId, 100, progress.coerceIn(0, 100), false)
                    } catch (_: Exception) {}

                    views.setViewVisibility(titleId, View.VISIBLE)
                    views.setViewVisibility(progressId, View.VISIBLE)
                    views.setViewVisibility(progressTextId, View.VISIBLE)
                    views.setViewVisibility(daysId, View.VISIBLE)
                } else {
                    // Empty slots blank their text and make the bar and date INVISIBLE, which
                    // keeps their space in the layout; the title and percent views stay visible
                    // but empty.
                    views.setTextViewText(titleId, "")
                    views.setTextViewText(progressTextId, "")
                    views.setTextViewText(daysId, "")
                    views.setViewVisibility(progressId, View.INVISIBLE)
                    views.setViewVisibility(daysId, View.INVISIBLE)
                }
            }

            // The empty-state text is shown only when no slot received an item, for example when
            // nothing is stored or every selected id was missing.
            val emptyVisibility = if (hasAnyItem) View.GONE else View.VISIBLE
            try {
                views.setViewVisibility(R.id.countdown_empty_text, emptyVisibility)
            } catch (_: Exception) {}

            val openAppIntent = Intent(context, MainActivity::class.java).apply {
                putExtra("entry", "open_today")
            }
            // The widget's id as request code gives each instance its own PendingIntent.
            // FLAG_IMMUTABLE satisfies the explicit-mutability requirement on Android 12 and
            // later.
            views.setOnClickPendingIntent(
                R.id.countdown_widget_container,
                PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    openAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                            PendingIntent.FLAG_IMMUTABLE
                )
            )

            // This replaces the widget's previous views for this id, which is why every slot and
            // colour is set again above.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
