/*
 * Draws the checklist-detail home-screen widget: a title, a done/total progress text and bar, and
 * a scrolling item list served by ChecklistDetailWidgetService. The checklist shown is the one
 * whose id is stored per widget in WidgetDataManager. updateWidget is the one drawing path;
 * onUpdate, onReceive for data, time and configuration broadcasts, and the config activity all
 * call it per widget id. When no checklist id is stored or no checklist is found for it, the empty
 * state replaces the list. onDeleted drops the stored data for removed widgets.
 */
package com.pelvono.list.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import com.pelvono.list.MainActivity
import com.pelvono.list.R

class ChecklistDetailWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Sent by ChecklistDetailWidgetConfigActivity after a selection is saved; onReceive treats
         * it like the general data-changed action.
         */
        const val checklistDetailChangedAction = "com.pelvono.list.CHECKLIST_DETAIL_WIDGET_DATA_CHANGED"
        
        /**
         * 绑定清单列表的RemoteAdapter
         */
        fun bindRemoteAdapter(
            views: RemoteViews,
            checklist: WidgetDataManager.Checklist,
            appWidgetId: Int,
            context: Context
        ) {
            // Visibility is reset here because the empty-state branch of updateWidget hides the
            // list and shows the placeholder.
            views.setViewVisibility(R.id.checklist_detail_empty_state, View.GONE)
            views.setViewVisibility(R.id.checklist_detail_list_view, View.VISIBLE)

            // Intent.filterEquals ignores extras, so two intents differing only in checklist id
            // would compare equal. The data Uri set below carries the widget id, checklist id and
            // current time to keep each one distinct.
            val intent = Intent(context, ChecklistDetailWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra("checklist_id", checklist.id)
                // 添加唯一的Uri，确保每次Intent都不同
                data = android.net.Uri.parse("widget://checklistdetail/$appWidgetId/${checklist.id}?t=${System.currentTimeMillis()}")
            }

            views.setRemoteAdapter(R.id.checklist_detail_list_view, intent)
            // The placeholder view shows whenever the service's list reports no items.
            views.setEmptyView(
                R.id.checklist_detail_list_view,
                R.id.checklist_detail_empty_state
            )
            
            println("DEBUG: 设置RemoteAdapter - WidgetId: $appWidgetId, ChecklistId: ${checklist.id}, URI: ${intent.data}")
        }
        
        /**
         * 更新小部件内容
         */
        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // Null when this widget was never configured or its data was removed.
            val checklistId = WidgetDataManager.getSelectedChecklistId(context, appWidgetId)
            println("DEBUG: 更新清单详情小组件 - WidgetId: $appWidgetId, 选中清单: $checklistId")
            val views = RemoteViews(context.packageName, R.layout.checklist_detail_widget_layout)

            // Night mode is read from the context's current configuration on every redraw;
            // ACTION_CONFIGURATION_CHANGED in onReceive triggers a redraw, so colors follow a
            // theme switch.
            val isDarkMode = try {
                val nightMode = context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
                nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES
            } catch (e: Exception) {
                false
            }
            // 根据系统深浅色模式设置背景颜色和文字颜色
            try {
                // setInt calls the named view method through RemoteViews; if this fails, the
                // layout's default colors remain and drawing continues.
                views.setInt(
                    R.id.checklist_detail_widget_container,
                    "setBackgroundColor",
                    if (isDarkMode) Color.parseColor("#1A1A1A") else Color.parseColor("#FFFFFF")
                )

                views.setInt(
                    R.id.checklist_detail_widget_title,
                    "setTextColor",
                    if (isDarkMode) Color.parseColor("#DDFFFFFF") else Color.parseColor("#333333")
                )

                views.setInt(
                    R.id.checklist_detail_widget_progress_text,
                    "setTextColor",
                    if (isDarkMode) Color.parseColor("#DDFFFFFF") else Color.parseColor("#333333")
                )
            } catch (e: Exception) {
                // 失败不影响其他操作
            }

            // 获取清单数据
            val checklist =
                checklistId?.let { WidgetDataManager.findChecklist(context, it) }

            // checklist is null when no id is stored or when findChecklist returns null for the
            // stored id; either way the empty state is drawn.
            if (checklist != null) {
                println("DEBUG: 设置清单详情小组件内容 - 清单: ${checklist.title}")
                // 设置标题
                views.setTextViewText(
                    R.id.checklist_detail_widget_title,
                    checklist.title.ifEmpty { "无标题清单" }
                )

                // 绑定RemoteViewsService
                bindRemoteAdapter(views, checklist, appWidgetId, context)

                // 设置进度文本
                val progressText = "${checklist.done}/${checklist.total} 已完成"
                views.setTextViewText(
                    R.id.checklist_detail_widget_progress_text,
                    progressText
                )

                // 设置进度条
                val progress = if (checklist.total > 0) {
                    (checklist.done.toFloat() / checklist.total * 100).toInt()
                } else {
                    0
                }
                // The percentage is truncated toward zero, e.g. done 3 of total 8 gives 37.5 and
                // shows 37; a total of 0 gives 0 instead of dividing by zero.
                views.setProgressBar(
                    R.id.checklist_detail_widget_progress_bar,
                    100,
                    progress,
                    false
                )
                println("DEBUG: 清单详情小组件设置完成 - 进度: $progressText, 百分比: $progress%")
            } else {
                // This mirrors bindRemoteAdapter's visibility in reverse: the list is hidden, the
                // placeholder shown and the bar set to 0.
                println("DEBUG: 显示空状态")
                views.setTextViewText(
                    R.id.checklist_detail_widget_title,
                    "UDOList"
                )
                views.setTextViewText(
                    R.id.checklist_detail_widget_progress_text,
                    "请先选择要显示的清单"
                )
                views.setProgressBar(
                    R.id.checklist_detail_widget_progress_bar,
                    100,
                    0,
                    false
                )
                views.setViewVisibility(
                    R.id.checklist_detail_list_view,
                    View.GONE
                )
                views.setViewVisibility(
                    R.id.checklist_detail_empty_state,
                    View.VISIBLE
                )
            }

            // The widget's id as request code gives each detail widget its own PendingIntent.
            // The target tab preference below is written on every redraw, not when
            // the widget is tapped.
            val pendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                Intent(context, MainActivity::class.java).apply {
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
                    // the same request code, and FLAG_IMMUTABLE stops the launcher from filling in
                    // the intent.
                    putExtra("entry", "open_checklist")
                },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // 保存目标page参数到SharedPreferences
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putString("widget_target_tab", "清单").apply()

            // Tapping anywhere in the container opens the app.
            views.setOnClickPendingIntent(
                R.id.checklist_detail_widget_container,
                pendingIntent
            )
            
            // Replaces this widget's whole view with the RemoteViews built above.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onEnabled(context: Context) {
    }

    /**
     * Each id the system passes is redrawn independently through updateWidget.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Called first so the base class still dispatches the standard widget broadcasts to
        // onUpdate and onDeleted.
        super.onReceive(context, intent)
        
        // 处理数据变化广播
        when (intent.action) {
            ChecklistDetailWidgetProvider.checklistDetailChangedAction,
            "com.pelvono.list.WIDGET_DATA_CHANGED",
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_CONFIGURATION_CHANGED -> {
                // 刷新所有已添加的小组件
                try {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val componentName = android.content.ComponentName(context, ChecklistDetailWidgetProvider::class.java)
                    // Empty when no detail widget is placed, which leaves the loop idle; any
                    // exception while redrawing is swallowed.
                    val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                    
                    for (appWidgetId in appWidgetIds) {
                        updateWidget(context, appWidgetManager, appWidgetId)
                    }
                } catch (e: Exception) {
                }
            }
            else -> {
                // 不处理其他广播
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // 清理被删除的小组件数据
        for (appWidgetId in appWidgetIds) {
            // Clears this widget's stored data so nothing keyed by its id is left behind.
            WidgetDataManager.removeWidgetData(context, appWidgetId)
        }
    }

    override fun onDisabled(context: Context) {
    }
}
