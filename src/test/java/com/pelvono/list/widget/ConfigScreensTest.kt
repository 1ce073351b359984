/*
 * Drives each widget configure screen the way the host and a user would. A widget id is bound to
 * its provider, the screen starts with that id, and rows and buttons are clicked. The test then
 * checks what WidgetDataManager saved, what WidgetHost shows for the widget, and that the screen
 * finished with RESULT_OK for that id. Input arrives as the Flutter app leaves it: written into
 * FlutterSharedPreferences, or answered over MainActivity's channels by a Dart side that each test
 * sets up.
 */
package com.pelvono.list.widget

import android.app.Activity
import android.app.Dialog
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pelvono.list.MainActivity
import com.pelvono.list.R
import com.pelvono.list.WidgetHost
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** GUIDE.md jobs 11-18: the configure screens, started by the host with a widget id and driven by clicks. */
@RunWith(RobolectricTestRunner::class)
class ConfigScreensTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** MainActivity's channels are static: a test that needs them opens the app itself. */
    @Before
    fun appNotOpened() = listOf("methodChannel", "eventsChannel").forEach {
        // Kotlin keeps companion properties as private static fields on MainActivity itself, so
        // set(null, null) clears them without an instance.
        MainActivity::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    /**
     * Removes the Dart side that dartSide installed, so the next test does not inherit its
     * answers.
     */
    @After
    fun noDartSide() = DartExecutor.setDartSide(null)

    // ── input as the Flutter app gives it ──
    private fun store(key: String, value: Any) =
        WidgetHost.writePrefs(ctx, JsonObject().apply { addProperty("flutter.$key", Gson().toJson(value)) }.toString())

    /** Opens the app (which makes its channels) with a Dart side answering these methods. */
    private fun dartSide(vararg answers: Pair<String, Any>) {
        // Methods named in answers get their value back; any other call is answered
        // notImplemented.
        DartExecutor.setDartSide { _, call, result ->
            answers.toMap()[call.method]?.let { result.success(it) } ?: result.notImplemented()
        }
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Maps with the field names WidgetGoal reads, so Gson parses them as the Flutter side's goals;
     * iconName is always "book".
     */
    private fun goal(id: String, name: String, habit: Boolean = false, color: String = "#4CAF50", todos: List<Any> = emptyList()) =
        mapOf("id" to id, "name" to name, "iconName" to "book", "colorHex" to color, "isHabit" to habit, "todos" to todos)

    private fun todo(text: String, done: Boolean = false) = mapOf("id" to text, "text" to text, "date" to "2026-01-01", "done" to done)
    private fun checklist(id: String, title: String, done: Int = 0, total: Int = 1) = mapOf("id" to id, "title" to title, "done" to done, "total" to total)
    private fun event(id: String, name: String) = mapOf("id" to id, "name" to name, "emoji" to "💧", "colorHex" to "#2196F3", "recordCount" to 2)
    private fun countdown(id: String, title: String, days: Int) = mapOf("id" to id, "title" to title, "daysRemaining" to days, "showRemaining" to true)

    // ── the host and the user ──
    /** The host binds the widget to its provider, then starts the provider's configure screen. */
    private fun <T : Activity> open(screen: Class<T>, id: Int, provider: Class<*>): T {
        // Registers the widget under its provider as if the host had placed it, so the screen can
        // find which provider it configures.
        shadowOf(AppWidgetManager.getInstance(ctx))
            .addBoundWidget(id, AppWidgetProviderInfo().apply { this.provider = ComponentName(ctx, provider) })
        // setup takes the screen through create, start and resume, with the widget id in the
        // host's extra.
        return Robolectric.buildActivity(screen, Intent(ctx, screen).putExtra(EXTRA_APPWIDGET_ID, id)).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun Activity.list(id: Int = R.id.config_list): ListView = findViewById(id)
    /**
     * Each click is followed by running pending main-looper work, so saves and redraws the screen
     * posted are finished.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * Asks the adapter for a new row view each time, so clicks reach whatever listeners getView
     * attached.
     */
    private fun AbsListView.row(i: Int): View = adapter.getView(i, null, this)
    private fun AbsListView.rowTexts() = (0 until adapter.count).flatMap { WidgetHost.texts(row(it)) }
    private fun AbsListView.clickRows(vararg rows: Int) = rows.forEach { row(it).performClick() }
    /**
     * performItemClick goes through the AdapterView's item listener and choice state, while
     * clickRows clicks the row views themselves.
     */
    private fun AbsListView.pick(i: Int) = performItemClick(row(i), i, i.toLong()).also { idle() }
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun shown(id: Int) = WidgetHost.texts(WidgetHost.view(ctx, id))
    /**
     * A confirmed screen is finishing with RESULT_OK and returns the same widget id; -1 is the
     * fallback when the extra is missing.
     */
    private fun Activity.confirmedFor(id: Int) = isFinishing && shadowOf(this).resultCode == Activity.RESULT_OK &&
        shadowOf(this).resultIntent.getIntExtra(EXTRA_APPWIDGET_ID, -1) == id

    /**
     * Depth-first search for the first GridView inside a dialog's views.
     */
    private fun View.grid(): GridView? = when (this) {
        is GridView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).grid() }
        else -> null
    }

    // ── one test per job ──

    @Test
    fun job11_checklistDetailScreen_picksOneChecklistFromTheApp_savesAndDrawsIt() {
        // Full checklists with their items go under the details key, which the widget draws from;
        // the channel supplies only the summaries the screen lists.
        store("widget_checklist_details", listOf(
            mapOf("id" to "l1", "title" to "旅行清单", "items" to listOf(mapOf("text" to "护照", "isCompleted" to true))),
            mapOf("id" to "l2", "title" to "购物清单", "items" to listOf(
                mapOf("text" to "牛奶", "isCompleted" to true), mapOf("text" to "面包", "isCompleted" to false)))))
        dartSide("getAllChecklists" to listOf(checklist("l1", "旅行清单", 1, 1), checklist("l2", "购物清单", 1, 2)))
        val screen = open(ChecklistDetailWidgetConfigActivity::class.java, 11, ChecklistDetailWidgetProvider::class.java)
        val list = screen.list()
        assertEquals(listOf("旅行清单", "购物清单"), list.rowTexts())

        list.clickRows(0, 1) // one choice: the second click moves it
        assertFalse(list.isItemChecked(0))
        assertTrue(list.isItemChecked(1))
        screen.click(R.id.confirm_button)

        assertEquals("l2", WidgetDataManager.getSelectedChecklistId(ctx, 11))
        // l2 has one of its two items completed, so the widget shows 1/2 above both item texts.
        assertEquals(listOf("购物清单", "1/2 已完成", "牛奶", "面包"), shown(11))
        assertTrue(screen.confirmedFor(11))
    }

    /**
     * Several checklist ids per widget, and a snapshot the widgets fall back on when the app
     * stores no checklists.
     */
    @Test
    fun job12_checklistScreen_savesSeveralIdsAndTheirSnapshot_andDraws() {
        dartSide("getAllChecklists" to listOf(checklist("a", "旅行清单", 1, 4), checklist("b", "购物清单", 2, 2), checklist("c", "读书清单", 0, 3)))
        val screen = open(ChecklistWidgetConfigActivity::class.java, 12, ChecklistWidgetProvider::class.java)
        screen.list().clickRows(0, 2)
        screen.click(R.id.confirm_button)

        // Rows 0 and 2 are a and c, so b is neither saved nor drawn.
        assertEquals(listOf("a", "c"), WidgetDataManager.getSelectedChecklistIds(ctx, 12))
        assertEquals(listOf(WidgetDataManager.WidgetChecklist("a", "旅行清单", 1, 4), WidgetDataManager.WidgetChecklist("c", "读书清单", 0, 3)),
            WidgetDataManager.getWidgetChecklists(ctx))
        val shown = shown(12) // drawn from the snapshot: the app stored no checklists itself
        // a has 1 of 4 done, which is 25%; c has 0 of 3, which is 0%.
        assertTrue(shown.toString(), shown.containsAll(listOf("旅行清单", "25%", "读书清单", "0%")))
        assertFalse("购物清单" in shown)
        assertTrue(screen.confirmedFor(12))

        // A second widget with its own choice; then the app changes a percent: each shows its own, live.
        open(ChecklistWidgetConfigActivity::class.java, 22, ChecklistWidgetProvider::class.java).apply { list().clickRows(1); click(R.id.confirm_button) }
        // New counts: a at 3 of 4 gives 75%, b at 1 of 2 gives 50%.
        store("widget_checklists", listOf(checklist("a", "旅行清单", 3, 4), checklist("b", "购物清单", 1, 2), checklist("c", "读书清单", 0, 3)))
        // The broadcast makes the provider redraw its widgets; the Flutter list now comes first,
        // and distinctBy keeps its entries over the snapshot's.
        WidgetHost.deliver(ctx, ComponentName(ctx, ChecklistWidgetProvider::class.java), Intent("com.pelvono.list.WIDGET_DATA_CHANGED"))
        assertEquals(listOf("清单", "旅行清单", "75%", "读书清单", "0%"), shown(12))
        // Widget 22 chose only row 1, b, so it shows b alone.
        assertEquals(listOf("清单", "购物清单", "50%"), shown(22))
    }

    @Test
    fun job13_countdownScreen_refreshesFromTheStore_savesSeveral_andTheWidgetShowsThem() {
        // Countdowns come only from the store here, and the refresh button reads it again after c3
        // is added.
        store("widget_countdown_goals", listOf(countdown("c1", "考试", 10), countdown("c2", "旅行", 3)))
        val screen = open(CountdownWidgetConfigActivity::class.java, 13, CountdownWidgetProvider::class.java)
        assertEquals(listOf("考试", "旅行"), screen.list().rowTexts())
        // c3's daysRemaining of -2 is a date already past.
        store("widget_countdown_goals", listOf(countdown("c1", "考试", 10), countdown("c2", "旅行", 3), countdown("c3", "生日", -2)))
        screen.click(R.id.refresh_button)
        assertEquals("已刷新", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("考试", "旅行", "生日"), screen.list().rowTexts())

        screen.list().clickRows(0, 2)
        screen.click(R.id.confirm_button)
        // The countdown screen saves its choice through the goal-id key that getSelectedGoalIds
        // reads.
        assertEquals(listOf("c1", "c3"), WidgetDataManager.getSelectedGoalIds(ctx, 13))
        val shown = shown(13)
        // c1's 10 and c3's -2 come out in two different phrasings, and the negative one loses its
        // sign.
        assertTrue(shown.toString(), shown.containsAll(listOf("考试", "还剩 10 天", "生日", "已过去 2 天")))
        assertFalse("旅行" in shown)
        assertTrue(screen.confirmedFor(13))
    }

    /**
     * Events come from the channel while the app is open, and from the stored copy otherwise.
     */
    @Test
    fun job14_eventScreen_listsTheAppsEvents_orTheStoredOnes_savesIdsAndViewMode() {
        dartSide("getAllEvents" to listOf(event("e1", "喝水"), event("e2", "跑步")))
        val screen = open(EventWidgetConfigActivity::class.java, 14, EventWidgetProvider::class.java)
        assertTrue(screen.list().rowTexts().containsAll(listOf("喝水", "跑步")))
        val row = screen.list().row(1).apply { performClick() }
        screen.list().adapter.getView(0, row, screen.list()) // scrolled: e2's row comes back as e1's, e2 stays chosen
        // The week radio is clicked after the reused row, so the choice of e2 has to survive the
        // rebinding.
        screen.click(R.id.radio_week)
        screen.click(R.id.confirm_button)
        assertEquals(listOf("e2"), WidgetDataManager.getSelectedEventIds(ctx, 14))
        assertEquals("week", WidgetDataManager.getViewMode(ctx, 14))
        assertEquals(listOf("e1", "e2"), WidgetDataManager.getAllEvents(ctx).map { it.id }) // kept for when there is no channel
        assertTrue(screen.confirmedFor(14))

        // The app not opened since: no channel, the stored events are listed.
        appNotOpened()
        store("widget_events", listOf(event("e3", "读书")))
        val offline = open(EventWidgetConfigActivity::class.java, 15, EventWidgetProvider::class.java)
        assertTrue(offline.list().rowTexts().contains("读书"))
        offline.list().clickRows(0)
        offline.click(R.id.radio_month)
        offline.click(R.id.confirm_button)
        assertEquals(listOf("e3"), WidgetDataManager.getSelectedEventIds(ctx, 15))
        assertEquals("month", WidgetDataManager.getViewMode(ctx, 15))
        assertTrue(offline.confirmedFor(15))
    }

    /**
     * The goal progress screen saves its goals and colours before its confirm runs the provider's
     * update.
     */
    @Test
    fun job15_goalProgressScreen_savesChosenGoalsAndPickedColour_beforeTheUpdate() {
        store("widget_goals", listOf(goal("g1", "读书"), goal("g2", "跑步"), goal("g3", "存钱")))
        val screen = open(GoalProgressWidgetConfigActivity::class.java, 16, GoalProgressWidgetProvider::class.java)
        val list = screen.list()
        // g1 is picked directly. g3 is picked on a row view that the adapter then rebinds for g2,
        // and g3 must stay picked while g2 stays unpicked.
        list.clickRows(0)
        list.adapter.getView(1, list.row(2).apply { performClick() }, list) // scrolled: g3's row comes back as g2's
        // The colour button of a freshly fetched g3 row opens the colour list, and its entry 7 is
        // the colour asserted below.
        list.row(2).findViewById<View>(R.id.color_picker_button).performClick()
        (dialog() as AlertDialog).listView.pick(7) // "深绿 (#388E3C)"

        // Confirm's GoalProgressWidgetProvider.updateWidget stops at a hidden colour (DEVELOPERS.md).
        runCatching { screen.findViewById<View>(R.id.confirm_button).performClick() }
        assertEquals(listOf("g1", "g3"), WidgetDataManager.getSelectedGoalIds(ctx, 16))
        // Only g3 had a colour picked, so the map holds g3 alone.
        assertEquals(mapOf("g3" to "#388E3C"), WidgetDataManager.getGoalColors(ctx, 16))
    }

    @Test
    fun job16_habitGridScreen_savesHabitsColoursAndStyle_forTheProvider() {
        store("widget_goals", listOf(goal("h1", "跑步", true, "#4CAF50"), goal("h2", "冥想", true, "#2196F3"), goal("h3", "喝水", true)))
        val screen = open(HabitGridWidgetConfigActivity::class.java, 17, HabitGridWidgetProvider::class.java)
        val rows = (0..2).map { screen.list().row(it) }
        rows[0].performClick(); rows[1].performClick()
        // Only selected habits show a colour button: h2's is visible, and h3, never clicked, has
        // it gone.
        val colourButton = rows[1].findViewById<View>(R.id.item_color_button)
        assertEquals(View.VISIBLE, colourButton.visibility)
        assertEquals(View.GONE, rows[2].findViewById<View>(R.id.item_color_button).visibility)
        colourButton.performClick()
        // The colour dialog is not an AlertDialog list, so its grid is found by walking its
        // window's views.
        val grid = dialog().window!!.decorView.grid()!!
        grid.row(14).performClick() // "蓝色" #4D96FF
        idle()
        // A freshly built row for h2 shows the picked colour, so the screen keeps colours per
        // habit and not in the old view.
        val indicator = screen.list().row(1).findViewById<View>(R.id.item_color_indicator).background as GradientDrawable
        assertEquals(Color.parseColor("#4D96FF"), indicator.color!!.defaultColor)
        screen.click(R.id.radio_gray)
        screen.click(R.id.confirm_button)

        assertEquals(listOf("h1", "h2"), WidgetDataManager.getSelectedHabitIds(ctx, 17))
        // h1 keeps its own goal colour, #4CAF50, because nothing was picked for it.
        assertEquals(mapOf("h1" to "#4CAF50", "h2" to "#4D96FF"), WidgetDataManager.getHabitColors(ctx, 17))
        assertEquals("gray", WidgetDataManager.getBackgroundStyle(ctx, 17))
        assertTrue(screen.confirmedFor(17))
    }

    @Test
    fun job17_quadrantScreen_savesTitlesColoursAndCounts_andDrawsTheNewTitles() {
        // Nothing is stored beforehand, so the title fields start from their default titles.
        val screen = open(QuadrantWidgetConfigActivity::class.java, 18, QuadrantWidgetProvider::class.java)
        val q1 = screen.findViewById<EditText>(R.id.et_q1_title)
        assertEquals("重要且紧急", q1.text.toString())
        q1.setText("马上做")
        screen.findViewById<EditText>(R.id.et_q4_title).setText("  ") // blank → the default title
        screen.click(R.id.btn_q1_color)
        (dialog() as AlertDialog).listView.pick(0) // 经典蓝 #1976D2
        screen.click(R.id.btn_q2_color)
        (dialog() as AlertDialog).listView.pick(3)
        screen.click(R.id.btn_q2_color)
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // 使用默认
        idle()
        // Counts start shown; a single click turns them off, so getDisplaySettings reads false.
        assertTrue(screen.findViewById<android.widget.CheckBox>(R.id.cb_show_counts).isChecked)
        screen.click(R.id.cb_show_counts)
        screen.click(R.id.confirm_button)

        val (titles, colours) = WidgetDataManager.getQuadrantConfig(ctx, 18)!!
        // q4 was blank, so it is saved with its default title, like the untouched q2 and q3.
        assertEquals(mapOf("q1" to "马上做", "q2" to "重要不紧急", "q3" to "不重要但紧急", "q4" to "不重要不紧急"), titles)
        assertEquals(mapOf("q1" to Color.parseColor("#1976D2"), "q2" to 0, "q3" to 0, "q4" to 0), colours)
        assertFalse(WidgetDataManager.getDisplaySettings(ctx, 18).second)
        val shown = shown(18)
        assertTrue(shown.toString(), shown.containsAll(listOf("马上做", "重要不紧急", "不重要但紧急", "不重要不紧急")))
        assertTrue(screen.confirmedFor(18))
    }

    @Test
    fun job18_goalListScreen_listsByProvider_refreshes_picksAnIcon_savesAndDraws() {
        store("widget_goals", listOf(goal("g1", "读完十本书"), goal("h1", "每天跑步", true, todos = listOf(todo("跑3公里"))),
            goal("h2", "冥想", true, todos = listOf(todo("冥想10分钟"), todo("早起", done = true)))))
        val screen = open(UDOListWidgetConfigActivity::class.java, 19, UDOListHabitWidgetProvider::class.java)
        val list = screen.list(R.id.goal_list_view)
        assertEquals(listOf("每天跑步", "冥想"), list.rowTexts()) // a habit widget lists the habits
        screen.click(R.id.refresh_button)
        // The refresh lists every goal, so g1 now appears ahead of the habits.
        assertEquals("已加载所有目标", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("读完十本书", "每天跑步", "冥想"), list.rowTexts())

        val preview = screen.findViewById<TextView>(R.id.selected_icon_preview)
        screen.click(R.id.pick_icon_button)
        val systemGrid = dialog().findViewById<GridView>(R.id.icon_grid)
        assertEquals(listOf("⭐", "🚀", "📚"), systemGrid.rowTexts().take(3)) // star, rocket, book through IconEmoji
        systemGrid.pick(1)
        assertEquals("🚀", preview.text.toString())
        screen.click(R.id.pick_icon_button)
        dialog().findViewById<View>(R.id.tab_emoji).performClick()
        val emojiGrid = dialog().findViewById<GridView>(R.id.icon_grid)
        // The emoji tab changes what the grid holds; entry 8 is picked from it.
        assertEquals("💡", emojiGrid.rowTexts()[8])
        emojiGrid.pick(8)
        assertEquals("💡", preview.text.toString())

        // With all goals listed, row 2 is h2.
        list.pick(2)
        screen.click(R.id.confirm_button)
        val (saved, type) = WidgetDataManager.loadWidgetGoal(ctx, 19)
        assertEquals("h2" to "habit", saved?.id to type)
        assertEquals(listOf("💡", "冥想", "冥想10分钟"), shown(19))
        assertTrue(screen.confirmedFor(19))
    }

    // ── the rules the screens rest on ──

    @Test
    fun selectionLimits_rowClicksBeyondTheLimitAreRefused_andOnlyTheLimitIsSaved() {
        // Builds ids with a prefix: ("e", 3) gives e1, e2, e3.
        val ids = { prefix: String, n: Int -> (1..n).map { "$prefix$it" } }
        dartSide("getAllEvents" to ids("e", 6).map { event(it, "记事$it") },
            "getAllChecklists" to ids("l", 9).map { checklist(it, "清单$it") })
        store("widget_countdown_goals", ids("c", 7).map { countdown(it, "倒数$it", 1) })
        store("widget_goals", ids("h", 9).map { goal(it, "习惯$it", true) })
        store("widget_checklists", ids("l", 9).map { checklist(it, "清单$it") })
        // Opens a screen and clicks every row in order, so a limit shows up as the first rows
        // being kept.
        fun <T : Activity> clickAll(screen: Class<T>, id: Int, provider: Class<*>, listId: Int = R.id.config_list) =
            open(screen, id, provider).also { s -> s.list(listId).let { l -> (0 until l.adapter.count).forEach { l.row(it).performClick() } } }

        val events = clickAll(EventWidgetConfigActivity::class.java, 31, EventWidgetProvider::class.java)
        // Six events against a limit of five: the sixth click is refused with a toast, and e1 to
        // e5 are saved.
        assertEquals("最多只能选择5个记事", ShadowToast.getTextOfLatestToast())
        events.click(R.id.confirm_button)
        assertEquals(ids("e", 5), WidgetDataManager.getSelectedEventIds(ctx, 31))

        val countdowns = clickAll(CountdownWidgetConfigActivity::class.java, 32, CountdownWidgetProvider::class.java)
        // Seven countdowns, of which six are taken: index 6, the seventh, stays unchecked.
        assertFalse(countdowns.list().isItemChecked(6))
        countdowns.click(R.id.confirm_button)
        assertEquals(ids("c", 6), WidgetDataManager.getSelectedGoalIds(ctx, 32))

        val habits = clickAll(HabitGridWidgetConfigActivity::class.java, 34, HabitGridWidgetProvider::class.java)
        // Nine habits against a limit of eight, so h1 to h8 are saved.
        assertEquals("最多只能选择8个习惯", ShadowToast.getTextOfLatestToast())
        habits.click(R.id.confirm_button)
        assertEquals(ids("h", 8), WidgetDataManager.getSelectedHabitIds(ctx, 34))

        // A checklist widget's goal-list screen (ChoiceAdapter) lists the stored checklists, several of them.
        val choice = open(UDOListWidgetConfigActivity::class.java, 35, ChecklistWidgetProvider::class.java).apply { click(R.id.refresh_button) }
        choice.list(R.id.goal_list_view).let { l -> (0 until l.adapter.count).forEach { l.row(it).performClick() } }
        choice.click(R.id.confirm_button)
        assertEquals(ids("l", 8), WidgetDataManager.getSelectedChecklistIds(ctx, 35))
        // The widget shows at least the first six titles, 清单l1 to 清单l6.
        assertTrue(shown(35).containsAll(ids("清单l", 6)))
        assertTrue(choice.confirmedFor(35))

        val checklists = clickAll(ChecklistWidgetConfigActivity::class.java, 36, ChecklistWidgetProvider::class.java)
        checklists.click(R.id.confirm_button)
        assertEquals(ids("l", 8), WidgetDataManager.getSelectedChecklistIds(ctx, 36))

        // Last: once a goal progress widget is placed, every data-changed broadcast reaches its hidden colour.
        ShadowToast.reset()
        val goals = clickAll(GoalProgressWidgetConfigActivity::class.java, 33, GoalProgressWidgetProvider::class.java)
        assertEquals("最多只能选择6个目标", ShadowToast.getTextOfLatestToast())
        assertEquals(3, ShadowToast.shownToastCount()) // clicks 7 to 9; the sixth is taken
        runCatching { goals.findViewById<View>(R.id.confirm_button).performClick() } // stops at the hidden colour after saving
        assertEquals(ids("h", 6), WidgetDataManager.getSelectedGoalIds(ctx, 33))
    }

    @Test
    fun confirmWithoutAChoice_showsTheScreensToast_andKeepsItOpen() {
        store("widget_events", listOf(event("e1", "喝水"))) // without events (and app) the event screen wires no buttons
        store("widget_goals", listOf(goal("g1", "读书")))
        listOf(
            Triple(ChecklistDetailWidgetConfigActivity::class.java, ChecklistDetailWidgetProvider::class.java, "请选择一个清单"),
            Triple(ChecklistWidgetConfigActivity::class.java, ChecklistWidgetProvider::class.java, "请至少选择一个清单"),
            Triple(CountdownWidgetConfigActivity::class.java, CountdownWidgetProvider::class.java, "请至少选择一个倒数日目标"),
            Triple(EventWidgetConfigActivity::class.java, EventWidgetProvider::class.java, "请至少选择一个记事"),
            Triple(GoalProgressWidgetConfigActivity::class.java, GoalProgressWidgetProvider::class.java, "请至少选择一个目标"),
            Triple(HabitGridWidgetConfigActivity::class.java, HabitGridWidgetProvider::class.java, "请至少选择一个习惯"),
            Triple(UDOListWidgetConfigActivity::class.java, UDOListWidgetReceiver::class.java, "请选择一个目标"),
            Triple(UDOListWidgetConfigActivity::class.java, ChecklistWidgetProvider::class.java, "请至少选择一个清单"),
        ).forEachIndexed { i, (screenClass, provider, toast) ->
            ShadowToast.reset()
            // Each screen gets its own id, counting up from 40, so no saved choice carries over.
            val screen = open(screenClass, 40 + i, provider)
            screen.click(R.id.confirm_button)
            // The message names the screen and provider, so a failure shows which pair broke.
            assertEquals("${screenClass.simpleName} / ${provider.simpleName}", toast, ShadowToast.getTextOfLatestToast())
            // A refused confirm leaves the screen open.
            assertFalse(screen.isFinishing)
        }
    }

    @Test
    fun startedWithoutAWidgetId_everyScreenFinishesAtOnce_withoutResultOk() {
        listOf(ChecklistDetailWidgetConfigActivity::class.java, ChecklistWidgetConfigActivity::class.java,
            CountdownWidgetConfigActivity::class.java, EventWidgetConfigActivity::class.java,
            GoalProgressWidgetConfigActivity::class.java, HabitGridWidgetConfigActivity::class.java,
            QuadrantWidgetConfigActivity::class.java, UDOListWidgetConfigActivity::class.java
        ).forEach { screenClass ->
            val screen = Robolectric.buildActivity(screenClass, Intent(ctx, screenClass)).create().get()
            assertTrue(screenClass.simpleName, screen.isFinishing)
            assertNotEquals(screenClass.simpleName, Activity.RESULT_OK, shadowOf(screen).resultCode)
            assertEquals(screenClass.simpleName, null, screen.findViewById<View>(R.id.confirm_button))
        }
    }
}
