package app.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pelvono.list.R;
import com.pelvono.list.widget.WidgetDataManager;
import com.pelvono.list.widget.WidgetGoal;
import com.pelvono.list.widget.WidgetTodo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies the rows of one quadrant list in a home-screen widget. The quadrant comes from the
 * "quadrant_key" extra, and all state is rebuilt in onDataSetChanged.
 */
public final class QuadrantRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    @NotNull
    public final Context context;

    @NotNull
    public List<String> texts = CollectionsKt.emptyList();
    // Stays -1 until onDataSetChanged reads the "appWidgetId" extra. -1 is also the value passed
    // to loadColors when that extra is absent.
    public int appWidgetId = -1;

    @NotNull
    public String quadrantKey = "q1";
    public int textColor = Color.parseColor("#666666");
    public boolean isDarkMode;

    @NotNull
    public final Intent intent;

    public QuadrantRemoteViewsFactory(@NotNull Context context, @NotNull Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        this.context = context;
        this.intent = intent;
    }

    @Override
    public int getCount() {
        // Counts only the texts of the selected quadrant, as set by the last onDataSetChanged. It
        // is zero before the first call.
        return this.texts.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    @Nullable
    public RemoteViews getLoadingView() {
        // Null lets the widget host show its default loading row.
        return null;
    }

    @Override
    @NotNull
    public RemoteViews getViewAt(int i) {
        RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.quadrant_item_layout);
        // Positions at or past the list size get the bare layout, without text or color.
        if (i < this.texts.size()) {
            remoteViews.setTextViewText(R.id.quadrant_item_text, "• " + this.texts.get(i));
            remoteViews.setInt(R.id.quadrant_item_text, "setTextColor", this.textColor);
        }
        return remoteViews;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses quadrant_item_layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift when a todo is done: not stable.
        return false;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        boolean z;
        // The extras are read on every refresh, so the key and widget id always follow the current
        // intent. A missing key means "q1".
        this.appWidgetId = this.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        String str = this.intent.getStringExtra("quadrant_key");
        if (str == null) {
            str = "q1";
        }
        this.quadrantKey = str;
        try {
            // Masks uiMode with UI_MODE_NIGHT_MASK (48) and compares the result with
            // UI_MODE_NIGHT_YES (32). Any failure counts as light mode.
            z = (this.context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        } catch (Exception unused) {
            z = false;
        }
        this.isDarkMode = z;
        List<WidgetGoal> widgetGoalsFromJson = WidgetDataManager.INSTANCE.loadAllGoals(this.context);
        String format = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        ArrayList arrayList = new ArrayList();
        for (WidgetGoal widgetGoal : widgetGoalsFromJson) {
            List<WidgetTodo> todos = widgetGoal.getTodos();
            if (todos == null) {
                todos = CollectionsKt.emptyList();
            }
            CollectionsKt.addAll(arrayList, todos);
        }
        // Keeps open, non-habit todos that are due today or earlier
        ArrayList arrayList2 = new ArrayList();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            WidgetTodo widgetTodo = (WidgetTodo) next;
            try {
                if (widgetTodo.isHabit() || widgetTodo.getDone() || StringsKt.take(widgetTodo.getDate(), 10).compareTo(format) > 0) {
                    continue;
                }
            } catch (Exception unused2) {
                continue;
            }
            arrayList2.add(next);
        }
        ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList2, 10));
        Iterator it2 = arrayList2.iterator();
        while (it2.hasNext()) {
            WidgetTodo widgetTodo2 = (WidgetTodo) it2.next();
            Integer importance = widgetTodo2.getImportance();
            Integer urgency = widgetTodo2.getUrgency();
            // A missing importance or urgency counts as 1, and any other value is clamped into
            // 1..2, so 0 becomes 1 and 5 becomes 2. Every item therefore lands in exactly one
            // quadrant.
            arrayList3.add(new QuadrantItem(widgetTodo2.getText(), RangesKt.coerceIn(importance != null ? importance.intValue() : 1, 1, 2), RangesKt.coerceIn(urgency != null ? urgency.intValue() : 1, 1, 2)));
        }
        String str2 = this.quadrantKey;
        List arrayList4 = null;
        // q1 keeps items at 2/2, q2 keeps importance 2 with urgency 1, and q3 keeps importance 1
        // with urgency 2. "q4" and any unknown key fall to the default case and show the 1/1
        // items.
        switch (str2) {
            case "q1":
                ArrayList arrayList5 = new ArrayList();
                for (Object obj : arrayList3) {
                    QuadrantItem quadrantItem = (QuadrantItem) obj;
                    if (quadrantItem.getImportanceLevel() == 2 && quadrantItem.getUrgencyLevel() == 2) {
                        arrayList5.add(obj);
                    }
                }
                arrayList4 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList5, 10));
                Iterator it3 = arrayList5.iterator();
                while (it3.hasNext()) {
                    arrayList4.add(((QuadrantItem) it3.next()).getDisplayText());
                }
                break;
            case "q2":
                ArrayList arrayList6 = new ArrayList();
                for (Object obj2 : arrayList3) {
                    QuadrantItem quadrantItem2 = (QuadrantItem) obj2;
                    if (quadrantItem2.getImportanceLevel() == 2 && quadrantItem2.getUrgencyLevel() == 1) {
                        arrayList6.add(obj2);
                    }
                }
                arrayList4 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList6, 10));
                Iterator it4 = arrayList6.iterator();
                while (it4.hasNext()) {
                    arrayList4.add(((QuadrantItem) it4.next()).getDisplayText());
                }
                break;
            case "q3":
                ArrayList arrayList7 = new ArrayList();
                for (Object obj3 : arrayList3) {
                    QuadrantItem quadrantItem3 = (QuadrantItem) obj3;
                    if (quadrantItem3.getImportanceLevel() == 1 && quadrantItem3.getUrgencyLevel() == 2) {
                        arrayList7.add(obj3);
                    }
                }
                arrayList4 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList7, 10));
                Iterator it5 = arrayList7.iterator();
                while (it5.hasNext()) {
                    arrayList4.add(((QuadrantItem) it5.next()).getDisplayText());
                }
                break;
            default:
                ArrayList arrayList8 = new ArrayList();
                for (Object obj4 : arrayList3) {
                    QuadrantItem quadrantItem4 = (QuadrantItem) obj4;
                    if (quadrantItem4.getImportanceLevel() == 1 && quadrantItem4.getUrgencyLevel() == 1) {
                        arrayList8.add(obj4);
                    }
                }
                arrayList4 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList8, 10));
                Iterator it6 = arrayList8.iterator();
                while (it6.hasNext()) {
                    arrayList4.add(((QuadrantItem) it6.next()).getDisplayText());
                }
                break;
        }
        // Texts are replaced before colors load, so a color failure below never blanks the list.
        this.texts = arrayList4;
        Pair<Map<String, String>, Map<String, Integer>> colorsFromJson = null;
        try {
            // Any failure while loading stored colors falls back to the built-in per-quadrant
            // defaults.
            colorsFromJson = WidgetDataManager.INSTANCE.getQuadrantConfig(this.context, this.appWidgetId);
        } catch (Exception unused3) {
        }
        if (colorsFromJson == null) {
            colorsFromJson = new Pair<>(MapsKt.emptyMap(), MapsKt.mapOf(TuplesKt.to("q1", Integer.valueOf(Color.parseColor("#FF5252"))), TuplesKt.to("q2", Integer.valueOf(Color.parseColor("#FF9800"))), TuplesKt.to("q3", Integer.valueOf(Color.parseColor("#03A9F4"))), TuplesKt.to("q4", Integer.valueOf(Color.parseColor("#4CAF50")))));
        }
        Integer num = colorsFromJson.getSecond().get(this.quadrantKey);
        // A missing entry and a stored 0 are both treated as unset and replaced by the default
        // color for the key.
        int intValue = num != null ? num.intValue() : 0;
        if (intValue == 0) {
            String str3 = this.quadrantKey;
            // Cases are the hash codes of "q1", "q2" and "q3"
            switch (str3.hashCode()) {
                case 3552:
                    if (str3.equals("q1")) {
                        intValue = Color.parseColor("#FF5252");
                        break;
                    } else {
                        // A key that only shares a hash code with "q1", "q2" or "q3" gets the same
                        // color as "q4" and unknown keys.
                        intValue = Color.parseColor("#4CAF50");
                        break;
                    }
                case 3553:
                    if (str3.equals("q2")) {
                        intValue = Color.parseColor("#FF9800");
                        break;
                    } else {
                        intValue = Color.parseColor("#4CAF50");
                        break;
                    }
                case 3554:
                    if (str3.equals("q3")) {
                        intValue = Color.parseColor("#03A9F4");
                        break;
                    } else {
                        intValue = Color.parseColor("#4CAF50");
                        break;
                    }
                default:
                    intValue = Color.parseColor("#4CAF50");
                    break;
            }
        }
        this.textColor = intValue;
    }

    @Override
    public void onDestroy() {
    }
}
