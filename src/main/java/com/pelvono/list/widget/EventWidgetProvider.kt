package com.pelvono.list.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import com.pelvono.list.MainActivity
import com.pelvono.list.R

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

import java.util.Calendar
import java.util.Date

/**
 * 事件小组件 Provider
 * 支持列表、周和月视图三种模式
 */
class EventWidgetProvider : AppWidgetProvider() {

    companion object {
        const val TAG = "EventWidgetProvider"
        const val ACTION_DATA_CHANGED = "com.pelvono.list.widget.EVENT_WIDGET_DATA_CHANGED"

        /**
         * 更新单个小组件
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            Log.d(TAG, "开始更新小组件 - WidgetId: $appWidgetId")

            val views = RemoteViews(
                context.packageName,
                R.layout.event_widget_layout
            )

            // 获取视图模式
            val viewMode = WidgetDataManager.getViewMode(context, appWidgetId)
            Log.d(TAG, "视图模式: $viewMode")

            // 获取配置的事件
            val selectedEventIds = WidgetDataManager.getSelectedEventIds(context, appWidgetId)
            val allEvents = WidgetDataManager.getAllEvents(context)

            Log.d(TAG, "选中的记事IDs: $selectedEventIds")
            Log.d(TAG, "所有记事数量: ${allEvents.size}")
            if (allEvents.isNotEmpty()) {
                Log.d(TAG, "记事列表: ${allEvents.map { "${it.id}:${it.name}" }}")
            }

            val displayEvents = if (selectedEventIds.isNotEmpty()) {
                // 用户已选择特定记事，只显示这些记事
                val events = selectedEventIds.mapNotNull { id ->
                    allEvents.find { it.id == id }
                }.take(5) // 最多显示5个
                Log.d(TAG, "过滤后的记事数量: ${events.size}")
                events
            } else {
                // 用户未选择，显示全部（最多5个）
                Log.d(TAG, "未选择特定记事，显示前5个")
                allEvents.take(5)
            }

            Log.d(TAG, "最终显示的记事数量: ${displayEvents.size}")

            // 根据系统夜间模式判断是否为暗色
            val isDarkMode = try {
                (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES
            } catch (e: Exception) {
                false
            }

            // 设置背景颜色（适配明暗模式）
            try {
                if (isDarkMode) {
                    // 暗色模式：深色背景
                    views.setInt(R.id.event_widget_container, "setBackgroundColor", Color.parseColor("#1A1A1A"))
                    views.setInt(R.id.event_empty_text, "setTextColor", Color.parseColor("#99FFFFFF"))
                } else {
                    // 亮色模式：浅色背景
                    views.setInt(R.id.event_widget_container, "setBackgroundColor", Color.parseColor("#FFFFFF"))
                    views.setInt(R.id.event_empty_text, "setTextColor", Color.parseColor("#666666"))
                }
            } catch (e: Exception) {
                // 背景设置失败不影响其他功能
            }

            // 根据视图模式显示不同的 UI
            when (viewMode) {
                "week" -> {
                    // 绑定周视图数据
                    bindWeekView(context, views, displayEvents, isDarkMode)
                }
                "month" -> {
                    // 绑定月视图数据
                    bindMonthView(context, views, displayEvents, isDarkMode)
                }
                else -> {
                    // 默认：绑定列表视图
                    bindListView(context, views, displayEvents, isDarkMode, appWidgetId)
                }
            }

            // 显示/隐藏空状态
            try {
                views.setViewVisibility(
                    R.id.event_empty_text,
                    if (displayEvents.isNotEmpty()) View.GONE else View.VISIBLE
                )
            } catch (e: Exception) {
                // 如果失败，不影响其他功能
            }

            // 设置点击事件 - 通过 MainActivity 打开事件
            val clickIntent = Intent(context, MainActivity::class.java).apply {
                // 使用 extra 标识这是从小组件点击进入
                putExtra("entry", "open_event")
            }

            val clickPendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.event_widget_container, clickPendingIntent)

            // 更新小组件
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        private fun bindListView(
            context: Context,
            views: RemoteViews,
            displayEvents: List<WidgetDataManager.EventItem>,
            isDarkMode: Boolean,
            appWidgetId: Int
        ) {
            views.setViewVisibility(R.id.event_list_view, View.VISIBLE)
            views.setViewVisibility(R.id.event_week_view, View.GONE)
            views.setViewVisibility(R.id.event_month_view, View.GONE)

            val serviceIntent = Intent(context, EventWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // URI 中包含 WidgetId 和时间戳
                data = Uri.parse("widget://eventlist/$appWidgetId?t=${System.currentTimeMillis()}")
            }
            views.setRemoteAdapter(R.id.event_list_view, serviceIntent)
            views.setEmptyView(R.id.event_list_view, R.id.event_empty_text)
            Log.d(TAG, "设置RemoteAdapter - WidgetId: $appWidgetId, URI: ${serviceIntent.data}")
        }

        private fun bindMonthView(
            context: Context,
            views: RemoteViews,
            displayEvents: List<WidgetDataManager.EventItem>,
            isDarkMode: Boolean
        ) {
            views.setViewVisibility(R.id.event_list_view, View.GONE)
            views.setViewVisibility(R.id.event_week_view, View.GONE)
            views.setViewVisibility(R.id.event_month_view, View.VISIBLE)

            // 各条目的视图 ID
            val itemIds = intArrayOf(R.id.event_month_item_1, R.id.event_month_item_2, R.id.event_month_item_3)
            val emojiIds = intArrayOf(R.id.event_month_emoji_1, R.id.event_month_emoji_2, R.id.event_month_emoji_3)
            val emojiBgIds = intArrayOf(R.id.event_month_emoji_bg_1, R.id.event_month_emoji_bg_2, R.id.event_month_emoji_bg_3)
            val nameIds = intArrayOf(R.id.event_month_name_1, R.id.event_month_name_2, R.id.event_month_name_3)
            val infoIds = intArrayOf(R.id.event_month_info_1, R.id.event_month_info_2, R.id.event_month_info_3)
            
            val dayIds = arrayOf(
                intArrayOf(R.id.event_month_day_1_1, R.id.event_month_day_1_2, R.id.event_month_day_1_3, R.id.event_month_day_1_4, R.id.event_month_day_1_5, R.id.event_month_day_1_6, R.id.event_month_day_1_7, R.id.event_month_day_1_8, R.id.event_month_day_1_9, R.id.event_month_day_1_10, R.id.event_month_day_1_11, R.id.event_month_day_1_12, R.id.event_month_day_1_13, R.id.event_month_day_1_14, R.id.event_month_day_1_15, R.id.event_month_day_1_16, R.id.event_month_day_1_17, R.id.event_month_day_1_18, R.id.event_month_day_1_19, R.id.event_month_day_1_20, R.id.event_month_day_1_21, R.id.event_month_day_1_22, R.id.event_month_day_1_23, R.id.event_month_day_1_24, R.id.event_month_day_1_25, R.id.event_month_day_1_26, R.id.event_month_day_1_27, R.id.event_month_day_1_28, R.id.event_month_day_1_29, R.id.event_month_day_1_30, R.id.event_month_day_1_31),
                intArrayOf(R.id.event_month_day_2_1, R.id.event_month_day_2_2, R.id.event_month_day_2_3, R.id.event_month_day_2_4, R.id.event_month_day_2_5, R.id.event_month_day_2_6, R.id.event_month_day_2_7, R.id.event_month_day_2_8, R.id.event_month_day_2_9, R.id.event_month_day_2_10, R.id.event_month_day_2_11, R.id.event_month_day_2_12, R.id.event_month_day_2_13, R.id.event_month_day_2_14, R.id.event_month_day_2_15, R.id.event_month_day_2_16, R.id.event_month_day_2_17, R.id.event_month_day_2_18, R.id.event_month_day_2_19, R.id.event_month_day_2_20, R.id.event_month_day_2_21, R.id.event_month_day_2_22, R.id.event_month_day_2_23, R.id.event_month_day_2_24, R.id.event_month_day_2_25, R.id.event_month_day_2_26, R.id.event_month_day_2_27, R.id.event_month_day_2_28, R.id.event_month_day_2_29, R.id.event_month_day_2_30, R.id.event_month_day_2_31),
                intArrayOf(R.id.event_month_day_3_1, R.id.event_month_day_3_2, R.id.event_month_day_3_3, R.id.event_month_day_3_4, R.id.event_month_day_3_5, R.id.event_month_day_3_6, R.id.event_month_day_3_7, R.id.event_month_day_3_8, R.id.event_month_day_3_9, R.id.event_month_day_3_10, R.id.event_month_day_3_11, R.id.event_month_day_3_12, R.id.event_month_day_3_13, R.id.event_month_day_3_14, R.id.event_month_day_3_15, R.id.event_month_day_3_16, R.id.event_month_day_3_17, R.id.event_month_day_3_18, R.id.event_month_day_3_19, R.id.event_month_day_3_20, R.id.event_month_day_3_21, R.id.event_month_day_3_22, R.id.event_month_day_3_23, R.id.event_month_day_3_24, R.id.event_month_day_3_25, R.id.event_month_day_3_26, R.id.event_month_day_3_27, R.id.event_month_day_3_28, R.id.event_month_day_3_29, R.id.event_month_day_3_30, R.id.event_month_day_3_31)
            )

            val maxDays = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)

            for (i in 0 until 3) {
                val event = if (i < displayEvents.size) displayEvents[i] else null
                if (event != null) {
                    try {
                        views.setViewVisibility(itemIds[i], View.VISIBLE)
                        views.setTextViewText(emojiIds[i], event.emoji)
                        views.setTextViewText(nameIds[i], event.name)
                        views.setTextViewText(infoIds[i], buildInfoText(event))

                        val baseColor = if (event.useThemeColor) getThemeColor(context, isDarkMode) else Color.parseColor(event.colorHex)
                        val r = Color.red(baseColor)
                        val g = Color.green(baseColor)
                        val b = Color.blue(baseColor)
                        val emojiBgColor = Color.argb(22, r, g, b)
                        setRoundedBackground(context, views, emojiBgIds[i], emojiBgColor, 8f)

                        views.setInt(nameIds[i], "setTextColor", Color.parseColor(if (isDarkMode) "#DDFFFFFF" else "#333333"))
                        views.setInt(infoIds[i], "setTextColor", Color.parseColor(if (isDarkMode) "#99FFFFFF" else "#666666"))

                        val counts = countEventsPerDayOfMonth(event.recordDates)
                        for (dayIdx in 0 until 31) {
                            if (dayIdx < maxDays) {
                                val color = if (counts[dayIdx] > 0) baseColor else Color.parseColor(if (isDarkMode) "#33FFFFFF" else "#33CCCCCC")
                                val bitmap = createRoundedBitmap(16, 16, color, 2f)
                                views.setImageViewBitmap(dayIds[i][dayIdx], bitmap)
                                views.setViewVisibility(dayIds[i][dayIdx], View.VISIBLE)
                            } else {
                                views.setViewVisibility(dayIds[i][dayIdx], View.GONE)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "更新月视图事件 $i 失败: ${e.message}", e)
                    }
                } else {
                    views.setViewVisibility(itemIds[i], View.GONE)
                }
            }
        }

        private fun bindWeekView(
            context: Context,
            views: RemoteViews,
            displayEvents: List<WidgetDataManager.EventItem>,
            isDarkMode: Boolean
        ) {
            views.setViewVisibility(R.id.event_list_view, View.GONE)
            views.setViewVisibility(R.id.event_week_view, View.VISIBLE)
            views.setViewVisibility(R.id.event_month_view, View.GONE)

            // 各条目的视图 ID
            val itemIds = intArrayOf(R.id.event_week_item_1, R.id.event_week_item_2, R.id.event_week_item_3, R.id.event_week_item_4, R.id.event_week_item_5)
            val emojiIds = intArrayOf(R.id.event_week_emoji_1, R.id.event_week_emoji_2, R.id.event_week_emoji_3, R.id.event_week_emoji_4, R.id.event_week_emoji_5)
            val emojiBgIds = intArrayOf(R.id.event_week_emoji_bg_1, R.id.event_week_emoji_bg_2, R.id.event_week_emoji_bg_3, R.id.event_week_emoji_bg_4, R.id.event_week_emoji_bg_5)
            val nameIds = intArrayOf(R.id.event_week_name_1, R.id.event_week_name_2, R.id.event_week_name_3, R.id.event_week_name_4, R.id.event_week_name_5)
            val infoIds = intArrayOf(R.id.event_week_info_1, R.id.event_week_info_2, R.id.event_week_info_3, R.id.event_week_info_4, R.id.event_week_info_5)
            
            val dayIds = arrayOf(
                intArrayOf(R.id.event_week_day_1_1, R.id.event_week_day_1_2, R.id.event_week_day_1_3, R.id.event_week_day_1_4, R.id.event_week_day_1_5, R.id.event_week_day_1_6, R.id.event_week_day_1_7),
                intArrayOf(R.id.event_week_day_2_1, R.id.event_week_day_2_2, R.id.event_week_day_2_3, R.id.event_week_day_2_4, R.id.event_week_day_2_5, R.id.event_week_day_2_6, R.id.event_week_day_2_7),
                intArrayOf(R.id.event_week_day_3_1, R.id.event_week_day_3_2, R.id.event_week_day_3_3, R.id.event_week_day_3_4, R.id.event_week_day_3_5, R.id.event_week_day_3_6, R.id.event_week_day_3_7),
                intArrayOf(R.id.event_week_day_4_1, R.id.event_week_day_4_2, R.id.event_week_day_4_3, R.id.event_week_day_4_4, R.id.event_week_day_4_5, R.id.event_week_day_4_6, R.id.event_week_day_4_7),
                intArrayOf(R.id.event_week_day_5_1, R.id.event_week_day_5_2, R.id.event_week_day_5_3, R.id.event_week_day_5_4, R.id.event_week_day_5_5, R.id.event_week_day_5_6, R.id.event_week_day_5_7)
            )

            for (i in 0 until 5) {
                val event = if (i < displayEvents.size) displayEvents[i] else null
                if (event != null) {
                    try {
                        views.setViewVisibility(itemIds[i], View.VISIBLE)
                        views.setTextViewText(emojiIds[i], event.emoji)
                        views.setTextViewText(nameIds[i], event.name)
                        views.setTextViewText(infoIds[i], buildInfoText(event))

                        val baseColor = if (event.useThemeColor) getThemeColor(context, isDarkMode) else Color.parseColor(event.colorHex)
                        val r = Color.red(baseColor)
                        val g = Color.green(baseColor)
                        val b = Color.blue(baseColor)
                        val emojiBgColor = Color.argb(22, r, g, b)
                        setRoundedBackground(context, views, emojiBgIds[i], emojiBgColor, 8f)
                        
                        views.setInt(nameIds[i], "setTextColor", Color.parseColor(if (isDarkMode) "#DDFFFFFF" else "#333333"))
                        views.setInt(infoIds[i], "setTextColor", Color.parseColor(if (isDarkMode) "#99FFFFFF" else "#666666"))
                        
                        val counts = countEventsPerDayOfWeek(event.recordDates)
                        for (dayIdx in 0 until 7) {
                            val color = if (counts[dayIdx] > 0) baseColor else Color.parseColor(if (isDarkMode) "#33FFFFFF" else "#33CCCCCC")
                            val bitmap = createRoundedBitmap(20, 20, color, 4f)
                            views.setImageViewBitmap(dayIds[i][dayIdx], bitmap)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "更新周视图事件 $i 失败: ${e.message}", e)
                    }
                } else {
                    views.setViewVisibility(itemIds[i], View.GONE)
                }
            }
        }

        /**
         * 统计本周（周一开始）每日事件数
         */
        private fun countEventsPerDayOfWeek(history: List<String>): List<Int> {
            val calendar = Calendar.getInstance()
            val currentDay = calendar.get(Calendar.DAY_OF_WEEK)
            calendar.add(Calendar.DAY_OF_MONTH, -(if (currentDay == Calendar.SUNDAY) 6 else currentDay - Calendar.MONDAY))
            val counts = mutableListOf<Int>()
            for (i in 0..6) {
                val dayCal = Calendar.getInstance().apply { timeInMillis = calendar.timeInMillis; add(Calendar.DAY_OF_MONTH, i) }
                val dateStr = String.format("%04d-%02d-%02d", dayCal.get(Calendar.YEAR), dayCal.get(Calendar.MONTH) + 1, dayCal.get(Calendar.DAY_OF_MONTH))
                val count = history.count { it == dateStr }
                counts.add(count)
            }
            return counts
        }

        /**
         * 统计本月每日事件数
         */
        private fun countEventsPerDayOfMonth(history: List<String>): List<Int> {
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            val counts = mutableListOf<Int>()
            for (day in 1..maxDays) {
                val dateStr = String.format("%04d-%02d-%02d", year, month + 1, day)
                val count = history.count { it == dateStr }
                counts.add(count)
            }
            return counts
        }

        /**
         * 获取 Flutter 主题颜色
         */
        fun getThemeColor(context: Context, isDarkMode: Boolean): Int {
            val fallbackColor = Color.parseColor("#005493")
            
            val prefsNames = listOf("FlutterSharedPreferences", "com.pelvono.list_preferences")
            val themeKey = if (isDarkMode) "flutter.selectedDarkThemeColor" else "flutter.selectedThemeColor"
            
            for (prefName in prefsNames) {
                try {
                    val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                    val keys = listOf(themeKey, "flutter.selectedDarkThemeColor", "flutter.selectedThemeColor", "selectedDarkThemeColor", "selectedThemeColor")
                    for (key in keys) {
                        val value = prefs.getString(key, null)
                        if (!value.isNullOrEmpty()) {
                            try {
                                val hex = value.replace("#", "").trim()
                                // RRGGBB or AARRGGBB (alpha dropped); longer is a decimal ARGB int.
                                if (hex.length in 6..8) return Color.parseColor("#" + hex.takeLast(6))
                            } catch (_: Exception) {}

                            val colorValue = try {
                                value.toLongOrNull()
                            } catch (_: Exception) {
                                null
                            }
                            if (colorValue != null) {
                                return colorValue.toInt()
                            }
                        }
                    }
                } catch (_: Exception) {}
            }
            return fallbackColor
        }

        private fun buildInfoText(event: WidgetDataManager.EventItem): String {
            val count = event.recordCount
            var infoText = "记录 $count 次"
            
            val lastRecordTime = event.lastRecordTime
            Log.d(TAG, "buildInfoText: event=${event.name}, lastRecordTime=$lastRecordTime, recordCount=$count")
            
            if (lastRecordTime != null && lastRecordTime.isNotEmpty() && lastRecordTime != "null") {
                val relativeTime = formatRelativeTime(lastRecordTime)
                Log.d(TAG, "buildInfoText: relativeTime=$relativeTime")
                if (relativeTime != null) {
                    infoText += " • 上次：$relativeTime"
                } else {
                    Log.w(TAG, "buildInfoText: 格式化相对时间失败，lastRecordTime=$lastRecordTime")
                }
            } else {
                Log.d(TAG, "buildInfoText: lastRecordTime 无效，只显示记录次数")
            }
            return infoText
        }

        private fun setRoundedBackground(
            context: Context,
            views: RemoteViews,
            viewId: Int,
            color: Int,
            cornerRadiusDp: Float
        ) {
            try {
                val density = context.resources.displayMetrics.density
                val size = (40 * density).toInt()
                val bitmap = createRoundedBitmap(size, size, color, cornerRadiusDp * density)

                try {
                    views.setImageViewBitmap(viewId, bitmap)
                    Log.d(TAG, "使用 setImageViewBitmap 设置圆角 Bitmap 背景成功")
                    return
                } catch (e: Exception) {
                    Log.w(TAG, "setImageViewBitmap 失败: ${e.message}, 尝试其他方法")
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    try {
                        val drawable = android.graphics.drawable.BitmapDrawable(context.resources, bitmap)
                        val setDrawableMethod = RemoteViews::class.java.getMethod(
                            "setDrawable",
                            Int::class.javaPrimitiveType,
                            android.graphics.drawable.Drawable::class.java
                        )
                        setDrawableMethod.invoke(views, viewId, drawable)
                        Log.d(TAG, "使用 setDrawable 设置圆角 Bitmap 背景成功 (Android 12+)")
                        return
                    } catch (e: Exception) {
                        Log.w(TAG, "setDrawable 方法调用失败: ${e.message}, 尝试其他方法")
                    }
                }

                try {
                    val drawable = android.graphics.drawable.BitmapDrawable(context.resources, bitmap)
                    var setBackgroundMethod: java.lang.reflect.Method? = null
                    val methods = RemoteViews::class.java.declaredMethods
                    for (method in methods) {
                        if (method.name == "setBackgroundDrawable" && method.parameterTypes.size == 2) {
                            if (method.parameterTypes[0] == Int::class.javaPrimitiveType &&
                                method.parameterTypes[1] == android.graphics.drawable.Drawable::class.java) {
                                setBackgroundMethod = method
                                break
                            }
                        }
                    }
                    
                    if (setBackgroundMethod != null) {
                        setBackgroundMethod.isAccessible = true
                        setBackgroundMethod.invoke(views, viewId, drawable)
                        Log.d(TAG, "使用 setBackgroundDrawable 设置圆角 Bitmap 背景成功")
                        return
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "反射调用 setBackgroundDrawable 失败: ${e.message}")
                }

                Log.w(TAG, "无法设置圆角背景，回退到纯色背景")
                views.setInt(viewId, "setBackgroundColor", color)
            } catch (e: Exception) {
                Log.e(TAG, "设置背景完全失败: ${e.message}", e)
                try {
                    views.setInt(viewId, "setBackgroundColor", color)
                } catch (e2: Exception) {
                    Log.e(TAG, "设置纯色背景也失败")
                }
            }
        }

        /**
         * 创建带圆角的 Bitmap
         */
        private fun createRoundedBitmap(
            width: Int,
            height: Int,
            color: Int,
            cornerRadius: Float
        ): Bitmap {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            val paint = Paint().apply {
                isAntiAlias = true
                this.color = color
                alpha = Color.alpha(color)
            }

            val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

            return bitmap
        }

        /**
         * 格式化相对时间
         */
        fun formatRelativeTime(timeString: String): String? {
            return try {
                // 尝试解析时间字符串（支持 ISO8601 和其他格式）
                val instant = try {
                    // 先尝试直接解析为 Instant（如果字符串包含时区或 Z）
                    Instant.parse(timeString)
                } catch (e: Exception) {
                    // 如果直接解析失败，尝试解析为 LocalDateTime 然后转换为本地时区的 Instant
                    val localDateTime = LocalDateTime.parse(timeString)
                    val zone = ZoneId.systemDefault()
                    localDateTime.atZone(zone).toInstant()
                }
                
                // 转换为当前时区的 Instant
                val zone = ZoneId.systemDefault()
                val date = Date.from(instant.atZone(zone).toInstant())
                val now = Date()
                val diff = now.time - date.time
                
                if (diff < 0) return null
                
                when {
                    diff < 60_000 -> "刚刚"
                    diff < 3_600_000 -> "${(diff / 60_000).toInt()}分钟前"
                    diff < 86_400_000 -> "${(diff / 3_600_000).toInt()}小时前"
                    else -> "${(diff / 86_400_000).toInt()}天前"
                }
            } catch (e: Exception) {
                Log.e("EventWidgetProvider", "格式化时间失败: ${e.message}, timeString: $timeString")
                null
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // 更新所有小组件
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        when (intent.action) {
            Intent.ACTION_CONFIGURATION_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            ACTION_DATA_CHANGED -> {
                // 更新所有小组件
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, EventWidgetProvider::class.java))
                appWidgetIds.forEach { widgetId ->
                    updateWidget(context, appWidgetManager, widgetId)
                }
            }
        }
    }
}
