/*
 * Configures which goals appear in a progress widget and in what color. Each row shows a goal's
 * icon glyph, name, tinted icon background, color dot and a checkbox, with at most six goals
 * selectable. Selection and per-goal color overrides live in two maps keyed by the goal key.
 * setSelection loads both, setColorHex changes one color, and both redraw through
 * notifyDataSetChanged, after which getView rereads them. The checkbox listener onItemChecked and
 * the row listener onRowClick both enforce the cap of six and show a toast when it is reached. The
 * color button only reports the goal key to the caller-supplied onColorClick function, which can
 * answer by calling setColorHex.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvono.list.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class GoalProgressAdapter extends BaseAdapter {
    @NotNull
    public final Context context;
    @NotNull
    public List<GoalProgressSummary> items;
    public final int appWidgetId;
    @NotNull
    public final Function1<String, Unit> colorClickListener;
    @NotNull
    public final Set<String> selectedIds;
    @NotNull
    public final Map<String, String> colorHexes;

    public GoalProgressAdapter(
            @NotNull Context context,
            @NotNull List<GoalProgressSummary> data,
            int appWidgetId,
            @NotNull Function1<? super String, Unit> onColorClick
    ) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(onColorClick, "onColorClick");
        this.context = context;
        this.items = data;
        this.appWidgetId = appWidgetId;
        // A function that accepts any supertype of String also accepts a String, so narrowing the
        // wildcard type here holds for every call this class makes.
        this.colorClickListener = (Function1<String, Unit>) onColorClick;
        this.selectedIds = new LinkedHashSet<>();
        this.colorHexes = new LinkedHashMap<>();
    }

    @NotNull
    public final List<GoalProgressSummary> getItems() {
        return this.items;
    }

    @NotNull
    public final List<String> getSelectedIds() {
        return CollectionsKt.toList(this.selectedIds);
    }

    @NotNull
    public final Map<String, String> getColorHexes() {
        // toMap builds a separate map, so a caller cannot change the adapter's overrides through
        // the result.
        return MapsKt.toMap(this.colorHexes);
    }

    public void setSelection(@NotNull List<String> ids, @NotNull Map<String, String> colors) {
        Intrinsics.checkNotNullParameter(ids, "ids");
        Intrinsics.checkNotNullParameter(colors, "colors");
        this.selectedIds.clear();
        // Only the first six ids are kept, counted before duplicates collapse, while every color
        // entry is copied, including colors for goals that are not selected.
        this.selectedIds.addAll(CollectionsKt.take(ids, 6));
        this.colorHexes.clear();
        // Replaces all overrides rather than merging them, so a color set earlier with setColorHex
        // is dropped unless the new map contains it.
        this.colorHexes.putAll(colors);
        notifyDataSetChanged();
    }

    public void setItems(@NotNull List<GoalProgressSummary> newData) {
        Intrinsics.checkNotNullParameter(newData, "newData");
        this.items = newData;
        // Selection is cleared on a data swap but color overrides are kept, so an override for a
        // goal key that is still present keeps applying.
        this.selectedIds.clear();
        notifyDataSetChanged();
    }

    public void setColorHex(@NotNull String goalId, @NotNull String colorHex) {
        Intrinsics.checkNotNullParameter(goalId, "goalId");
        Intrinsics.checkNotNullParameter(colorHex, "colorHex");
        // Adds or replaces a single override; the redraw that follows makes getView repaint the
        // row with the new color.
        this.colorHexes.put(goalId, colorHex);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @NotNull
    @Override
    public GoalProgressSummary getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NotNull
    @Override
    public View getView(int position, @Nullable View convertView, @Nullable ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_goal_progress_config, parent, false);
        }

        GoalProgressSummary item = getItem(position);
        TextView emojiView = view.findViewById(R.id.item_emoji);
        View emojiBgView = view.findViewById(R.id.item_emoji_bg);
        TextView nameView = view.findViewById(R.id.item_name);
        View colorButton = view.findViewById(R.id.color_picker_button);
        View colorIndicator = view.findViewById(R.id.color_indicator);
        CheckBox checkBox = view.findViewById(R.id.item_checkbox);

        // The checked state is mirrored into the ListView only when the parent is one; the
        // checkbox itself is always updated.
        ListView listView = parent instanceof ListView ? (ListView) parent : null;

        emojiView.setText(toIconGlyph(item.getWidgetGoal().getIconName()));
        nameView.setText(item.getLabel());

        String overrideColor = this.colorHexes.get(item.getKey());
        // An override wins; for example, a goal whose own color is "#FF0000" with override
        // "#00AA00" is drawn green.
        String colorHex = overrideColor != null ? overrideColor : item.getWidgetGoal().getColorHex();

        // 设置颜色：emoji背景和颜色指示器
        try {
            // parseColor throws on a string it cannot read. The catch below then logs it and skips
            // both background updates, so the views keep the backgrounds they held before this
            // bind.
            int color = android.graphics.Color.parseColor(colorHex);

            // 创建半透明背景（alpha = 0.2）
            int bgColor = android.graphics.Color.argb(
                    (int) (0.2f * 255),
                    android.graphics.Color.red(color),
                    android.graphics.Color.green(color),
                    android.graphics.Color.blue(color)
            );

            android.graphics.drawable.GradientDrawable bgDrawable = new android.graphics.drawable.GradientDrawable();
            bgDrawable.setColor(bgColor);
            // Radius is 12 dp converted to pixels, for example 24 px at density 2.0.
            bgDrawable.setCornerRadius(12 * context.getResources().getDisplayMetrics().density);
            // The 1 dp outline is truncated to whole pixels: 2 px at density 2.0, but 1 px at
            // density 1.5.
            bgDrawable.setStroke((int) (1 * context.getResources().getDisplayMetrics().density), color);
            emojiBgView.setBackground(bgDrawable);

            // 颜色指示器
            android.graphics.drawable.GradientDrawable colorDrawable = new android.graphics.drawable.GradientDrawable();
            colorDrawable.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            colorDrawable.setColor(color);
            colorIndicator.setBackground(colorDrawable);
        } catch (Exception e) {
            android.util.Log.e("GoalProgressAdapter", "" + colorHex, e);
        }

        // A recycled row still holds the previous goal's listener: detached before the bind.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(this.selectedIds.contains(item.getKey()));
        // Attached only after setChecked above, so binding the saved state does not run the
        // selection logic.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onItemChecked(this, item, checkBox, listView, position, buttonView, isChecked);
        });

        // Only forwards the key; the row redraws once the caller stores a color through
        // setColorHex.
        colorButton.setOnClickListener(v -> onColorButtonClick(this, item, v));

        // A tap anywhere on the row toggles the goal through onRowClick, which also moves the
        // checkbox and so runs onItemChecked.
        view.setOnClickListener(v -> onRowClick(this, item, checkBox, listView, position, v));

        Intrinsics.checkNotNull(view);
        return view;
    }

    /**
     * Turns a goal's icon name into the text shown in the icon slot. An empty name returns at
     * once, a name matched by the pattern is passed through unchanged, and any other name is
     * looked up in the switch, whose default branch covers unknown names.
     */
    public final String toIconGlyph(String iconName) {
        if (iconName.length() == 0) return "";

        // Names matching the pattern are used as they are.
        if (new Regex("").matches(iconName)) {
            return iconName;
        }

        switch (iconName) {
            case "check_circle": return "";
            case "directions_run": return "";
            case "school": return "";
            case "rocket": return "";
            case "work": return "";
            case "fitness_center": return "";
            case "calendar_today": return "";
            case "flag": return "";
            case "star": return "";
            case "favorite": return "";
            case "home": return "";
            case "face": return "";
            case "music_note": return "";
            case "gauge": return "";
            case "target": return "";
            case "chart": return "";
            case "trending": return "";
            case "camera_alt": return "";
            case "palette": return "";
            case "lightbulb": return "";
            case "explore": return "";
            case "flight": return "";
            case "sports_soccer": return "";
            case "book": return "";
            case "local_florist": return "";
            case "pets": return "";
            case "shopping_cart": return "";
            case "phone_iphone": return "";
            case "restaurant": return "";
            case "event": return "";
            case "schedule": return "";
            case "timer": return "";
            case "settings": return "";
            case "code": return "";
            case "savings": return "";
            default: return "";
        }
    }

    /**
     * Runs whenever the checkbox changes, whether from a direct tap on it or from setChecked in
     * onRowClick. It keeps the set in line with the box and enforces the cap of six.
     */
    public static final void onItemChecked(
            GoalProgressAdapter adapter,
            GoalProgressSummary item,
            CheckBox checkBox,
            ListView listView,
            int position,
            CompoundButton buttonView,
            boolean isChecked
    ) {
        Intrinsics.checkNotNullParameter(adapter, "");
        Intrinsics.checkNotNullParameter(item, "");
        Intrinsics.checkNotNullParameter(buttonView, "<anonymous parameter 0>");
        if (isChecked) {
            // A row click adds the goal before it checks the box, so a goal already counted passes.
            if (adapter.selectedIds.contains(item.getKey()) || adapter.selectedIds.size() < 6) {
                adapter.selectedIds.add(item.getKey());
            } else {
                // Unchecking here fires this listener again with isChecked false; that call
                // removes a key that is not in the set, so nothing changes and the row is marked
                // unchecked.
                checkBox.setChecked(false);
                // The message tells the user that at most six goals can be selected.
                Toast.makeText(adapter.context, "最多只能选择6个目标", Toast.LENGTH_SHORT).show();
            }
        } else {
            adapter.selectedIds.remove(item.getKey());
        }

        if (listView != null) {
            // Runs after every branch so the ListView's mark follows the set, including the
            // refused case above.
            listView.setItemChecked(position, adapter.selectedIds.contains(item.getKey()));
        }
    }

    /**
     * Called by the color button's click listener; it only hands the goal key to the function
     * given to the constructor.
     */
    public static final void onColorButtonClick(
            GoalProgressAdapter adapter,
            GoalProgressSummary item,
            View view
    ) {
        Intrinsics.checkNotNullParameter(adapter, "");
        Intrinsics.checkNotNullParameter(item, "");
        adapter.colorClickListener.invoke(item.getKey());
    }

    /**
     * Toggles the goal on a row tap: it changes the set first and then moves the checkbox, whose
     * listener sees the set already updated. At the cap, only the toast is shown and the checkbox
     * is left as it was.
     */
    public static final void onRowClick(
            GoalProgressAdapter adapter,
            GoalProgressSummary item,
            CheckBox checkBox,
            ListView listView,
            int position,
            View view
    ) {
        Intrinsics.checkNotNullParameter(adapter, "");
        Intrinsics.checkNotNullParameter(item, "");
        if (adapter.selectedIds.contains(item.getKey())) {
            adapter.selectedIds.remove(item.getKey());
            // Also fires onItemChecked with false, which removes the already removed key again and
            // changes nothing.
            checkBox.setChecked(false);
        } else if (adapter.selectedIds.size() < 6) {
            adapter.selectedIds.add(item.getKey());
            // Because the key was added just before, onItemChecked finds it in the set and accepts
            // it even when this addition made six.
            checkBox.setChecked(true);
        } else {
            Toast.makeText(adapter.context, "最多只能选择6个目标", Toast.LENGTH_SHORT).show();
        }

        if (listView != null) {
            // Repeats the ListView sync that onItemChecked already did, so the row is also marked
            // correctly at the cap, where the checkbox was never touched.
            listView.setItemChecked(position, adapter.selectedIds.contains(item.getKey()));
        }
    }
}
