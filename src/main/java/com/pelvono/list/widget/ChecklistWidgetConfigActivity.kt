/*
 * Configuration screen for a multi-checklist widget. Like the detail config screen, it reads the
 * widget id, fetches all checklists over the method channel and preselects the stored ids, but
 * several rows can be checked. On confirm it saves the chosen ids, a color under widget_color_<id>
 * in a separate preference file, and WidgetChecklist snapshots of the chosen summaries. It then
 * calls ChecklistWidgetProvider.updateWidget, broadcasts the general data-changed action and
 * returns RESULT_OK. Channel errors, a missing channel and malformed replies are silently ignored,
 * and the list stays empty.
 */
package com.pelvono.list.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.ui.ChecklistSummary
import app.ui.GoalChoiceAdapter
import com.pelvono.list.MainActivity
import com.pelvono.list.R
import io.flutter.plugin.common.MethodChannel

class ChecklistWidgetConfigActivity : AppCompatActivity() {
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launching intent; the id-keyed saves in
     * the confirm handler use it.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 获取组件 ID
        appWidgetId = intent.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID, 
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Finishing before any setResult leaves RESULT_CANCELED, so an intent without a widget id
        // configures nothing.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        setContentView(R.layout.activity_checklist_widget_config)
        setupViews()
    }

    private fun setupViews() {
        val titleText = findViewById<TextView>(R.id.config_title)
        val checklistList = findViewById<ListView>(R.id.config_list)
        val confirmButton = findViewById<Button>(R.id.confirm_button)
        // Stored per widget on confirm under widget_color_<appWidgetId>.
        var pickedColor = Color.parseColor("#d2691e")

        // 保存颜色用的 SharedPreferences
        val appPrefs = getSharedPreferences(
            "com.pelvono.list_preferences",
            Context.MODE_PRIVATE
        )

        val cancelButton = findViewById<Button>(R.id.cancel_button)

        titleText.text = "选择清单"
        // 设置清单列表
        val adapter = GoalChoiceAdapter(this, emptyList())
        checklistList.adapter = adapter
        // Multiple choice lets the ListView hold several checked rows; confirm reads the adapter's
        // own selection.
        checklistList.choiceMode = ListView.CHOICE_MODE_MULTIPLE

        // 获取真实的清单数据
        try {
            val methodChannel = MainActivity.getMethodChannel()
            methodChannel?.invokeMethod("getAllChecklists", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    try {
                        // 类型安全的数据提取
                        val checklistData = result as? List<*>
                        // Same conversion as the detail config: rows without an id are dropped, a
                        // missing title becomes an empty string and missing counts become 0.
                        val checklistItems = checklistData?.mapNotNull { item ->
                            val itemMap = item as? Map<String, Any?>
                            val id = itemMap?.get("id")?.toString()
                            if (itemMap != null && id != null) {
                                val title = itemMap["title"]?.toString() ?: ""
                                val done = (itemMap["done"] as? Number)?.toInt() ?: 0
                                val total = (itemMap["total"] as? Number)?.toInt() ?: 0
                                ChecklistSummary(
                                    id,
                                    title,
                                    done,
                                    total
                                )
                            } else null
                        } ?: emptyList()

                        // 获取已选中的清单ID
                        val selectedIds = WidgetDataManager.getSelectedChecklistIds(
                            this@ChecklistWidgetConfigActivity, 
                            appWidgetId
                        )

                        adapter.setSummaries(checklistItems)
                        // A stored id with no matching returned checklist has no row, so only ids
                        // still present get checked in the list.
                        adapter.setSelection(selectedIds)

                        // 设置列表项的选中状态
                        checklistItems.forEachIndexed { index, checklist ->
                            checklistList.setItemChecked(index, selectedIds.contains(checklist.summaryId))
                        }
                    } catch (e: Exception) {
                    }
                }

                // Errors and a missing implementation are ignored, so the list just stays empty.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                }

                override fun notImplemented() {
                }
            })
        } catch (e: Exception) {
        }

        confirmButton.setOnClickListener { view ->
            val selectedIds = adapter.getSelectedIds()
            // An empty selection is rejected with a toast and nothing is saved.
            if (selectedIds.isEmpty()) {
                Toast.makeText(this, "请至少选择一个清单", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            WidgetDataManager.saveSelectedChecklistIds(this, appWidgetId, selectedIds)

            // The key includes the widget id, so each widget instance keeps its own color entry.
            appPrefs.edit()
                .putInt("widget_color_$appWidgetId", pickedColor )
                .apply()

            // 传递所有必需字段
            val checklists = adapter.getSummaries()
                .filter { it.summaryId in selectedIds }
                .map {
                    // Snapshots keep the adapter's row order, not the order the rows were picked,
                    // and carry the counts as they were when the list loaded.
                    WidgetDataManager.WidgetChecklist(
                        id = it.summaryId,        // ID
                        title = it.label,          // 清单标题
                        done = it.doneCount,       // 已完成任务数
                        total = it.totalCount      // 总任务数
                    )
                }
            // Unlike the id and color saves, this call takes no widget id.
            WidgetDataManager.saveWidgetChecklists(this, checklists)
            // 更新当前组件
            val appWidgetManager = AppWidgetManager.getInstance(this)
            // Called only after the selection, color and snapshots are stored.
            ChecklistWidgetProvider.updateWidget(this, appWidgetManager, appWidgetId)

            // ChecklistDetailWidgetProvider also redraws on this action, so detail widgets refresh
            // too; send failures are ignored.
            try {
                sendBroadcast(
                    Intent("com.pelvono.list.WIDGET_DATA_CHANGED")
                )
            } catch (_: Exception) {
            }

            // The widget host expects RESULT_OK with the widget id before it keeps the new widget.
            val resultValue = Intent().apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            setResult(RESULT_OK, resultValue)
            finish()
        }

        cancelButton.setOnClickListener {
            finish()
        }
    }
}
