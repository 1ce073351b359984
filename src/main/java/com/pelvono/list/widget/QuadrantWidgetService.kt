/*
 * The host binds this service for quadrant lists; each binding gets a new factory from the app.ui
 * package, with the application context and the binding's intent.
 */
package com.pelvono.list.widget

import android.content.Intent
import android.widget.RemoteViewsService
import app.ui.QuadrantRemoteViewsFactory

/** Hands the host a QuadrantRemoteViewsFactory for each list bound to this service. */
class QuadrantWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = QuadrantRemoteViewsFactory(applicationContext, intent)
}
