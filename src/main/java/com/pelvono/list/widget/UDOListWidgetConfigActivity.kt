/*
 * Lets the user configure one app widget instance whose id arrives in the launching intent;
 * without a valid id the activity closes at once. The widget type comes from the provider class
 * name bound to that id. It decides whether the list shows goals or habits in single-choice mode,
 * or checklists in multi-select mode. Confirm stores the selection through WidgetDataManager,
 * redraws the widget and returns RESULT_OK carrying the id. The icon picker dialog works apart
 * from the list and saves a chosen icon as soon as it is tapped.
 */
package com.pelvono.list.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.pelvono.list.R

import app.ui.ChoiceAdapter
import app.ui.GoalListAdapter
import app.ui.IconEmoji
import app.ui.IconCellAdapter

/**
 * UDO List 小组件配置Activity
 * 用于选择要显示的goal
 */
class UDOListWidgetConfigActivity : AppCompatActivity() {

    /**
     * Stays INVALID_APPWIDGET_ID when the intent has no extras or no id, which makes onCreate
     * finish before any layout is set.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Holds one of "goal", "habit" or "checklist". It keeps "goal" when the provider lookup throws
     * or matches neither known class name.
     */
    private var widgetType: String = "goal"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // Finishing here without setResult leaves the activity's default canceled result.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        setContentView(R.layout.activity_widget_config)

        // initViews reads saved data for appWidgetId, so the id must already be resolved and valid
        // at this point.
        initViews()
    }

    private fun initViews() {
        val listView: ListView = findViewById(R.id.goal_list_view)
        val confirmButton: Button = findViewById(R.id.confirm_button)
        val cancelButton: Button = findViewById(R.id.cancel_button)
        val refreshButton: Button = findViewById(R.id.refresh_button)
        val selectedIconPreview: TextView = findViewById(R.id.selected_icon_preview)
        val pickIconButton: Button = findViewById(R.id.pick_icon_button)

        // 加载已保存的图标预览
        val selectedIcon = WidgetDataManager.getSelectedIconName(this, appWidgetId).second
        // When nothing is saved, the preview keeps whatever text the layout gives it.
        if (!selectedIcon.isNullOrEmpty()) {
            selectedIconPreview.text = formatIcon(selectedIcon)
        }

        // 图标选择器
        pickIconButton.setOnClickListener {
            showIconPicker(selectedIcon) { chosenIcon ->
                if (!chosenIcon.isNullOrEmpty()) {
                    // The icon is written immediately rather than on confirm, so pressing cancel
                    // afterwards does not undo it. The widget itself is only redrawn by confirm.
                    WidgetDataManager.saveWidgetData(this, appWidgetId, "specific", chosenIcon)
                    selectedIconPreview.text = formatIcon(chosenIcon)
                }
            }
        }

        // 尝试从 Appwidget 信息中获取提供者类型
        try {
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val info = appWidgetManager.getAppWidgetInfo(appWidgetId)
            // A null info or provider yields an empty name, which matches nothing and falls
            // through to "goal".
            val provider = info?.provider?.className ?: ""
            // Matching uses substring containment on the class name, and the habit check runs
            // first, so a name containing both substrings counts as "habit".
            widgetType = when {
                provider.contains("UDOListHabitWidgetProvider") -> "habit"
                provider.contains("ChecklistWidgetProvider") -> "checklist"
                else -> "goal"
            }
        } catch (_: Exception) {
        }

        val isChecklistType = widgetType == "checklist"

        // 第一次加载 —— 按类型加载数据
        if (!isChecklistType && (widgetType == "habit" || widgetType == "goal")) {
            loadGoalsByType(listView, widgetType)  // 通常小组件只用单选数据
        } else {
            loadChecklistList(listView)
        }

        // 刷新按钮
        refreshButton.setOnClickListener {
            // A checklist widget reloads its checklists: its confirm reads the ChoiceAdapter.
            if (isChecklistType) loadChecklistList(listView) else loadAllGoals(listView)
            Toast.makeText(this, "已加载所有目标", Toast.LENGTH_SHORT).show()
        }

        // 设置监听器
        confirmButton.setOnClickListener {
            // checkedItemPosition is INVALID_POSITION when no row is checked, which the goal
            // branch below turns into a prompt.
            val position = listView.checkedItemPosition

            if (isChecklistType || widgetType == "checklist") {
                // ── Checklist 模式 ─────────────────────────────
                val selected = (listView.adapter as? ChoiceAdapter)
                    ?.getSelectedIds() ?: emptyList()
                // In checklist mode the selection lives in the ChoiceAdapter, not the ListView. If
                // the adapter is not a ChoiceAdapter, the as? cast gives null and so an empty
                // list. An empty selection keeps the activity open and saves nothing.
                if (selected.isEmpty()) {
                    Toast.makeText(this, "请至少选择一个清单", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The ids are stored before the provider is asked to redraw, and before the result
                // is set.
                WidgetDataManager.saveSelectedChecklistIds(this, appWidgetId, selected)
                val mgr = AppWidgetManager.getInstance(this)
                ChecklistWidgetProvider.updateWidget(this, mgr, appWidgetId)
                val resultValue = Intent()
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // The host keeps a newly placed widget only when its configuration activity
                // returns RESULT_OK together with EXTRA_APPWIDGET_ID.
                setResult(RESULT_OK, resultValue)
                finish()
                return@setOnClickListener
            }

            if (position != ListView.INVALID_POSITION) {
                // Both the first load and refresh install a GoalListAdapter in goal and habit
                // mode, so this cast matches the adapter shown.
                saveGoal((listView.adapter as GoalListAdapter).getItem(position), widgetType)
            } else {
                Toast.makeText(this, "请选择一个目标", Toast.LENGTH_SHORT).show()
            }
        }

        // Closing without setResult returns the canceled result, so a widget being placed is not
        // kept. An icon already picked stays saved.
        cancelButton.setOnClickListener { finish() }
    }

    /**
     * Used by refresh in goal and habit mode. It shows every goal, without filtering by type and
     * without preselecting the goal currently bound to this widget.
     */
    fun loadAllGoals(listView: ListView) {
        val allGoals = WidgetDataManager.loadAllGoals(this)

        val adapter = GoalListAdapter(this, allGoals)
        listView.adapter = adapter

        // 设置单选模式
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Checking the tapped row keeps checkedItemPosition in step with it, and confirm reads
        // that position.
        listView.setOnItemClickListener { _, _, position, _ ->
            listView.setItemChecked(position, true)
        }
    }

    // ── 载入可用的清单列表（供多选）────────────────
    fun loadChecklistList(listView: ListView) {
        val checklists = loadChecklists()
        val adapter = ChoiceAdapter(this, checklists)
        listView.adapter = adapter
        // With CHOICE_MODE_NONE the ListView tracks no checked rows, so confirm asks the
        // ChoiceAdapter for its selected ids instead.
        listView.choiceMode = ListView.CHOICE_MODE_NONE
    }

    // ── 读取 Checklist 列表 ────────────────
    fun loadChecklists(): List<Pair<String, String>> {
        // Any exception while reading gives an empty list, and confirm then refuses with its
        // prompt.
        return try {
            val dir = java.io.File(filesDir.parent, "shared_prefs")
            // 通过 WidgetDataManager 读取 Checklist ID 和标题；没有数据时返回空
            val lists = WidgetDataManager.getAllChecklists(this)
            // Each checklist becomes an id-to-title pair for ChoiceAdapter.
            lists.map { it.id to it.title }
        } catch (_: Exception) {
            emptyList()
        }
    }

    // ── 按类型加载目标列表 ──────────────────────────────
    fun loadGoalsByType(listView: ListView, type: String) {
        // 优先从 Goal 列表加载
        val typeGoals = if (type == "habit") WidgetDataManager.loadHabits(this)
                        else WidgetDataManager.loadAllGoals(this)

        // 如果指定类型的列表为空，fallback 到 allGoals 并按标记过滤
        val goals = if (typeGoals.size <= 1) {
            // 如果 loadHabits/loadGoals 返回空或只有当前配置的那个（可能不正确），fallback 到全部并过滤
            val all = WidgetDataManager.loadAllGoals(this)
            // The fallback triggers on zero or one entry. Example: loadHabits returns one habit,
            // so all goals are loaded and only those with isHabit are kept; with three habits the
            // list is used as is. For "goal", typeGoals is already the full list. Non-habits are
            // filtered out only when that list has at most one entry; otherwise habits are listed
            // too.
            if (type == "habit") all.filter { it.isHabit } else all.filter { !it.isHabit }
        } else {
            typeGoals
        }

        val adapter = GoalListAdapter(this, goals)
        listView.adapter = adapter
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.setOnItemClickListener { _, _, position, _ ->
            listView.setItemChecked(position, true)
        }

        // 预选当前已配置的目标
        val currentGoal = WidgetDataManager.loadWidgetGoal(this, appWidgetId).first
        if (currentGoal != null) {
            // Matching is by id. A goal that is no longer present gives -1, and nothing is
            // preselected.
            val idx = goals.indexOfFirst { it.id == currentGoal.id }
            if (idx >= 0) {
                listView.setItemChecked(idx, true)
                listView.smoothScrollToPosition(idx)
            }
        }
    }

    /**
     * Reached only from confirm in goal or habit mode. It stores the goal with its type, redraws
     * the widget through UDOListGoalWidget and closes with RESULT_OK.
     */
    fun saveGoal(selectedGoal: WidgetGoal, type: String) {
        WidgetDataManager.saveWidgetGoal(this, appWidgetId, selectedGoal, type)

        // 更新对应类型的小组件
        val appWidgetManager = AppWidgetManager.getInstance(this)

        // 无论 goal 还是 habit，均使用同一 Provider
        UDOListGoalWidget.updateWidget(this, appWidgetManager, appWidgetId)

        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    // ── 图标选择器 ─────────────────────────

    /** 格式化图标（emoji直接显示，系统图标显示emoji替代）*/
    fun formatIcon(nameOrEmoji: String): String {
        // Emoji pass through unchanged, and names go to IconEmoji.emojiFor. For example, "🎯" is
        // returned as is, while "rocket" is looked up.
        return if (isEmoji(nameOrEmoji)) nameOrEmoji else IconEmoji.emojiFor(nameOrEmoji)
    }

    /** 判断是否为emoji字符 */
    fun isEmoji(text: String): Boolean {
        if (text.isEmpty()) return false
        // The low-surrogate range matches every character outside the Basic Multilingual Plane,
        // such as "🎯". The other classes cover U+2600–U+26FF and U+2700–U+27BF, e.g. "⚽".
        // containsMatchIn accepts a string if any one character matches, so a plain name like
        // "star" gives false.
        val regex = Regex("[\\uD83C-\\uDBFF\\uDC00-\\uDFFF]|[\\u2600-\\u26FF]|[\\u2700-\\u27BF]")
        return regex.containsMatchIn(text)
    }

    /**
     * Builds a two-tab dialog that opens on system icons. onPicked runs only when a grid cell is
     * tapped and receives that cell's name or emoji. The negative button just closes without
     * calling it.
     */
    fun showIconPicker(currentIcon: String?, onPicked: (String?) -> Unit) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_icon_picker, null)
        val tabGroup: RadioGroup = dialogView.findViewById(R.id.tab_group)
        val tabSystem: RadioButton = dialogView.findViewById(R.id.tab_system)
        val tabEmoji: RadioButton = dialogView.findViewById(R.id.tab_emoji)
        val iconGrid: GridView = dialogView.findViewById(R.id.icon_grid)

        // 系统图标列表
        val systemIconNames = arrayOf(
            "star", "rocket", "book", "favorite", "work", "fitness_center",
            "school", "lightbulb", "check_circle", "emoji_events", "pets",
            "music_note", "flight", "shopping_cart", "directions_run",
            "palette", "code", "restaurant", "local_florist", "sports_soccer",
            "explore", "face", "flag", "gavel", "health_and_safety", "home",
            "language", "map", "public", "science", "security", "send",
            "settings", "thumb_up", "trending_up", "visibility",
            "volunteer_activism", "water_drop", "whatshot", "wifi",
            "work_outline", "zoom_in", "zoom_out", "target",
            "calendar_today", "event", "schedule", "alarm", "timer",
            "hourglass_empty", "directions_walk", "directions_bike",
            "hiking", "self_improvement", "pool", "sports_basketball",
            "sports_tennis", "sports_mma", "sports_esports", "bedtime",
            "wb_sunny", "nightlight_round", "local_cafe", "local_drink",
            "fastfood", "cake", "restaurant_menu", "menu_book",
            "note", "edit", "brush", "color_lens", "format_paint",
            "camera_alt", "photo_camera", "movie", "tv", "computer",
            "phone_iphone", "watch", "cloud", "cloud_upload",
            "cloud_download", "download", "upload", "backup", "sync",
            "savings", "attach_money", "account_balance_wallet",
            "bar_chart", "pie_chart", "trending_down", "analytics",
            "group", "person", "email", "chat", "translate",
            "travel_explore", "luggage", "directions_car",
            "directions_bus", "train", "landscape", "beach_access",
            "recycling", "cleaning_services", "child_care",
            "family_restroom", "bug_report", "build", "engineering",
            "format_list_bulleted"
        )

        // Emoji 图标列表（常用 emoji）
        val emojiIcons = arrayOf(
            "🎯", "⭐", "🚀", "📚", "❤️", "💼", "🏃", "🎓",
            "💡", "🏆", "🐾", "🎵", "✈️", "🛒", "🏃‍♂️", "🎨",
            "💻", "🍽️", "🌸", "⚽", "🔍", "😊", "🏁", "⚖️",
            "🛡️", "🏠", "🌐", "🗺️", "🌍", "🔬", "🔒", "📤",
            "⚙️", "👍", "📈", "👁️", "🤝", "💧", "🔥", "📶",
            "💪", "🔍", "🔍", "🎯", "📅", "📅", "⏰", "⏰",
            "⏳", "🚶", "🚴", "🥾", "🧘", "🏊", "🏀", "🎾",
            "🥊", "🎮", "😴", "☀️", "🌙", "☕", "🥤", "🍔",
            "🎂", "📖", "📝", "✏️", "🖌️", "🎨", "🎨", "📷",
            "📹", "🎬", "📺", "💻", "📱", "⌚", "☁️", "📤",
            "📥", "💾", "🔄", "💰", "💳", "📊", "📈", "📉",
            "👥", "👤", "📧", "💬", "🌍", "🧳", "🚗", "🚌",
            "🚂", "🏔️", "🏖️", "♻️", "🧹", "👶", "🐛", "🔧",
            "⚙️", "📋"
        )

        // 默认显示系统图标
        populateSystemIconGrid(iconGrid, systemIconNames)

        // Tab 切换
        tabGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                // Any checked id other than the system tab, meaning the emoji tab, fills the grid
                // with emoji. Every switch replaces the grid's adapter.
                R.id.tab_system -> populateSystemIconGrid(iconGrid, systemIconNames)
                else -> populateEmojiGrid(iconGrid, emojiIcons)
            }
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("选择图标")
            .setView(dialogView)
            .setNegativeButton("取消", null)
            .create()

        // Set once but reads iconGrid.adapter at click time, so it serves whichever tab's adapter
        // is current.
        iconGrid.setOnItemClickListener { _, _, position, _ ->
            val selected = (iconGrid.adapter as IconCellAdapter).getItem(position)
            onPicked(selected.second)  // 传回图标标识
            dialog.dismiss()
        }

        dialog.show()
    }

    /** 填充系统图标网格 */
    private fun populateSystemIconGrid(grid: GridView, icons: Array<String>) {
        // Each pair's Boolean is false here and true in populateEmojiGrid, marking the entry as an
        // icon name rather than an emoji.
        val items = icons.map { Pair(false, it) }
        grid.adapter = IconCellAdapter(this, items)
    }

    /** 填充emoji网格 */
    private fun populateEmojiGrid(grid: GridView, icons: Array<String>) {
        val items = icons.map { Pair(true, it) }
        grid.adapter = IconCellAdapter(this, items)
    }
}
