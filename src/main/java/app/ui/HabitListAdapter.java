/*
 * Shows CountdownSummary titles in a multiple-choice ListView and lets the user pick up to six by
 * id. selectedIds, an insertion-ordered set, is the source of truth: onRowClick toggles it and
 * mirrors the result into the ListView's checked state, and getView re-applies that state on every
 * bind. setHabits clears the selection and setSelectedIds restores one.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvono.list.widget.CountdownSummary;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class HabitListAdapter extends BaseAdapter {
    @NotNull
    public final Context context;
    @NotNull
    public List<CountdownSummary> habits;
    @NotNull
    public final Set<String> selectedIds;

    public HabitListAdapter(@NotNull Context context, @NotNull List<CountdownSummary> data) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(data, "data");
        this.context = context;
        this.habits = data;
        this.selectedIds = new LinkedHashSet<>();
    }

    /**
     * A tap on an unselected row while six are chosen changes nothing in the set, and the row is
     * set unchecked again below.
     */
    public static final void onRowClick(HabitListAdapter adapter, CountdownSummary item, ListView listView, int position,
            View view) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(item, "$item");
        if (adapter.selectedIds.contains(item.getId())) {
            adapter.selectedIds.remove(item.getId());
        } else if (adapter.selectedIds.size() < 6) {
            adapter.selectedIds.add(item.getId());
        }

        // listView is null when the row's parent was not a ListView; then only the set changes.
        if (listView != null) {
            listView.setItemChecked(position, adapter.selectedIds.contains(item.getId()));
        }

    }

    @NotNull
    public final List<CountdownSummary> getHabits() {
        return this.habits;
    }

    @NotNull
    public final List<String> getSelectedIds() {
        // A copy in the order the ids were added; later changes to the selection do not alter it.
        return CollectionsKt.toList(selectedIds);
    }

    @NotNull
    public CountdownSummary getItem(int position) {
        return this.habits.get(position);
    }

    public final void setSelectedIds(@NotNull List<String> ids) {
        Intrinsics.checkNotNullParameter(ids, "ids");
        this.selectedIds.clear();
        // Keeps at most the first six entries, and the set drops repeats: ids [a, a, b] give the
        // selection {a, b}.
        this.selectedIds.addAll(CollectionsKt.take(ids, 6));
        notifyDataSetChanged();
    }

    public final void setHabits(@NotNull List<CountdownSummary> newData) {
        Intrinsics.checkNotNullParameter(newData, "newData");
        this.habits = newData;
        // A new list clears the selection, so restore it afterwards with setSelectedIds.
        this.selectedIds.clear();
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.habits.size();
    }

    public long getItemId(int position) {
        return position;
    }

    @NotNull
    public View getView(int position, @Nullable View convertView, @Nullable ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            view = LayoutInflater.from(this.context).inflate(android.R.layout.simple_list_item_multiple_choice, parent,
                    false);
        }

        TextView textView = view.findViewById(android.R.id.text1);
        CountdownSummary item = this.getItem(position);
        textView.setText(item.getTitle());
        // The ListView owns the checked state, so it is synced only when the parent is one.
        ListView listView = parent instanceof ListView ? (ListView) parent : null;
        if (listView != null) {
            listView.setItemChecked(position, this.selectedIds.contains(item.getId()));
        }

        view.setOnClickListener(v -> onRowClick(this, item, listView, position, v));
        Intrinsics.checkNotNull(view);
        return view;
    }
}
