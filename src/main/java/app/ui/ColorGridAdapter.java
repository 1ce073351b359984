/*
 * Serves a fixed list of ready-made views to an AdapterView. getItem and getView both return the
 * list's own view for a position and ignore convertView, so nothing is inflated or recycled; ids
 * are positions.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ColorGridAdapter extends BaseAdapter {
    public final List<View> views;

    public ColorGridAdapter(List<? extends View> views) {
        // The cast only changes the static type and keeps the caller's list; a null element makes
        // getItem and getView throw.
        this.views = (List<View>) views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @NotNull
    @Override
    public Object getItem(int position) {
        View view = views.get(position);
        Intrinsics.checkNotNullExpressionValue(view, "get(...)");
        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NotNull
    @Override
    public View getView(int position, @Nullable View convertView, @Nullable ViewGroup parent) {
        View view = views.get(position);
        Intrinsics.checkNotNullExpressionValue(view, "get(...)");
        return view;
    }
}
