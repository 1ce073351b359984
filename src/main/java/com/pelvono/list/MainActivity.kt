/*
 * Opens the app's two method channels on the engine's Dart executor each time the engine is
 * configured. It keeps them in companion fields so that configure screens, which run outside this
 * activity, can reach them through the getters. A later configuration replaces both with channels
 * on the newer engine.
 */
package com.pelvono.list

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The Flutter host activity that every widget tap opens (extra "entry"). It makes the two method
 * channels the widget configure screens call; both stay null until the engine is configured.
 */
class MainActivity : FlutterActivity() {

    companion object {
        const val WIDGET_CHANNEL = "com.pelvono.list/widget"
        const val EVENTS_CHANNEL = "com.pelvono.list/events"

        private var methodChannel: MethodChannel? = null
        private var eventsChannel: MethodChannel? = null

        fun getMethodChannel(): MethodChannel? = methodChannel

        fun getEventsChannel(): MethodChannel? = eventsChannel
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor
        methodChannel = MethodChannel(messenger, WIDGET_CHANNEL)
        eventsChannel = MethodChannel(messenger, EVENTS_CHANNEL)
    }
}
