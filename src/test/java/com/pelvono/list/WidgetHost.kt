/*
 * Plays the launcher and the system in Robolectric runs. Data goes in as a JSON object of
 * preferences. A widget is then bound to its provider and sent the update broadcast the system
 * would send. Its rendered view comes back from the shadow AppWidgetManager, with each widget list
 * filled from its own RemoteViewsService factory, ready to be flattened into the texts a user
 * would read.
 */
package com.pelvono.list

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.RemoteViewsAdapter
import android.widget.RemoteViewsService
import android.widget.TextView
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The launcher's part under Robolectric: the Flutter app's stored data, placed widgets and what they show. */
object WidgetHost {

    /** Writes a JSON object of the Flutter app's preferences into FlutterSharedPreferences. */
    fun writePrefs(context: Context, json: String) {
        val editor = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        // Each value has to be a JSON primitive: asJsonPrimitive throws on an object or array, so
        // nested data must arrive already encoded as a string, as ConfigScreensTest's store does.
        for ((key, value) in JsonParser.parseString(json).asJsonObject.entrySet()) {
            val primitive = value.asJsonPrimitive
            when {
                primitive.isBoolean -> editor.putBoolean(key, primitive.asBoolean)
                // Every number is stored as a long, so 3 goes in as 3L.
                primitive.isNumber -> editor.putLong(key, primitive.asLong)
                else -> editor.putString(key, primitive.asString)
            }
        }
        editor.apply()
    }

    /** Every widget provider the manifest registers. */
    fun providers(context: Context): List<ComponentName> =
        context.packageManager.queryBroadcastReceivers(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName),
            PackageManager.GET_META_DATA
        ).map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }

    /**
     * Places a widget of the provider and delivers the update broadcast to it as the system does:
     * a new instance of the manifest's receiver gets onReceive. Gives the widget id.
     */
    fun place(context: Context, provider: ComponentName, appWidgetId: Int): Int {
        // Registers the id under this provider with the shadow manager, so the provider's update
        // of that id has a widget to draw into.
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(appWidgetId, provider)
        deliver(context, provider, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId)))
        return appWidgetId
    }

    fun deliver(context: Context, provider: ComponentName, intent: Intent) {
        // A fresh receiver for each delivery, built through its public no-argument constructor.
        val receiver = Class.forName(provider.className).getDeclaredConstructor().newInstance() as BroadcastReceiver
        receiver.onReceive(context, intent.setComponent(provider))
        // Runs whatever the receiver posted to the main looper, so queued work is done before the
        // caller looks at the view.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The widget's rendered view, its lists filled as the launcher fills them. */
    fun view(context: Context, appWidgetId: Int): View? =
        shadowOf(AppWidgetManager.getInstance(context)).getViewFor(appWidgetId)?.also { bindLists(it) }

    /**
     * The launcher binds each list's RemoteViewsService, and its factory loads its rows in
     * onDataSetChanged (which Robolectric's stand-in adapter never calls).
     */
    private fun bindLists(view: View) {
        // Only lists whose adapter came from setRemoteAdapter are replaced; other lists keep their
        // adapters.
        if (view is AbsListView && view.adapter is RemoteViewsAdapter) {
            val intent = (view.adapter as RemoteViewsAdapter).remoteViewsServiceIntent
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<RemoteViewsService>, intent)
                .create().get()
            // Calls the factory in the launcher's order, onCreate and then onDataSetChanged, so
            // its rows are loaded before count is asked for.
            val factory = service.onGetViewFactory(intent).apply { onCreate(); onDataSetChanged() }
            (view as AdapterView<Adapter>).adapter = object : BaseAdapter() {
                override fun getCount() = factory.count
                override fun getItem(position: Int) = factory.getViewAt(position)
                override fun getItemId(position: Int) = factory.getItemId(position)
                override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
                    factory.getViewAt(position).apply(parent.context, parent)
            }
        }
        // Recurses through the children, so lists nested anywhere in the layout are bound.
        if (view is ViewGroup) (0 until view.childCount).forEach { bindLists(view.getChildAt(it)) }
    }

    /** The non-empty texts of the shown TextViews, in layout order. */
    fun texts(view: View?): List<String> = when {
        // A hidden view and everything under it give nothing, so a GONE empty view adds no text.
        view == null || view.visibility != View.VISIBLE -> emptyList()
        // A TextView with no text adds no "" entry.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        // A list's rows come from its adapter: the RemoteViewsService's factory for a widget list.
        view is AdapterView<*> && view.adapter != null ->
            (0 until view.adapter.count).flatMap { texts(view.adapter.getView(it, null, view)) }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
