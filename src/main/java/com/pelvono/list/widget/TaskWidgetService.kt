/*
 * Serves the goal list widget's task rows: UDOListGoalWidget binds it with the goal id in the
 * intent, and the new factory receives that intent.
 */
package com.pelvono.list.widget

import android.content.Intent
import android.widget.RemoteViewsService
import app.ui.TaskRemoteViewsFactory

/** Hands the host a TaskRemoteViewsFactory for each list bound to this service. */
class TaskWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = TaskRemoteViewsFactory(applicationContext, intent)
}
