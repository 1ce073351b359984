/*
 * Binds HabitSummary rows to a grid where the user ticks up to eight habits and can give each
 * ticked one a colour from a fixed palette. The selected map, keyed by habit id in tick order,
 * holds copies of the habits that may carry a picked colour, while items is never changed by a
 * pick. Checkbox and row taps feed onCheckedChanged, the colour button opens showColorPicker, and
 * a pick returns through onColorPicked; each change ends in notifyDataSetChanged so getView
 * redraws from the map.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvono.list.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class HabitGridMultiChoiceAdapter extends BaseAdapter {
    @NotNull
    public final Context context;
    @NotNull
    public List<HabitSummary> items;
    /**
     * Values may be colour-changed copies, so a selected habit's colour must be read from here
     * rather than from items. LinkedHashMap keeps tick order, and onCheckedChanged caps the size
     * at 8.
     */
    @NotNull
    public final Map<String, HabitSummary> selected;

    public HabitGridMultiChoiceAdapter(@NotNull Context context, @NotNull List<HabitSummary> data) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(data, "data");
        this.context = context;
        this.items = data;
        this.selected = new LinkedHashMap<>();
    }

    public static final void onColorButtonClick(HabitGridMultiChoiceAdapter adapter, HabitSummary item, View view) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(item, "$item");
        adapter.showColorPicker(item);
    }

    /**
     * Runs for a tap, for onRowClick and for its own reset below. A tick adds the habit and shows
     * its colour button while fewer than 8 are selected, and a ninth tick is undone with a toast.
     * An untick removes the entry, which also drops any picked colour.
     */
    public static final void onCheckedChanged(HabitGridMultiChoiceAdapter adapter, HabitSummary item, Button btn, CheckBox checkbox, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(item, "$item");
        Intrinsics.checkNotNullParameter(buttonView, "<anonymous parameter 0>");
        if (isChecked) {
            if (adapter.selected.size() < 8) {
                adapter.selected.put(item.getHabitId(), item);
                btn.setVisibility(View.VISIBLE);
            } else {
                // This re-enters the listener with isChecked false, which removes nothing and
                // hides the button, so the row ends unticked.
                checkbox.setChecked(false);
                Toast.makeText(adapter.context, "最多只能选择8个习惯", Toast.LENGTH_SHORT).show();
            }
        } else {
            adapter.selected.remove(item.getHabitId());
            btn.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    public static final void onRowClick(HabitGridMultiChoiceAdapter adapter, HabitSummary item, CheckBox checkbox, View it) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(item, "$item");
        // Flips against the map, not the checkbox's own state; the change then goes through
        // onCheckedChanged, so the limit of 8 still applies.
        checkbox.setChecked(!adapter.selected.containsKey(item.getHabitId()));
    }

    /**
     * Replaces only the colour in a copy and stores it if the habit is still selected; an
     * unselected habit is not selected by a pick. Then it redraws and closes the dialog held in
     * the ObjectRef.
     */
    public static final void onColorPicked(HabitSummary habit, String color, HabitGridMultiChoiceAdapter adapter, ObjectRef<AlertDialog> dialog, View v) {
        Intrinsics.checkNotNullParameter(habit, "$habit");
        Intrinsics.checkNotNullParameter(color, "$color");
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(dialog, "$selectedDialog");
        // Mask 7 is binary 0111, so id, title and emoji come from habit and only colorHex takes
        // color; picking "#4D96FF" gives the same habit with colorHex "#4D96FF".
        HabitSummary updated = HabitSummary.copyWithDefaults(habit, null, null, null, color, 7, null);
        if (adapter.selected.containsKey(habit.getHabitId())) {
            adapter.selected.put(habit.getHabitId(), updated);
        }
        adapter.notifyDataSetChanged();
        // element is set once builder.show() returns in showColorPicker, before any colour cell
        // can be tapped.
        AlertDialog ad = dialog.element;
        if (ad != null) {
            ad.dismiss();
        }
    }

    @NotNull
    public final List<HabitSummary> getSelectedHabits() {
        return CollectionsKt.toList(selected.values());
    }

    @Override
    @NotNull
    public HabitSummary getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @NotNull
    public View getView(int position, @Nullable View convertView, @Nullable ViewGroup parent) {
        View view = convertView == null ? LayoutInflater.from(context).inflate(R.layout.item_habit_grid_config, parent, false) : convertView;
        HabitSummary item = getItem(position);
        TextView tvEmoji = view.findViewById(R.id.item_emoji);
        View bgEmoji = view.findViewById(R.id.item_emoji_bg);
        TextView tvName = view.findViewById(R.id.item_name);
        View indicator = view.findViewById(R.id.item_color_indicator);
        CheckBox checkbox = view.findViewById(R.id.item_checkbox);
        Button btn = view.findViewById(R.id.item_color_button);
        String emoji = item.getIconEmoji();
        boolean emojiEmpty = true;
        if (!(emoji.length() == 0)) {
            emojiEmpty = false;
        }
        if (emojiEmpty) {
            emoji = "🎯";
        }
        tvEmoji.setText(emoji);
        tvName.setText(item.getHabitTitle());
        // A selected habit shows the colour of its copy in selected, which carries a picked colour.
        String habitColor = selected.containsKey(item.getHabitId()) ? selected.get(item.getHabitId()).getHabitColor() : item.getHabitColor();
        try {
            int color = Color.parseColor(habitColor);
            // Alpha 51 of 255 is about 20% opacity: for #FF6B9D the fill is ARGB (51, 255, 107,
            // 157), with a stroke in the full colour.
            int bgColor = Color.argb(51, Color.red(color), Color.green(color), Color.blue(color));
            GradientDrawable bgDrawable = new GradientDrawable();
            bgDrawable.setColor(bgColor);
            float density = context.getResources().getDisplayMetrics().density;
            // Sizes are dp scaled by density: at 2.0 the radius is 24 px and the stroke 2 px; at
            // 1.5 the stroke truncates to 1 px.
            bgDrawable.setCornerRadius(12.0f * density);
            bgDrawable.setStroke((int) (1 * density), color);
            bgEmoji.setBackground(bgDrawable);
            GradientDrawable indicatorDrawable = new GradientDrawable();
            indicatorDrawable.setColor(color);
            indicatorDrawable.setCornerRadius(8.0f * density);
            indicator.setBackground(indicatorDrawable);
        } catch (Exception e) {
            Log.e("HabitGridMultiChoiceAdapter", "解析颜色失败: " + habitColor, e);
        }
        boolean isSelected = selected.containsKey(item.getHabitId());
        // detach the listener of the previously bound item before rebinding a recycled view
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(isSelected);
        btn.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        btn.setOnClickListener(v -> onColorButtonClick(this, item, v));
        // Attached only after setChecked above, so restoring the bound state never runs
        // onCheckedChanged or its toast.
        checkbox.setOnCheckedChangeListener(
                (buttonView, isChecked) -> onCheckedChanged(this, item, btn, checkbox, buttonView, isChecked));
        view.setOnClickListener(v -> onRowClick(this, item, checkbox, v));
        Intrinsics.checkNotNull(view);
        return view;
    }

    /**
     * A new list empties the selection and its picked colours; call restoreSelection afterwards to
     * reapply a saved one.
     */
    public final void setItems(@NotNull List<HabitSummary> newData) {
        Intrinsics.checkNotNullParameter(newData, "newData");
        this.items = newData;
        this.selected.clear();
        notifyDataSetChanged();
    }

    /**
     * Must run after setItems, since it looks habits up in the current items. Ids go in list
     * order; an id absent from items is skipped, one without a saved colour keeps the habit's own,
     * and a repeated id overwrites its entry without moving it.
     */
    public final void restoreSelection(@NotNull List<String> ids, @NotNull Map<String, String> colors) {
        Intrinsics.checkNotNullParameter(ids, "ids");
        Intrinsics.checkNotNullParameter(colors, "colors");
        selected.clear();

        for (String id : ids) {
            HabitSummary habit = null;

            for (HabitSummary item : this.items) {
                if (Intrinsics.areEqual(item.getHabitId(), id)) {
                    habit = item;
                    break;
                }
            }

            if (habit != null) {
                String savedColor = colors.get(id);
                if (savedColor == null) {
                    savedColor = habit.getHabitColor();
                }

                selected.put(id, HabitSummary.copyWithDefaults(habit, null, null, null, savedColor, 7, null));
            }
        }

        notifyDataSetChanged();
    }

    /**
     * colors and colorNames are parallel arrays of 20 read by the same idx, so both must keep the
     * same length and order. With 4 columns the palette shows 5 rows.
     */
    public final void showColorPicker(HabitSummary habit) {
        String[] colors = new String[]{"#FF6B9D", "#FFB84D", "#FFE66D", "#A8E6CF", "#C7CEEA", "#FFB3BA", "#BAE1FF",
                "#D4A5F9", "#95E1D3", "#F38181", "#AA96DA", "#FCBAD3", "#FFD93D", "#6BCB77", "#4D96FF", "#9B59B6",
                "#E74C3C", "#3498DB", "#2ECC71", "#F39C12"};
        String[] colorNames =
                new String[]{"粉红", "橙色", "黄色", "绿色", "浅紫", "浅粉", "浅蓝", "紫色", "青绿", "红色",
                        "紫蓝", "粉紫", "金黄", "草绿", "蓝色", "深紫", "深红", "天蓝", "深绿", "橙黄"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("选择颜色 - " + habit.getHabitTitle());
        // The dialog exists only after builder.show(), so every cell listener shares this holder
        // and reads the dialog when clicked.
        ObjectRef<AlertDialog> dialog = new ObjectRef<>();
        List<View> colorViews = new ArrayList<>(colors.length);
        int idx = 0;

        for (String colorHex : colors) {
            View colorView = LayoutInflater.from(context).inflate(R.layout.item_color_picker, null);
            View colorBox = colorView.findViewById(R.id.color_view);
            TextView colorName = colorView.findViewById(R.id.color_name);

            try {
                int color = Color.parseColor(colorHex);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(color);
                drawable.setCornerRadius(8.0f * context.getResources().getDisplayMetrics().density);
                colorBox.setBackground(drawable);
                colorName.setText(colorNames[idx]);
            } catch (Exception ignored) {
            }

            colorView.setOnClickListener(v -> onColorPicked(habit, colorHex, this, dialog, v));
            colorViews.add(colorView);
            idx++;
        }

        GridView gridView = new GridView(context);
        gridView.setNumColumns(4);
        gridView.setAdapter(new ColorGridAdapter(colorViews));
        builder.setView(gridView);
        builder.setNegativeButton("取消", null);
        dialog.element = builder.show();
    }
}
