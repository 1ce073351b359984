/*
 * Is the one place where widgets and their configure screens read and write stored data, all in
 * the FlutterSharedPreferences file. Goals, countdowns, events and checklists come from JSON
 * arrays that the Flutter side keeps under flutter.-prefixed keys. Gson parses them into the data
 * classes here, and anything absent or malformed reads as empty. Each widget's own choices (ids,
 * colours, icon, view mode, quadrant setup) live under keys that widgetKey builds, mostly as JSON,
 * and removeWidgetData drops them together.
 */
package com.pelvono.list.widget

import android.content.Context
import android.content.SharedPreferences
import app.ui.WidgetPrefsTrimmer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** A goal as the Flutter side writes it into `flutter.widget_goals`, with its todos. */
data class WidgetGoal(
    val id: String = "",
    val name: String = "",
    val iconName: String = "",
    val colorHex: String = "",
    val isHabit: Boolean = false,
    val isMilestone: Boolean? = null,
    val isHabitVision: Boolean? = null,
    val isCountdownGoal: Boolean? = null,
    val targetCount: Double = 0.0,
    val nowCount: Double = 0.0,
    val totalTasks: Int = 0,
    val completedTasks: Int = 0,
    val todos: List<WidgetTodo>? = null
)

/**
 * Every parameter has a default, so Kotlin gives the class a no-argument constructor and Gson
 * keeps these defaults for fields the JSON leaves out; the same holds for the other data classes
 * here. Readers use only the first ten characters of date, as the day.
 */
data class WidgetTodo(
    val id: String = "",
    val text: String = "",
    val date: String = "",
    val done: Boolean = false,
    val isHabit: Boolean = false,
    val importance: Int? = null,
    val urgency: Int? = null
)

/**
 * Reads the data the Flutter side writes as JSON arrays into FlutterSharedPreferences, and keeps
 * each widget's own settings there under `widget_<appWidgetId>_<name>`.
 */
object WidgetDataManager {
    /**
     * The Flutter shared_preferences plugin keeps its values in this file, which is why the
     * widgets can read the app's data without a channel.
     */
    private const val PREFS_NAME = "FlutterSharedPreferences"
    private const val GOALS_KEY = "flutter.widget_goals"
    private const val COUNTDOWNS_KEY = "flutter.widget_countdown_goals"
    private const val EVENTS_KEY = "flutter.widget_events"
    private const val CHECKLISTS_KEY = "flutter.widget_checklists"
    private const val CHECKLIST_DETAILS_KEY = "flutter.widget_checklist_details"
    private const val WEEK_START_KEY = "flutter.weekStartFromSunday"
    /**
     * Unlike the keys above, this one has no flutter. prefix and no widget id, so it is a single
     * snapshot shared by every checklist widget.
     */
    private const val CHECKLIST_SNAPSHOT_KEY = "widget_checklists_snapshot"

    private val gson = Gson()

    /**
     * An event as the Flutter side lists it; recordDates is empty and lastRecordTime null when the
     * JSON has none.
     */
    data class EventItem(
        val id: String = "",
        val name: String = "",
        val emoji: String = "",
        val colorHex: String = "#2196F3",
        val useThemeColor: Boolean = false,
        val recordCount: Int = 0,
        val lastRecordTime: String? = null,
        val recordDates: List<String> = emptyList()
    )

    data class ChecklistItem(val text: String = "", val isCompleted: Boolean = false)

    /**
     * The full checklist stored under the details key. done and total are counted from items on
     * every read, and both are 0 when items is null. Example: items [completed, open] give done 1,
     * total 2.
     */
    data class Checklist(val id: String = "", val title: String = "", val items: List<ChecklistItem>? = null) {
        val done: Int get() = items?.count { it.isCompleted } ?: 0
        val total: Int get() = items?.size ?: 0
    }

    /**
     * The summary form that the checklist widgets list, with its counts already worked out; the
     * snapshot stores this form too.
     */
    data class WidgetChecklist(val id: String = "", val title: String = "", val done: Int = 0, val total: Int = 0)

    /**
     * A countdown as the Flutter side works it out; daysRemaining and showRemaining are null when
     * the JSON leaves them out.
     */
    data class CountdownItem(
        val id: String = "",
        val title: String = "",
        val startDate: String? = null,
        val targetDate: String? = null,
        val progressCurrent: Int = 0,
        val progressTotal: Int = 0,
        val daysRemaining: Int? = null,
        val showRemaining: Boolean? = null
    )

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Builds per-widget keys: id 7 and "view_mode" give "widget_7_view_mode", so two widgets never
     * share a key.
     */
    private fun widgetKey(appWidgetId: Int, name: String) = "widget_${appWidgetId}_$name"

    /** Parses a JSON value, giving null when it is absent or malformed. */
    private fun <T> parse(raw: String?, type: TypeToken<T>): T? =
        if (raw.isNullOrEmpty()) null else try {
            // Any exception Gson throws, including a type mismatch such as an object where a list
            // is expected, ends in null; callers then fall back to empty values.
            gson.fromJson(raw, type)
        } catch (_: Exception) {
            null
        }

    /** Reads one of the Flutter side's arrays, after dropping oversized ones. */
    private fun <T> flutterList(context: Context, key: String, type: TypeToken<List<T>>): List<T> {
        // Runs on every read before the value is fetched, so the read sees the preferences as they
        // are after trimming.
        WidgetPrefsTrimmer.trimOversizedPrefs(context)
        // filterNotNull drops null entries that a JSON array may hold, as in [null, {...}]; a
        // missing key or a failed parse gives an empty list.
        return parse(prefs(context).getString(key, null), type)?.filterNotNull() ?: emptyList()
    }

    /**
     * Selected ids are stored as a JSON array of strings; when nothing is saved the result is an
     * empty list.
     */
    private fun getIds(context: Context, appWidgetId: Int, name: String): List<String> =
        parse(widgetString(context, appWidgetId, name), object : TypeToken<List<String>>() {})
            ?: emptyList()

    /**
     * Colour and title maps are stored as JSON objects of strings, such as {"g3":"#388E3C"}; when
     * nothing is saved the result is an empty map.
     */
    private fun getStringMap(context: Context, appWidgetId: Int, name: String): Map<String, String> =
        parse(widgetString(context, appWidgetId, name), object : TypeToken<Map<String, String>>() {})
            ?: emptyMap()

    /**
     * Serialises with Gson and stores the text under the widget's key, so every list or map setter
     * ends in saveWidgetData.
     */
    private fun putJson(context: Context, appWidgetId: Int, name: String, value: Any) =
        saveWidgetData(context, appWidgetId, name, gson.toJson(value))

    private fun widgetString(context: Context, appWidgetId: Int, name: String): String? =
        prefs(context).getString(widgetKey(appWidgetId, name), null)

    fun saveWidgetData(context: Context, appWidgetId: Int, name: String, value: String) {
        // apply writes to disk later but updates the in-memory values at once, so a read straight
        // after sees the new value.
        prefs(context).edit().putString(widgetKey(appWidgetId, name), value).apply()
    }

    /** Drops every setting stored for this widget. */
    fun removeWidgetData(context: Context, appWidgetId: Int) {
        // The empty name gives the bare prefix "widget_<id>_". Its trailing underscore keeps a
        // removal for widget 5 from matching widget 51's keys.
        val prefix = widgetKey(appWidgetId, "")
        val editor = prefs(context).edit()
        // Queues every removal on one editor, so they all land in the single apply below.
        prefs(context).all.keys.filter { it.startsWith(prefix) }.forEach { editor.remove(it) }
        editor.apply()
    }

    // ── Goals ─────────────────────────────────────────

    fun loadAllGoals(context: Context): List<WidgetGoal> =
        flutterList(context, GOALS_KEY, object : TypeToken<List<WidgetGoal>>() {})

    /**
     * Habits are the goals flagged isHabit, in the order of the Flutter array.
     */
    fun loadHabits(context: Context): List<WidgetGoal> = loadAllGoals(context).filter { it.isHabit }

    fun getSelectedGoalIds(context: Context, appWidgetId: Int) = getIds(context, appWidgetId, "selected_goal_ids")

    fun saveSelectedGoalIds(context: Context, appWidgetId: Int, ids: List<String>) =
        putJson(context, appWidgetId, "selected_goal_ids", ids)

    fun getGoalColors(context: Context, appWidgetId: Int) = getStringMap(context, appWidgetId, "goal_colors")

    fun saveGoalColors(context: Context, appWidgetId: Int, colors: Map<String, String>) =
        putJson(context, appWidgetId, "goal_colors", colors)

    /** The goal a goal list or habit list widget shows, with its type ("goal" or "habit"). */
    fun saveWidgetGoal(context: Context, appWidgetId: Int, goal: WidgetGoal, type: String) {
        // Stores the whole goal as JSON, a copy that loadWidgetGoal falls back on once the goal is
        // gone from the Flutter list.
        putJson(context, appWidgetId, "goal", goal)
        saveWidgetData(context, appWidgetId, "goal_type", type)
    }

    /** The saved goal as the Flutter side holds it now, else as it was saved. */
    fun loadWidgetGoal(context: Context, appWidgetId: Int): Pair<WidgetGoal?, String?> {
        val saved = parse(widgetString(context, appWidgetId, "goal"), object : TypeToken<WidgetGoal>() {})
        // The saved copy supplies only the id. If it was saved as "A" and the Flutter list now has
        // the same id named "B", the result is "B". With nothing saved the result is null and the
        // goals are never read.
        val current = saved?.let { goal -> loadAllGoals(context).firstOrNull { it.id == goal.id } } ?: saved
        return Pair(current, widgetString(context, appWidgetId, "goal_type"))
    }

    /** The icon picked on the configure screen, with the tag it was saved under. */
    fun getSelectedIconName(context: Context, appWidgetId: Int): Pair<String?, String?> {
        val icon = widgetString(context, appWidgetId, "specific")
        // The first part is the fixed tag "specific" whenever an icon is saved and null otherwise;
        // UDOListGoalWidget reads only the second part, the icon.
        return Pair(if (icon == null) null else "specific", icon)
    }

    /** Todos per day ("yyyy-MM-dd") in the given month (1-12), over all goals. */
    fun getTaskCountsForMonth(context: Context, year: Int, month: Int): Map<String, Int> {
        // The prefix marks out the month. Year 2026 and month 1 give "2026-01-", which a date cut
        // to "2026-01-01" starts with. Month 13 matches nothing.
        val prefix = String.format("%04d-%02d-", year, month)
        return loadAllGoals(context).flatMap { it.todos ?: emptyList() }
            .map { it.date.take(10) }
            .filter { it.startsWith(prefix) }
            .groupingBy { it }.eachCount()
    }

    /** Done todos of one goal per day ("yyyy-MM-dd"). */
    fun getCheckInCounts(context: Context, goalId: String): Map<String, Int> =
        loadAllGoals(context).firstOrNull { it.id == goalId }?.todos.orEmpty()
            .filter { it.done }
            .groupingBy { it.date.take(10) }.eachCount()

    /**
     * Reads false when the Flutter side has never stored the flag.
     */
    fun isWeekStartFromSunday(context: Context): Boolean = prefs(context).getBoolean(WEEK_START_KEY, false)

    // ── Habit grid ────────────────────────────────────

    fun getSelectedHabitIds(context: Context, appWidgetId: Int) = getIds(context, appWidgetId, "selected_habit_grid_ids")

    fun getHabitColors(context: Context, appWidgetId: Int) = getStringMap(context, appWidgetId, "habit_grid_colors")

    /**
     * Ids and colours go under two separate keys, each written as its own JSON value.
     */
    fun saveHabitSelection(context: Context, appWidgetId: Int, ids: List<String>, colors: Map<String, String>) {
        putJson(context, appWidgetId, "selected_habit_grid_ids", ids)
        putJson(context, appWidgetId, "habit_grid_colors", colors)
    }

    /**
     * Reads "colorful" when no style is saved.
     */
    fun getBackgroundStyle(context: Context, appWidgetId: Int): String =
        widgetString(context, appWidgetId, "background_style") ?: "colorful"

    fun saveBackgroundStyle(context: Context, appWidgetId: Int, style: String) =
        saveWidgetData(context, appWidgetId, "background_style", style)

    // ── Countdowns ────────────────────────────────────

    fun getCountdownItems(context: Context): List<CountdownItem> =
        flutterList(context, COUNTDOWNS_KEY, object : TypeToken<List<CountdownItem>>() {})

    // ── Events ────────────────────────────────────────

    fun getAllEvents(context: Context): List<EventItem> =
        flutterList(context, EVENTS_KEY, object : TypeToken<List<EventItem>>() {})

    /** Keeps the events the Flutter side handed over, for when its channel is not there. */
    fun saveEvents(context: Context, events: List<Map<String, Any>>) {
        // Writes under the same flutter. key that getAllEvents reads, so later reads see these
        // events until the Flutter side writes that key again.
        prefs(context).edit().putString(EVENTS_KEY, gson.toJson(events)).apply()
    }

    fun getSelectedEventIds(context: Context, appWidgetId: Int) = getIds(context, appWidgetId, "selected_event_ids")

    fun saveSelectedEventIds(context: Context, appWidgetId: Int, ids: List<String>) =
        putJson(context, appWidgetId, "selected_event_ids", ids)

    /**
     * Reads "list" when no mode is saved.
     */
    fun getViewMode(context: Context, appWidgetId: Int): String =
        widgetString(context, appWidgetId, "view_mode") ?: "list"

    fun saveViewMode(context: Context, appWidgetId: Int, viewMode: String) =
        saveWidgetData(context, appWidgetId, "view_mode", viewMode)

    // ── Checklists ────────────────────────────────────

    fun getAllChecklists(context: Context): List<WidgetChecklist> =
        flutterList(context, CHECKLISTS_KEY, object : TypeToken<List<WidgetChecklist>>() {})

    /**
     * The Flutter side's current checklists, then the entries of the snapshot the checklist
     * configure screen saved for ids the Flutter side no longer lists: each id once.
     */
    fun getWidgetChecklists(context: Context): List<WidgetChecklist> =
        (getAllChecklists(context) + (parse(prefs(context).getString(CHECKLIST_SNAPSHOT_KEY, null),
            object : TypeToken<List<WidgetChecklist>>() {}) ?: emptyList())).distinctBy { it.id }

    fun saveWidgetChecklists(context: Context, checklists: List<WidgetChecklist>) {
        // Overwrites the one shared snapshot, so a save from any checklist widget replaces what an
        // earlier save stored.
        prefs(context).edit().putString(CHECKLIST_SNAPSHOT_KEY, gson.toJson(checklists)).apply()
    }

    fun getSelectedChecklistIds(context: Context, appWidgetId: Int) =
        getIds(context, appWidgetId, "selected_checklist_ids")

    fun saveSelectedChecklistIds(context: Context, appWidgetId: Int, ids: List<String>) =
        putJson(context, appWidgetId, "selected_checklist_ids", ids)

    /**
     * Looks through the full checklists stored under the details key; an unknown id or missing
     * data gives null.
     */
    fun findChecklist(context: Context, checklistId: String): Checklist? =
        flutterList(context, CHECKLIST_DETAILS_KEY, object : TypeToken<List<Checklist>>() {})
            .firstOrNull { it.id == checklistId }

    fun getSelectedChecklistId(context: Context, appWidgetId: Int): String? =
        widgetString(context, appWidgetId, "checklist_id")

    /**
     * A single id stored as plain text, not as JSON like the multi-select ids.
     */
    fun saveChecklistId(context: Context, appWidgetId: Int, checklistId: String) =
        saveWidgetData(context, appWidgetId, "checklist_id", checklistId)

    // ── Quadrant ──────────────────────────────────────

    /** Titles and colours the quadrant screen saved ("#RRGGBB" read back as Int, 0 for unset); null when none. */
    fun getQuadrantConfig(context: Context, appWidgetId: Int): Pair<Map<String, String>, Map<String, Int>>? {
        val titles = getStringMap(context, appWidgetId, "quadrant_titles")
        // The titles decide whether a configuration exists: with no saved titles the colours are
        // never read.
        if (titles.isEmpty()) return null
        // An empty hex means no colour was picked and becomes 0. {"q1":"#1976D2","q2":""} gives q1
        // its colour int and q2 0.
        val colors = getStringMap(context, appWidgetId, "quadrant_colors").mapValues { (_, hex) ->
            if (hex.isEmpty()) 0 else android.graphics.Color.parseColor(hex)
        }
        return Pair(titles, colors)
    }

    fun saveQuadrantConfig(context: Context, appWidgetId: Int, titles: Map<String, String>, colors: Map<String, String>) {
        putJson(context, appWidgetId, "quadrant_titles", titles)
        putJson(context, appWidgetId, "quadrant_colors", colors)
    }

    /** The quadrant count and whether each title shows its count (shown unless saved otherwise). */
    fun getDisplaySettings(context: Context, appWidgetId: Int): Pair<Int, Boolean> {
        // Stored as a typed int and boolean, not JSON; an unsaved count reads as 3.
        val prefs = prefs(context)
        return Pair(
            prefs.getInt(widgetKey(appWidgetId, "quadrant_count"), 3),
            prefs.getBoolean(widgetKey(appWidgetId, "show_counts"), true)
        )
    }

    fun saveDisplaySettings(context: Context, appWidgetId: Int, quadrantCount: Int, showCounts: Boolean) {
        // Both values go through one editor, so they are written together.
        prefs(context).edit()
            .putInt(widgetKey(appWidgetId, "quadrant_count"), quadrantCount)
            .putBoolean(widgetKey(appWidgetId, "show_counts"), showCounts)
            .apply()
    }
}
