/*
 * Configuration screen for one checklist-detail widget. It reads the widget id from the launching
 * intent and asks the Flutter side over the method channel for all checklists. They are listed for
 * single selection, with the previously stored choice preselected. On confirm it stores the chosen
 * id in WidgetDataManager before calling ChecklistDetailWidgetProvider.updateWidget, which reads
 * that stored id back. It then broadcasts both change actions and returns RESULT_OK with the
 * widget id. The list fills in asynchronously when the channel replies; until then, or if the
 * channel is null or fails, it stays empty.
 */
package com.pelvono.list.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.ui.ChecklistAdapter
import app.ui.ChecklistSummary
import com.pelvono.list.MainActivity
import com.pelvono.list.R
import io.flutter.plugin.common.MethodChannel

class ChecklistDetailWidgetConfigActivity : AppCompatActivity() {
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launching intent; the confirm handler
     * saves under this id and returns it.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 获取组件 ID
        appWidgetId = intent.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Without a widget id there is nothing to configure; finishing before any setResult leaves
        // the default RESULT_CANCELED.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        setContentView(R.layout.activity_checklist_detail_widget_config)
        setupViews()
    }

    fun setupViews() {
        val titleText = findViewById<TextView>(R.id.config_title)
        val checklistList = findViewById<ListView>(R.id.config_list)
        val confirmButton = findViewById<Button>(R.id.confirm_button)
        val cancelButton = findViewById<Button>(R.id.cancel_button)

        titleText.text = "选择清单"
        val adapter = ChecklistAdapter(this, emptyList())
        checklistList.adapter = adapter
        checklistList.choiceMode = ListView.CHOICE_MODE_SINGLE

        // 获取真实的清单数据
        try {
            val methodChannel = MainActivity.getMethodChannel()
            methodChannel?.invokeMethod("getAllChecklists", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    try {
                        // Rows without an id are dropped; a missing title becomes an empty string
                        // and missing or non-numeric counts become 0, e.g. {id: 7, done: 2.0,
                        // total: 5} gives ChecklistSummary("7", "", 2, 5).
                        val checklistData = result as? List<*>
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
                        val selectedId = WidgetDataManager.getSelectedChecklistId(
                            this@ChecklistDetailWidgetConfigActivity,
                            appWidgetId
                        )

                        adapter.setItems(checklistItems)
                        selectedId?.let { id ->
                            adapter.setSelectedId(id)
                            // 设置列表项的选中状态
                            val selectedIndex = checklistItems.indexOfFirst { it.summaryId == id }
                            // indexOfFirst gives -1 when the stored id is not among the returned
                            // checklists, so no row is checked then.
                            if (selectedIndex >= 0) {
                                checklistList.setItemChecked(selectedIndex, true)
                            }
                        }
                    } catch (e: Exception) {
                        // A malformed reply is only logged; the list keeps whatever it held
                        // before.
                        println("DEBUG: 解析清单数据失败: ${e.message}")
                    }
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    println("DEBUG: 获取清单数据失败: $errorCode - $errorMessage")
                }

                override fun notImplemented() {
                    println("DEBUG: getAllChecklists方法未实现")
                }
            })
        } catch (e: Exception) {
            println("DEBUG: 调用getAllChecklists失败: ${e.message}")
        }

        confirmButton.setOnClickListener { view ->
            val selectedChecklistId = adapter.getSelectedId()
            if (selectedChecklistId == null) {
                Toast.makeText(this, "请选择一个清单", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Must run before updateWidget, which looks the selection up through
            // WidgetDataManager.getSelectedChecklistId.
            WidgetDataManager.saveChecklistId(this, appWidgetId, selectedChecklistId)
            
            // 更新当前组件
            val appWidgetManager = AppWidgetManager.getInstance(this)
            ChecklistDetailWidgetProvider.updateWidget(
                this,
                appWidgetManager,
                appWidgetId
            )

            // Both actions are matched in ChecklistDetailWidgetProvider.onReceive, which redraws
            // every placed detail widget, not only this one; send failures are ignored.
            try {
                sendBroadcast(
                    Intent(ChecklistDetailWidgetProvider.checklistDetailChangedAction)
                )
                sendBroadcast(Intent("com.pelvono.list.WIDGET_DATA_CHANGED"))
            } catch (_: Exception) {
            }

            val resultValue = Intent().apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            setResult(RESULT_OK, resultValue)
            finish()
        }

        // Leaves without setResult, so the result stays RESULT_CANCELED.
        cancelButton.setOnClickListener {
            finish()
        }
    }
}
