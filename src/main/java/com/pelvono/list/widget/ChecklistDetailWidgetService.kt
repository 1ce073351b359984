/*
 * The host binds this service for checklist detail lists, and each binding gets a fresh factory
 * built from the application context and the binding's intent.
 */
package com.pelvono.list.widget

import android.content.Intent
import android.widget.RemoteViewsService

/** Hands the host a ChecklistDetailRemoteViewsFactory for each list bound to this service. */
class ChecklistDetailWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = ChecklistDetailRemoteViewsFactory(applicationContext, intent)
}
