/*
 * Renders up to five goal rows into each instance of a home-screen widget and pushes the result
 * through AppWidgetManager. updateWidget reads the widget's selected goal ids, every stored goal
 * and per-widget color overrides from WidgetDataManager. It then fills each row with an icon,
 * name, percent text, tinted icon background and progress bar, hides unused rows, and attaches a
 * tap intent that opens MainActivity. A row's color comes from the override, then the goal's own
 * color, then a theme color read from shared preferences. onUpdate and onReceive both rebuild
 * every instance from scratch, so no state is kept between calls.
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
import android.widget.RemoteViews

import com.pelvono.list.MainActivity
import com.pelvono.list.R

/**
 * 大目标进度组件 Provider
 */
class GoalProgressWidgetProvider : AppWidgetProvider() {

    /**
     * Everything lives in the companion, so updateWidget (internal) can be called on the class
     * itself without a provider instance.
     */
    companion object {
        
        /// 获取进度百分比（0-100）
        private fun getProgressPercent(goal: WidgetGoal): Int {
            // A targetCount of zero or less is treated as 1.0 so the division never divides by
            // zero; e.g. nowCount 3, targetCount 8 gives 0.375, which becomes 37.
            val target = if (goal.targetCount > 0) goal.targetCount else 1.0
            val progress = (goal.nowCount / target).coerceIn(0.0, 1.0)
            // toInt truncates rather than rounds, so 0.999 shows as 99 and only a full ratio
            // reaches 100.
            return (progress * 100).toInt()
        }
        
        /// 获取显示百分比（用于信息文本显示）
        /// 里程碑：nowCount / targetCount
        /// 习惯/愿景：nowCount / targetCount（targetCount 不大于 0 时按 1 计算）
        /// 倒计时：getProgressPercent 的结果
        /// 任务目标：已完成任务数 / 任务总数
        private fun getDisplayPercent(goal: WidgetGoal): Int {
            // Branch order decides the formula when several flags are set: milestone wins over
            // habit/vision, which wins over countdown. The flags are nullable, and == true treats
            // null as false; e.g. a plain task goal with 3 of 4 tasks done falls to the last
            // branch and gives 75.
            return when {
                goal.isMilestone == true -> {
                    // 里程碑目标：实际完成数 / 目标数
                    val target = if (goal.targetCount > 0) goal.targetCount else 1.0
                    (((goal.nowCount / target).coerceIn(0.0, 1.0)) * 100).toInt()
                }
                // This uses the same clamped nowCount / targetCount ratio as the milestone branch;
                // only the flag that selects it differs.
                goal.isHabitVision == true -> {
                    // 习惯/愿景目标：实际完成数 / 累积完成数
                    val target = if (goal.targetCount <= 0) 1.0 else goal.targetCount
                    (((goal.nowCount / target).coerceIn(0.0, 1.0)) * 100).toInt()
                }
                goal.isCountdownGoal == true -> {
                    // 倒计时：使用进度百分比
                    getProgressPercent(goal)
                }
                else -> {
                    // 任务目标：已完成任务数 / 任务总数
                    if (goal.totalTasks > 0) {
                        ((goal.completedTasks.toFloat() / goal.totalTasks.toFloat()) * 100).toInt()
                    } else {
                        // With no tasks the result is 0, which avoids a division by zero; this
                        // branch has no clamp, unlike the ratio branches above.
                        0
                    }
                }
            }
        }
        
        /**
         * Draws one anti-aliased rounded rectangle over the whole ARGB_8888 bitmap, so the areas
         * outside the rounded corners stay transparent; the color's own alpha is applied to the
         * paint explicitly.
         */
        private fun createRoundedBitmap(width: Int, height: Int, color: Int, cornerRadius: Float): Bitmap {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint().apply {
                isAntiAlias = true
                this.color = color
                alpha = Color.alpha(color)
            }
            canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), cornerRadius, cornerRadius, paint)
            return bitmap
        }

        /**
         * Searches two preference files in order and, within each file, a key list that starts
         * with the key for the current mode. It then falls back to both prefixed keys and then the
         * unprefixed ones, so a color saved for the other mode is still used before the default.
         * The first value that parses is returned.
         */
        private fun getThemeColor(context: Context, isDarkMode: Boolean): Int {
            val prefsNames = listOf("FlutterSharedPreferences", "com.pelvono.list_preferences")
            val themeKey = if (isDarkMode) "flutter.selectedDarkThemeColor" else "flutter.selectedThemeColor"
            val defaultColor = Color.parseColor("")

            for (name in prefsNames) {
                try {
                    val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
                    // The mode-specific key appears again later in this list; repeating a lookup
                    // that already failed only costs a second read.
                    val keysToTry = listOf(themeKey, "flutter.selectedDarkThemeColor", "flutter.selectedThemeColor", "selectedDarkThemeColor", "selectedThemeColor")
                    for (key in keysToTry) {
                        val colorValue = prefs.getString(key, null) ?: continue
                        if (colorValue.isEmpty()) continue
                        
                        try {
                            val hexString = colorValue.replace("#", "").trim()
                            // '#' is stripped and only the first six characters are parsed as
                            // RRGGBB, so "#2196F3" and "2196F3" give the same opaque color.
                            // Strings shorter than six characters, and non-hex strings, drop
                            // through to the numeric attempt.
                            if (hexString.length >= 6) return Color.parseColor("#${hexString.take(6)}")
                        } catch (_: Exception) {}

                        try {
                            // The value is tried as a decimal integer, such as a stored ARGB
                            // value. toInt keeps only the low 32 bits, so a value above
                            // Int.MAX_VALUE maps to the matching signed Int. A six-or-more-digit
                            // number is parsed as hex first, because that attempt runs before this
                            // one.
                            colorValue.toLongOrNull()?.let { return it.toInt() }
                        } catch (_: Exception) {}
                    }
                } catch (_: Exception) {}
            }
            // Reached only when neither file holds a parsable value under any of the keys, or when
            // reading the preferences threw.
            return defaultColor
        }

        /**
         * A name that isValidIconName accepts is returned unchanged; any other name goes through
         * the fixed lookup below, and names not listed there take the else result.
         */
        private fun mapIconName(flutterIcon: String): String {
            // 已是可直接显示的图标时原样返回
            if (isValidIconName(flutterIcon)) {
                return flutterIcon
            }
            // 按图标名称映射
            return when (flutterIcon) {
                "flag" -> ""
                "check_circle" -> ""
                "gauge" -> ""
                "target" -> ""
                "calendar_today" -> ""
                "rocket" -> ""
                "trending" -> ""
                "star" -> ""
                "fitness_center" -> ""
                "book" -> ""
                "code" -> ""
                "" -> ""
                "chart" -> ""
                "schedule" -> ""
                "timer" -> ""
                "flight" -> ""
                "home" -> ""
                "work" -> ""
                "school" -> ""
                "favorite" -> ""
                "music_note" -> ""
                "sports_soccer" -> ""
                "directions_run" -> ""
                "pets" -> ""
                "restaurant" -> ""
                "shopping_cart" -> ""
                "savings" -> ""
                "camera_alt" -> ""
                "palette" -> ""
                "explore" -> ""
                "face" -> ""
                "phone_iphone" -> ""
                "settings" -> ""
                "local_florist" -> ""
                "event" -> ""
                "lightbulb" -> ""
                "" -> ""
                else -> ""
            }
        }
        
        /**
         * An empty name is rejected before the pattern is consulted.
         */
        private fun isValidIconName(name: String): Boolean {
            if (name.isEmpty()) return false
            val pattern = Regex("")
            return pattern.matches(name)
        }

        /**
         * Builds a two-layer drawable for the progress bar from the goal color at two alpha
         * levels: 128 for the track and 180 for the fill. The corner radius is 12dp in pixels,
         * e.g. 33px at density 2.75. The fill is wrapped in a START-gravity ScaleDrawable so that
         * ProgressBar's level clips it horizontally from the start. The layer ids background and
         * progress are the ids ProgressBar looks up in a LayerDrawable.
         */
        private fun applyProgressTint(context: Context, views: RemoteViews, progressId: Int, color: Int) {
            try {
                val density = context.resources.displayMetrics.density
                val cornerRadius = 6f * 2f * density
                
                val backgroundColor = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color))
                val progressColor = Color.argb(180, Color.red(color), Color.green(color), Color.blue(color))
                
                val backgroundDrawable = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    setColor(backgroundColor)
                    setCornerRadius(cornerRadius)
                }
                
                val progressDrawable = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    setColor(progressColor)
                    setCornerRadius(cornerRadius)
                }
                
                val scaleDrawable = android.graphics.drawable.ScaleDrawable(progressDrawable, android.view.Gravity.START, 1f, 1f)
                
                val layerDrawable = android.graphics.drawable.LayerDrawable(arrayOf(backgroundDrawable, scaleDrawable))
                layerDrawable.setId(0, android.R.id.background)
                layerDrawable.setId(1, android.R.id.progress)
                
                var drawableApplied = false
                // The method is looked up by reflection and only on API 31 and later; if it is
                // missing or throws, the error is logged and drawableApplied stays false.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    try {
                        val viewClass = RemoteViews::class.java
                        val setDrawableMethod = viewClass.getMethod("setDrawable", Int::class.java, String::class.java, android.graphics.drawable.Drawable::class.java)
                        setDrawableMethod.invoke(views, progressId, "setProgressDrawable", layerDrawable)
                        android.util.Log.d("GoalProgressWidget", "使用setDrawable设置进度条成功")
                        drawableApplied = true
                    } catch (e: Exception) {
                        android.util.Log.e("GoalProgressWidget", "${e.message}", e)
                    }
                }

                // Both tint lists are applied in either branch. After a successful drawable swap,
                // tint errors are ignored; without the swap, each tint is tried and logged
                // separately, so one can succeed when the other fails.
                if (drawableApplied) {
                    // 进度图层设置成功后仍同时设置着色
                    try {
                        val backgroundColorStateList = android.content.res.ColorStateList.valueOf(backgroundColor)
                        views.setColorStateList(progressId, "setProgressBackgroundTintList", backgroundColorStateList)
                        
                        val progressColorStateList = android.content.res.ColorStateList.valueOf(progressColor)
                        views.setColorStateList(progressId, "setProgressTintList", progressColorStateList)
                    } catch (e: Exception) {
                    }
                } else {
                    try {
                        val backgroundColorStateList = android.content.res.ColorStateList.valueOf(backgroundColor)
                        views.setColorStateList(progressId, "setProgressBackgroundTintList", backgroundColorStateList)
                        android.util.Log.d("GoalProgressWidget", "使用progressBackgroundTint设置背景颜色成功")
                    } catch (e: Exception) {
                        android.util.Log.e("GoalProgressWidget", "使用progressBackgroundTint失败: ${e.message}", e)
                    }
                    
                    try {
                        val progressColorStateList = android.content.res.ColorStateList.valueOf(progressColor)
                        views.setColorStateList(progressId, "setProgressTintList", progressColorStateList)
                        android.util.Log.d("GoalProgressWidget", "使用progressTint设置进度颜色成功")
                    } catch (e: Exception) {
                        android.util.Log.e("GoalProgressWidget", "${e.message}", e)
                    }
                }
            } catch (e: Exception) {
                // Any failure here leaves the bar in its layout's default colors, while the rest
                // of the row is still shown.
                android.util.Log.e("GoalProgressWidget", "${e.message}", e)
            }
        }

        /**
         * Renders a square bitmap of 40dp with the given corner radius into an image view; e.g. at
         * density 3 that is 120px with 24px corners for 8dp. Reflection on setDrawable is used
         * only if setImageViewBitmap throws on API 31 and later. Every failure is swallowed, so
         * the row can end up with no background.
         */
        private fun setRoundedBackground(context: Context, views: RemoteViews, viewId: Int, color: Int, cornerRadiusDp: Float) {
            try {
                val density = context.resources.displayMetrics.density
                val cornerRadiusPx = cornerRadiusDp * density
                val sizePx = (40 * density).toInt()
                val bitmap = createRoundedBitmap(sizePx, sizePx, color, cornerRadiusPx)
                try {
                    views.setImageViewBitmap(viewId, bitmap)
                } catch (e: Exception) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        val drawable = android.graphics.drawable.BitmapDrawable(context.resources, bitmap)
                        val viewClass = RemoteViews::class.java
                        val setDrawableMethod = viewClass.getMethod("setDrawable", Int::class.java, android.graphics.drawable.Drawable::class.java)
                        setDrawableMethod.invoke(views, viewId, drawable)
                    }
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Builds a fresh RemoteViews for one widget id, fills all five slots and replaces the
         * widget's whole view with it.
         */
        internal fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.goal_progress_widget_layout)

            val goalIds = WidgetDataManager.getSelectedGoalIds(context, appWidgetId)
            val allGoals = WidgetDataManager.loadAllGoals(context)
            val overrides = WidgetDataManager.getGoalColors(context, appWidgetId)
            
            // Selected ids keep the order they were selected in, and ids with no matching goal are
            // dropped before the cap of five. For example, [7, 99, 3] with goal 99 missing fills
            // rows 1 and 2 with goals 7 and 3. With no selection, the first five stored goals are
            // shown.
            val displayGoals = if (goalIds.isNotEmpty()) {
                goalIds.mapNotNull { id -> allGoals.firstOrNull { it.id == id } }.take(5)
            } else {
                allGoals.take(5)
            }
            
            // 获取所有需要的ID
            val itemIds = intArrayOf(
                R.id.goal_progress_item_1,
                R.id.goal_progress_item_2,
                R.id.goal_progress_item_3,
                R.id.goal_progress_item_4,
                R.id.goal_progress_item_5
            )
            
            // These arrays run in parallel with itemIds: index i in each one addresses the same
            // row.
            val goalEmojiIds = intArrayOf(
                R.id.goal_progress_emoji_1,
                R.id.goal_progress_emoji_2,
                R.id.goal_progress_emoji_3,
                R.id.goal_progress_emoji_4,
                R.id.goal_progress_emoji_5
            )
            
            val goalEmojiBgIds = intArrayOf(
                R.id.goal_progress_emoji_bg_1,
                R.id.goal_progress_emoji_bg_2,
                R.id.goal_progress_emoji_bg_3,
                R.id.goal_progress_emoji_bg_4,
                R.id.goal_progress_emoji_bg_5
            )
            
            val goalNameIds = intArrayOf(
                R.id.goal_progress_name_1,
                R.id.goal_progress_name_2,
                R.id.goal_progress_name_3,
                R.id.goal_progress_name_4,
                R.id.goal_progress_name_5
            )
            
            val goalInfoIds = intArrayOf(
                R.id.goal_progress_info_1,
                R.id.goal_progress_info_2,
                R.id.goal_progress_info_3,
                R.id.goal_progress_info_4,
                R.id.goal_progress_info_5
            )
            
            val goalProgressIds = intArrayOf(
                R.id.goal_progress_progress_1,
                R.id.goal_progress_progress_2,
                R.id.goal_progress_progress_3,
                R.id.goal_progress_progress_4,
                R.id.goal_progress_progress_5
            )

            // Night mode is read from the UI mode flags of the context's configuration; if reading
            // them throws, light colors are used.
            val isDarkMode = try {
                val resources = context.resources
                val configuration = resources.configuration
                (configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
            } catch (_: Exception) {
                false
            }

            try {
                // Container background and empty-text colors are set before the rows, and any
                // parse or set failure here is ignored.
                val bgColor = if (isDarkMode) Color.parseColor("") else Color.parseColor("")
                views.setInt(R.id.goal_progress_widget_container, "setBackgroundColor", bgColor)

                val emptyColor = if (isDarkMode) Color.parseColor("") else Color.parseColor("")
                views.setInt(R.id.goal_progress_empty_text, "setTextColor", emptyColor)
            } catch (_: Exception) {}

            // Read once per update and used as the fallback for every goal whose color fails to
            // parse.
            val themeColorValue = getThemeColor(context, isDarkMode)
            var hasValidGoal = false

            // Every slot is set explicitly to VISIBLE or GONE, so the result does not depend on
            // the layout's default visibility.
            for (index in 0 until 5) {
                val goal = if (index < displayGoals.size) displayGoals[index] else null
                
                if (goal != null) {
                    try {
                        views.setViewVisibility(itemIds[index], android.view.View.VISIBLE)
                        
                        // 计算进度百分比（用于显示，已根据目标类型处理）
                        val progressPercent = getDisplayPercent(goal)

                        // 设置表情图标和背景
                        val rawIcon = goal.iconName
                        // The mapped string is placed as text in the emoji view.
                        val emojiStr = mapIconName(rawIcon)
                        views.setTextViewText(goalEmojiIds[index], emojiStr)

                        // 设置目标名称
                        views.setTextViewText(goalNameIds[index], goal.name)
                        
                        // 设置百分比文本
                        val infoText = "$progressPercent%"
                        views.setTextViewText(goalInfoIds[index], infoText)
                        
                        // 获取颜色（用于进度条和表情背景）
                        val hexColor = overrides[goal.id] ?: goal.colorHex
                        // A per-widget override takes precedence over the goal's stored hex; an
                        // unparsable or malformed value falls back to the theme color.
                        val parsedColor = try {
                            Color.parseColor(hexColor)
                        } catch (_: Exception) {
                            themeColorValue
                        }
                        
                        // Alpha 22 out of 255 (about 9%) gives a faint wash of the goal color
                        // behind the icon.
                        val bgTint = Color.argb(22, Color.red(parsedColor), Color.green(parsedColor), Color.blue(parsedColor))
                        setRoundedBackground(context, views, goalEmojiBgIds[index], bgTint, 8f)

                        val primaryTextColor = if (isDarkMode) Color.parseColor("") else Color.parseColor("")
                        views.setInt(goalNameIds[index], "setTextColor", primaryTextColor)

                        val secondaryTextColor = if (isDarkMode) Color.parseColor("") else Color.parseColor("")
                        views.setInt(goalInfoIds[index], "setTextColor", secondaryTextColor)
                        
                        // 设置进度条
                        try {
                            // The bar's max is 100 and the value is clamped to 0..100, so even a
                            // task ratio above 100% cannot overflow the bar.
                            views.setProgressBar(goalProgressIds[index], 100, progressPercent.coerceIn(0, 100), false)
                            applyProgressTint(context, views, goalProgressIds[index], parsedColor)
                            // The bar is shown only if setting its progress and tint did not
                            // throw; after a failure it keeps whatever visibility the layout gives
                            // it.
                            views.setViewVisibility(goalProgressIds[index], android.view.View.VISIBLE)
                        } catch (e: Exception) {
                            // 进度条设置失败不影响其他内容显示
                        }
                    } catch (e: Exception) {
                        // A failure anywhere in the row hides the whole row. hasValidGoal is still
                        // set below, so the empty text stays hidden even if every row failed.
                        android.util.Log.e("GoalProgressWidget", "$index${e.message}", e)
                        views.setViewVisibility(itemIds[index], android.view.View.GONE)
                    }
                    
                    hasValidGoal = true
                } else {
                    views.setViewVisibility(itemIds[index], android.view.View.GONE)
                }
            }
            
            try {
                if (hasValidGoal) {
                    views.setViewVisibility(R.id.goal_progress_empty_text, android.view.View.GONE)
                } else {
                    views.setViewVisibility(R.id.goal_progress_empty_text, android.view.View.VISIBLE)
                }
            } catch (_: Exception) {}

            // The entry extra tells MainActivity which screen was requested from the widget.
            val intent = Intent(context, MainActivity::class.java).apply {
                putExtra("entry", "open_today")
            }

            // Using appWidgetId as the request code gives each widget instance its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras on an existing one, and
            // FLAG_IMMUTABLE satisfies the explicit mutability flag that API 31 and later require.
            val pendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // 使用 setOnClickPendingIntent 直接为整个 widget 容器设置点击事件
            views.setOnClickPendingIntent(R.id.goal_progress_widget_container, pendingIntent)

            // Replaces the instance's entire view, not a partial update, so every view state set
            // above is applied together.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Called by the framework for the ids that need refreshing; each one is rebuilt independently.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * super runs first so standard widget broadcasts still reach onUpdate. The listed data,
     * configuration and clock actions then rebuild every instance of this provider, including
     * day/night changes, which alter the chosen colors.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            "com.pelvono.list.WIDGET_DATA_CHANGED",
            "android.intent.action.CONFIGURATION_CHANGED",
            "android.intent.action.TIMEZONE_CHANGED",
            "android.intent.action.TIME_SET",
            "android.intent.action.DATE_CHANGED" -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, GoalProgressWidgetProvider::class.java)
                // Only instances of this provider class are returned, so other widget types are
                // not touched.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                for (appWidgetId in appWidgetIds) {
                    updateWidget(context, appWidgetManager, appWidgetId)
                }
            }
        }
    }
}
