/*
 * Robolectric tests that drive the widget providers through WidgetHost: Flutter-style JSON goes
 * into shared preferences, a widget is placed or sent an intent, and the rendered view is read
 * back by resource-id name. The five job tests check what each provider draws and where a tap
 * leads. Later tests pin the helpers on CountdownWidgetProvider and EventWidgetProvider, the
 * week-start layout and the selection limits. Each test writes its data before calling show or
 * redraw, and redraw reads back a widget id that show must already have placed.
 */
package com.pelvono.list.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pelvono.list.MainActivity
import com.pelvono.list.R
import com.pelvono.list.WidgetHost
import com.pelvono.list.widget.WidgetDataManager.CountdownItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone

/** GUIDE.md jobs 1-5 through the host, then the rules those providers rest on. */
@RunWith(RobolectricTestRunner::class)
class ProviderJobsTest {
    /**
     * The Robolectric application; flutter(), WidgetHost and every WidgetDataManager call share
     * it, so data written here is what the providers read.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Fixed once per test instance; at() and the calendar tests build every expected date from
     * this one value.
     */
    private val today = LocalDate.now()

    /** A date as the Flutter side writes it, days from today at midnight. */
    private fun at(days: Long) = today.plusDays(days).atStartOfDay().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)

    /** Writes one of the Flutter side's JSON arrays as the app stores it. */
    private fun flutter(key: String, list: List<Map<String, Any>>) =
        WidgetHost.writePrefs(ctx, JsonObject().apply { addProperty("flutter.$key", Gson().toJson(list)) }.toString())

    private fun comp(c: Class<*>) = ComponentName(ctx, c)
    /**
     * place returns the widget id, which view then turns into the drawn layout; the !! fails the
     * test if nothing was drawn.
     */
    private fun show(c: Class<*>, id: Int): View = WidgetHost.place(ctx, comp(c), id).let { WidgetHost.view(ctx, it)!! }
    private fun redraw(c: Class<*>, action: String, id: Int): View {
        // Only the intent is delivered here, so the id passed must belong to a widget that show
        // placed earlier, or view returns null and the !! throws.
        WidgetHost.deliver(ctx, comp(c), Intent(action)); return WidgetHost.view(ctx, id)!!
    }
    /**
     * View ids are looked up by name at run time so tests can build names such as day_3_5_num; an
     * unknown name gives 0 and the later findViewById call fails.
     */
    private fun id(name: String) = ctx.resources.getIdentifier(name, "id", ctx.packageName)
    private fun View.text(name: String) = findViewById<TextView>(id(name)).text.toString()
    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private fun View.shown(name: String) = findViewById<View>(id(name)).visibility == View.VISIBLE
    private fun View.bar(name: String) = findViewById<ProgressBar>(id(name)).progress

    /** The calendar's shown day cells ("day_<row>_<col>"), and the cell showing day n. */
    private fun cells(v: View) = (1..6).flatMap { r -> (1..7).map { c -> "day_${r}_$c" } }.filter { v.shown(it) }
    /**
     * cells scans all 6×7 = 42 grid names and keeps the visible ones; single makes cellOf fail
     * when no visible cell, or more than one, shows day n.
     */
    private fun cellOf(v: View, n: Int) = cells(v).single { v.text("${it}_num") == "$n" }

    @Test
    fun job1_calendarMonthShowsMonthHeaderDotsAndOpensCalendar() {
        val other = today.plusMonths(1).withDayOfMonth(16)
        val goal = { dates: List<String> ->
            listOf(mapOf("id" to "g1", "name" to "读书", "todos" to dates.mapIndexed { i, d -> mapOf("id" to "t$i", "text" to "x", "date" to d) }))
        }
        flutter("widget_goals", goal(listOf(today.withDayOfMonth(15).toString() + "T09:00:00", other.toString())))
        var v = show(CalendarMonthWidgetProvider::class.java, 1)
        assertEquals("${today.year}年${today.monthValue}月", v.text("calendar_month_title"))
        // With no weekStartFromSunday pref the header starts on Monday.
        assertEquals("一二三四五六日", (1..7).joinToString("") { v.text("weekday_$it") })
        assertEquals(true, v.shown(cellOf(v, 15) + "_dot"))
        assertEquals(false, v.shown(cellOf(v, 16) + "_dot")) // a todo on the 16th of another month
        // The Flutter app adds a todo and sends the calendar's data-changed action: the dot appears.
        flutter("widget_goals", goal(listOf(today.withDayOfMonth(15).toString(), today.withDayOfMonth(16).toString())))
        v = redraw(CalendarMonthWidgetProvider::class.java, CalendarMonthWidgetProvider.WIDGET_DATA_CHANGED_ACTION, 1)
        assertEquals(true, v.shown(cellOf(v, 16) + "_dot"))
        v.findViewById<View>(id("calendar_widget_container")).performClick()
        // nextStartedActivity returns the last activity start recorded by the shadow application,
        // here the one fired by the click.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("open_calendar", started.getStringExtra("entry"))
    }

    @Test
    fun job2_checklistsShowSelectionElseAllWithPercentOrEmptyText() {
        val c = ChecklistWidgetProvider::class.java
        // The generic data-changed action, also used below to redraw countdown widgets.
        val changed = "com.pelvono.list.WIDGET_DATA_CHANGED"
        // With no checklist data only the header and the empty-state text are drawn.
        assertEquals(listOf("清单", "暂无清单"), WidgetHost.texts(show(c, 2)))
        flutter("widget_checklists", listOf(
            mapOf("id" to "l1", "title" to "旅行清单", "done" to 1, "total" to 3),
            mapOf("id" to "l2", "title" to "购物", "done" to 2, "total" to 2)))
        var v = redraw(c, changed, 2)
        // Percent is done·100/total truncated: 1 of 3 gives 33, 2 of 2 gives 100; row 1's bar
        // holds the same 33.
        assertEquals(listOf("清单", "旅行清单", "33%", "购物", "100%"), WidgetHost.texts(v))
        assertEquals(33, v.bar("check_item_progress_1"))
        // The selection is stored per widget id, so after it widget 2 draws only l2.
        WidgetDataManager.saveSelectedChecklistIds(ctx, 2, listOf("l2"))
        v = redraw(c, changed, 2)
        assertEquals(listOf("清单", "购物", "100%"), WidgetHost.texts(v))
    }

    @Test
    fun job3_checklistDetailRowsIconsEmptyStateAndDelete() {
        val c = ChecklistDetailWidgetProvider::class.java
        flutter("widget_checklist_details", listOf(mapOf("id" to "l1", "title" to "旅行清单", "items" to listOf(
            mapOf("text" to "护照", "isCompleted" to true), mapOf("text" to "充电器", "isCompleted" to false)))))
        // Two widgets pick the same list so the deletion below can be seen to clear only its own
        // id.
        WidgetDataManager.saveChecklistId(ctx, 3, "l1")
        WidgetDataManager.saveChecklistId(ctx, 31, "l1")
        var v = show(c, 3)
        // The subtitle counts completed items, 1 of 2, and the bar shows 1·100/2 = 50.
        assertEquals(listOf("旅行清单", "1/2 已完成", "护照", "充电器"), WidgetHost.texts(v))
        assertEquals(50, v.bar("checklist_detail_widget_progress_bar"))
        val list = v.findViewById<ListView>(id("checklist_detail_list_view"))
        // Rows come from the ListView adapter; getView with a null convertView builds a fresh row
        // for position i.
        val icon = { i: Int -> list.adapter.getView(i, null, list).findViewById<ImageView>(id("checklist_item_checkbox")).drawable }
        assertEquals(true, sameImage(icon(0), R.drawable.ic_checkbox_checked))
        assertEquals(true, sameImage(icon(1), R.drawable.ic_checkbox_unchecked))
        assertEquals(false, sameImage(icon(1), R.drawable.ic_checkbox_checked))
        // The launcher removes widget 3: its choice goes, widget 31's stays; drawn again it shows the empty state.
        WidgetHost.deliver(ctx, comp(c), Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3))
        assertNull(WidgetDataManager.getSelectedChecklistId(ctx, 3))
        assertEquals("l1", WidgetDataManager.getSelectedChecklistId(ctx, 31))
        v = show(c, 3)
        // With no selection the widget falls back to the app title and two prompt texts.
        assertEquals(listOf("UDOList", "请先选择要显示的清单", "暂无清单项"), WidgetHost.texts(v))
    }

    /**
     * Each getDrawable call returns a new Drawable, but drawables loaded from the same resource
     * share their ConstantState, so comparing those compares the image.
     */
    private fun sameImage(d: Drawable, res: Int) = d.constantState == ctx.getDrawable(res)!!.constantState

    @Test
    fun job4_countdownShowsPercentAndDays() {
        // Starts 4 days ago and ends 6 days ahead: 4 of 10 days have passed, so 40%.
        flutter("widget_countdown_goals", listOf(mapOf("id" to "c1", "title" to "考试", "startDate" to at(-4),
            "targetDate" to at(6), "daysRemaining" to 6, "showRemaining" to true)))
        val v = show(CountdownWidgetProvider::class.java, 4)
        assertEquals(listOf("倒数日", "考试", "40%", "还剩 6 天"), WidgetHost.texts(v))
        assertEquals(40, v.bar("countdown_item_progress_1"))
    }

    @Test
    fun job5_eventsByViewModeWithServiceRows() {
        val c = EventWidgetProvider::class.java
        flutter("widget_events", listOf(mapOf("id" to "e1", "name" to "喝水", "emoji" to "💧", "colorHex" to "#2196F3",
            "useThemeColor" to false, "recordCount" to 3, "lastRecordTime" to LocalDateTime.now().minusHours(2).toString(),
            "recordDates" to listOf(today.toString()))))
        // List mode is the default, and its row text comes from EventWidgetService.
        var v = show(c, 5)
        val shown = listOf("💧", "喝水", "记录 3 次 • 上次：2小时前")
        assertEquals(shown, WidgetHost.texts(v)) // the list's row, from EventWidgetService
        assertEquals(listOf(true, false, false), listOf("event_list_view", "event_week_view", "event_month_view").map { v.shown(it) })
        for ((mode, visible) in listOf("week" to listOf(false, true, false), "month" to listOf(false, false, true))) {
            // The view mode is stored per widget; a redraw shows exactly one of the three
            // containers and keeps the same texts.
            WidgetDataManager.saveViewMode(ctx, 5, mode)
            v = redraw(c, EventWidgetProvider.ACTION_DATA_CHANGED, 5)
            assertEquals(mode, visible, listOf("event_list_view", "event_week_view", "event_month_view").map { v.shown(it) })
            assertEquals(mode, shown, WidgetHost.texts(v))
        }
    }

    @Test
    fun tapsOnWidgetsOfDifferentKindsEachOpenTheirOwnEntry() {
        show(CalendarMonthWidgetProvider::class.java, 40)
        show(EventWidgetProvider::class.java, 41)
        // Widgets of two kinds are placed side by side; each container's click must carry its own
        // entry, so a tap reusing the other kind's intent would fail here.
        for ((widget, container, entry) in listOf(Triple(40, "calendar", "open_calendar"), Triple(41, "event", "open_event"))) {
            WidgetHost.view(ctx, widget)!!.findViewById<View>(id("${container}_widget_container")).performClick()
            assertEquals(entry, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getStringExtra("entry"))
        }
    }

    @Test
    fun systemDateChangeBroadcastRedrawsPlacedWidgets() {
        // No dates and no counters, so progress stays 0% while the title and days change.
        flutter("widget_countdown_goals", listOf(mapOf("id" to "c1", "title" to "考试", "daysRemaining" to 6, "showRemaining" to true)))
        show(CountdownWidgetProvider::class.java, 42)
        flutter("widget_countdown_goals", listOf(mapOf("id" to "c1", "title" to "面试", "daysRemaining" to 5, "showRemaining" to true)))
        // The date-changed broadcast goes through the app, and idling the main looper lets its
        // receivers run before widget 42 is read back.
        ctx.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("倒数日", "面试", "0%", "还剩 5 天"), WidgetHost.texts(WidgetHost.view(ctx, 42)))
    }

    @Test
    fun countdownProgressByDatesElseCounters() {
        // Builds an item with only start, end and the current/total counters set.
        fun p(start: String?, end: String?, cur: Int = 0, total: Int = 0) =
            CountdownWidgetProvider.computeProgress(CountdownItem("c", "t", start, end, cur, total))
        // 3·100/8 = 37.5, truncated to 37.
        assertEquals(37, p(null, null, 3, 8))         // no dates: counters, truncated
        assertEquals(50, p(null, at(5), 1, 2))        // one date missing: counters
        assertEquals(0, p(null, null, 3, 0))          // no total
        // Date-only strings do not parse as date-times, so the counters give 1·100/4 = 25.
        assertEquals(25, p("2026-01-01", "2026-02-01", 1, 4)) // dates without time do not parse: counters
        assertEquals(40, p(at(-4), at(6)))            // 4 of 10 days gone
        // Progress is held within 0..100; the end day counts as finished, and an end not after the
        // start gives 0.
        assertEquals(0, p(at(2), at(12)))             // before the start
        assertEquals(100, p(at(-10), at(-1)))         // after the end
        assertEquals(100, p(at(-10), at(0)))          // on the end day
        assertEquals(0, p(at(-5), at(-5)))            // end not after start
    }

    @Test
    fun countdownDaysLabelStoredElseFromTargetDate() {
        // days and show fill daysRemaining and showRemaining; target is the target date.
        fun l(days: Int?, show: Boolean?, target: String?) =
            CountdownWidgetProvider.buildDaysLabel(CountdownItem("c", "t", null, target, 0, 0, days, show))
        // A stored count wins over the target date when showRemaining is null.
        assertEquals("还剩 5 天", l(5, null, at(9)))
        assertEquals("还剩 0 天", l(0, true, null))
        assertEquals("已过去 3 天", l(-3, false, null))  // negative: always the "past" form
        // showRemaining false with a non-negative stored count ignores it: 2 days are counted from
        // the target instead.
        assertEquals("还剩 2 天", l(5, false, at(2)))    // showRemaining=false: derived from targetDate
        assertEquals("已过去 2 天", l(null, null, at(-2)))
        assertEquals("还剩 0 天", l(null, null, at(0)))
        // With no target date, or one that does not parse, the label is empty.
        assertEquals("", l(null, null, null))
        assertEquals("", l(null, null, "soon"))
        // Across a spring-forward switch the span is an hour short of whole days.
        val zone = TimeZone.getDefault()
        // New York observes a spring-forward switch, so one exists within a year and first finds
        // it; the finally restores the zone so later tests see the original default.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            val now = LocalDate.now()
            val midnight = { d: Long -> now.plusDays(d).atStartOfDay(ZoneId.systemDefault()) }
            // n is the first day offset whose midnight-to-midnight span is 23 hours modulo 24,
            // that is, the span crosses the switch.
            val n = (1L..366L).first { Duration.between(midnight(0), midnight(it)).toHours() % 24 == 23L }
            // The label still says n days, so days are counted by calendar date, not by 24-hour
            // spans.
            assertEquals("还剩 $n 天", l(null, null, now.plusDays(n).atStartOfDay().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)))
        } finally { TimeZone.setDefault(zone) }
    }

    @Test
    fun relativeTimeLabels() {
        val now = Instant.now()
        fun f(s: String) = EventWidgetProvider.formatRelativeTime(s)
        // 50 seconds ago reads as just now; at 5 minutes and 1 second the minute form begins.
        assertEquals("刚刚", f(now.minusSeconds(50).toString()))
        assertEquals("5分钟前", f(now.minusSeconds(5 * 60 + 1).toString()))
        // A local time without a zone is read in the default zone, giving 3 hours.
        assertEquals("3小时前", f(LocalDateTime.now().minusHours(3).minusSeconds(1).toString())) // local time, no zone
        assertEquals("2天前", f(now.minusSeconds(2 * 86_400 + 1).toString()))
        // A time in the future and an unparseable string both give null.
        assertNull(f(now.plusSeconds(3600).toString()))
        assertNull(f("yesterday"))
    }

    @Test
    fun themeColorParsing() {
        // Reads the Flutter prefs file directly; theme clears it and commits before each case so
        // no earlier colour carries over.
        val prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        fun theme(light: String?, dark: String? = null): Pair<Int, Int> {
            prefs.edit().clear().apply {
                light?.let { putString("flutter.selectedThemeColor", it) }
                dark?.let { putString("flutter.selectedDarkThemeColor", it) }
            }.commit()
            return EventWidgetProvider.getThemeColor(ctx, false) to EventWidgetProvider.getThemeColor(ctx, true)
        }
        val blue = Color.parseColor("#2196F3"); val green = Color.parseColor("#4CAF50"); val fallback = Color.parseColor("#005493")
        assertEquals(blue to blue, theme("#2196F3"))
        // Hex is accepted without the leading #.
        assertEquals(green to green, theme("4CAF50"))
        // "-1" is read as a signed ARGB int, 0xFFFFFFFF, which is white.
        assertEquals(Color.WHITE, theme("-1").first)    // too short for hex: read as an ARGB int
        assertEquals(fallback to fallback, theme(null))
        assertEquals(fallback, theme("oops").first)
        assertEquals(blue to green, theme("#2196F3", "#4CAF50"))
        // With only a dark colour stored, light mode uses it too.
        assertEquals(green to green, theme(null, "#4CAF50")) // light mode falls back to the dark colour
    }

    @Test
    fun monthGridFollowsWeekStart() {
        val first = today.withDayOfMonth(1)
        for (sunday in listOf(false, true)) {
            WidgetHost.writePrefs(ctx, """{"flutter.weekStartFromSunday": $sunday}""")
            val v = show(CalendarMonthWidgetProvider::class.java, 10)
            assertEquals(if (sunday) "日一二三四五六" else "一二三四五六日", (1..7).joinToString("") { v.text("weekday_$it") })
            // Sunday-first maps dayOfWeek 7 to 0 and 1 to 1; Monday-first uses value−1. A month
            // starting on Wednesday (3) puts day 1 at day_1_3 Monday-first and day_1_4
            // Sunday-first.
            val column = if (sunday) first.dayOfWeek.value % 7 else first.dayOfWeek.value - 1
            assertEquals("sunday=$sunday", "day_1_${column + 1}", cellOf(v, 1))
            // Exactly one visible cell per day of the month, the last one holding the month's
            // length.
            assertEquals(first.lengthOfMonth(), cells(v).size)
            assertEquals("${first.lengthOfMonth()}", v.text(cells(v).last() + "_num"))
        }
    }

    @Test
    fun displayLimitsKeepSelectedOrderAndDropUnknownIds() {
        // Eight countdowns with no selection: the widget shows the first six in stored order.
        flutter("widget_countdown_goals", (1..8).map { mapOf("id" to "c$it", "title" to "C$it") })
        val cd = CountdownWidgetProvider::class.java
        // Keeps only the item titles, dropping the header and the percent and days texts.
        val titles = { v: View -> WidgetHost.texts(v).filter { it.startsWith("C") || it.startsWith("E") } }
        assertEquals((1..6).map { "C$it" }, titles(show(cd, 20)))
        // The selection order is kept, the unknown id gone is dropped, and the result is cut at
        // six: C8, C2, C1, C3, C4, C5.
        WidgetDataManager.saveSelectedGoalIds(ctx, 20, listOf("c8", "gone", "c2", "c1", "c3", "c4", "c5", "c6", "c7"))
        assertEquals(listOf("C8", "C2", "C1", "C3", "C4", "C5"), titles(redraw(cd, "com.pelvono.list.WIDGET_DATA_CHANGED", 20)))

        flutter("widget_events", (1..7).map { mapOf("id" to "e$it", "name" to "E$it") })
        val ev = EventWidgetProvider::class.java
        WidgetDataManager.saveViewMode(ctx, 21, "week")
        // In week mode the limit is five.
        assertEquals((1..5).map { "E$it" }, titles(show(ev, 21)))
        WidgetDataManager.saveSelectedEventIds(ctx, 21, listOf("e7", "gone", "e1", "e2", "e3", "e4", "e5"))
        assertEquals(listOf("E7", "E1", "E2", "E3", "E4"), titles(redraw(ev, EventWidgetProvider.ACTION_DATA_CHANGED, 21)))
        WidgetDataManager.saveSelectedEventIds(ctx, 22, listOf("e3", "gone", "e1"))
        // Widget 22 is first placed here in the default list mode; its rows keep the selected
        // order and drop the unknown id.
        assertEquals(listOf("E3", "E1"), titles(show(ev, 22))) // list rows through EventWidgetService
    }
}
