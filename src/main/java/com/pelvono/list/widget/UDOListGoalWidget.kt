/*
 * Builds the whole RemoteViews of one goal list or habit list widget and hands it to the host in a
 * single updateAppWidget call. Task rows are not drawn here: the list is bound to
 * TaskWidgetService, and the closing notify has the host make that factory reload them.
 * WidgetUpdateWorker calls updateWidget for every placed widget of both providers.
 */
package com.pelvono.list.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import app.ui.IconEmoji
import com.pelvono.list.MainActivity
import com.pelvono.list.R

/**
 * Draws a goal list or habit list widget: the goal that UDOListWidgetConfigActivity saved, its
 * icon, and its open tasks through TaskWidgetService.
 */
object UDOListGoalWidget {

    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.udolist_goal_widget_layout)
        val goal = WidgetDataManager.loadWidgetGoal(context, appWidgetId).first

        if (goal != null) {
            // A picked icon wins over the goal's own; emoji show as they are, names through IconEmoji.
            val icon = WidgetDataManager.getSelectedIconName(context, appWidgetId).second ?: goal.iconName
            views.setTextViewText(R.id.goal_widget_icon, if (isEmoji(icon)) icon else IconEmoji.emojiFor(icon))
            views.setTextViewText(R.id.goal_widget_title, goal.name)

            // The data Uri keeps each widget's intent distinct, so the host builds one factory per widget.
            val intent = Intent(context, TaskWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra("goal_id", goal.id)
                data = Uri.parse("widget://goaltasks/$appWidgetId/${goal.id}")
            }
            views.setRemoteAdapter(R.id.goal_widget_task_list, intent)
            views.setEmptyView(R.id.goal_widget_task_list, R.id.goal_widget_empty)
        } else {
            // With no saved goal the list gets no adapter and the icon stays unset, but the tap
            // that opens the app is still wired below.
            views.setTextViewText(R.id.goal_widget_title, "请先选择目标")
        }

        val openApp = Intent(context, MainActivity::class.java).apply { putExtra("entry", "open_goal") }
        views.setOnClickPendingIntent(
            R.id.goal_widget_container,
            PendingIntent.getActivity(context, appWidgetId, openApp, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        )
        appWidgetManager.updateAppWidget(appWidgetId, views)
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.goal_widget_task_list)
    }

    /**
     * A plain name such as "book" contains none of these ranges, so it is drawn through
     * IconEmoji.emojiFor.
     */
    private fun isEmoji(text: String) =
        Regex("[\\uD83C-\\uDBFF\\uDC00-\\uDFFF]|[\\u2600-\\u26FF]|[\\u2700-\\u27BF]").containsMatchIn(text)
}
