/*
 * Backs a list of event summaries from which the user ticks up to five events, keeping the chosen
 * event ids in selectedIds, a LinkedHashSet that preserves the order ids were added. getView
 * inflates or reuses a row and fills in the emoji, title, record count, a relative "last recorded"
 * label and a rounded badge tinted from the event colour. It then wires both the checkbox and the
 * whole row to change that same set. The checkbox path runs through onCheckboxChanged, and the row
 * click through onItemClick and CheckedStateHandler; both refuse a sixth id and show a toast
 * instead. setSelectedIds and setItems replace state and call notifyDataSetChanged so visible rows
 * rebind, and getSelectedIdList hands the current selection out as a list.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvono.list.R;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EventMultiChoiceAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, show the limit toast and read the display density for the badge.
     */
    @NotNull
    public final Context context;

    /**
     * Indexed by adapter position and replaced wholesale by setItems; the list passed in is stored
     * as is.
     */
    @NotNull
    public List<EventSummary> items;

    /**
     * Every add path keeps it at five ids or fewer: the two toggle paths add only while the size
     * is under five, and setSelectedIds takes at most five.
     */
    @NotNull
    public final Set<String> selectedIds;

    /**
     * The selection starts empty; context and data are null-checked and throw on null.
     */
    public EventMultiChoiceAdapter(@NotNull Context context, @NotNull List<EventSummary> data) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(data, "data");
        this.context = context;
        this.items = data;
        this.selectedIds = new LinkedHashSet();
    }

    // Selects or deselects the item, allowing at most five selected items
    public static final void onCheckboxChanged(EventMultiChoiceAdapter adapter, EventSummary item, CheckBox box, CompoundButton button, boolean isChecked) {
        // Past the cap the box is unticked again, which fires this same listener with isChecked
        // false and removes the id if present, so the set stays at five.
        if (isChecked) {
            if (adapter.selectedIds.size() < 5) {
                adapter.selectedIds.add(item.getEventId());
            } else {
                box.setChecked(false);
                Toast.makeText(adapter.context, "最多只能选择5个记事", Toast.LENGTH_SHORT).show();
            }
        } else {
            adapter.selectedIds.remove(item.getEventId());
        }
    }

    /**
     * Requests the opposite of the current membership, so a click on a selected row deselects it
     * and a click on an unselected one tries to select it, subject to the cap.
     */
    public static final void onItemClick(EventMultiChoiceAdapter adapter, EventSummary item, Function1<Boolean, Unit> updateState, View view) {
        updateState.invoke(!adapter.selectedIds.contains(item.getEventId()));
    }

    /**
     * Accepts either an instant with an offset or 'Z', or, when that parse throws, a local
     * date-time without offset, read in the device time zone. The result is bucketed by elapsed
     * milliseconds: under 60,000 gives the "just now" text, under 3,600,000 whole minutes, under
     * 86,400,000 whole hours, and otherwise whole days, each rounded down. For example, 5,400,000
     * ms gives 5,400,000 / 3,600,000 = 1 hour. A time in the future, or a string neither parser
     * accepts, yields null.
     */
    public final String formatRelativeTime(String timeString) {
        try {
            Instant instant = null;
            try {
                instant = Instant.parse(timeString);
            } catch (Exception unused) {
                LocalDateTime localDateTime = LocalDateTime.parse(timeString);
                ZoneId systemDefault = ZoneId.systemDefault();
                instant = localDateTime.atZone(systemDefault).toInstant();
            }
            // Placing the instant in a zone and converting back gives the same moment, so the
            // device zone does not change elapsedMs here.
            ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
            Date recordDate = Date.from(zonedDateTime.toInstant());
            Date now = new Date();
            long elapsedMs = now.getTime() - recordDate.getTime();
            if (elapsedMs < 0) {
                return null;
            }
            if (elapsedMs < 60000) {
                return "刚刚";
            }
            if (elapsedMs < 3600000) {
                return (int) (elapsedMs / 60000) + "分钟前";
            }
            if (elapsedMs < 86400000) {
                return (int) (elapsedMs / 3600000) + "小时前";
            }
            return (int) (elapsedMs / 86400000) + "天前";
        } catch (Exception e) {
            Log.e("EventMultiChoiceAdapter", "格式化时间失败: " + e.getMessage() + ", timeString: " + timeString);
            return null;
        }
    }

    @NotNull
    public final List<EventSummary> getItems() {
        // Returns the stored list itself, not a copy.
        return this.items;
    }

    @NotNull
    public final List<String> getSelectedIdList() {
        // A new list in selection order, so later changes to the set do not show in it.
        return CollectionsKt.toList(this.selectedIds);
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.items.size();
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        // Ids are just positions, so they change meaning whenever setItems swaps the list.
        return position;
    }

    @Override // android.widget.Adapter
    @NotNull
    public View getView(int position, @Nullable View view, @Nullable ViewGroup viewGroup) {
        View row = view;
        if (row == null) {
            // A fresh row is inflated only when no recycled view is offered; attachToRoot is false
            // because the list attaches the row itself.
            row = LayoutInflater.from(this.context).inflate(R.layout.item_event_config, viewGroup, false);
        }
        EventSummary item = getItem(position);
        TextView itemEmoji = row.findViewById(R.id.item_emoji);
        View itemEmojiBg = row.findViewById(R.id.item_emoji_bg);
        TextView itemName = row.findViewById(R.id.item_name);
        TextView itemRecordCount = row.findViewById(R.id.item_record_count);
        TextView itemLastRecordTime = row.findViewById(R.id.item_last_record_time);
        final CheckBox itemCheckbox = row.findViewById(R.id.item_checkbox);
        
        itemEmoji.setText(item.getEventEmoji());
        
        itemName.setText(item.getEventTitle());
        
        // Converted to text because setText with a bare int would be read as a string resource id.
        itemRecordCount.setText(String.valueOf(item.getEventRecordCount()));
        
        String lastRecordTime = item.getEventLastRecordTime();
        // An empty string and the literal text "null" are treated like a missing time.
        if (lastRecordTime == null || lastRecordTime.length() <= 0 || Intrinsics.areEqual(lastRecordTime, "null")) {
            itemLastRecordTime.setVisibility(View.GONE);
        } else {
            try {
                String relativeTime = formatRelativeTime(lastRecordTime);
                if (relativeTime != null) {
                    itemLastRecordTime.setText("上次：" + relativeTime);
                    // Set explicitly because a recycled row may still have the label hidden from
                    // an earlier event.
                    itemLastRecordTime.setVisibility(View.VISIBLE);
                } else {
                    itemLastRecordTime.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e("EventMultiChoiceAdapter", "格式化时间失败: " + e.getMessage(), e);
                itemLastRecordTime.setVisibility(View.GONE);
            }
        }

        try {
            // Color.parseColor throws on a malformed hex string; the catch then logs and leaves
            // the badge background as it was.
            int eventColor = Color.parseColor(item.getEventColorHex());
            // Alpha 51 of 255 gives a 20% fill of the event colour, while the stroke below uses
            // the full colour.
            int argb = Color.argb(51, Color.red(eventColor), Color.green(eventColor), Color.blue(eventColor));
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(argb);
            // A 12 dp radius in pixels: at density 2.0 that is 24 px.
            gradientDrawable.setCornerRadius(this.context.getResources().getDisplayMetrics().density * 12.0f);
            // The 1 dp stroke width is truncated to an int, so density 1.5 gives 1 px and any
            // density below 1.0 gives 0 px.
            gradientDrawable.setStroke((int) (1 * this.context.getResources().getDisplayMetrics().density), eventColor);
            itemEmojiBg.setBackground(gradientDrawable);
        } catch (Exception e) {
            Log.e("EventMultiChoiceAdapter", "解析颜色失败: " + item.getEventColorHex(), e);
        }
        
        // A recycled row still holds the previous event's listener: detached before the bind.
        itemCheckbox.setOnCheckedChangeListener(null);
        // Reflects the shared set, not the view's previous state, because a recycled checkbox
        // keeps whatever state it last had.
        itemCheckbox.setChecked(this.selectedIds.contains(item.getEventId()));
        // Attached after setChecked so that binding the state does not itself count as a user
        // toggle.
        itemCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override // android.widget.CompoundButton.OnCheckedChangeListener
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                onCheckboxChanged(EventMultiChoiceAdapter.this, item, itemCheckbox, button, isChecked);
            }
        });

        // Applies a selection change from a row click; the checkbox listener is detached while the box is updated
        final class CheckedStateHandler extends Lambda<Unit> implements Function1<Boolean, Unit> {
            CheckedStateHandler() {
                super(1);
            }

            /**
             * At the cap the checkbox is left alone and only the toast is shown, because a row
             * click never ticked it.
             */
            public final void update(boolean checked) {
                if (checked) {
                    if (selectedIds.size() < 5) {
                        selectedIds.add(item.getEventId());
                        // The listener is detached around setChecked. Otherwise, selecting a fifth
                        // id would grow the set from four to five, and the listener would then see
                        // five, untick the box and show the limit toast.
                        itemCheckbox.setOnCheckedChangeListener(null);
                        itemCheckbox.setChecked(true);
                        // Reattaches the same behaviour that getView installs, so later taps on
                        // the box go through onCheckboxChanged again.
                        itemCheckbox.setOnCheckedChangeListener((button, isChecked) -> onCheckboxChanged(EventMultiChoiceAdapter.this, item, itemCheckbox, button, isChecked));
                    } else {
                        Toast.makeText(context, "最多只能选择5个记事", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Detached for the same reason, so onCheckboxChanged does not run on this
                    // programmatic change.
                    selectedIds.remove(item.getEventId());
                    itemCheckbox.setOnCheckedChangeListener(null);
                    itemCheckbox.setChecked(false);
                    itemCheckbox.setOnCheckedChangeListener((button, isChecked) -> onCheckboxChanged(EventMultiChoiceAdapter.this, item, itemCheckbox, button, isChecked));
                }
            }

            /**
             * Adapts update to the Function1 shape that onItemClick calls, returning Unit.
             */
            @Override
            public Unit invoke(Boolean checked) {
                update(checked);
                return Unit.INSTANCE;
            }
        }

        // Created on every bind, so it always captures this row's current item and checkbox.
        Function1<Boolean, Unit> updateState = new CheckedStateHandler();
        // Replaced on each bind, so a recycled row never acts on the event it showed before.
        row.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View clicked) {
                onItemClick(EventMultiChoiceAdapter.this, item, updateState, clicked);
            }
        });
        return row;
    }

    @Override // android.widget.Adapter
    @NotNull
    public EventSummary getItem(int position) {
        // Throws from List.get for a position outside the list.
        return this.items.get(position);
    }

    /**
     * Keeps the first five entries of ids and drops the rest. Duplicates count before the set
     * removes them, so a list a, a, b, c, d, e keeps a, a, b, c, d and ends as four ids. The ids
     * need not match any item.
     */
    public final void setSelectedIds(@NotNull List<String> ids) {
        Intrinsics.checkNotNullParameter(ids, "ids");
        this.selectedIds.clear();
        this.selectedIds.addAll(CollectionsKt.take(ids, 5));
        notifyDataSetChanged();
    }

    /**
     * Clears the selection so that ids chosen from the old list do not linger and count toward the
     * cap.
     */
    public final void setItems(@NotNull List<EventSummary> newData) {
        Intrinsics.checkNotNullParameter(newData, "newData");
        this.items = newData;
        this.selectedIds.clear();
        notifyDataSetChanged();
    }
}
