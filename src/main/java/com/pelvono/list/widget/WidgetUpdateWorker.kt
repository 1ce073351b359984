/*
 * Keeps the goal list and habit list widgets current while the app is closed. startPeriodicUpdate
 * enqueues this worker under one unique name, and each run redraws every placed widget of both
 * providers through UDOListGoalWidget. stopPeriodicUpdate cancels the schedule by that same name.
 */
package com.pelvono.list.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Periodically redraws the goal list and habit list widgets. */
class WidgetUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        const val WORK_NAME = "udolist_widget_periodic_update"

        fun startPeriodicUpdate(context: Context) {
            // Fifteen minutes is the shortest period WorkManager accepts for periodic work.
            val request = PeriodicWorkRequest.Builder(WidgetUpdateWorker::class.java, 15, TimeUnit.MINUTES).build()
            // KEEP leaves an already scheduled run in place, so calling this again does not
            // restart its timing.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun stopPeriodicUpdate(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }

    override fun doWork(): Result {
        val manager = AppWidgetManager.getInstance(applicationContext)
        for (provider in listOf(UDOListWidgetReceiver::class.java, UDOListHabitWidgetProvider::class.java)) {
            for (id in manager.getAppWidgetIds(ComponentName(applicationContext, provider))) {
                UDOListGoalWidget.updateWidget(applicationContext, manager, id)
            }
        }
        // Reports success whatever was drawn, even when no widget is placed.
        return Result.success()
    }
}
