/*
 * Hands WorkManager a default configuration when it first initialises, through the
 * Configuration.Provider the application implements.
 */
package com.pelvono.list

import android.app.Application
import androidx.work.Configuration

/** Starts WorkManager on demand, which WidgetUpdateWorker's periodic redraw needs. */
class WidgetApplication : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
