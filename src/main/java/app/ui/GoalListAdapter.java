/*
 * Supplies a ListView with one row per goal: getCount and getItem read the list given to the
 * constructor, which is kept as passed rather than copied, and getView puts each goal's name into
 * the platform's single-choice row layout.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvono.list.widget.WidgetGoal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Single-choice rows of goals for the goal list widget's configure screen; the ListView keeps the
 * checked row and getItem gives its goal.
 */
public final class GoalListAdapter extends BaseAdapter {
    @NotNull
    public final Context context;
    @NotNull
    public final List<WidgetGoal> goals;

    public GoalListAdapter(@NotNull Context context, @NotNull List<WidgetGoal> data) {
        // Kotlin's null checks on the parameters, so a Java caller that passes null fails here,
        // before any field is set.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(data, "data");
        this.context = context;
        this.goals = data;
    }

    @Override
    public int getCount() {
        return this.goals.size();
    }

    @Override
    @NotNull
    public WidgetGoal getItem(int position) {
        return this.goals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position: position 2 gives id 2, whichever goal sits there now.
        return position;
    }

    @Override
    @NotNull
    public View getView(int position, @Nullable View convertView, @Nullable ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated only when the ListView offers no recycled row; attachToRoot false gives the
            // row the parent's layout params and leaves adding it to the ListView.
            view = LayoutInflater.from(this.context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        TextView text = view.findViewById(android.R.id.text1);
        text.setText(getItem(position).getName());
        return view;
    }
}
