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

public final class QuadrantRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    @NotNull
    public final Context context;

    /**
     * Replaced as a whole on each refresh; getViewAt bounds its reads by its size.
     */
    @NotNull
    public List<String> texts = CollectionsKt.emptyList();
    // Stays -1 until onDataSetChanged reads the "appWidgetId" extra. -1 is also the value passed
    // to getQuadrantConfig when that extra is absent.
    public int appWidgetId = -1;

    /**
     * Read from the intent on refresh; a key other than q1, q2 or q3 falls into the q4 filter and
     * colour.
     */
    @NotNull
    public String quadrantKey = "q1";
    /**
     * Grey until the first refresh sets the quadrant colour.
     */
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
        return this.texts.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @Nullable
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    @NotNull
    public RemoteViews getViewAt(int position) {
        // A row is built for every position, but text and colour are set only when the position
        // lies within texts; otherwise the row is returned with neither set.
        RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.quadrant_item_layout);
        if (position < this.texts.size()) {
            // Each entry is prefixed with a bullet character.
            remoteViews.setTextViewText(R.id.quadrant_item_text, "• " + this.texts.get(position));
            remoteViews.setInt(R.id.quadrant_item_text, "setTextColor", this.textColor);
        }
        return remoteViews;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses quadrant_item_layout, so there is a single view type.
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
        boolean isDark;
        // Both extras are read again on every refresh; without the widget id extra, -1 is used.
        this.appWidgetId = this.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        String keyExtra = this.intent.getStringExtra("quadrant_key");
        if (keyExtra == null) {
            keyExtra = "q1";
        }
        this.quadrantKey = keyExtra;
        try {
            // Dark mode means the night bits of uiMode equal UI_MODE_NIGHT_YES; if reading the
            // configuration throws, the mode falls back to light.
            isDark = (this.context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        } catch (Exception unused) {
            isDark = false;
        }
        this.isDarkMode = isDark;
        List<WidgetGoal> goals = WidgetDataManager.INSTANCE.loadAllGoals(this.context);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        ArrayList allTodos = new ArrayList();
        for (WidgetGoal widgetGoal : goals) {
            List<WidgetTodo> todos = widgetGoal.getTodos();
            if (todos == null) {
                todos = CollectionsKt.emptyList();
            }
            CollectionsKt.addAll(allTodos, todos);
        }
        // Keeps open, non-habit todos that are due today or earlier
        ArrayList dueTodos = new ArrayList();
        Iterator it = allTodos.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            WidgetTodo widgetTodo = (WidgetTodo) next;
            try {
                if (widgetTodo.isHabit() || widgetTodo.getDone() || StringsKt.take(widgetTodo.getDate(), 10).compareTo(today) > 0) {
                    continue;
                }
            } catch (Exception unused2) {
                continue;
            }
            dueTodos.add(next);
        }
        ArrayList items = new ArrayList(CollectionsKt.collectionSizeOrDefault(dueTodos, 10));
        Iterator it2 = dueTodos.iterator();
        while (it2.hasNext()) {
            WidgetTodo dueTodo = (WidgetTodo) it2.next();
            Integer importance = dueTodo.getImportance();
            Integer urgency = dueTodo.getUrgency();
            // Missing levels count as 1 and others are clamped, so 3 becomes 2 and 0 or -5 becomes
            // 1; every item therefore lands in exactly one quadrant.
            items.add(new QuadrantItem(dueTodo.getText(), RangesKt.coerceIn(importance != null ? importance.intValue() : 1, 1, 2), RangesKt.coerceIn(urgency != null ? urgency.intValue() : 1, 1, 2)));
        }
        String filterKey = this.quadrantKey;
        List quadrantTexts = null;
        switch (filterKey) {
            case "q1":
                ArrayList q1Items = new ArrayList();
                for (Object element : items) {
                    QuadrantItem item = (QuadrantItem) element;
                    if (item.getImportanceLevel() == 2 && item.getUrgencyLevel() == 2) {
                        q1Items.add(element);
                    }
                }
                quadrantTexts = new ArrayList(CollectionsKt.collectionSizeOrDefault(q1Items, 10));
                Iterator it3 = q1Items.iterator();
                while (it3.hasNext()) {
                    quadrantTexts.add(((QuadrantItem) it3.next()).getDisplayText());
                }
                break;
            case "q2":
                ArrayList q2Items = new ArrayList();
                for (Object element : items) {
                    QuadrantItem item = (QuadrantItem) element;
                    if (item.getImportanceLevel() == 2 && item.getUrgencyLevel() == 1) {
                        q2Items.add(element);
                    }
                }
                quadrantTexts = new ArrayList(CollectionsKt.collectionSizeOrDefault(q2Items, 10));
                Iterator it4 = q2Items.iterator();
                while (it4.hasNext()) {
                    quadrantTexts.add(((QuadrantItem) it4.next()).getDisplayText());
                }
                break;
            case "q3":
                ArrayList q3Items = new ArrayList();
                for (Object element : items) {
                    QuadrantItem item = (QuadrantItem) element;
                    if (item.getImportanceLevel() == 1 && item.getUrgencyLevel() == 2) {
                        q3Items.add(element);
                    }
                }
                quadrantTexts = new ArrayList(CollectionsKt.collectionSizeOrDefault(q3Items, 10));
                Iterator it5 = q3Items.iterator();
                while (it5.hasNext()) {
                    quadrantTexts.add(((QuadrantItem) it5.next()).getDisplayText());
                }
                break;
            default:
                ArrayList q4Items = new ArrayList();
                for (Object element : items) {
                    QuadrantItem item = (QuadrantItem) element;
                    if (item.getImportanceLevel() == 1 && item.getUrgencyLevel() == 1) {
                        q4Items.add(element);
                    }
                }
                quadrantTexts = new ArrayList(CollectionsKt.collectionSizeOrDefault(q4Items, 10));
                Iterator it6 = q4Items.iterator();
                while (it6.hasNext()) {
                    quadrantTexts.add(((QuadrantItem) it6.next()).getDisplayText());
                }
                break;
        }
        // Stored before the colour lookup, so a failing config read still leaves the new texts in
        // place.
        this.texts = quadrantTexts;
        Pair<Map<String, String>, Map<String, Integer>> quadrantConfig = null;
        try {
            // A failing lookup is swallowed and handled the same way as a null config.
            quadrantConfig = WidgetDataManager.INSTANCE.getQuadrantConfig(this.context, this.appWidgetId);
        } catch (Exception unused3) {
        }
        if (quadrantConfig == null) {
            // The defaults are an empty first map and a colour for each of the four quadrant keys.
            quadrantConfig = new Pair<>(MapsKt.emptyMap(), MapsKt.mapOf(TuplesKt.to("q1", Integer.valueOf(Color.parseColor("#FF5252"))), TuplesKt.to("q2", Integer.valueOf(Color.parseColor("#FF9800"))), TuplesKt.to("q3", Integer.valueOf(Color.parseColor("#03A9F4"))), TuplesKt.to("q4", Integer.valueOf(Color.parseColor("#4CAF50")))));
        }
        // A key missing from the colour map and a stored 0 both lead to the built-in colours
        // below, so fully transparent black is never used as the text colour.
        Integer storedColor = quadrantConfig.getSecond().get(this.quadrantKey);
        int color = storedColor != null ? storedColor.intValue() : 0;
        if (color == 0) {
            String colorKey = this.quadrantKey;
            // Cases are the hash codes of "q1", "q2" and "q3"
            switch (colorKey.hashCode()) {
                // A key whose hash matches but whose text differs gets the same green as q4.
                case 3552:
                    if (colorKey.equals("q1")) {
                        color = Color.parseColor("#FF5252");
                        break;
                    } else {
                        color = Color.parseColor("#4CAF50");
                        break;
                    }
                case 3553:
                    if (colorKey.equals("q2")) {
                        color = Color.parseColor("#FF9800");
                        break;
                    } else {
                        color = Color.parseColor("#4CAF50");
                        break;
                    }
                case 3554:
                    if (colorKey.equals("q3")) {
                        color = Color.parseColor("#03A9F4");
                        break;
                    } else {
                        color = Color.parseColor("#4CAF50");
                        break;
                    }
                default:
                    color = Color.parseColor("#4CAF50");
                    break;
            }
        }
        // Used by getViewAt for every row until the next refresh.
        this.textColor = color;
    }

    @Override
    public void onDestroy() {
    }
}
