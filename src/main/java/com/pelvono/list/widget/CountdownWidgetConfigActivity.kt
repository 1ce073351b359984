/*
 * Runs when a countdown widget is placed, letting the user choose which countdown items it shows.
 * It reads the widget id from the launch intent and finishes at once without a valid one. The
 * countdown items from WidgetDataManager go into a multi-choice list, with the saved ids
 * pre-checked, and Refresh reloads both. Confirm saves the selection, redraws the widget through
 * CountdownWidgetProvider, broadcasts the data-changed action and returns RESULT_OK with the id.
 * Cancel just finishes.
 */
package com.pelvono.list.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.ui.HabitListAdapter
import com.pelvono.list.R

class CountdownWidgetConfigActivity : AppCompatActivity() {
    /**
     * This stays at the invalid sentinel until a real id is read from the launch extras.
     */
    private var widgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras: Bundle? = intent.extras
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // With no id there is no widget to configure, so the activity closes before any layout is
        // inflated.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        setContentView(R.layout.activity_countdown_widget_config)

        setupViews()
    }

    private fun setupViews() {
        val titleText: TextView = findViewById(R.id.config_title)
        val goalsList: ListView = findViewById(R.id.config_list)
        val confirmButton: Button = findViewById(R.id.confirm_button)
        val refreshButton: Button = findViewById(R.id.refresh_button)
        val sharedPrefs: SharedPreferences = getSharedPreferences("com.pelvono.list_preferences", Context.MODE_PRIVATE)
        val cancelButton: Button = findViewById(R.id.cancel_button)

        titleText.text = "选择倒数日目标"

        val adapter = HabitListAdapter(this, emptyList())
        goalsList.adapter = adapter
        goalsList.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        var allGoals = WidgetDataManager.getCountdownItems(this)
        // Each item is wrapped as a CountdownSummary holding its id, title and the item itself.
        adapter.setHabits(allGoals.map { countdown ->
            CountdownSummary(
                countdown.id,
                countdown.title,
                countdown
            )
        })
        val selectedGoalIds = WidgetDataManager.getSelectedGoalIds(this, widgetId)
        adapter.setSelectedIds(selectedGoalIds)
        // List positions match allGoals indices because the adapter was filled from the same list,
        // in the same order.
        allGoals.forEachIndexed { index, countdown ->
            goalsList.setItemChecked(index, selectedGoalIds.contains(countdown.id))
        }

        refreshButton.setOnClickListener {
            // allGoals is replaced with the reloaded list so later code sees the fresh data.
            allGoals = refreshGoals(adapter, goalsList)
        }

        confirmButton.setOnClickListener {
            saveSelection(adapter)
        }

        cancelButton.setOnClickListener {
            cancelConfig()
        }
    }

    /**
     * This repeats the initial load so that items and checks reflect the latest stored data, and
     * it returns the list for the caller to keep.
     */
    private fun refreshGoals(adapter: HabitListAdapter, goalsList: ListView): List<WidgetDataManager.CountdownItem> {
        val allGoals = WidgetDataManager.getCountdownItems(this)
        adapter.setHabits(allGoals.map { countdown ->
            CountdownSummary(
                countdown.id,
                countdown.title,
                countdown
            )
        })
        val selectedGoalIds = WidgetDataManager.getSelectedGoalIds(this, widgetId)
        adapter.setSelectedIds(selectedGoalIds)
        allGoals.forEachIndexed { index, countdown ->
            goalsList.setItemChecked(index, selectedGoalIds.contains(countdown.id))
        }
        Toast.makeText(this, "已刷新", Toast.LENGTH_SHORT).show()
        return allGoals
    }

    private fun saveSelection(adapter: HabitListAdapter) {
        // The selection is read from the adapter, not from the ListView's checked positions.
        val selectedIds = adapter.getSelectedIds()
        // An empty selection is rejected, and the activity stays open so the user can choose.
        if (selectedIds.isEmpty()) {
            Toast.makeText(this, "请至少选择一个倒数日目标", Toast.LENGTH_SHORT).show()
            return
        }

        // The selection is saved before the redraw, so updateWidget reads the new ids.
        WidgetDataManager.saveSelectedGoalIds(this, widgetId, selectedIds)

        val appWidgetManager = AppWidgetManager.getInstance(this)
        CountdownWidgetProvider.updateWidget(this, appWidgetManager, widgetId)

        // This is the same action ChecklistWidgetProvider listens for, so those widgets redraw
        // too. A failure to send is ignored.
        try { sendBroadcast(Intent("com.pelvono.list.WIDGET_DATA_CHANGED")) } catch (_: Exception) {}

        // The host expects RESULT_OK carrying the widget id to confirm placement.
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    private fun cancelConfig() {
        // setResult is never called here, so the host receives the default canceled result.
        finish()
    }
}
