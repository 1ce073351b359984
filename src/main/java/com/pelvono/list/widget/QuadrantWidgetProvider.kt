/*
 * Renders a home-screen widget that sorts open to-dos dated today or earlier into four
 * importance/urgency quadrants, each with a title and a list. Both onUpdate and the handled
 * broadcasts in onReceive funnel into updateWidget. updateWidget builds a fresh RemoteViews, sets
 * the background, titles, title colors and list adapters, and pushes the result with
 * updateAppWidget as its last step. Quadrant labels and colors come first from the per-widget
 * config in WidgetDataManager. Otherwise they come from shared preferences written by the Flutter
 * side, searched across several file and key names. The list rows are served by
 * QuadrantWidgetService, which gets the widget id and quadrant key through the adapter intent; the
 * lists built here serve only for counts and the empty-state text.
 */
package com.pelvono.list.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelvono.list.MainActivity
import com.pelvono.list.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 四象限Widget Provider
 * 使用列表显示四个象限，背景色随系统深色模式切换
 */
class QuadrantWidgetProvider : AppWidgetProvider() {
    
    /**
     * super.onReceive runs first so the standard widget broadcasts still reach onUpdate. The extra
     * actions below then refresh every placed instance of this provider, because a date, time zone
     * or theme change can hide or reveal to-dos or change the dark-mode colors.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // 处理数据变化、时间变化和配置变化
        when (intent.action) {
            "com.pelvono.list.WIDGET_DATA_CHANGED",
            "android.intent.action.CONFIGURATION_CHANGED",
            "android.intent.action.DATE_CHANGED",
            "android.intent.action.TIME_SET",
            "android.intent.action.TIMEZONE_CHANGED" -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val cn = ComponentName(context, QuadrantWidgetProvider::class.java)
                val widgetIds = appWidgetManager.getAppWidgetIds(cn)
                // For each instance the four list collections are marked stale before the whole
                // layout is rebuilt. A failure in any notify call skips the remaining lists for
                // that id, but updateWidget still runs.
                widgetIds.forEach { widgetId ->
                    try {
                        // 通知所有象限列表刷新数据
                        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.q1_list)
                        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.q2_list)
                        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.q3_list)
                        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.q4_list)
                    } catch (_: Exception) {}
                    updateWidget(context, appWidgetManager, widgetId)
                }
            }
        }
    }

    /**
     * Receives only the ids the system wants refreshed, unlike onReceive, which looks up every id
     * of this provider.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { updateWidget(context, appWidgetManager, it) }
    }

    companion object {
        private val gson = Gson()
        /**
         * The formatter is shared across calls and uses the device's default time zone, so the
         * quadrant filter's idea of today follows time zone changes.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        /**
         * 读取主题颜色（十六进制字符串或数字字符串）
         */
        fun resolveThemeColor(context: Context, isDark: Boolean): Int {
            // Searches each preferences file in order and, inside it, each key in order, returning
            // the first non-empty string that parses. The mode-specific key comes first, then both
            // mode keys with and without the "flutter." prefix, so a light color can stand in for
            // a missing dark one. A non-string value makes getString throw, and the outer catch
            // turns that into skipping the rest of that file. With nothing usable the result is
            // the fixed default.
            val prefsList = listOf("FlutterSharedPreferences", "com.pelvono.list_preferences")
            val primaryKey = if (isDark) "flutter.selectedDarkThemeColor" else "flutter.selectedThemeColor"
            val default = Color.parseColor("#d2691e")
            prefsList.forEach { prefsName ->
                try {
                    val sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    // 先尝试当前模式的key，再尝试明亮/暗色主题的其他key
                    val keysToTry = listOf(
                        primaryKey,
                        "flutter.selectedDarkThemeColor",
                        "flutter.selectedThemeColor",
                        "selectedDarkThemeColor",
                        "selectedThemeColor"
                    )
                    keysToTry.forEach { key ->
                        val raw = sp.getString(key, null) ?: return@forEach
                        if (raw.isEmpty()) return@forEach
                        // 尝试 hex -> int
                        try {
                            val norm = raw.replace("#", "").trim()
                            // Hex is tried first, so a string of six to eight hex digits is never
                            // read as a decimal number. If the hex parse throws, the same raw
                            // string falls through to the numeric attempt.
                            if (norm.length in 6..8) {
                                // Only the last six hex digits are used, so any alpha prefix is
                                // dropped and the result is always opaque. For example, "80A1B2C3"
                                // becomes #A1B2C3. A longer string is a decimal ARGB value.
                                return Color.parseColor("#" + norm.takeLast(6))
                            }
                        } catch (_: Exception) { /* ignore */ }
                        // 尝试 long -> int (数字字符串)
                        try {
                            // The untrimmed raw string is parsed and only the low 32 bits of the
                            // Long survive. For example, 4294901760 (0xFFFF0000) yields the Int
                            // -65536.
                            val num = raw.toLongOrNull()
                            if (num != null) {
                                return num.toInt()
                            }
                        } catch (_: Exception) { /* ignore */ }
                    }
                } catch (_: Exception) { /* ignore */ }
            }
            return default
        }

        /**
         * 加载象限标题与颜色配置
         * titles key: quadrantTitles; color key: quadrantColors
         */
        fun loadQuadrantSettings(context: Context): Pair<Map<String, String>, Map<String, Int>> {
            // Titles and colors are looked up independently: each stays null until some file
            // yields valid JSON for it, so the two can come from different files, and the loop
            // stops early once both are found. If a map is missing or unparseable in every file,
            // it falls back to the defaults below.
            val prefsList = listOf("FlutterSharedPreferences", "com.pelvono.list_preferences", "com.pelvono.list")
            val titleKeys = listOf("flutter.quadrantTitles", "quadrantTitles")
            val colorKeys = listOf("flutter.quadrantColors", "quadrantColors")

            var titles: Map<String, String>? = null
            var colors: Map<String, Int>? = null

            for (name in prefsList) {
                val sp = context.getSharedPreferences(name, Context.MODE_PRIVATE)
                if (titles == null) {
                    for (k in titleKeys) {
                        val raw = sp.getString(k, null)
                        if (!raw.isNullOrEmpty()) {
                            try {
                                // JSON values of any type are accepted and turned into strings. A
                                // malformed string throws inside the try, and the next key is
                                // tried.
                                val type = object : TypeToken<Map<String, Any>>() {}.type
                                val rawTitles: Map<String, Any> = gson.fromJson(raw, type)
                                titles = rawTitles.mapValues { it.value.toString() }
                                break
                            } catch (_: Exception) {}
                        }
                    }
                }
                if (colors == null) {
                    for (k in colorKeys) {
                        val raw = sp.getString(k, null)
                        if (!raw.isNullOrEmpty()) {
                            try {
                                val type = object : TypeToken<Map<String, Any>>() {}.type
                                val rawColors: Map<String, Any> = gson.fromJson(raw, type)
                                // Gson reads JSON numbers as Double. Numbers and strings go through Long and
                                // keep their low 32 bits. Anything unparseable becomes 0, which
                                // resolveTextColor treats as unset.
                                colors = rawColors.entries.associate { (key, value) ->
                                    val colorInt = when (value) {
                                        is Number -> value.toLong().toInt()
                                        is String -> value.toLongOrNull()?.toInt() ?: 0
                                        else -> 0
                                    }
                                    key to colorInt
                                }
                                break
                            } catch (_: Exception) {}
                        }
                    }
                }
                if (titles != null && colors != null) break
            }

            // 默认值
            val defaultTitles = mapOf(
                "q1" to "重要且紧急",
                "q2" to "重要不紧急",
                "q3" to "不重要但紧急",
                "q4" to "不重要不紧急"
            )
            // With all-zero colors, every title takes its fixed per-quadrant color from
            // resolveTextColor.
            val defaultColors = mapOf(
                "q1" to 0x00,
                "q2" to 0x00,
                "q3" to 0x00,
                "q4" to 0x00
            )
            return Pair(titles ?: defaultTitles, colors ?: defaultColors)
        }

        /**
         * Every setter below only edits the local RemoteViews. Nothing is shown until
         * updateAppWidget at the end replaces the previous layout.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.quadrant_widget_layout)
            
            // 根据系统深色模式决定背景色
            val isDarkMode = try {
                // Only the night bits of uiMode are compared, so an undefined or "no" night mode
                // counts as light.
                val uiMode = context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
                uiMode == android.content.res.Configuration.UI_MODE_NIGHT_YES
            } catch (_: Exception) {
                false // 默认使用浅色模式
            }
            
            // 设置根布局背景色
            try {
                val backgroundColor = Color.parseColor(if (isDarkMode) "#1A1A1A" else "#FFFFFF")
                views.setInt(R.id.quadrant_widget_container, "setBackgroundColor", backgroundColor)
            } catch (_: Exception) { }
            
            // 获取任务数据
            val goals = WidgetDataManager.loadAllGoals(context)
            // The yyyy-MM-dd format in ASCII digits is zero-padded and fixed-width, so the plain string comparison
            // below orders dates correctly.
            val today = dateFormat.format(Date())
            
            // 过滤并分类任务到四个象限（重要度与紧急度取1~2）
            val q1 = mutableListOf<Item>()
            val q2 = mutableListOf<Item>()
            val q3 = mutableListOf<Item>()
            val q4 = mutableListOf<Item>()
            
            goals.flatMap { it.todos ?: emptyList() }
                .filter { todo ->
                    // 只显示当天或之前的任务
                    try {
                        val todoDate = todo.date.take(10)
                        todoDate <= today
                    } catch (_: Exception) {
                        false
                    }
                }
                .filter { !it.isHabit && !it.done }
                .forEach { todo ->
                    // 确保importance和urgency在1~2范围内
                    val importance = (todo.importance ?: 1).coerceIn(1, 2)
                    // Missing values default to 1 and others are clamped: importance 5 with
                    // urgency 0 becomes 2 and 1 and lands in q2. Only the pair 2 and 2 reaches q1.
                    val urgency = (todo.urgency ?: 1).coerceIn(1, 2)
                    
                    // 分类到对应象限
                    val item = Item(
                        text = todo.text
                    )
                    
                    when {
                        importance == 2 && urgency == 2 -> q1.add(item) // 重要且紧急
                        importance == 2 && urgency == 1 -> q2.add(item) // 重要不紧急
                        importance == 1 && urgency == 2 -> q3.add(item) // 不重要但紧急
                        else -> q4.add(item) // 不重要不紧急
                    }
                }
            
            // 显示/隐藏空状态文本（有内容时隐藏）
            try {
                val hasItems = q1.isNotEmpty() || q2.isNotEmpty() || q3.isNotEmpty() || q4.isNotEmpty()
                views.setViewVisibility(R.id.quadrant_empty_text, if (hasItems) View.GONE else View.VISIBLE)
            } catch (_: Exception) { }
            
            // 读取配置（支持Flutter写入的key）
            val settings = try {
                // Per-widget configuration wins. If it returns null or throws, the
                // shared-preferences lookup supplies titles and colors, and that lookup always
                // returns a non-null pair.
                WidgetDataManager.getQuadrantConfig(context, appWidgetId)
            } catch (_: Exception) {
                null
            } ?: loadQuadrantSettings(context)
            val titles = settings.first
            val colors = settings.second

            // 主题色和默认标题
            val themeColor = resolveThemeColor(context, isDarkMode)
            val defaultTitles = mapOf(
                "q1" to "重要且紧急",
                "q2" to "重要不紧急",
                "q3" to "不重要但紧急",
                "q4" to "不重要不紧急"
            )
            val isDefaultTitle = titles.all { (k, v) -> (defaultTitles[k] ?: "") == v } && colors.isNotEmpty()

            // 获取是否显示数量的设置（按Widget实例读取）
            val displaySettings = try {
                // Only the second value, whether counts are shown, is used here. On failure,
                // counts are shown.
                WidgetDataManager.getDisplaySettings(context, appWidgetId)
            } catch (_: Exception) {
                Pair(3, true)
            }
            val showCount = displaySettings.second

            // Each call gets the same default title that loadQuadrantSettings uses, so a config
            // map lacking a key still shows a label.
            bindQuadrant(
                views, context, appWidgetId,
                titles, showCount, colors, themeColor,
                "q1", R.id.q1_container, R.id.q1_title, "重要且紧急",
                q1, R.id.q1_list
            )
            bindQuadrant(
                views, context, appWidgetId,
                titles, showCount, colors, themeColor,
                "q2", R.id.q2_container, R.id.q2_title, "重要不紧急",
                q2, R.id.q2_list
            )
            bindQuadrant(
                views, context, appWidgetId,
                titles, showCount, colors, themeColor,
                "q3", R.id.q3_container, R.id.q3_title, "不重要但紧急",
                q3, R.id.q3_list
            )
            bindQuadrant(
                views, context, appWidgetId,
                titles, showCount, colors, themeColor,
                "q4", R.id.q4_container, R.id.q4_title, "不重要不紧急",
                q4, R.id.q4_list
            )

            // 触发列表数据刷新
            try {
                // Marks the four collections stale so their adapters reload rows instead of
                // keeping the cached ones.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.q1_list)
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.q2_list)
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.q3_list)
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.q4_list)
            } catch (_: Exception) { /* ignore */ }
            
            // 创建点击Widget的Intent，打开应用
            val intent = Intent(context, MainActivity::class.java).apply {
                putExtra("entry", "open_today")
            }
            // 使用 FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // The widget's id as request code gives each widget its own PendingIntent.
            // FLAG_UPDATE_CURRENT only overwrites its extras, and newer platform levels reject a
            // PendingIntent without a mutability flag.
            val pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, flags)
            views.setOnClickPendingIntent(R.id.quadrant_widget_container, pendingIntent)
            
            // 通知Widget更新
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        private data class Item(val text: String)

        /**
         * Fills one quadrant: first the title text and color, then the remote list adapter. The
         * two steps sit in separate try blocks, so a failing title still leaves the adapter bound,
         * and a failing adapter still leaves the title set.
         */
        private fun bindQuadrant(
            views: RemoteViews,
            context: Context,
            appWidgetId: Int,
            titles: Map<String, String>,
            showCount: Boolean,
            colors: Map<String, Int>,
            themeColor: Int,
            qKey: String,
            containerId: Int,
            titleViewId: Int,
            defaultTitle: String,
            data: List<Item>,
            listId: Int
        ) {
            // 标题
            try {
                views.setTextViewText(
                    titleViewId,
                    buildTitle(titles, showCount, qKey, defaultTitle, data.size)
                )
                val textColor = resolveTextColor(colors, themeColor, qKey)
                views.setInt(titleViewId, "setTextColor", textColor)
            } catch (_: Exception) { }
            // 列表适配器
            try {
                // Intent equality ignores extras. Without the distinct data URI built below, the
                // four quadrants' intents would compare equal and could share one list factory.
                val serviceIntent = Intent(context, QuadrantWidgetService::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    // 传递象限键（q1~q4）给服务
                    putExtra("quadrant_key", qKey)
                    // 以Intent内容作为data，使各象限的Intent互不相同
                    setData(Uri.parse(toUri(Intent.URI_INTENT_SCHEME)))
                }
                views.setRemoteAdapter(listId, serviceIntent)
            } catch (_: Exception) { }
        }

        /**
         * A missing key and a stored 0, which includes fully transparent black, both count as
         * unset and get the fixed palette; for example, q2 mapped to 0 gives #FF9800. Any nonzero
         * value is returned unchanged. themeColor is used only for keys outside q1 to q4.
         */
        private fun resolveTextColor(colors: Map<String, Int>, themeColor: Int, qKey: String): Int {
            val c = colors[qKey] ?: 0x00000000
            if (c != 0x00) return c
            return when (qKey) {
                "q1" -> Color.parseColor("#FF5252")
                "q2" -> Color.parseColor("#FF9800")
                "q3" -> Color.parseColor("#03A9F4")
                "q4" -> Color.parseColor("#4CAF50")
                else -> themeColor
            }
        }

        private fun buildTitle(
            titles: Map<String, String>,
            showCount: Boolean,
            qKey: String,
            defaultTitle: String,
            count: Int
        ): String {
            // With a custom title "Now" for q1, showCount true and 2 items, the result is "Now
            // (2)". A missing key falls back to defaultTitle.
            val base = titles[qKey] ?: defaultTitle
            return if (showCount) {
                "$base ($count)"
            } else base
        }
    }
}
