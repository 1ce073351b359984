/*
 * Backs a multiple-choice list whose rows are (id, label) pairs. Each label is shown in the
 * platform's multiple-choice row layout, and a tap toggles the row's id in an insertion-ordered
 * selection set capped at eight ids. getView binds a row, copies its checked state from the set
 * into the parent ListView, and installs a click listener that calls toggleSelection.
 * toggleSelection updates the set and then re-syncs that row's check mark. Selection is kept by id
 * rather than by position, so getSelectedIds reports ids in the order they were first chosen.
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

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ChoiceAdapter extends BaseAdapter {
    @NotNull
    public final Context context;
    @NotNull
    public final List<Pair<String, String>> items;
    @NotNull
    public final Set<String> selectedIds;

    public ChoiceAdapter(@NotNull Context context, @NotNull List<Pair<String, String>> data) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(data, "data");
        this.context = context;
        this.items = data;
        this.selectedIds = new LinkedHashSet<>();
    }

    @NotNull
    public final List<String> getSelectedIds() {
        // toList builds a separate List from the set, so a caller holding the result does not see
        // later toggles.
        return CollectionsKt.toList(this.selectedIds);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @NotNull
    @Override
    public Pair<String, String> getItem(int position) {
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
            // A recycled row is reused as it is; only when no view is offered is a new one
            // inflated, with attachToRoot false because the ListView adds the row itself.
            view = LayoutInflater.from(this.context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }

        TextView text = view.findViewById(android.R.id.text1);
        Pair<String, String> entry = getItem(position);
        String id = entry.component1();
        // Each pair's first component is the id used for selection and its second is the label
        // shown; two rows sharing an id therefore share one selection state.
        text.setText(entry.component2());

        // Check marks are kept by the ListView rather than by the row, so with any other parent
        // the set still changes but no mark is drawn.
        ListView listView = parent instanceof ListView ? (ListView) parent : null;
        if (listView != null) {
            listView.setItemChecked(position, this.selectedIds.contains(id));
        }

        view.setOnClickListener(v -> toggleSelection(this, id, listView, position, v));

        Intrinsics.checkNotNull(view);
        return view;
    }

    public static final void toggleSelection(
            ChoiceAdapter adapter,
            String id,
            ListView listView,
            int position,
            View clicked
    ) {
        Intrinsics.checkNotNullParameter(adapter, "");
        Intrinsics.checkNotNullParameter(id, "");
        if (adapter.selectedIds.contains(id)) {
            adapter.selectedIds.remove(id);
        } else if (adapter.selectedIds.size() < 8) {
            adapter.selectedIds.add(id);
        }

        // Runs after every branch so the row's mark matches the set, whether the id was removed,
        // added or refused at the cap.
        if (listView != null) {
            listView.setItemChecked(position, adapter.selectedIds.contains(id));
        }
    }
}
