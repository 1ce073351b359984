/*
 * Prints what every widget in the manifest shows for a given preferences file. Provider number
 * index gets widget id index + 1, so the first is widget 1. A provider whose update throws still
 * has its view printed, as far as the update got.
 */
package com.pelvono.list

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The start (README): not named *Test, so `mvn test` leaves it out. Run with -Dtest=WidgetHostStart
 * and -Dprefs=<JSON file of the Flutter app's preferences>; prints what each placed widget shows.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetHostStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        WidgetHost.writePrefs(context, File(System.getProperty("prefs") ?: error("give -Dprefs=<file>")).readText())
        WidgetHost.providers(context).forEachIndexed { index, provider ->
            val id = index + 1
            println("== ${provider.shortClassName} (widget $id) ==")
            // Catching here stops one failing provider from ending the run for the rest.
            try {
                WidgetHost.place(context, provider, id)
            } catch (e: Exception) {
                println("   (its update stopped: $e)")
            }
            WidgetHost.texts(WidgetHost.view(context, id)).forEach { println("   $it") }
        }
    }
}
