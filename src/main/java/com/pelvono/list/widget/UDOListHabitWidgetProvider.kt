/*
 * Drives the habit widget entirely through UDOListGoalWidget.updateWidget. onUpdate passes each
 * requested id. onReceive lets the base class dispatch standard widget broadcasts, then refreshes
 * every placed instance of this provider when data, configuration, date, time or time zone
 * changes.
 */
package com.pelvono.list.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * 习惯项Widget Provider
 * 复用UDOListGoalWidget的更新逻辑
 */
class UDOListHabitWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // 更新每个Widget实例
            UDOListGoalWidget.updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // 处理数据变化、时间变化和配置变化
        when (intent.action) {
            "com.pelvono.list.WIDGET_DATA_CHANGED",
            "android.intent.action.CONFIGURATION_CHANGED",
            "android.intent.action.DATE_CHANGED",
            "android.intent.action.TIME_SET",
            "android.intent.action.TIMEZONE_CHANGED" -> {
                // The id lookup uses this provider's own class, so only habit widgets are
                // refreshed here. Any exception ends the loop for the remaining ids and is
                // swallowed, so onReceive returns normally.
                try {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val componentName = ComponentName(context, UDOListHabitWidgetProvider::class.java)
                    val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
                    widgetIds.forEach { widgetId ->
                        // 更新Widget显示配置和数据
                        UDOListGoalWidget.updateWidget(context, appWidgetManager, widgetId)
                    }
                } catch (_: Exception) {
                    // 忽略错误
                }
            }
        }
    }
}
