/*
 * Fills a grid of icon cells from (Boolean, String) pairs, inflating item_icon_cell only when no
 * recycled view is given. A true flag shows the string as the symbol as it is; a false flag passes
 * it through IconEmoji.emojiFor first. The label view is hidden in both cases, and ids are
 * positions.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvono.list.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;

public final class IconCellAdapter extends BaseAdapter {
    @NotNull
    public final Context context;
    @NotNull
    public final List<Pair<Boolean, String>> icons;

    public IconCellAdapter(@NotNull Context context, @NotNull List<Pair<Boolean, String>> data) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(data, "data");
        this.context = context;
        // The caller's list is stored, not copied, so getCount and getItem read its current
        // contents.
        this.icons = data;
    }

    @NotNull
    public Pair<Boolean, String> getItem(int position) {
        return this.icons.get(position);
    }

    public int getCount() {
        return this.icons.size();
    }

    public long getItemId(int position) {
        return position;
    }

    @NotNull
    public View getView(int position, @Nullable View convertView, @Nullable ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_icon_cell, parent, false);
        }

        TextView tvSymbol = view.findViewById(R.id.icon_symbol);
        TextView tvLabel = view.findViewById(R.id.icon_label);
        Pair<Boolean, String> entry = this.getItem(position);
        // getFirst() returns a Boolean that is unboxed here, so a pair with a null flag throws
        // NullPointerException.
        if (entry.getFirst()) {
            tvSymbol.setText(entry.getSecond());
            tvLabel.setVisibility(View.GONE);
        } else {
            tvSymbol.setText(IconEmoji.emojiFor(entry.getSecond()));
            tvLabel.setVisibility(View.GONE);
        }

        Intrinsics.checkNotNull(view);
        return view;
    }
}
