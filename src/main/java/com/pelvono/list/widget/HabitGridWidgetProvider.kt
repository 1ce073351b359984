/*
 * Draws a home-screen widget that shows up to eight habit cards, each with an icon, a name and a
 * row of seven daily check-in cells. The framework callbacks onUpdate, onAppWidgetOptionsChanged
 * and onReceive all lead into updateWidget. updateWidget reads per-widget selections, colors and
 * style from WidgetDataManager, hides every card slot, calls bindGoalCard for each chosen habit,
 * then pushes the RemoteViews to AppWidgetManager. View ids are resolved by name at run time from
 * a card number and a day number, so the layout must define matching names. Backgrounds are
 * rounded bitmaps from createRoundedBitmap, with flat colors as the fallback.
 */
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
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import com.pelvono.list.MainActivity
import com.pelvono.list.R
import java.util.Calendar
import java.util.Locale

/**
 * Holds no fields, so every callback rebuilds the whole RemoteViews from stored data and nothing
 * carries over between updates.
 */
class HabitGridWidgetProvider : AppWidgetProvider() {
    
    /**
     * Keeping the drawing and binding logic in the companion lets updateWidget be called without a
     * provider instance.
     */
    companion object {
        const val TAG = "HabitGridWidgetProvider"
        // 广播Action，用于通知小组件数据已更新
        const val ACTION_DATA_CHANGED = "com.pelvono.list.widget.HABIT_GRID_WIDGET_DATA_CHANGED"
        
        // 创建圆角背景Bitmap
        private fun createRoundedBitmap(width: Int, height: Int, color: Int, cornerRadius: Float): Bitmap {
            // ARGB_8888 keeps an alpha channel, so pixels outside the rounded rectangle stay fully
            // transparent and the semi-transparent fill colors passed by callers keep their alpha.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint()
            // Anti-aliasing smooths the curved corner edges, which would otherwise look stepped at
            // small sizes.
            paint.isAntiAlias = true
            paint.color = color
            paint.alpha = Color.alpha(color)
            // The rectangle covers the whole bitmap; cornerRadius is in pixels, so callers
            // multiply their dp radius by density first.
            canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), cornerRadius, cornerRadius, paint)
            return bitmap
        }

        // 为视图设置圆角背景，依次尝试多种方式，最后回退到纯色背景
        fun setRoundedBackground(
            context: Context,
            views: RemoteViews,
            viewId: Int,
            color: Int,
            cornerRadius: Float
        ) {
            // Tries each way of showing the rounded bitmap in turn and returns at the first one
            // that does not throw. If all of them fail, the color is set as a flat background, and
            // the outer catch does the same for errors raised while drawing the bitmap.
            try {
                val density = context.resources.displayMetrics.density
                // A radius of 10 dp or more gets a 200 dp square bitmap and smaller radii get a 16
                // dp one. For example, radius 12 at density 2 draws 400 by 400 pixels with a 24
                // pixel corner, and radius 4 at density 2 draws 32 pixels with an 8 pixel corner.
                val size = ((if (cornerRadius >= 10f) 200 else 16) * density).toInt()
                val bitmap = createRoundedBitmap(size, size, color, cornerRadius * density)

                try {
                    // setImageViewBitmap records an action on the RemoteViews that sets an
                    // ImageView's image; when the call returns normally, the return skips the
                    // later attempts.
                    views.setImageViewBitmap(viewId, bitmap)
                    Log.d(TAG, "使用 setImageViewBitmap 设置圆角背景成功")
                    return
                } catch (e: Exception) {
                    Log.d(TAG, "setImageViewBitmap 失败（可能是TextView/LinearLayout）: ${e.message}")
                }

                // setDrawable is looked up by reflection, and only on API level 31 and above.
                // getMethod finds public methods only, and any lookup or invocation error falls
                // through to the next attempt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        val drawable: Drawable = BitmapDrawable(context.resources, bitmap)
                        RemoteViews::class.java.getMethod(
                            "setDrawable",
                            Int::class.javaPrimitiveType,
                            Drawable::class.java
                        ).invoke(views, viewId, drawable)
                        Log.d(TAG, "使用 setDrawable 设置圆角背景成功 (Android 12+)")
                        return
                    } catch (e: Exception) {
                        Log.w(TAG, "setDrawable 方法调用失败: ${e.message}")
                    }
                }

                try {
                    val drawable: Drawable = BitmapDrawable(context.resources, bitmap)
                    // declaredMethods includes non-public methods, which is why isAccessible is
                    // set before invoking. The match needs exactly an int view id followed by a
                    // Drawable; if nothing matches, control drops to the flat color below.
                    val method = RemoteViews::class.java.declaredMethods.firstOrNull {
                        it.name == "setBackgroundDrawable" &&
                            it.parameterTypes.size == 2 &&
                            it.parameterTypes[0] == Int::class.javaPrimitiveType &&
                            it.parameterTypes[1] == Drawable::class.java
                    }
                    if (method != null) {
                        method.isAccessible = true
                        method.invoke(views, viewId, drawable)
                        Log.d(TAG, "使用 setBackgroundDrawable 设置圆角背景成功")
                        return
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "反射调用 setBackgroundDrawable 失败: ${e.message}")
                }

                Log.w(TAG, "无法设置圆角背景，回退到纯色背景")
                // The last resort keeps the color but loses the rounded corners.
                views.setInt(viewId, "setBackgroundColor", color)
            } catch (e: Exception) {
                Log.e(TAG, "${e.message}", e)
                // Nested so that a second failure is only logged and never escapes the function.
                try {
                    views.setInt(viewId, "setBackgroundColor", color)
                } catch (e2: Exception) {
                    Log.e(TAG, "")
                }
            }
        }
        
        /**
         * Rebuilds one widget instance from scratch: a fresh RemoteViews from the layout, theme
         * detection, data from WidgetDataManager, card binding and a click target, then a single
         * updateAppWidget call. If an error escapes the inner steps, the unfilled layout is sent
         * instead so the host still gets a view.
         */
        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            Log.d(TAG, "开始更新习惯网格小组件 - WidgetId: $appWidgetId")
            try {
                val views = RemoteViews(context.packageName, R.layout.habit_grid_widget_layout)
                
                // 检测系统主题
                var isDarkMode = false
                try {
                    // uiMode packs several flags. Masking with UI_MODE_NIGHT_MASK isolates the
                    // night bits, and only UI_MODE_NIGHT_YES counts as dark, so NIGHT_NO and
                    // NIGHT_UNDEFINED both take the light branch.
                    val currentNightMode = context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
                    isDarkMode = currentNightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES
                } catch (e: Exception) {
                    // 默认使用浅色模式
                }
                    
                // 设置主背景颜色
                try {
                    val backgroundColor = if (isDarkMode) {
                        Color.parseColor("")
                    } else {
                        Color.parseColor("")
                    }
                    // The setter is named as a string and runs when the host applies the views;
                    // any error in this block leaves the layout's own background.
                    views.setInt(R.id.habit_grid_widget_container, "setBackgroundColor", backgroundColor)
                } catch (e: Exception) {
                    // 忽略背景色设置错误
                }
                
                // 使用WidgetDataManager获取数据
                val dataManager = WidgetDataManager
                // Selections, custom colors and background style are all read for this
                // appWidgetId, while the goal list is loaded without it.
                val selectedGoalIds = dataManager.getSelectedHabitIds(context, appWidgetId)
                val habitColors = dataManager.getHabitColors(context, appWidgetId)
                val allGoals = dataManager.loadAllGoals(context)
                val colorMode = dataManager.getBackgroundStyle(context, appWidgetId)
                
                Log.d(TAG, "$selectedGoalIds")
                Log.d(TAG, "所有习惯数量: ${allGoals.size}")
                Log.d(TAG, "$colorMode")
                
                // 按选中顺序取出对应的习惯
                val selectedGoals = if (selectedGoalIds.isNotEmpty()) {
                    // Keeps the stored selection order, drops ids that have no matching goal and
                    // caps the result at eight. For example, ids [c, x, a] against goals a, b, c
                    // give [c, a]. A repeated id yields the same goal twice.
                    selectedGoalIds.mapNotNull { goalId -> allGoals.firstOrNull { it.id == goalId } }.take(8)
                } else {
                    // With nothing selected, the first eight goals in loaded order are shown.
                    allGoals.take(8)
                }
                
                Log.d(TAG, "${selectedGoals.size}")
                
                // 从Widget选项中获取动态尺寸
                val options = try {
                    // Options carry the host-reported size in dp; if reading them fails, an empty
                    // Bundle stands in.
                    appWidgetManager.getAppWidgetOptions(appWidgetId)
                } catch (e: Exception) {
                    Log.e(TAG, "${e.message}")
                    Bundle()
                }
                // Bundle.getInt returns 0 for a missing key rather than throwing, so an empty
                // Bundle gives 0 here, and the 200 default is reached only if getInt itself
                // throws.
                val minWidth = try { options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) } catch (e: Exception) { 200 }
                val minHeight = try { options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) } catch (e: Exception) { 200 }
                
                // 使用 minWidth 来判断列数
                val columns = when {
                    // Thresholds are checked from widest down. A minWidth of 300 dp fails 430 and
                    // 350 and lands on 4 columns, and 0 from an empty Bundle gives 3.
                    minWidth >= 430 -> 6  // 最大尺寸: 6列
                    minWidth >= 350 -> 5  // 默认尺寸: 5列
                    minWidth >= 250 -> 4  // 较小尺寸: 4列
                    else -> 3             // 最小尺寸: 3列
                }
                
                val rows = when {
                    // A minHeight of 420 dp gives 4 rows and 500 gives 6; there is no 5-row step.
                    minHeight >= 470 -> 6 // 高, 6行
                    minHeight >= 400 -> 4 // 默认: 4行
                    else -> 3             // 最小: 3行
                }
                
                Log.d(TAG, "$columns$rows${selectedGoals.size}")
                
                // 最大构建数量 (对应布局中的8个卡片)
                val maxGoals = 8 

                // 先隐藏所有卡片，防止显示布局文件中的默认内容
                for (i in 1..maxGoals) {
                    try {
                        // Every slot from 1 to 8 is hidden first because the RemoteViews starts
                        // from the bare layout; without this, slots beyond the number of selected
                        // goals would show the layout's default contents. bindGoalCard turns a
                        // slot back on, so this loop must run before the binding loop. A name that
                        // resolves to 0 does not exist and is skipped.
                        val cardId = context.resources.getIdentifier(
                            "habit_grid_card_$i",
                            "",
                            context.packageName
                        )
                        if (cardId != 0) {
                            views.setViewVisibility(cardId, android.view.View.GONE)
                        }
                    } catch (e: Exception) {
                        // 静默处理
                    }
                }

                // 填充数据
                selectedGoals.forEachIndexed { index, goal ->
                    if (index < maxGoals) {
                        try {
                            // 优先获取自定义颜色,如果没有则使用默认颜色
                            val goalColor = habitColors[goal.id] ?: goal.colorHex
                            // Card numbers are 1-based to match the resource names, so list index
                            // 0 binds slot 1. A per-widget color from habitColors wins over the
                            // goal's own colorHex, and a failing card is logged while the other
                            // cards still bind.
                            bindGoalCard(context, views, goal, index + 1, goalColor, isDarkMode, colorMode)
                        } catch (e: Exception) {
                            Log.e(TAG, "$index): ${e.message}", e)
                        }
                    }
                }
                
                // 设置点击事件，跳转到目标习惯页面
                try {
                    val intent = Intent(context, MainActivity::class.java)
                    intent.putExtra("entry", "open_habit")
                    
                    // Using appWidgetId as the request code keeps one PendingIntent per widget
                    // instance, because intents that differ only in extras would otherwise match
                    // the same one. FLAG_UPDATE_CURRENT refreshes the extras of an existing one,
                    // and FLAG_IMMUTABLE is required for apps targeting Android 12 and above.
                    val pendingIntent = PendingIntent.getActivity(
                        context,
                        appWidgetId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    // The click is bound to the whole container, so any tap on the widget opens
                    // MainActivity with the entry extra; the cards have no separate targets.
                    views.setOnClickPendingIntent(R.id.habit_grid_widget_container, pendingIntent)
                } catch (e: Exception) {
                    Log.e(TAG, "设置点击事件失败: ${e.message}")
                }
                
                // Nothing reaches the home screen until this call; all the earlier set calls only
                // queue actions on the RemoteViews.
                appWidgetManager.updateAppWidget(appWidgetId, views)
                Log.d(TAG, "习惯网格小组件更新完成")
            } catch (e: Exception) {
                Log.e(TAG, "更新小组件时发生严重错误: ${e.message}", e)
                try {
                    // A fresh, unfilled layout is sent so the widget is not left without a view
                    // after a failure.
                    appWidgetManager.updateAppWidget(
                        appWidgetId,
                        RemoteViews(context.packageName, R.layout.habit_grid_widget_layout)
                    )
                } catch (e2: Exception) {
                    Log.e(TAG, "无法显示基本的错误视图")
                }
            }
        }


        /**
         * Fills one card slot: shows the card, paints a tinted rounded background, sets the icon
         * and name, then fills seven day cells for the past week from
         * WidgetDataManager.getCheckInCounts. Views are found by names built from the slot number.
         * A missing id skips only its own part, except the card id, whose absence ends the call.
         * Every error is caught and logged, so one card never stops updateWidget.
         */
        private fun bindGoalCard(
            context: Context,
            views: RemoteViews,
            goal: WidgetGoal,
            index: Int,
            habitColor: String,
            isDarkMode: Boolean,
            colorMode: String
        ) {
            try {
                // 根据索引获取对应的视图ID
                val cardViewId = context.resources.getIdentifier(
                    "habit_grid_card_$index",
                    "",
                    context.packageName
                )
                val emojiViewId = context.resources.getIdentifier(
                    "habit_grid_emoji_$index",
                    "",
                    context.packageName
                )
                val nameViewId = context.resources.getIdentifier(
                    "habit_grid_name_$index",
                    "",
                    context.packageName
                )
                val statusViewId = context.resources.getIdentifier(
                    "habit_grid_checkin_$index",
                    "",
                    context.packageName
                )
                
                // getIdentifier returns 0 when no resource has that name, so a slot number with no
                // card in the layout binds nothing.
                if (cardViewId == 0) {
                    Log.w(TAG, "找不到卡片ID: habit_grid_card_$index")
                    return // 如果卡片ID不存在，直接返回
                }
                
                // 统一显示卡片，确保填满容器
                views.setViewVisibility(cardViewId, android.view.View.VISIBLE)
                
                // 获取圆角背景的ImageView ID
                val backgroundImageViewId = context.resources.getIdentifier(
                    "habit_grid_card_${index}",
                    "",
                    context.packageName
                )
                
                // This resolves the same resource name as cardViewId, so the rounded bitmap is
                // applied to the card view itself, and this branch runs whenever the card was
                // found.
                if (backgroundImageViewId == 0) {
                    Log.w(TAG, "找不到卡片背景 ImageView ID: habit_grid_card_${index}")
                } else {
                    // 设置卡片背景颜色和透明度，使用圆角背景
                    try {
                        // Gray mode uses a fixed color at alpha 51 (20% of 255); any other
                        // colorMode value takes the habit color at alpha 41 (16%).
                        val backgroundColor = if (colorMode == "gray") {
                            // 灰色模式：约0.2透明度
                            val grayColor = Color.parseColor("")
                            Color.argb(
                                51, // 0.2 * 255 ≈ 51
                                Color.red(grayColor),
                                Color.green(grayColor),
                                Color.blue(grayColor)
                            )
                        } else {
                            // 彩色模式：使用goal的颜色，约0.16透明度
                            val originalColor = try {
                                // Accepts colors with or without a leading '#', so "FF8800" and
                                // "#FF8800" parse the same; a value that fails to parse falls back
                                // to a theme-dependent color.
                                val colorStr = if (habitColor.startsWith("#")) habitColor else "#$habitColor"
                                Color.parseColor(colorStr)
                            } catch (e: Exception) {
                                if (isDarkMode) Color.parseColor("") else Color.parseColor("")
                            }
                            Color.argb(
                                41, // 0.16 * 255 ≈ 41
                                Color.red(originalColor),
                                Color.green(originalColor),
                                Color.blue(originalColor)
                            )
                        }
                        
                        // 动态加载圆角背景
                        val cornerRadius = 10f
                        val density = context.resources.displayMetrics.density
                        // Width is the screen width in pixels, minus 22 pixels, then halved, and
                        // height is 60 dp. On a 1080 pixel wide screen at density 2.75 that gives
                        // 529 by 165 pixels with a 27.5 pixel corner.
                        val cardWidth = (context.resources.displayMetrics.widthPixels - 22) / 2
                        val cardHeight = (60 * density).toInt()
                        val bitmap = createRoundedBitmap(
                            cardWidth, 
                            cardHeight, 
                            backgroundColor, 
                            cornerRadius * density
                        )
                        
                        // 首先直接尝试使用 setImageViewBitmap
                        try {
                            // setDrawable is tried only if this call throws, and only on API 31
                            // and above. The version check throws so that older devices land in
                            // the same catch and keep the layout's background.
                            views.setImageViewBitmap(backgroundImageViewId, bitmap)
                            Log.d(TAG, "使用 setImageViewBitmap 设置卡片圆角背景成功")
                        } catch (e: Exception) {
                            Log.w(TAG, "setImageViewBitmap 失败: ${e.message}")
                            
                            // 如果 setImageViewBitmap 失败，尝试使用 setDrawable（Android 12+）
                            try {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                    throw Exception("Android 版本过低，不支持 setDrawable")
                                }
                                val drawable: Drawable = BitmapDrawable(context.resources, bitmap)
                                
                                val setDrawableMethod = RemoteViews::class.java.getMethod(
                                    "setDrawable", 
                                    Int::class.javaPrimitiveType, 
                                    Drawable::class.java
                                )
                                setDrawableMethod.invoke(views, backgroundImageViewId, drawable)
                                Log.d(TAG, "使用 setDrawable 设置卡片圆角背景成功（备选方案）")
                            } catch (e2: Exception) {
                                Log.w(TAG, "setDrawable 也失败: ${e2.message}")
                            }
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "${e.message}")
                    }
                }
                
                // 设置表情符号图标
                if (emojiViewId != 0) {
                    try {
                        // Icon names that are not emoji are mapped through resolveIconName before
                        // being shown as text.
                        val displayIcon = resolveIconName(goal.iconName)
                        views.setTextViewText(emojiViewId, displayIcon)
                    } catch (e: Exception) {
                        Log.e(TAG, "${e.message}")
                    }
                }
                
                // 设置习惯名称 - 始终显示
                if (nameViewId != 0) {
                    try {
                        // The name is always set, even when empty, and its text color follows the
                        // theme detected in updateWidget.
                        views.setTextViewText(nameViewId, goal.name)
                        
                        // 根据深浅色模式设置文字颜色
                        val textColor = if (isDarkMode) {
                            Color.parseColor("")
                        } else {
                            Color.parseColor("")
                        }
                        views.setInt(nameViewId, "setTextColor", textColor)
                    } catch (e: Exception) {
                        Log.e(TAG, "${e.message}")
                    }
                }

                // 填充 7天打卡数据
                val last7DaysStats = WidgetDataManager.getCheckInCounts(context, goal.id)
                // The counts map is keyed by a date string built from year, month and day, and a
                // day missing from the map counts as 0. One Calendar is reused for all seven
                // cells.
                val cal = Calendar.getInstance()
                
                // 循环处理7个格子
                for (d in 0 until 7) {
                    // 计算日期：从6天前到今天 (index 0 -> 6天前, index 6 -> 今天)
                    cal.timeInMillis = System.currentTimeMillis()
                    // The calendar is reset to now on each pass so the offsets do not add up. d -
                    // 6 runs from -6 to 0, so cell 1 is six days ago and cell 7 is today, and
                    // adding to DAY_OF_YEAR carries across month and year ends.
                    cal.add(Calendar.DAY_OF_YEAR, d - 6)
                    
                    val year = cal.get(Calendar.YEAR)
                    // Calendar.MONTH is zero-based, so January reads 0 and becomes 1 here.
                    val month = cal.get(Calendar.MONTH) + 1
                    val day = cal.get(Calendar.DAY_OF_MONTH)
                    val dateStr = String.format(Locale.getDefault(), "", year, month, day)
                    
                    val dayCount = last7DaysStats[dateStr] ?: 0
                    
                    // Each cell has three views named by slot and 1-based day. For example, slot
                    // 2, day 7 gives habit_grid_day_2_7, habit_grid_day_2_7_bg and
                    // habit_grid_day_2_7_container; all three must exist, or the cell is left as
                    // the layout defines it.
                    val dayViewId = context.resources.getIdentifier("habit_grid_day_${index}_${d + 1}", "", context.packageName)
                    val dayBgViewId = context.resources.getIdentifier("habit_grid_day_${index}_${d + 1}_bg", "", context.packageName)
                    val dayContainerId = context.resources.getIdentifier("habit_grid_day_${index}_${d + 1}_container", "", context.packageName)
                    
                    if (dayViewId != 0 && dayBgViewId != 0 && dayContainerId != 0) {
                        try {
                            // 设置背景和文字
                            if (dayCount > 0) {
                                // A positive count shows the number in white over the habit color
                                // at alpha 180, about 70% opacity.
                                views.setTextViewText(dayViewId, dayCount.toString())
                                // 文字始终为白色，无论什么模式
                                views.setInt(dayViewId, "setTextColor", Color.WHITE)
                                
                                // 解析原始颜色
                                val originalColor = try {
                                    Color.parseColor(if (habitColor.startsWith("#")) habitColor else "#$habitColor")
                                } catch (e: Exception) {
                                    Color.parseColor("")
                                }
                                
                                // 已打卡：使用习惯颜色生成圆角 Bitmap（透明度约0.7）
                                val bgColor = Color.argb(
                                    180,
                                    Color.red(originalColor),
                                    Color.green(originalColor),
                                    Color.blue(originalColor)
                                )
                                val cornerRadius = 4f
                                val density = context.resources.displayMetrics.density
                                // Cells are 16 dp squares with a 4 dp corner; at density 3 the
                                // bitmap is 48 pixels square with a 12 pixel radius.
                                val cellSize = (16 * density).toInt()
                                val bitmap = createRoundedBitmap(
                                    cellSize, 
                                    cellSize, 
                                    bgColor, 
                                    density * cornerRadius
                                )
                                
                                try {
                                    views.setImageViewBitmap(dayBgViewId, bitmap)
                                    Log.d(TAG, "使用 setImageViewBitmap 设置打卡格子圆角背景成功")
                                } catch (e: Exception) {
                                    Log.w(TAG, "setImageViewBitmap 失败: ${e.message}")
                                }
                            } else {
                                // 未打卡：清除文字，只显示圆角背景
                                views.setTextViewText(dayViewId, "") // 清空文字
                                // Empty cells clear the text and make it transparent so no layout
                                // default shows, and they get a flat color at alpha 127, since 255
                                // * 0.5 = 127.5 truncates to 127.
                                views.setInt(dayViewId, "setTextColor", Color.TRANSPARENT) // 透明文字
                                
                                // 未打卡：透明度约0.5
                                val defaultColor = Color.parseColor("")
                                val bgColor = Color.argb(
                                    (255 * 0.5).toInt(), // 0.5 透明度
                                    Color.red(defaultColor),
                                    Color.green(defaultColor),
                                    Color.blue(defaultColor)
                                )
                                val cornerRadius = 4f
                                val density = context.resources.displayMetrics.density
                                val cellSize = (16 * density).toInt()
                                val bitmap = createRoundedBitmap(
                                    cellSize, 
                                    cellSize, 
                                    bgColor, 
                                    density * cornerRadius
                                )
                                
                                try {
                                    views.setImageViewBitmap(dayBgViewId, bitmap)
                                    Log.d(TAG, "使用 setImageViewBitmap 设置打卡格子（灰色）圆角背景成功")
                                } catch (e: Exception) {
                                    Log.w(TAG, "${e.message}")
                                }
                            }
                            // The container is shown only after its background and text are set,
                            // so a cell that fails above never reaches this line through the
                            // normal path.
                            views.setViewVisibility(dayContainerId, android.view.View.VISIBLE)
                        } catch (e: Exception) {
                            Log.e(TAG, "设置打卡格子失败 (dayIndex=$d): ${e.message}")
                            // 降级：直接设置背景颜色
                            try {
                                // If any step above throws, the cell is redrawn without bitmaps by
                                // coloring the text view's own background, which loses the rounded
                                // corners. Here the text view, not the container, is made visible.
                                if (dayCount > 0) {
                                    views.setTextViewText(dayViewId, dayCount.toString())
                                    views.setInt(dayViewId, "setTextColor", Color.WHITE)
                                    val originalColor = try {
                                        Color.parseColor(if (habitColor.startsWith("#")) habitColor else "#$habitColor")
                                    } catch (e2: Exception) {
                                        Color.parseColor("")
                                    }
                                    views.setInt(
                                        dayViewId,
                                        "setBackgroundColor",
                                        Color.argb(
                                            180,
                                            Color.red(originalColor),
                                            Color.green(originalColor),
                                            Color.blue(originalColor)
                                        )
                                    )
                                } else {
                                    views.setTextViewText(dayViewId, "")
                                    views.setInt(dayViewId, "setBackgroundColor", Color.parseColor(""))
                                }
                                views.setViewVisibility(dayViewId, android.view.View.VISIBLE)
                            } catch (e2: Exception) {
                                Log.e(TAG, "设置打卡格子备选方案也失败")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "${e.message}", e)
            }
        }
        
        // 将 iconName 转换为 emoji
        private fun resolveIconName(iconName: String): String {
            // An icon name that already contains an emoji is returned unchanged. Other names go
            // through a fixed lookup of named icons, and names not listed take the else branch.
            if (iconName.isEmpty()) return ""
            if (isEmoji(iconName)) return iconName
            return when (iconName) {
                "camera_alt" -> ""
                "restaurant" -> ""
                "shopping_cart" -> ""
                "" -> ""
                "explore" -> ""
                "flight" -> ""
                "rocket" -> ""
                "school" -> ""
                "target" -> ""
                "palette" -> ""
                "music_note" -> ""
                "phone_iphone" -> ""
                "schedule" -> ""
                "check_circle" -> ""
                "" -> ""
                "book" -> ""
                "code" -> ""
                "face" -> ""
                "flag" -> ""
                "home" -> ""
                "pets" -> ""
                "star" -> ""
                "work" -> ""
                "local_florist" -> ""
                "chart" -> ""
                "event" -> ""
                "gauge" -> ""
                "timer" -> ""
                "sports_soccer" -> ""
                "lightbulb" -> ""
                "calendar_today" -> ""
                "directions_run" -> ""
                "favorite" -> ""
                "fitness_center" -> ""
                "trending" -> ""
                "settings" -> ""
                "savings" -> ""
                else -> ""
            }
        }
        
        /**
         * containsMatchIn looks for a match anywhere, so a name with a single matching character
         * counts as an emoji as a whole.
         */
        private fun isEmoji(iconName: String): Boolean {
            if (iconName.isEmpty()) return false
            return Regex("").containsMatchIn(iconName)
        }
        
        }

    // 当小组件被删除时调用
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // 清除已删除widget的配置数据
        for (appWidgetId in appWidgetIds) {
            // For each removed widget id, its two per-widget keys are deleted from this
            // preferences file. For example, id 42 removes widget_42_selected_habit_grid_ids and
            // widget_42_habit_grid_colors. apply writes in the background without blocking the
            // broadcast.
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val key = "widget_${appWidgetId}_"
            prefs.edit()
                .remove("${key}selected_habit_grid_ids")
                .remove("${key}habit_grid_colors")
                .apply()
        }
    }
    
    // 当接收到数据更新或系统时间/配置变化的广播时，更新小组件
    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted and
        // onAppWidgetOptionsChanged, so those still run before the extra checks below.
        super.onReceive(context, intent)
        
        val action = intent.action
        // The first literal equals ACTION_DATA_CHANGED. The others are the system time, time zone,
        // date and configuration broadcasts, after which the seven-day window or the dark mode
        // check can give a different result.
        if (action == "com.pelvono.list.widget.HABIT_GRID_WIDGET_DATA_CHANGED" ||
            action == "android.intent.action.TIME_SET" ||
            action == "android.intent.action.TIMEZONE_CHANGED" ||
            action == "android.intent.action.DATE_CHANGED" ||
            action == "android.intent.action.CONFIGURATION_CHANGED") {

            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val thisAppWidgetComponentName = ComponentName(context, HabitGridWidgetProvider::class.java)
                // Refreshes every placed instance of this provider, not only one id, and any
                // failure is swallowed so the broadcast never crashes.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName)
                for (appWidgetId in appWidgetIds) {
                    updateWidget(context, appWidgetManager, appWidgetId)
                }
            } catch (_: Exception) {
            }
        }
    }
    
    /**
     * Runs when the host reports new size options and redraws that one instance so the width and
     * height thresholds are read again.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // 当小组件尺寸改变时，重新绘制
        updateWidget(context, appWidgetManager, appWidgetId)
    }
    
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // 更新所有小组件实例
        for (appWidgetId in appWidgetIds) {
            // Each id is rebuilt independently, so an error in one widget's update is handled
            // inside updateWidget and does not stop the rest.
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
