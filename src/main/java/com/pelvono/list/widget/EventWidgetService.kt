/*
 * The host binds this service for event lists, and each binding gets a fresh factory built from
 * the application context and that intent.
 */
package com.pelvono.list.widget

import android.content.Intent
import android.widget.RemoteViewsService

/** Hands the host a EventRemoteViewsFactory for each list bound to this service. */
class EventWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = EventRemoteViewsFactory(applicationContext, intent)
}
