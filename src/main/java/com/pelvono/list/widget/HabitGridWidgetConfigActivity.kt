/*
 * Configures one home-screen habit grid widget instance. The widget id comes from the launch
 * intent, and the activity closes at once if it is missing. It loads all goals through
 * WidgetDataManager, shows them in a multi-choice list, and restores the colors, selection and
 * background style saved for that id. Confirm checks that one to eight habits are picked and saves
 * the choices under the widget id. It then redraws the widget through HabitGridWidgetProvider,
 * broadcasts a data-changed action and returns RESULT_OK with the id to the host.
 */
package com.pelvono.list.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.pelvono.list.R

import app.ui.HabitGridMultiChoiceAdapter
import app.ui.HabitSummary

class HabitGridWidgetConfigActivity : AppCompatActivity() {
    /**
     * Keeps the invalid sentinel when the intent has no extras, so the check in onCreate also
     * covers a missing bundle.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var adapter: HabitGridMultiChoiceAdapter
    private val logTag = "HabitGridWidgetConfig"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(logTag, "onCreate 开始执行")
        
        intent.extras?.let { extras ->
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
            Log.d(logTag, "从 extras 获取到 appWidgetId: $appWidgetId")
        }
        
        // Leaves before any layout is set or data is written, so a launch without a usable id
        // changes nothing.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(logTag, "appWidgetId 无效，退出")
            finish()
            return
        }

        Log.d(logTag, "设置布局")
        setContentView(R.layout.activity_habit_grid_widget_config)
        
        Log.d(logTag, "调用 setupUI")
        setupUI()
    }

    private fun setupUI() {
        val titleView = findViewById<TextView>(R.id.config_title)
        val listView = findViewById<ListView>(R.id.config_list)
        val confirmButton = findViewById<Button>(R.id.confirm_button)
        val cancelButton = findViewById<Button>(R.id.cancel_button)
        
        val radioColorful = findViewById<android.widget.RadioButton>(R.id.radio_colorful)
        val radioGray = findViewById<android.widget.RadioButton>(R.id.radio_gray)

        titleView.text = "选择习惯目标并设置颜色"

        // The adapter is attached empty before loading. If loading throws, the list still has an
        // adapter, and confirm then finds no selection and shows the "choose at least one" toast.
        adapter = HabitGridMultiChoiceAdapter(this, emptyList())
        listView.adapter = adapter

        // 获取习惯数据
        try {
            // Any exception from loading or restoring is caught below, so the buttons are still
            // wired up even when the goal data cannot be read.
            val goals = WidgetDataManager.loadAllGoals(this)
            
            println("DEBUG: HabitGridWidgetConfigActivity - 获取到 ${goals.size} 个习惯")
            
            val summaries = goals.map { 
                HabitSummary(it.id, it.name, it.iconName, it.colorHex)
            }
            
            // 恢复已保存的选择
            val selectedIds = WidgetDataManager.getSelectedHabitIds(this, appWidgetId)
            // Selection and colors are read per widget id, so each placed widget keeps its own
            // configuration.
            val habitColors = WidgetDataManager.getHabitColors(this, appWidgetId)
            adapter.setItems(summaries)
            adapter.restoreSelection(selectedIds, habitColors)
            
            // 设置背景样式
            val backgroundStyle = WidgetDataManager.getBackgroundStyle(this, appWidgetId)
            // Any stored value other than "gray" selects the colorful option, including whatever
            // the manager returns when nothing was saved.
            if (backgroundStyle == "gray") {
                radioGray.isChecked = true
            } else {
                radioColorful.isChecked = true
            }
        } catch (e: Exception) {
            println("DEBUG: HabitGridWidgetConfigActivity - 获取习惯数据失败: ${e.message}")
            e.printStackTrace()
            Toast.makeText(this, "获取习惯数据失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }

        confirmButton.setOnClickListener {
            val selectedHabits = adapter.getSelectedHabits()
            
            Log.d(logTag, "确认按钮点击，选中的习惯数量: ${selectedHabits.size}")
            
            if (selectedHabits.isEmpty()) {
                Toast.makeText(this, "请至少选择一个习惯", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // For example, nine checked habits show this toast and return before anything is
            // saved. Both limits keep the activity open so the user can adjust the choice.
            if (selectedHabits.size > 8) {
                Toast.makeText(this, "最多只能选择8个习惯", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 保存选择的习惯ID和颜色
            val selectedIds = selectedHabits.map { it.habitId }
            // If the same habitId appears twice, associate keeps the color of the last occurrence.
            val colorMap = selectedHabits.associate { 
                it.habitId to it.habitColor
            }
            WidgetDataManager.saveHabitSelection(this, appWidgetId, selectedIds, colorMap)
            Log.d(logTag, "已保存习惯选择")

            // 保存用户选择的样式
            val backgroundStyle = if (radioGray.isChecked) "gray" else "colorful"
            WidgetDataManager.saveBackgroundStyle(this, appWidgetId, backgroundStyle)
            Log.d(logTag, "已保存背景样式: $backgroundStyle")
            
            // 验证保存结果
            val verifySelected = WidgetDataManager.getSelectedHabitIds(this, appWidgetId)
            val verifyColors = WidgetDataManager.getHabitColors(this, appWidgetId)
            val verifyGoals = WidgetDataManager.loadAllGoals(this)
            Log.d(logTag, "验证 - 保存的选择: $verifySelected")
            Log.d(logTag, "验证 - 保存的颜色数量: ${verifyColors.size}")
            Log.d(logTag, "验证 - 可用的习惯数量: ${verifyGoals.size}")

            // 更新小组件
            val appWidgetManager = AppWidgetManager.getInstance(this)
            Log.d(logTag, "开始更新小组件")
            HabitGridWidgetProvider.updateWidget(this, appWidgetManager, appWidgetId)
            Log.d(logTag, "小组件更新完成")
            
            // 发送广播确保数据刷新
            try {
                // This is an implicit broadcast by action string only. A failure to send is logged
                // and does not stop the result from being returned.
                val intent = Intent("com.pelvono.list.widget.HABIT_GRID_WIDGET_DATA_CHANGED")
                sendBroadcast(intent)
                Log.d(logTag, "已发送数据变化广播")
            } catch (e: Exception) {
                Log.e(logTag, "发送广播失败: ${e.message}")
            }

            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Under the Android app widget configuration contract, RESULT_OK with
            // EXTRA_APPWIDGET_ID tells the host to keep the widget it is placing.
            setResult(RESULT_OK, resultValue)
            finish()
        }

        cancelButton.setOnClickListener {
            // Finishes without calling setResult, so no OK result reaches the host from this path.
            finish()
        }
    }
}
