/*
 * Lets the user configure one home-screen widget instance by choosing which goals it shows and a
 * color for each. onCreate reads the widget id from the launching intent and finishes at once if
 * it is missing; otherwise setupViews builds a multi-choice list backed by GoalProgressAdapter,
 * loaded from WidgetDataManager and restored with this widget's saved selection and colors. Row
 * taps go to showColorDialog, which writes the picked color back into the adapter, so the adapter
 * holds all pending choices until confirm. Confirm saves the selection and matching colors,
 * refreshes the widget, broadcasts a change and returns RESULT_OK; cancel saves nothing.
 */
package com.pelvono.list.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.ui.GoalProgressAdapter
import app.ui.GoalProgressSummary
import com.pelvono.list.R

/**
 * ===========================================================================
 * 目标进度小组件 - 配置页面
 * ===========================================================================
 *
 * ### 这啥 (What is this?)
 * 用户选择目标的配置界面。
 * 点击条目 -> 弹出颜色选择对话框。
 *
 * ### 怎么用 (How to use?)
 * 系统自动启动此界面当用户把小组件拖到桌面上时。
 *
 * ### 坑 (Gotchas)
 * - 依赖 [GoalProgressSummary] (由 [GoalProgressAdapter] 提供)。
 * - 取消对话框后，选中状态不变，颜色也不变。
 * - 确认保存时同时保存目标选择和颜色配置，调用 [WidgetDataManager.saveSelectedGoalIds]
 *   和 [WidgetDataManager.saveGoalColors]。
 */
class GoalProgressWidgetConfigActivity : AppCompatActivity() {

    /**
     * Stays invalid until onCreate replaces it, and every load and save below is keyed by it.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both a null extras bundle and an absent key end up as the invalid id.
        widgetId = intent.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        when {
            // Finishes before setContentView, so setupViews never runs and adapter is never
            // assigned on this path.
            widgetId == AppWidgetManager.INVALID_APPWIDGET_ID -> finish()
            else -> {
                setContentView(R.layout.activity_goal_progress_widget_config)
                setupViews()
            }
        }
    }

    /**
     * Assigned only in setupViews; it holds the in-progress selection and colors that confirm
     * later reads.
     */
    internal lateinit var adapter: GoalProgressAdapter

    /**
     * 初始化视图和数据。
     *
     * ### 逻辑
     * 加载目标列表，用 [GoalProgressAdapter] 显示，
     * 从已有配置恢复选中和颜色。
     */
    private fun setupViews() {
        val titleTextView = findViewById<TextView>(R.id.config_title)
        val listView = findViewById<ListView>(R.id.config_list)
        val confirmButton = findViewById<Button>(R.id.confirm_button)
        val cancelButton = findViewById<Button>(R.id.cancel_button)

        titleTextView.text = "\u9009\u62e9\u76ee\u6807"

        // Starts empty and is filled below; the callback passes the tapped goal id to
        // showColorDialog.
        adapter = GoalProgressAdapter(this, emptyList(), widgetId) { goalId ->
            showColorDialog(goalId)
        }
        listView.adapter = adapter
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE

        val goals = WidgetDataManager.loadAllGoals(this)
        val items = goals.map { GoalProgressSummary(it.id, it.name, it) }
        adapter.setItems(items)

        val selectedGoals = WidgetDataManager.getSelectedGoalIds(this, widgetId)
        val colorHexes = WidgetDataManager.getGoalColors(this, widgetId)
        adapter.setSelection(selectedGoals, colorHexes)

        // Row index matches goal order because items were mapped from goals in order, e.g. a saved
        // id belonging to the third goal checks row 2.
        goals.forEachIndexed { index, goal ->
            listView.setItemChecked(index, goal.id in selectedGoals)
        }

        confirmButton.setOnClickListener { v ->
            val selected = adapter.getSelectedIds()
            // Returns before any save, so the activity stays open and stored config is untouched.
            if (selected.isEmpty()) {
                Toast.makeText(this@GoalProgressWidgetConfigActivity, "\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u76ee\u6807", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            WidgetDataManager.saveSelectedGoalIds(this@GoalProgressWidgetConfigActivity, widgetId, selected)

            val colors = adapter.getColorHexes()
            // Drops colors chosen for goals that were later unchecked, e.g. colors for A and B
            // with only A selected saves just A's color.
            WidgetDataManager.saveGoalColors(this@GoalProgressWidgetConfigActivity, widgetId, colors.filterKeys { it in selected })

            val appWidgetManager = AppWidgetManager.getInstance(this@GoalProgressWidgetConfigActivity)
            // Runs after both saves, so the update sees the new selection and colors.
            GoalProgressWidgetProvider.updateWidget(this@GoalProgressWidgetConfigActivity, appWidgetManager, widgetId)

            // A failed broadcast is swallowed so it cannot block setting the result and finishing.
            try {
                sendBroadcast(Intent("com.pelvono.list.WIDGET_DATA_CHANGED"))
            } catch (e: Exception) {
                // Ignore broadcast error
            }

            // The result must carry the widget id alongside RESULT_OK for the host to accept the
            // configuration.
            val resultValue = Intent().apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            }
            setResult(RESULT_OK, resultValue)
            finish()
        }

        // Leaves the default cancelled result; dialog color changes existed only in the adapter
        // and are discarded.
        cancelButton.setOnClickListener { v ->
            finish()
        }
    }

    /**
     * 显示颜色选择对话框。
     *
     * ### 逻辑
     * 1. 使用预设颜色列表 (widgetPalette)
     * 2. 显示单选列表对话框，当前颜色预选中
     * 3. 选择后更新 adapter 的颜色
     *
     * @param goalId 目标 ID
     */
    private fun showColorDialog(goalId: String) {
        // Returns silently if no adapter item matches the goal id.
        val item = adapter.getItems().find { it.key == goalId } ?: return
        // Prefers a color already chosen this session or restored from saved config, else the
        // goal's own colorHex.
        val currentColor = adapter.getColorHexes()[goalId] ?: item.widgetGoal.colorHex
        val widgetPalette = listOf(
            "#1976D2", "#2196F3", "#42A5F5", "#64B5F6", "#7B1FA2", "#9C27B0", "#BA68C8",
            "#388E3C", "#4CAF50", "#66BB6A", "#81C784", "#F57C00", "#FF9800", "#FFB74D", "#C62828", "#E53935",
            "#EF5350", "#00897B", "#26A69A", "#4DB6AC", "#5D4037", "#616161", "#757575", "#90A4AE"
        )
        val colorNames = widgetPalette.map { hex ->
            val name = when (hex) {
                "#1976D2" -> "\u7ecf\u5178\u84dd"
                "#2196F3" -> "\u660e\u4eae\u84dd"
                "#42A5F5" -> "\u5929\u7a7a\u84dd"
                "#64B5F6" -> "\u6d45\u84dd"
                "#7B1FA2" -> "\u6df1\u7d2b"
                "#9C27B0" -> "\u7d2b\u8272"
                "#BA68C8" -> "\u6de1\u7d2b"
                "#388E3C" -> "\u6df1\u7eff"
                "#4CAF50" -> "\u7eff\u8272"
                "#66BB6A" -> "\u6d45\u7eff"
                "#81C784" -> "\u8584\u8377\u7eff"
                "#F57C00" -> "\u6df1\u6a59"
                "#FF9800" -> "\u6a59\u8272"
                "#FFB74D" -> "\u6d45\u6a59"
                "#C62828" -> "\u6df1\u7ea2"
                "#E53935" -> "\u7ea2\u8272"
                "#EF5350" -> "\u7c89\u7ea2"
                "#00897B" -> "\u6df1\u9752"
                "#26A69A" -> "\u9752\u8272"
                "#4DB6AC" -> "\u6d45\u9752"
                "#5D4037" -> "\u68d5\u8272"
                "#616161" -> "\u6df1\u7070"
                "#757575" -> "\u7070\u8272"
                "#90A4AE" -> "\u84dd\u7070"
                else -> "\u989c\u8272"
            }
            "$name ($hex)"
        }.toTypedArray()
        // indexOf uses exact string match, so a color outside the palette or in different letter
        // case gives -1, which becomes 0 and preselects the first entry without changing anything
        // unless tapped.
        val currentIndex = widgetPalette.indexOf(currentColor).coerceAtLeast(0)

        AlertDialog.Builder(this)
            .setTitle("\u9009\u62e9\u989c\u8272 - ${item.label}")
            .setSingleChoiceItems(colorNames, currentIndex) { di, which ->
                val selectedColor = widgetPalette[which]
                // A tap applies the color immediately and closes the dialog; the negative button
                // only dismisses, leaving the color as it was.
                adapter.setColorHex(goalId, selectedColor)
                di.dismiss()
            }
            .setNegativeButton("\u53d6\u6d88", null)
            .show()
    }
}
