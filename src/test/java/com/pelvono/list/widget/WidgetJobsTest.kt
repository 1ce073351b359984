package com.pelvono.list.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.gson.JsonObject
import com.pelvono.list.MainActivity
import com.pelvono.list.R
import com.pelvono.list.WidgetHost
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.time.LocalDate
import java.util.Locale

/** GUIDE.md jobs 6-10, 19 and 20, then the quadrant rules. */
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use opens the store the Flutter preferences plugin writes to; the
     * widget_<id>_ keys that WidgetDataManager saves land here too, as the filters in job6 and
     * job7 show.
     */
    private val prefs get() = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val manager get() = AppWidgetManager.getInstance(ctx)
    private val today = LocalDate.now()

    @After
    fun resetDart() = DartExecutor.setDartSide(null)

    /** Writes the Flutter side's values as the app stores them. */
    private fun flutter(vararg kv: Pair<String, String>) =
        WidgetHost.writePrefs(ctx, JsonObject().apply { kv.forEach { addProperty(it.first, it.second) } }.toString())

    /**
     * The date is Any, so a LocalDate (written as yyyy-MM-dd) or a string with a time part can be
     * passed; a null importance or urgency leaves that key out, so the widget meets a missing
     * field.
     */
    private fun todo(text: String, date: Any, imp: Int? = null, urg: Int? = null, done: Boolean = false, habit: Boolean = false) =
        """{"id":"$text","text":"$text","date":"$date","done":$done,"isHabit":$habit""" +
            (imp?.let { ",\"importance\":$it" } ?: "") + (urg?.let { ",\"urgency\":$it" } ?: "") + "}"

    private fun goal(id: String, name: String, icon: String, vararg todos: String, habit: Boolean = false) =
        """{"id":"$id","name":"$name","iconName":"$icon","colorHex":"#1976D2","isHabit":$habit,"targetCount":10,"nowCount":4,"todos":[${todos.joinToString(",")}]}"""

    private fun goals(vararg g: String) = flutter("flutter.widget_goals" to "[${g.joinToString(",")}]")

    /** A context whose FlutterSharedPreferences report every key read. */
    private class Recording(base: Context) : ContextWrapper(base) {
        val reads = mutableListOf<String>()
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences {
            val real = super.getSharedPreferences(name, mode)
            // Records the first argument of any method whose name starts with get when it is a
            // String, so getString and the like are caught while getAll (no arguments), contains
            // and edit are not.
            return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SharedPreferences::class.java)) { _, m, args ->
                if (m.name.startsWith("get") && args?.firstOrNull() is String) reads += args[0] as String
                // Method.invoke wraps what the real preferences throw in
                // InvocationTargetException; rethrowing the cause lets job6's assertThrows see the
                // original exception and its getThemeColor frame.
                try { m.invoke(real, *(args ?: emptyArray())) } catch (e: InvocationTargetException) { throw e.targetException }
            } as SharedPreferences
        }
    }

    private fun update(context: Context, provider: Class<*>, id: Int) {
        // The id is bound to the provider first, so the view the provider draws can be read back
        // for that id; binding uses ctx, while the provider receives the given context, which may
        // be a Recording.
        shadowOf(manager).bindAppWidgetId(id, ComponentName(ctx, provider))
        (provider.getDeclaredConstructor().newInstance() as android.content.BroadcastReceiver).onReceive(context,
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    }

    private fun texts(id: Int) = WidgetHost.texts(WidgetHost.view(ctx, id))

    @Test
    fun job6_goalProgressReadsWhatItsScreenSavedThenStopsAtTheHiddenColour() {
        goals(goal("g1", "读书", "book"), goal("g2", "跑步", "flag"))
        flutter("flutter.selectedThemeColor" to "#2196F3")
        // What the configure screen's confirm saves.
        WidgetDataManager.saveSelectedGoalIds(ctx, 6, listOf("g2"))
        WidgetDataManager.saveGoalColors(ctx, 6, mapOf("g2" to "#FF0000"))
        // Taken after the two saves and before any update, so the asserted count of two covers
        // only what the confirm writes.
        val saved = prefs.all.keys.filter { it.startsWith("widget_6_") }
        val rec = Recording(ctx)
        val stop = assertThrows(RuntimeException::class.java) { update(rec, GoalProgressWidgetProvider::class.java, 6) }
        assertEquals(2, saved.size)
        assertTrue(rec.reads.containsAll(saved + "flutter.widget_goals"))
        // getThemeColor's first line parses the hidden "" before any theme key is read; nothing is drawn.
        assertTrue(stop.stackTrace.any { it.methodName.startsWith("getThemeColor") })
        assertFalse(rec.reads.contains("flutter.selectedThemeColor"))
        // No view was recorded for id 6, so the throw came before anything was drawn.
        assertNull(shadowOf(manager).getViewFor(6))
    }

    @Test
    fun job7_habitGridReadsWhatItsScreenSavedDrawsAndOnDeletedDropsTheSelection() {
        goals(goal("h1", "跑步", "directions_run", todo("r1", today, done = true, habit = true), habit = true))
        WidgetDataManager.saveHabitSelection(ctx, 7, listOf("h1"), mapOf("h1" to "#4CAF50"))
        WidgetDataManager.saveBackgroundStyle(ctx, 7, "gray")
        // The two saves must write three widget_7_ keys between them, all of which the update
        // reads.
        val saved = prefs.all.keys.filter { it.startsWith("widget_7_") }
        val rec = Recording(ctx)
        update(rec, HabitGridWidgetProvider::class.java, 7)
        assertEquals(3, saved.size)
        assertTrue(rec.reads.containsAll(saved + "flutter.widget_goals"))
        // The cards are looked up with the hidden "" resource type; the update still reaches updateAppWidget.
        assertNotNull(shadowOf(manager).getViewFor(7))
        // Deleting goes through the receiver's broadcast path, and both per-widget getters must
        // then come back empty.
        WidgetHost.deliver(ctx, ComponentName(ctx, HabitGridWidgetProvider::class.java),
            Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
        assertEquals(emptyList<String>(), WidgetDataManager.getSelectedHabitIds(ctx, 7))
        assertEquals(emptyMap<String, String>(), WidgetDataManager.getHabitColors(ctx, 7))
    }

    @Test
    fun job8_quadrantSplitsTodaysAndOverdueOpenTodosWithTitlesAndCounts() {
        val ago = today.minusDays(3)
        goals(goal("g1", "工作", "work",
            todo("A", "${today}T09:00:00", 2, 2), todo("B", ago, 2, 1), todo("C", today, 1, 2),
            todo("D", ago), // missing importance/urgency → 1/1
            todo("E", today, 5, 0), // clamped to 2/1
            todo("F", today.plusDays(1), 2, 2), todo("G", today, 2, 2, done = true), todo("H", today, 2, 2, habit = true)))
        flutter("flutter.quadrantTitles" to """{"q1":"马上做","q2":"计划做","q3":"授权做","q4":"不做"}""")
        WidgetHost.place(ctx, ComponentName(ctx, QuadrantWidgetProvider::class.java), 8)
        assertEquals(listOf("马上做 (1)", "• A", "计划做 (2)", "• B", "• E", "授权做 (1)", "• C", "不做 (1)", "• D"), texts(8))
        // A locale with its own digits: tomorrow's F still waits.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            // A separate id, so the rows compare against those drawn under the original locale;
            // the finally restores the default for later tests.
            WidgetHost.place(ctx, ComponentName(ctx, QuadrantWidgetProvider::class.java), 10)
            assertEquals(texts(8), texts(10))
        } finally { Locale.setDefault(locale) }

        // Per-widget titles win over flutter.quadrantTitles; counts off drops "(n)".
        WidgetDataManager.saveQuadrantConfig(ctx, 9, mapOf("q1" to "一", "q2" to "二", "q3" to "三", "q4" to "四"), emptyMap())
        WidgetDataManager.saveDisplaySettings(ctx, 9, 3, false)
        WidgetHost.place(ctx, ComponentName(ctx, QuadrantWidgetProvider::class.java), 9)
        // Same rows as id 8; the flutter.quadrantTitles written above is still stored but loses to
        // the saved titles.
        assertEquals(listOf("一", "• A", "二", "• B", "• E", "三", "• C", "四", "• D"), texts(9))
    }

    @Test
    fun quadrantColoursDefaultPerQuadrantUnlessTheScreenSavedOne() {
        goals(goal("g1", "工作", "work", todo("A", today, 2, 2), todo("B", today, 2, 1), todo("C", today, 1, 2), todo("D", today)))
        // Eight colours in quadrant order: each title's colour, then that of the first row its
        // list adapter builds.
        fun colours(id: Int): List<Int> {
            val view = WidgetHost.view(ctx, id)!!
            return listOf(R.id.q1_title to R.id.q1_list, R.id.q2_title to R.id.q2_list, R.id.q3_title to R.id.q3_list, R.id.q4_title to R.id.q4_list)
                .flatMap { (title, list) ->
                    val lv = view.findViewById<ListView>(list)
                    listOf(view.findViewById<TextView>(title).currentTextColor, (lv.adapter.getView(0, null, lv) as TextView).currentTextColor)
                }
        }
        val defaults = listOf("#FF5252", "#FF9800", "#03A9F4", "#4CAF50").map(Color::parseColor)
        WidgetHost.place(ctx, ComponentName(ctx, QuadrantWidgetProvider::class.java), 11)
        assertEquals(defaults.flatMap { listOf(it, it) }, colours(11))
        // As the screen saves: "#RRGGBB" for a picked colour, "" for the default.
        WidgetDataManager.saveQuadrantConfig(ctx, 12, mapOf("q1" to "甲", "q2" to "乙", "q3" to "丙", "q4" to "丁"),
            mapOf("q1" to "#123456", "q2" to "", "q3" to "#ABCDEF", "q4" to ""))
        WidgetHost.place(ctx, ComponentName(ctx, QuadrantWidgetProvider::class.java), 12)
        val saved = listOf(Color.parseColor("#123456"), defaults[1], Color.parseColor("#ABCDEF"), defaults[3])
        // An empty string falls back to that quadrant's default, as q2 and q4 show, while a saved
        // hex colour sets both title and row.
        assertEquals(saved.flatMap { listOf(it, it) }, colours(12))
        // The app's own colours may be JSON numbers: 0xFF9C27B0 stays opaque.
        flutter("flutter.quadrantColors" to """{"q1":4288423856}""")
        WidgetHost.place(ctx, ComponentName(ctx, QuadrantWidgetProvider::class.java), 13)
        assertEquals(0xFF9C27B0.toInt(), colours(13)[0])
    }

    @Test
    fun quadrantResolveThemeColorParsing() {
        fun theme(light: String?, dark: String?, isDark: Boolean): Int {
            // Kotlin's apply scope function, not Editor.apply: commit() then writes synchronously,
            // and clear() runs before the puts, wiping the previous case.
            prefs.edit().clear().apply {
                light?.let { putString("flutter.selectedThemeColor", it) }
                dark?.let { putString("flutter.selectedDarkThemeColor", it) }
            }.commit()
            return QuadrantWidgetProvider.resolveThemeColor(ctx, isDark)
        }
        assertEquals(Color.parseColor("#2196F3"), theme("#2196F3", "#000080", false))
        assertEquals(Color.parseColor("#000080"), theme("#2196F3", "#000080", true))
        assertEquals(Color.parseColor("#2196F3"), theme("#2196F3", "", true)) // empty dark → light
        assertEquals(Color.parseColor("#A1B2C3"), theme("80A1B2C3", null, false)) // alpha dropped
        assertEquals(12345, theme("12345", null, false)) // short number → as an int
        assertEquals(Color.parseColor("#d2691e"), theme("zz", null, false))
        assertEquals(Color.parseColor("#d2691e"), theme(null, null, false))
        // theme() clears only the Flutter store, so this value persists; it is used once both
        // Flutter keys are absent, unlike the fallback just above.
        ctx.getSharedPreferences("com.pelvono.list_preferences", Context.MODE_PRIVATE).edit().putString("selectedThemeColor", "#00FF00").commit()
        assertEquals(Color.parseColor("#00FF00"), theme(null, null, false))
    }

    @Test
    fun job9_goalListWidgetShowsTheSavedGoalIconAndOpenTasks() {
        goals(goal("g1", "读完十本书", "flag", todo("读《三体》", today), todo("写笔记", today.minusDays(9)), todo("买新书", today, done = true)))
        WidgetDataManager.saveWidgetGoal(ctx, 21, WidgetGoal(id = "g1", name = "读完十本书"), "goal")
        WidgetDataManager.saveWidgetData(ctx, 21, "specific", "book")
        WidgetHost.place(ctx, ComponentName(ctx, UDOListWidgetReceiver::class.java), 21)
        assertEquals(listOf("📚", "读完十本书", "读《三体》", "写笔记"), texts(21))
    }

    @Test
    fun job9_enablingStartsThePeriodicRedrawAndDisablingCancelsIt() {
        val receiver = ComponentName(ctx, UDOListWidgetReceiver::class.java)
        goals(goal("g1", "旧名", "book"))
        WidgetDataManager.saveWidgetGoal(ctx, 22, WidgetGoal(id = "g1"), "goal")
        WidgetHost.place(ctx, receiver, 22)
        assertTrue(texts(22).contains("旧名"))
        goals(goal("g1", "新名", "book"))
        WidgetHost.deliver(ctx, receiver, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        val work = WorkManager.getInstance(ctx)
        // single() also asserts exactly one work item under the unique name.
        fun state() = work.getWorkInfosForUniqueWork(WidgetUpdateWorker.WORK_NAME).get().single().state
        assertTrue(state() in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
        // The worker's run, and only it, redraws the widget with the changed goal (the shadow host's
        // redraw drops list adapters, so only the header is read back here).
        awaitTrue { texts(22).take(2) == listOf("📚", "新名") }
        WidgetHost.deliver(ctx, receiver, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        awaitTrue { state() == WorkInfo.State.CANCELLED }
    }

    private fun awaitTrue(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Runs what has been posted to the paused main looper, then sleeps so work on other
            // threads can progress before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun job10_habitListWidgetShowsTheSavedHabitAndItsOpenCheckIns() {
        goals(goal("h1", "每天跑步", "directions_run", todo("晨跑", today, habit = true), todo("夜跑", today.minusDays(1), done = true, habit = true), habit = true))
        WidgetDataManager.saveWidgetGoal(ctx, 23, WidgetGoal(id = "h1", isHabit = true), "habit")
        WidgetHost.place(ctx, ComponentName(ctx, UDOListHabitWidgetProvider::class.java), 23)
        // Yesterday's done check-in is dropped; the header name comes from the stored goals, since
        // the saved WidgetGoal gives only id and isHabit.
        assertEquals(listOf("🏃", "每天跑步", "晨跑"), texts(23))
    }

    /**
     * Records what a channel answers: the success value, or a flag for notImplemented; errors are
     * ignored.
     */
    private class Answer : MethodChannel.Result {
        var value: Any? = null
        var notImplemented = false
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() { notImplemented = true }
    }

    @Test
    fun job19_mainActivityStartsAndItsChannelsAnswerThroughTheDartSide() {
        // setup() runs onCreate, where the stub FlutterActivity hands a new engine to
        // configureFlutterEngine.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
        val calls = mutableListOf<String>()
        // Plays the Dart side: logs channel and method, then answers with a list holding the
        // method name.
        DartExecutor.setDartSide { channel, call, result -> calls += "$channel ${call.method}"; result.success(listOf(call.method)) }
        val widget = Answer().also { MainActivity.getMethodChannel()!!.invokeMethod("getAllChecklists", null, it) }
        val events = Answer().also { MainActivity.getEventsChannel()!!.invokeMethod("getAllEvents", null, it) }
        assertEquals(listOf("getAllChecklists"), widget.value)
        assertEquals(listOf("getAllEvents"), events.value)
        assertEquals(listOf("com.pelvono.list/widget getAllChecklists", "com.pelvono.list/events getAllEvents"), calls)
        DartExecutor.setDartSide(null)
        // With the handler cleared the stub answers notImplemented, so value stays null.
        val none = Answer().also { MainActivity.getMethodChannel()!!.invokeMethod("getAllChecklists", null, it) }
        assertTrue(none.notImplemented)
        assertNull(none.value)
    }

    @Test
    fun job20_oversizedFlutterValueIsDroppedBeforeTheWidgetSideReadsIt() {
        val event = """[{"id":"e1","name":"喝水","emoji":"💧","colorHex":"#2196F3","recordCount":3}]"""
        // Pads with trailing spaces, still valid JSON, to an exact length in UTF-16 chars.
        fun padded(length: Int) = event + " ".repeat(length - event.length)
        prefs.edit().putString("flutter.widget_events", padded(1_000_000)).commit()
        assertEquals(listOf("喝水"), WidgetDataManager.getAllEvents(ctx).map { it.name })
        assertTrue(prefs.contains("flutter.widget_events"))
        prefs.edit().putString("flutter.widget_events", padded(1_000_001)).commit()
        // At exactly 1,000,000 chars the value was parsed and kept; one char over, the read yields
        // nothing and the key is removed.
        assertEquals(emptyList<Any>(), WidgetDataManager.getAllEvents(ctx))
        assertFalse(prefs.contains("flutter.widget_events"))
    }
}
