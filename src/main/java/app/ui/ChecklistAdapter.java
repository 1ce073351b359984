/*
 * Supplies rows for a single-choice ListView of checklist summaries, showing each summary's label
 * and tracking one selected summary by its id rather than by row position. getView binds a row,
 * sets its checked state by comparing selectedId with that row's id, and installs a click handler
 * that records the new id and leaves only that row checked. setItems and setSelectedId replace
 * state and call notifyDataSetChanged so that visible rows are bound again with the new values.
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

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ChecklistAdapter extends BaseAdapter {
  @NotNull public final Context context;
  @NotNull public List<ChecklistSummary> items;
  /**
   * Null until a row is clicked or setSelectedId runs; while null, no row's id matches in getView,
   * so every row is shown unchecked.
   */
  @Nullable public String selectedId;

  public ChecklistAdapter(@NotNull Context context, @NotNull List<ChecklistSummary> data) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(data, "data");
    this.context = context;
    this.items = data;
  }

  // Checks the clicked row and unchecks every other row.
  public static final void onItemClicked(ChecklistAdapter adapter, ChecklistSummary item, ListView listView, int position, View clicked) {
    Intrinsics.checkNotNullParameter(adapter, "this$0");
    Intrinsics.checkNotNullParameter(item, "$item");
    adapter.selectedId = item.getSummaryId();
    // listView is null when the row's parent was not a ListView; then only selectedId changes and
    // no check marks are touched.
    if (listView != null) {
      listView.setItemChecked(position, true);
    }

    int size = adapter.items.size();

    // Unchecks every other row by index; for position 2 of 5 items, rows 0, 1, 3 and 4 are set
    // unchecked.
    for (int index = 0; index < size; ++index) {
      if (index != position && listView != null) {
        listView.setItemChecked(index, false);
      }
    }
  }

  public final void setItems(@NotNull List<ChecklistSummary> newData) {
    Intrinsics.checkNotNullParameter(newData, "newData");
    this.items = newData;
    notifyDataSetChanged();
  }

  public final void setSelectedId(@NotNull String id) {
    Intrinsics.checkNotNullParameter(id, "id");
    this.selectedId = id;
    notifyDataSetChanged();
  }

  @Nullable
  public final String getSelectedId() {
    return this.selectedId;
  }

  @Override
  public int getCount() {
    return this.items.size();
  }

  @Override
  @NotNull
  public ChecklistSummary getItem(int position) {
    return this.items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is the position itself, so it does not follow an item when setItems reorders the
    // list.
    return position;
  }

  @Override
  @NotNull
  public View getView(int position, @Nullable View convertView, @Nullable ViewGroup parent) {
    View v = convertView;
    if (convertView == null) {
      v = LayoutInflater.from(this.context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
    }

    TextView text1 = v.findViewById(android.R.id.text1);
    ChecklistSummary item = this.getItem(position);
    text1.setText(item.getLabel());
    // Check state lives on the ListView, so a parent of any other type gets a label but no checked
    // state.
    ListView listView = parent instanceof ListView ? (ListView) parent : null;
    if (listView != null) {
      listView.setItemChecked(position, Intrinsics.areEqual(this.selectedId, item.getSummaryId()));
    }

    // Rebinding a recycled row replaces this listener, so the captured item and position match the
    // row's latest binding.
    v.setOnClickListener(clicked -> onItemClicked(this, item, listView, position, clicked));
    Intrinsics.checkNotNull(v);
    return v;
  }
}
