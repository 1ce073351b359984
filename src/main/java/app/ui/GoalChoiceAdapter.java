/*
 * Drives a multiple-choice list of ChecklistSummary rows, showing each summary's label and keeping
 * the chosen summary ids in an insertion-ordered set capped at eight. getView binds each row's
 * check mark from the set and installs a click listener that calls toggleSelection, which updates
 * the set and then re-syncs that row. setSelection preloads ids, and setSummaries swaps the data
 * and clears the selection, so a saved selection must be applied after the data. Both setters call
 * notifyDataSetChanged, which makes the list rebind rows and reread the set.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class GoalChoiceAdapter extends BaseAdapter {
    @NotNull
    public final Context context;
    @NotNull
    public List<ChecklistSummary> summaries;
    @NotNull
    public final Set<String> selectedIds;

    public GoalChoiceAdapter(@NotNull Context context, @NotNull List<ChecklistSummary> data) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(data, "data");
        this.context = context;
        this.summaries = data;
        this.selectedIds = new LinkedHashSet<>();
    }

    @NotNull
    public final List<ChecklistSummary> getSummaries() {
        return this.summaries;
    }

    @NotNull
    public final List<String> getSelectedIds() {
        // toList builds a separate List in first-chosen order, so later toggles do not change a
        // result already returned.
        return CollectionsKt.toList(this.selectedIds);
    }

    public void setSelection(@NotNull List<String> ids) {
        Intrinsics.checkNotNullParameter(ids, "ids");
        this.selectedIds.clear();
        // take keeps the first eight entries before the set drops duplicates, so ["a","a","b"]
        // yields {a, b} and a ninth distinct id is left out; ids that match no summary are stored
        // too.
        this.selectedIds.addAll(CollectionsKt.take(ids, 8));
        notifyDataSetChanged();
    }

    public void setSummaries(@NotNull List<ChecklistSummary> newData) {
        Intrinsics.checkNotNullParameter(newData, "newData");
        this.summaries = newData;
        // Every data swap empties the selection, so ids from the old list never carry into the new
        // one; calling setSelection before setSummaries would therefore lose it.
        this.selectedIds.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.summaries.size();
    }

    @NotNull
    @Override
    public ChecklistSummary getItem(int position) {
        return this.summaries.get(position);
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
            view = LayoutInflater.from(this.context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }

        TextView text = view.findViewById(android.R.id.text1);
        ChecklistSummary summary = getItem(position);
        text.setText(summary.getLabel());

        ListView listView = parent instanceof ListView ? (ListView) parent : null;
        if (listView != null) {
            // Without a ListView parent there is nowhere to keep the mark, so the row is drawn
            // unmarked while the set is still read and changed.
            listView.setItemChecked(position, this.selectedIds.contains(summary.getSummaryId()));
        }

        // The listener captures this row's summary and position and is reinstalled on each bind,
        // so a recycled view always acts on the row it currently shows.
        view.setOnClickListener(v -> toggleSelection(this, summary, listView, position, v));

        Intrinsics.checkNotNull(view);
        return view;
    }

    public static final void toggleSelection(
            GoalChoiceAdapter adapter,
            ChecklistSummary summary,
            ListView listView,
            int position,
            View view
    ) {
        Intrinsics.checkNotNullParameter(adapter, "");
        Intrinsics.checkNotNullParameter(summary, "");
        if (adapter.selectedIds.contains(summary.getSummaryId())) {
            adapter.selectedIds.remove(summary.getSummaryId());
        } else if (adapter.selectedIds.size() < 8) {
            adapter.selectedIds.add(summary.getSummaryId());
        }

        // Placed after both branches so the mark matches the set whether the id was removed, added
        // or refused.
        if (listView != null) {
            listView.setItemChecked(position, adapter.selectedIds.contains(summary.getSummaryId()));
        }
    }
}
