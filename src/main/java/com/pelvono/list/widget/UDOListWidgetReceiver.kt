/*
 * Redraws the goal widget instances bound to this receiver through UDOListGoalWidget. It does so
 * on the host's update requests and on time, date, timezone, configuration or app data-change
 * broadcasts. Adding the first instance starts WidgetUpdateWorker's periodic updates, and removing
 * the last stops them.
 */
package com.pelvono.list.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

class UDOListWidgetReceiver : AppWidgetProvider() {

    companion object {
        const val TAG = "UDOListWidgetReceiver"
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "开始更新 ${appWidgetIds.size} 个小组件实例")

        for (appWidgetId in appWidgetIds) {
            UDOListGoalWidget.updateWidget(context, appWidgetManager, appWidgetId)
        }

        Log.d(TAG, "小组件更新完成")
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass call first dispatches the standard widget actions such as onUpdate; the
        // actions listed below then trigger a full redraw.
        super.onReceive(context, intent)
        when (intent.action) {
            Intent.ACTION_CONFIGURATION_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            "com.pelvono.list.WIDGET_DATA_CHANGED" -> {
                // Any failure is swallowed, leaving the widgets unchanged for this broadcast.
                try {
                    val mgr = AppWidgetManager.getInstance(context)
                    // These broadcasts carry no widget ids, so every instance registered for this
                    // receiver is looked up.
                    val ids = mgr.getAppWidgetIds(
                        ComponentName(
                            context, UDOListWidgetReceiver::class.java
                        )
                    )
                    for (id in ids) {
                        UDOListGoalWidget.updateWidget(context, mgr, id)
                    }
                } catch (_: Exception) {}
            }
        }
    }

    override fun onEnabled(context: Context) {
        Log.d(TAG, "第一个小组件被创建，启动定期更新任务")
        WidgetUpdateWorker.startPeriodicUpdate(context)
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "最后一个小组件被删除，停止定期更新任务")
        WidgetUpdateWorker.stopPeriodicUpdate(context)
    }
}
