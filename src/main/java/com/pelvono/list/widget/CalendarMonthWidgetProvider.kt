/*
 * Draws a home-screen month calendar widget. Each update inflates one layout into a RemoteViews
 * and colours the background and text for night mode. It orders the weekday headers by the
 * week-start setting from WidgetDataManager and fills a fixed 6-row, 7-column grid with the days
 * of the current month. Days with tasks get a dot whose opacity rises with the task count.
 * buildMonthDays produces a flat 42-entry list, and the three id tables turn a (row, col) position
 * into the cell, its number text and its dot, using index row * 7 + col. onUpdate and onReceive
 * both pass each widget id to updateWidget, and nearly every step has its own try/catch, so one
 * failing step is logged while the rest still render.
 */
package com.pelvono.list.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.widget.RemoteViews
import com.pelvono.list.MainActivity
import com.pelvono.list.R
import java.util.Calendar

/**
 * 日历月视图小组件 Provider
 */
class CalendarMonthWidgetProvider : AppWidgetProvider() {

    /**
     * The tables, helpers and updateWidget live in the companion object, so they can be called
     * without a provider instance.
     */
    companion object {
        /**
         * Shared log tag for every Log call in this class.
         */
        const val TAG = "CalendarMonthWidgetProvider"
        /**
         * onReceive treats a broadcast with this action like a time or date change: it re-renders
         * every placed instance of this provider.
         */
        const val WIDGET_DATA_CHANGED_ACTION =
            "com.pelvono.list.widget.CALENDAR_MONTH_WIDGET_DATA_CHANGED"

        /**
         * 日期格子ID映射（行列索引，共42个格子：6行 x 7列）
         */
        private val dayViewIds = arrayOf(
            intArrayOf(
                R.id.day_1_1,
                R.id.day_1_2,
                R.id.day_1_3,
                R.id.day_1_4,
                R.id.day_1_5,
                R.id.day_1_6,
                R.id.day_1_7
            ),
            intArrayOf(
                R.id.day_2_1,
                R.id.day_2_2,
                R.id.day_2_3,
                R.id.day_2_4,
                R.id.day_2_5,
                R.id.day_2_6,
                R.id.day_2_7
            ),
            intArrayOf(
                R.id.day_3_1,
                R.id.day_3_2,
                R.id.day_3_3,
                R.id.day_3_4,
                R.id.day_3_5,
                R.id.day_3_6,
                R.id.day_3_7
            ),
            intArrayOf(
                R.id.day_4_1,
                R.id.day_4_2,
                R.id.day_4_3,
                R.id.day_4_4,
                R.id.day_4_5,
                R.id.day_4_6,
                R.id.day_4_7
            ),
            intArrayOf(
                R.id.day_5_1,
                R.id.day_5_2,
                R.id.day_5_3,
                R.id.day_5_4,
                R.id.day_5_5,
                R.id.day_5_6,
                R.id.day_5_7
            ),
            intArrayOf(
                R.id.day_6_1,
                R.id.day_6_2,
                R.id.day_6_3,
                R.id.day_6_4,
                R.id.day_6_5,
                R.id.day_6_6,
                R.id.day_6_7
            )
        )

        /**
         * Same 6x7 shape and order as dayViewIds; each entry is the text view inside the matching
         * cell that receives the day number.
         */
        private val dayNumIds = arrayOf(
            intArrayOf(
                R.id.day_1_1_num,
                R.id.day_1_2_num,
                R.id.day_1_3_num,
                R.id.day_1_4_num,
                R.id.day_1_5_num,
                R.id.day_1_6_num,
                R.id.day_1_7_num
            ),
            intArrayOf(
                R.id.day_2_1_num,
                R.id.day_2_2_num,
                R.id.day_2_3_num,
                R.id.day_2_4_num,
                R.id.day_2_5_num,
                R.id.day_2_6_num,
                R.id.day_2_7_num
            ),
            intArrayOf(
                R.id.day_3_1_num,
                R.id.day_3_2_num,
                R.id.day_3_3_num,
                R.id.day_3_4_num,
                R.id.day_3_5_num,
                R.id.day_3_6_num,
                R.id.day_3_7_num
            ),
            intArrayOf(
                R.id.day_4_1_num,
                R.id.day_4_2_num,
                R.id.day_4_3_num,
                R.id.day_4_4_num,
                R.id.day_4_5_num,
                R.id.day_4_6_num,
                R.id.day_4_7_num
            ),
            intArrayOf(
                R.id.day_5_1_num,
                R.id.day_5_2_num,
                R.id.day_5_3_num,
                R.id.day_5_4_num,
                R.id.day_5_5_num,
                R.id.day_5_6_num,
                R.id.day_5_7_num
            ),
            intArrayOf(
                R.id.day_6_1_num,
                R.id.day_6_2_num,
                R.id.day_6_3_num,
                R.id.day_6_4_num,
                R.id.day_6_5_num,
                R.id.day_6_6_num,
                R.id.day_6_7_num
            )
        )

        /**
         * Same 6x7 shape again; each entry is the image view in the matching cell that shows the
         * task dot, or is set to GONE when that day has no tasks.
         */
        private val dayDotIds = arrayOf(
            intArrayOf(
                R.id.day_1_1_dot,
                R.id.day_1_2_dot,
                R.id.day_1_3_dot,
                R.id.day_1_4_dot,
                R.id.day_1_5_dot,
                R.id.day_1_6_dot,
                R.id.day_1_7_dot
            ),
            intArrayOf(
                R.id.day_2_1_dot,
                R.id.day_2_2_dot,
                R.id.day_2_3_dot,
                R.id.day_2_4_dot,
                R.id.day_2_5_dot,
                R.id.day_2_6_dot,
                R.id.day_2_7_dot
            ),
            intArrayOf(
                R.id.day_3_1_dot,
                R.id.day_3_2_dot,
                R.id.day_3_3_dot,
                R.id.day_3_4_dot,
                R.id.day_3_5_dot,
                R.id.day_3_6_dot,
                R.id.day_3_7_dot
            ),
            intArrayOf(
                R.id.day_4_1_dot,
                R.id.day_4_2_dot,
                R.id.day_4_3_dot,
                R.id.day_4_4_dot,
                R.id.day_4_5_dot,
                R.id.day_4_6_dot,
                R.id.day_4_7_dot
            ),
            intArrayOf(
                R.id.day_5_1_dot,
                R.id.day_5_2_dot,
                R.id.day_5_3_dot,
                R.id.day_5_4_dot,
                R.id.day_5_5_dot,
                R.id.day_5_6_dot,
                R.id.day_5_7_dot
            ),
            intArrayOf(
                R.id.day_6_1_dot,
                R.id.day_6_2_dot,
                R.id.day_6_3_dot,
                R.id.day_6_4_dot,
                R.id.day_6_5_dot,
                R.id.day_6_6_dot,
                R.id.day_6_7_dot
            )
        )

        /**
         * 创建圆形位图
         */
        private fun createCircleBitmap(size: Int, color: Int): Bitmap {
            // ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent
            // and the partial alpha chosen from the task count is kept in the pixels.
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint().apply {
                isAntiAlias = true
                this.color = color
            }
            // Half the side length serves as both centre and radius, so the circle touches all
            // four edges; for size 8 that is centre (4, 4) with radius 4.
            val radius = size / 2f
            canvas.drawCircle(radius, radius, radius, paint)
            return bitmap
        }

        /**
         * 日期信息数据类
         */
        data class DayInfo(
            val day: Int?,
            val isCurrentMonth: Boolean,
            val taskCount: Int
        )

        /**
         * 获取主题颜色
         * @param context Context
         * @param isDarkMode 是否为暗黑模式
         * @return 主题颜色
         */
        fun getThemeColor(context: Context, isDarkMode: Boolean): Int {
            // 尝试从 SharedPreferences 读取
            val prefsNames = listOf("FlutterSharedPreferences", "com.pelvono.list_preferences")
            /**
             * Picks the preferred key by mode; the keysToTry list below still falls back to the
             * other mode's key.
             */
            val colorKey =
                if (isDarkMode) "flutter.selectedDarkThemeColor" else "flutter.selectedThemeColor"
            /**
             * Returned only when no preferences file and no key yields a usable value;
             * updateWidget uses the same value as its own fallback.
             */
            val defaultThemeColor = Color.parseColor("#005493") // 深蓝色

            /**
             * Files are searched in list order, and the first value that parses wins, so a colour
             * in the first file hides any colour in the second.
             */
            for (prefsName in prefsNames) {
                try {
                    // A file that does not exist simply reads as empty, so every key returns null
                    // and the loop moves on.
                    val sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    // 在暗黑模式下优先使用暗黑主题颜色，如果没有则使用普通主题颜色
                    val keysToTry =
                        listOf(colorKey, "flutter.selectedDarkThemeColor", "flutter.selectedThemeColor")
                    // In dark mode this tries dark, dark, light. In light mode it tries light,
                    // dark, light, so a light widget can use the dark colour when only that one is
                    // stored. A repeated key just reads the same value again.
                    for (key in keysToTry) {
                        // getString throws ClassCastException if the key holds a non-string value;
                        // the outer catch then skips the rest of this file's keys and moves to the
                        // next file.
                        val colorStr = sp.getString(key, null)
                        if (!colorStr.isNullOrEmpty()) {
                            try {
                                // Any '#' is removed and only the last six characters are parsed,
                                // so "#005493" and "FF005493" give the same opaque colour. A
                                // string shorter than six or longer than eight characters goes on
                                // to the numeric branch.
                                val hexStr = colorStr.replace("#", "").trim()
                                if (hexStr.length in 6..8) {
                                    // Color.parseColor throws on any non-hex character, for
                                    // example "#00G493". The catch below then lets the same string
                                    // try the numeric branch.
                                    val color = hexStr.takeLast(6)
                                    return Color.parseColor("#$color")
                                }
                            } catch (e: Exception) {
                                // 按十六进制解析失败，再尝试按数值解析
                            }
                            // A decimal string of six to eight plain digits is also valid hex, so
                            // the branch above returns first. toInt keeps the low 32 bits, so an
                            // unsigned ARGB value read as a Long maps to the same Int colour.
                            try {
                                // toLongOrNull returns null instead of throwing, so a string that
                                // is neither hex nor a number moves on to the next key. Worked
                                // example: "4278211731" has ten characters, skips the hex branch,
                                // and toInt turns it into the same bits as opaque 0xFF005493.
                                val colorValue = colorStr.toLongOrNull()
                                if (colorValue != null) {
                                    return colorValue.toInt()
                                }
                            } catch (e: Exception) {
                                // 忽略，继续尝试下一个key
                            }
                        }
                    }
                } catch (e: Exception) {
                    // 尝试下一个SharedPreferences名称
                }
            }

            /**
             * Reached only after all files and all keys have failed or are missing.
             */
            return defaultThemeColor
        }

        /**
         * 构建月份日期列表
         * @param year 年份
         * @param month 月份（1-12）
         * @param weekStartsFromSunday 是否从周日开始（false=周一，true=周日）
         * @return 日期信息列表
         */
        private fun buildMonthDays(
            year: Int,
            month: Int,
            weekStartsFromSunday: Boolean
        ): List<DayInfo> {
            // Calendar months are zero-based, hence month - 1. Only date fields are read
            // afterwards, so the current time of day left in the instance has no effect.
            val calendar = Calendar.getInstance()
            calendar.set(year, month - 1, 1)

            // Two clones keep the first and last days independent of each other and of the base
            // instance.
            val firstDayOfMonth = calendar.clone() as Calendar
            val lastDayOfMonth = calendar.clone() as Calendar
            // Adding a month and then subtracting a day gives the last day of the month, including
            // leap years: 1 Feb moves to 1 Mar and then to 29 Feb in a leap year, so daysInMonth
            // is 29.
            lastDayOfMonth.add(Calendar.MONTH, 1)
            lastDayOfMonth.add(Calendar.DAY_OF_MONTH, -1)

            // Calendar numbers the weekdays 1 for Sunday through 7 for Saturday.
            val firstDayOfWeek = firstDayOfMonth.get(Calendar.DAY_OF_WEEK)
            // 计算第一天是星期几（0=周日，1=周一，...）
            val startDayOfWeek = if (weekStartsFromSunday) {
                firstDayOfWeek - 1 // 周日=0, 周一=1, ..., 周六=6
            } else {
                // With Monday first, a month starting on Wednesday (4) gets 2 leading blanks and
                // one starting on Sunday gets 6. The result is always in 0..6.
                if (firstDayOfWeek == Calendar.SUNDAY) 6 else firstDayOfWeek - 2 // 周一=0, 周二=1, ..., 周日=6
            }

            // The list order is row-major, matching the dayIndex = row * 7 + col lookup in
            // updateWidget.
            val days = mutableListOf<DayInfo>()

            // 填充月份开始前的空白日期
            for (i in 0 until startDayOfWeek) {
                // Leading blanks have a null day and are hidden by updateWidget.
                days.add(DayInfo(null, false, 0))
            }

            // 添加当月的日期
            val daysInMonth = lastDayOfMonth.get(Calendar.DAY_OF_MONTH)
            // Every entry here has a non-null day and isCurrentMonth true, so these are the only
            // cells updateWidget shows.
            for (day in 1..daysInMonth) {
                // 这里暂时使用0，实际的任务数量统计在刷新时处理
                days.add(DayInfo(day, true, 0))
            }

            // 填充剩余的空白日期，使总格子数为42（6行7列）
            while (days.size < 42) {
                // At most 6 blanks plus 31 days makes 37 entries, so this loop always stops at
                // exactly 42 and never has to trim.
                days.add(DayInfo(null, false, 0))
            }

            // Always 42 entries, one for each grid cell.
            return days
        }

        /**
         * Renders one widget instance completely and pushes the result with updateAppWidget. It
         * reads the date, the week-start setting, the task counts and the theme colour fresh on
         * every call, so repeated calls reflect the latest data.
         */
        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // The outer catch at the end shows an error title if anything escapes the per-step
            // handlers.
            try {
                Log.d(TAG, "开始更新日历月视图小组件 - WidgetId: $appWidgetId")

                // 使用布局资源ID创建 RemoteViews
                val views: RemoteViews? = try {
                    // Creation is tried twice with the same arguments; a null result after the
                    // second failure aborts the update.
                    RemoteViews(context.packageName, R.layout.calendar_month_widget_layout)
                } catch (e: Exception) {
                    Log.e(TAG, "创建RemoteViews失败: ${e.message}", e)
                    try {
                        RemoteViews(context.packageName, R.layout.calendar_month_widget_layout)
                    } catch (e2: Exception) {
                        Log.e(TAG, "再次创建RemoteViews也失败: ${e2.message}", e2)
                        null
                    }
                }

                // Returning here leaves whatever the widget last showed on screen, because
                // updateAppWidget is never called.
                if (views == null) {
                    Log.e(TAG, "无法创建RemoteViews，无法更新widget")
                    return
                }

                // 检测是否为暗黑模式
                val isDarkMode = try {
                    (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                } catch (e: Exception) {
                    Log.w(TAG, "检测暗黑模式失败: ${e.message}")
                    false
                }

                // 设置背景色（根据暗黑模式）
                try {
                    // The background follows the night-mode bits of the app's own resource
                    // configuration, read just above.
                    val backgroundColor = if (isDarkMode) {
                        Color.parseColor("#1A1A1A")
                    } else {
                        Color.parseColor("#FFFFFF")
                    }
                    // setInt names a setter by string; the host calls setBackgroundColor on the
                    // container view when it applies the views.
                    views.setInt(R.id.calendar_widget_container, "setBackgroundColor", backgroundColor)
                } catch (e: Exception) {
                    Log.w(TAG, "设置背景色失败: ${e.message}")
                }

                // 获取当前日期
                val calendar = try {
                    // Same two-attempt pattern as the RemoteViews creation; null makes year and
                    // month fall back to fresh instances below.
                    Calendar.getInstance()
                } catch (e: Exception) {
                    Log.e(TAG, "获取Calendar实例失败: ${e.message}", e)
                    try {
                        Calendar.getInstance()
                    } catch (e2: Exception) {
                        Log.e(TAG, "再次获取Calendar实例也失败: ${e2.message}", e2)
                        null
                    }
                }
                // Each level of fallback tries a new Calendar instance, and the last level uses a
                // fixed constant, so year is always set.
                val year = if (calendar != null) {
                    try {
                        calendar.get(Calendar.YEAR)
                    } catch (e: Exception) {
                        Log.e(TAG, "获取年份失败: ${e.message}", e)
                        try {
                            Calendar.getInstance().get(Calendar.YEAR)
                        } catch (e2: Exception) {
                            2024
                        }
                    }
                } else {
                    try {
                        Calendar.getInstance().get(Calendar.YEAR)
                    } catch (e: Exception) {
                        2024
                    }
                }
                // The +1 converts the zero-based Calendar month into the 1-12 form that
                // buildMonthDays, the title and the date keys all expect.
                val month = if (calendar != null) {
                    try {
                        calendar.get(Calendar.MONTH) + 1
                    } catch (e: Exception) {
                        Log.e(TAG, "获取月份失败: ${e.message}", e)
                        try {
                            Calendar.getInstance().get(Calendar.MONTH) + 1
                        } catch (e2: Exception) {
                            1
                        }
                    }
                } else {
                    try {
                        Calendar.getInstance().get(Calendar.MONTH) + 1
                    } catch (e: Exception) {
                        1
                    }
                }

                // 设置月份标题（根据暗黑模式调整文字颜色）
                try {
                    // Produces a title such as "2024年3月", without zero padding.
                    val monthTitle = "${year}年${month}月"
                    views.setTextViewText(R.id.calendar_month_title, monthTitle)
                    val titleColor = if (isDarkMode) Color.parseColor("#FFFFFF") else Color.parseColor("#333333")
                    views.setTextColor(R.id.calendar_month_title, titleColor)
                } catch (e: Exception) {
                    Log.w(TAG, "设置月份标题失败: ${e.message}")
                }

                // 获取一周开始设置
                val weekStartsFromSunday = try {
                    // This one flag decides both the header order below and the leading-blank
                    // count in buildMonthDays, so headers and day cells stay aligned.
                    WidgetDataManager.isWeekStartFromSunday(context)
                } catch (e: Exception) {
                    Log.w(TAG, "获取周开始设置失败: ${e.message}")
                    false // 默认从周一开始
                }

                // 设置星期标题（根据暗黑模式调整文字颜色）
                try {
                    // The order must match startDayOfWeek in buildMonthDays: index 0 is Sunday
                    // when weekStartsFromSunday is true and Monday otherwise.
                    val weekdayNames = if (weekStartsFromSunday) {
                        listOf("日", "一", "二", "三", "四", "五", "六")
                    } else {
                        listOf("一", "二", "三", "四", "五", "六", "日")
                    }
                    val weekdayIds = intArrayOf(
                        R.id.weekday_1,
                        R.id.weekday_2,
                        R.id.weekday_3,
                        R.id.weekday_4,
                        R.id.weekday_5,
                        R.id.weekday_6,
                        R.id.weekday_7
                    )
                    // In dark mode the headers use white at alpha 0x99 (153 of 255, about 60%) to
                    // stand back from the day numbers.
                    val weekdayColor = if (isDarkMode) Color.parseColor("#99FFFFFF") else Color.parseColor("#666666")
                    for (i in weekdayIds.indices) {
                        // Both lists have seven entries, so every header is set.
                        if (i < weekdayNames.size) {
                            views.setTextViewText(weekdayIds[i], weekdayNames[i])
                            views.setTextColor(weekdayIds[i], weekdayColor)
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "设置星期标题失败: ${e.message}")
                }

                // 获取任务数据
                val taskCounts = try {
                    // The lookups below use zero-padded "year-month-day" strings, so counts stored
                    // under any other key format are never found and show no dot.
                    WidgetDataManager.getTaskCountsForMonth(context, year, month)
                } catch (e: Exception) {
                    Log.w(TAG, "获取任务数据失败: ${e.message}")
                    mapOf<String, Int>()
                }

                // 计算当月的日期
                val days = try {
                    // Built with the same year, month and week-start values used for the header
                    // and the date keys.
                    buildMonthDays(year, month, weekStartsFromSunday)
                } catch (e: Exception) {
                    Log.e(TAG, "获取日期列表失败: ${e.message}", e)
                    // On failure all 42 cells are blanks, so the loop below hides every cell.
                    List(42) { DayInfo(null, false, 0) }
                }

                // 获取主题颜色用于圆点
                val themeColor = try {
                    // Read once per update and shared by every dot in the grid.
                    getThemeColor(context, isDarkMode)
                } catch (e: Exception) {
                    Log.w(TAG, "获取主题色失败: ${e.message}")
                    Color.parseColor("#005493")
                }

                // 更新日期格子
                for (row in 0 until 6) {
                    try {
                        // Guards against tables shorter than six rows; the row is skipped and the
                        // other rows are still drawn.
                        if (row >= dayViewIds.size || row >= dayNumIds.size || row >= dayDotIds.size) {
                            Log.w(TAG, "周索引越界: $row")
                            continue
                        }
                        for (col in 0 until 7) {
                            if (col >= dayViewIds[row].size || col >= dayNumIds[row].size || col >= dayDotIds[row].size) {
                                Log.w(TAG, "日期索引越界: weekIndex=$row, dayIndex=$col")
                                continue
                            }
                            // Converts a grid position into the flat list index; row 2, col 3
                            // gives 17.
                            val dayIndex = row * 7 + col
                            // Skips cells with no matching day entry, guarding against a days list
                            // shorter than the grid.
                            if (dayIndex >= days.size) {
                                continue
                            }
                            val dayInfo = days[dayIndex]
                            val viewId = dayViewIds[row][col]
                            val dayNumId = dayNumIds[row][col]
                            val dayDotId = dayDotIds[row][col]

                            try {
                                val day = dayInfo.day
                                // Per buildMonthDays, a non-null day always has isCurrentMonth
                                // true, so in practice this branch catches only the blanks.
                                if (day == null || !dayInfo.isCurrentMonth) {
                                    // 空白日期，隐藏
                                    views.setViewVisibility(viewId, android.view.View.GONE)
                                } else {
                                    // 显示日期数字
                                    views.setTextViewText(dayNumId, day.toString())
                                    // Day numbers use the same colours as the month title.
                                    val dayNumColor = if (isDarkMode) Color.parseColor("#FFFFFF") else Color.parseColor("#333333")
                                    views.setTextColor(dayNumId, dayNumColor)

                                    // 获取任务数量
                                    val dateKey = String.format("%04d-%02d-%02d", year, month, day)
                                    // A day missing from the map counts as zero tasks and shows no
                                    // dot.
                                    val taskCount = taskCounts[dateKey] ?: 0

                                    if (taskCount > 0) {
                                        try {
                                            // 有任务：显示圆点，根据数量设置透明度
                                            // 1条：30%, 2-3条：50%, 4-5条：70%, 6条及以上：100%
                                            val colorWithAlpha = when {
                                                // Only the RGB channels of themeColor are kept in
                                                // these branches; the else branch uses themeColor
                                                // unchanged, alpha included. For example, 4 tasks
                                                // gives alpha 179.
                                                taskCount == 1 -> Color.argb(
                                                    77,
                                                    Color.red(themeColor),
                                                    Color.green(themeColor),
                                                    Color.blue(themeColor)
                                                )
                                                taskCount <= 3 -> Color.argb(
                                                    128,
                                                    Color.red(themeColor),
                                                    Color.green(themeColor),
                                                    Color.blue(themeColor)
                                                )
                                                taskCount <= 5 -> Color.argb(
                                                    179,
                                                    Color.red(themeColor),
                                                    Color.green(themeColor),
                                                    Color.blue(themeColor)
                                                )
                                                else -> themeColor
                                            }

                                            // 创建圆点bitmap
                                            val dotSize = 8
                                            // A new 8x8 pixel bitmap is made for every day that
                                            // has tasks, and each one travels inside the
                                            // RemoteViews.
                                            val dotBitmap = createCircleBitmap(dotSize, colorWithAlpha)
                                            views.setImageViewBitmap(dayDotId, dotBitmap)
                                            // Set visible only after the bitmap is attached, so a
                                            // failure above leaves the dot hidden by the catch.
                                            views.setViewVisibility(dayDotId, android.view.View.VISIBLE)
                                        } catch (e: Exception) {
                                            Log.w(TAG, "设置圆点失败: ${e.message}")
                                            // A failed dot hides only that dot; the day number
                                            // stays visible.
                                            views.setViewVisibility(dayDotId, android.view.View.GONE)
                                        }
                                    } else {
                                        // Days without tasks have their dot hidden explicitly
                                        // rather than relying on the layout's default.
                                        views.setViewVisibility(dayDotId, android.view.View.GONE)
                                    }
                                    // The cell is made visible last, after its number and dot are
                                    // set.
                                    views.setViewVisibility(viewId, android.view.View.VISIBLE)
                                }
                            } catch (e: Exception) {
                                // An error in one cell is logged, and the loop moves on to the
                                // next column.
                                Log.w(TAG, "更新日期格子失败 (weekIndex=$row, dayIndex=$col): ${e.message}")
                            }
                        }
                    } catch (e: Exception) {
                        // An error in a whole row is logged, and the loop moves on to the next
                        // row.
                        Log.e(TAG, "更新日期格子循环失败: ${e.message}", e)
                    }
                }

                // 设置点击事件，打开日历视图
                try {
                    // Tapping the widget launches MainActivity with the "entry" extra set to
                    // "open_calendar".
                    val intent = Intent(context, MainActivity::class.java).apply {
                        putExtra("entry", "open_calendar")
                    }
                    // The widget's id as request code gives each widget its own PendingIntent,
                    // so FLAG_UPDATE_CURRENT replaces only its extras. FLAG_IMMUTABLE supplies the
                    // mutability flag that Android 12 and later require.
                    val pendingIntent = PendingIntent.getActivity(
                        context,
                        appWidgetId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    // The click target is the outer container, so a tap anywhere on the widget
                    // fires the intent.
                    views.setOnClickPendingIntent(R.id.calendar_widget_container, pendingIntent)
                } catch (e: Exception) {
                    Log.w(TAG, "设置点击事件失败: ${e.message}")
                }

                // 更新 widget
                try {
                    // Sends the fully built views to the host for this one widget id.
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                    Log.d(TAG, "日历月视图小组件更新成功 - WidgetId: $appWidgetId")
                } catch (e: Exception) {
                    Log.e(TAG, "更新widget失败: ${e.message}", e)
                }
            } catch (e: Exception) {
                // The fallback inflates a fresh layout and sets only the title text, so the rest
                // of the widget shows the layout's defaults.
                Log.e(TAG, "updateAppWidget发生未捕获的异常: ${e.message}", e)
                try {
                    val views = RemoteViews(
                        context.packageName, R.layout.calendar_month_widget_layout
                    )
                    views.setTextViewText(R.id.calendar_month_title, "加载失败")
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                } catch (e2: Exception) {
                    Log.e(TAG, "显示错误提示也失败: ${e2.message}", e2)
                }
            }
        }
    }

    /**
     * The framework calls this with the ids that need refreshing, and each id is rendered on its
     * own.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        try {
            Log.d(TAG, "onUpdate被调用，widget数量: ${appWidgetIds.size}")
            // With an empty array there is nothing to render, so it returns early.
            if (appWidgetIds.isEmpty()) {
                Log.w(TAG, "没有需要更新的widget")
                return
            }
            appWidgetIds.forEach { appWidgetId ->
                try {
                    // Each id has its own try, so a failure on one widget does not stop the ones
                    // after it.
                    updateWidget(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    Log.e(TAG, "更新widget失败 (widgetId=$appWidgetId): ${e.message}", e)
                    try {
                        val views = RemoteViews(
                            context.packageName,
                            R.layout.calendar_month_widget_layout
                        )
                        // The per-widget fallback shows a placeholder title on a fresh layout.
                        views.setTextViewText(R.id.calendar_month_title, "加载中...")
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    } catch (e2: Exception) {
                        Log.e(TAG, "显示错误widget也失败: ${e2.message}", e2)
                    }
                }
            }
        } catch (e: Exception) {
            // If the loop itself fails, every id gets the same placeholder; all errors at this
            // level are swallowed.
            Log.e(TAG, "onUpdate发生异常: ${e.message}", e)
            try {
                appWidgetIds.forEach { appWidgetId ->
                    try {
                        val views = RemoteViews(
                            context.packageName, R.layout.calendar_month_widget_layout
                        )
                        views.setTextViewText(R.id.calendar_month_title, "加载中...")
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    } catch (e2: Exception) {
                        // 忽略
                    }
                }
            } catch (e2: Exception) {
                // 忽略
            }
        }
    }

    /**
     * super.onReceive runs first, so the standard update broadcast still reaches onUpdate; the
     * extra actions below are handled afterwards.
     */
    override fun onReceive(context: Context, intent: Intent) {
        try {
            super.onReceive(context, intent)
            val action = intent.action
            Log.d(TAG, "onReceive被调用，action: $action")

            when (action) {
                // A date, time, timezone or configuration change can alter the current month, the
                // night-mode colours or the week layout, so each one triggers a full re-render.
                WIDGET_DATA_CHANGED_ACTION, Intent.ACTION_CONFIGURATION_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_DATE_CHANGED -> {
                    try {
                        val appWidgetManager = AppWidgetManager.getInstance(context)
                        val componentName = ComponentName(
                            context, CalendarMonthWidgetProvider::class.java
                        )
                        // Covers every placed instance of this provider; with no instances the
                        // array is empty and nothing is drawn.
                        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                        Log.d(TAG, "需要更新的widget数量: ${appWidgetIds.size}")
                        appWidgetIds.forEach { appWidgetId ->
                            try {
                                // Each instance is rendered on its own, so one failure is logged
                                // without blocking the others.
                                updateWidget(context, appWidgetManager, appWidgetId)
                            } catch (e: Exception) {
                                Log.e(TAG, "更新widget失败 (widgetId=$appWidgetId): ${e.message}", e)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "处理widget更新请求失败: ${e.message}", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "onReceive发生异常: ${e.message}", e)
        }
    }
}
