/*
 * Lets the user configure one home-screen event widget by choosing which events it shows and
 * whether it shows them as a list, week or month. onCreate reads the widget id from the launching
 * intent and closes at once when the id is missing. setupUI then fills a multi-choice list in one
 * of two ways: asynchronously from the Flutter side over a method channel, or from events stored
 * earlier through WidgetDataManager when no channel is available. Events fetched from Flutter are
 * also written to WidgetDataManager, so the fallback has data later. Confirm stores the choices
 * under the widget id, refreshes that widget, broadcasts a change and returns RESULT_OK.
 */
package com.pelvono.list.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.ui.EventMultiChoiceAdapter
import app.ui.EventSummary
import com.pelvono.list.MainActivity
import com.pelvono.list.R
import io.flutter.plugin.common.MethodChannel

/**
 * Launched by the widget host with EXTRA_APPWIDGET_ID. Under the app widget configuration
 * contract, finishing without a RESULT_OK result cancels placement of the new widget.
 */
class EventWidgetConfigActivity : AppCompatActivity() {

    companion object {
        private const val LOG_TAG = "EventWidgetConfig"
    }

    /**
     * Stays INVALID_APPWIDGET_ID unless the intent carries an id. After that check it is the key
     * for every per-widget read and write to WidgetDataManager and for the update call.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(LOG_TAG, "onCreate 开始执行")

        // 获取 extras
        val extras = intent.extras
        // With no extras the id stays invalid, so the check below closes the screen before any
        // layout is inflated.
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
            Log.d(LOG_TAG, "从 extras 获取到 appWidgetId: $appWidgetId")
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(LOG_TAG, "appWidgetId 无效，退出")
            finish()
            return
        }

        Log.d(LOG_TAG, "设置布局")
        setContentView(R.layout.activity_event_widget_config)

        Log.d(LOG_TAG, "调用 setupUI")
        setupUI()
    }

    private fun setupUI() {
        val titleTextView = findViewById<TextView>(R.id.config_title)
        val listView: ListView = findViewById(R.id.config_list)
        val confirmButton: Button = findViewById(R.id.confirm_button)
        val cancelButton: Button = findViewById(R.id.cancel_button)
        val viewModeGroup: RadioGroup = findViewById(R.id.view_mode_group)

        titleTextView.text = "选择记事并设置视图模式"

        // The adapter starts empty because the channel result arrives later. The view mode and the
        // buttons are therefore wired before any events are shown. A Confirm tap in that window
        // finds no selection and only shows the toast.
        val adapter = EventMultiChoiceAdapter(this, emptyList())
        listView.adapter = adapter

        // 获取真实的记事数据
        try {
            System.out.println("DEBUG: EventWidgetConfigActivity - 准备调用 getAllEvents")

            // 从 Flutter 获取真实的记事数据
            val eventsChannel = MainActivity.getEventsChannel()
            System.out.println("DEBUG: EventWidgetConfigActivity - eventsChannel: ${if (eventsChannel == null) "null" else "not null"}")

            // A null channel means Flutter data cannot be requested now, so the stored copy in
            // WidgetDataManager is used instead.
            if (eventsChannel != null) {
                System.out.println("DEBUG: EventWidgetConfigActivity - 调用 getAllEvents...")

                // invokeMethod returns at once, and exactly one of the three callbacks below runs
                // later on the main thread. Exceptions thrown inside them are therefore not caught
                // by the outer try around this call.
                eventsChannel.invokeMethod("getAllEvents", null, object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        System.out.println("DEBUG: EventWidgetConfigActivity - getAllEvents 成功，结果类型: ${result?.javaClass?.simpleName}")

                        try {
                            // 解析记事数据
                            val events = (result as? List<*>) ?: emptyList<Any>()

                            // Only Map elements with a non-null id become summaries. Any other
                            // element, or a map without an id, is dropped. A numeric id such as 5
                            // becomes "5". Missing name, emoji and colorHex fall back to "", "📝"
                            // and "#2196F3".
                            val eventSummaries = events.mapNotNull { event ->
                                when (event) {
                                    is Map<*, *> -> {
                                        val id = event["id"]?.toString()
                                        if (id != null) {
                                            val name = event["name"]?.toString() ?: ""
                                            val emoji = event["emoji"]?.toString() ?: "📝"
                                            val colorHex = event["colorHex"]?.toString() ?: "#2196F3"
                                            // Only a Number counts. A Double 3.0 gives 3, while a
                                            // String "3" or an absent key gives 0.
                                            val recordCount = (event["recordCount"] as? Number)?.toInt() ?: 0

                                            // 处理 null 值的特殊情况
                                            val lastRecordTime = event["lastRecordTime"]?.let { timeValue ->
                                                when {
                                                    // An empty value or the literal text "null" is
                                                    // treated the same as a missing key.
                                                    timeValue.toString().isEmpty() -> null
                                                    timeValue.toString() == "null" -> null
                                                    else -> timeValue.toString()
                                                }
                                            }

                                            System.out.println("DEBUG: EventWidgetConfigActivity - 解析记事: id=$id, name=$name, recordCount=$recordCount, lastRecordTime=$lastRecordTime")

                                            EventSummary(
                                                id,
                                                name,
                                                emoji,
                                                colorHex,
                                                recordCount,
                                                lastRecordTime
                                            )
                                        } else {
                                            null
                                        }
                                    }
                                    else -> null
                                }
                            }

                            System.out.println("DEBUG: EventWidgetConfigActivity - 成功解析 ${eventSummaries.size} 个记事")

                            // 保存记事数据（含有 null 键的记事被跳过）
                            try {
                                // The raw maps are stored, not the summaries. Every non-null key
                                // becomes a string and a null value becomes "", so {"id": 7,
                                // "note": null} is saved as {"id": 7, "note": ""}.
                                val eventsData = events.mapNotNull { event ->
                                    when (event) {
                                        is Map<*, *> -> {
                                            event.entries.associate { entry ->
                                                (entry.key?.toString() ?: return@mapNotNull null) to (entry.value ?: "")
                                            }
                                        }
                                        else -> null
                                    }
                                }
                                // This save has its own try, so a storage failure is only logged
                                // and the parsed events are still shown below.
                                WidgetDataManager.saveEvents(this@EventWidgetConfigActivity, eventsData)
                            } catch (e: Exception) {
                                System.out.println("DEBUG: EventWidgetConfigActivity - 保存记事数据失败: ${e.message}")
                            }

                            // 获取当前选中的记事IDs
                            val initialSelectedEventIds = WidgetDataManager.getSelectedEventIds(
                                this@EventWidgetConfigActivity,
                                appWidgetId
                            )

                            // Items are set first, then the selection stored for this widget is
                            // applied. Reopening the configuration therefore shows the earlier
                            // choice.
                            adapter.setItems(eventSummaries)
                            adapter.setSelectedIds(initialSelectedEventIds)

                        } catch (e: Exception) {
                            System.out.println("DEBUG: EventWidgetConfigActivity - 解析数据失败: ${e.message}")
                            e.printStackTrace()
                        }
                    }

                    // On error the list stays empty and the screen stays open. The user can only
                    // cancel, because Confirm rejects an empty selection.
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        System.out.println("DEBUG: EventWidgetConfigActivity - getAllEvents 错误: $errorCode, $errorMessage")
                        Toast.makeText(this@EventWidgetConfigActivity, "获取记事失败: $errorMessage", Toast.LENGTH_SHORT).show()
                    }

                    // Handled like error: a toast, with an empty list left on screen.
                    override fun notImplemented() {
                        System.out.println("DEBUG: EventWidgetConfigActivity - getAllEvents 方法未实现")
                        Toast.makeText(this@EventWidgetConfigActivity, "方法未实现，请更新应用", Toast.LENGTH_SHORT).show()
                    }
                })
            } else {
                // The fallback reads the copy saved by an earlier successful Flutter fetch.
                System.out.println("DEBUG: EventWidgetConfigActivity - eventsChannel is null，尝试从 SharedPreferences 读取")

                var loadedFromStorage = false

                // 尝试从 SharedPreferences 读取记事数据
                try {
                    val eventsData = WidgetDataManager.getAllEvents(this)
                    System.out.println("DEBUG: EventWidgetConfigActivity - 从 SharedPreferences 读取到 ${eventsData.size} 个记事")

                    // An empty stored list is handled like a read failure and leads to the close
                    // below.
                    if (eventsData.isNotEmpty()) {
                        val eventSummaries = eventsData.map { eventData ->
                            EventSummary(
                                eventData.id,
                                eventData.name,
                                eventData.emoji,
                                eventData.colorHex,
                                eventData.recordCount,
                                eventData.lastRecordTime
                            )
                        }

                        val initialSelectedEventIds = WidgetDataManager.getSelectedEventIds(
                            this@EventWidgetConfigActivity,
                            appWidgetId
                        )

                        adapter.setItems(eventSummaries)
                        adapter.setSelectedIds(initialSelectedEventIds)
                        loadedFromStorage = true
                    }
                } catch (e: Exception) {
                    System.out.println("DEBUG: EventWidgetConfigActivity - 从 SharedPreferences 读取失败: ${e.message}")
                }

                if (!loadedFromStorage) {
                    Toast.makeText(this, "无法连接到Flutter，请先打开应用一次", Toast.LENGTH_SHORT).show()
                    // Nothing to choose and no buttons wired below: the screen closes as Cancel would.
                    finish()
                    return
                }
            }

        } catch (e: Exception) {
            // This only covers exceptions thrown while setting up the call or the fallback. The
            // screen stays open with whatever the list holds.
            System.out.println("DEBUG: EventWidgetConfigActivity - 调用 getAllEvents 异常: ${e.message}")
            e.printStackTrace()
            Toast.makeText(this, "获取记事失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }

        // 加载已保存的视图模式
        val savedViewMode = WidgetDataManager.getViewMode(this, appWidgetId)
        // Any stored value other than "week" or "month" selects the list mode. This mapping must
        // match the reverse one in the Confirm handler.
        when (savedViewMode) {
            "week" -> viewModeGroup.check(R.id.radio_week)
            "month" -> viewModeGroup.check(R.id.radio_month)
            else -> viewModeGroup.check(R.id.radio_list)
        }

        confirmButton.setOnClickListener {
            // The selection is read from the adapter when the button is tapped, so it reflects any
            // ticks the user made after the data arrived.
            val selectedIds = adapter.getSelectedIdList()

            Log.d(LOG_TAG, "确认按钮点击，选中的记事数量: ${selectedIds.size}, IDs: $selectedIds")

            // An empty selection is refused, and nothing is saved or returned.
            if (selectedIds.isEmpty()) {
                Toast.makeText(this, "请至少选择一个记事", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 保存选中的 events 和视图模式
            WidgetDataManager.saveSelectedEventIds(this, appWidgetId, selectedIds)
            Log.d(LOG_TAG, "已保存记事选择")

            // This is the reverse of the mapping above. With no radio button checked, the value
            // falls through to "list".
            val viewMode = when (viewModeGroup.checkedRadioButtonId) {
                R.id.radio_week -> "week"
                R.id.radio_month -> "month"
                else -> "list"
            }
            WidgetDataManager.saveViewMode(this, appWidgetId, viewMode)
            Log.d(LOG_TAG, "已保存视图模式: $viewMode")

            // 验证保存结果
            val savedSelectedIds = WidgetDataManager.getSelectedEventIds(this, appWidgetId)
            val savedViewMode = WidgetDataManager.getViewMode(this, appWidgetId)
            val availableEvents = WidgetDataManager.getAllEvents(this)
            Log.d(LOG_TAG, "验证 - 保存的选择: $savedSelectedIds")
            Log.d(LOG_TAG, "验证 - 保存的视图模式: $savedViewMode")
            Log.d(LOG_TAG, "验证 - 可用的记事数量: ${availableEvents.size}")

            // 触发小组件更新
            val appWidgetManager = AppWidgetManager.getInstance(this)
            Log.d(LOG_TAG, "开始更新小组件")
            // The widget is redrawn from the values saved just above, so the saves must come
            // first.
            EventWidgetProvider.updateWidget(this, appWidgetManager, appWidgetId)
            Log.d(LOG_TAG, "小组件更新完成")

            // 发送广播通知小组件数据已更新
            try {
                // This is an implicit broadcast that only receivers registered for exactly this
                // action string receive. A failure is only logged, so the result is still
                // returned.
                val intent = Intent("com.pelvono.list.widget.EVENT_WIDGET_DATA_CHANGED")
                sendBroadcast(intent)
                Log.d(LOG_TAG, "已发送数据变化广播")
            } catch (e: Exception) {
                Log.e(LOG_TAG, "发送广播失败: ${e.message}")
            }

            // 返回结果
            val resultValue = Intent()
            // The result must carry the same widget id so the host keeps the widget it is placing.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)
            finish()
        }

        cancelButton.setOnClickListener {
            // No result is set, so the default cancel result makes the host discard a widget that
            // is still being placed.
            finish()
        }
    }
}
