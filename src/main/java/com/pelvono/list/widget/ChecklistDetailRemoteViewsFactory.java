/*
 * Supplies the rows of a collection widget that lists one checklist's items. onDataSetChanged
 * reads the checklist id from the intent given at construction, looks the checklist up through
 * WidgetDataManager and replaces the cached items list. getCount and getViewAt read only that
 * cache, so until the host calls onDataSetChanged they see the empty list set by the constructor.
 * Each row shows the item text, a checked or unchecked checkbox image, and a text colour chosen
 * from completion state and night mode; each row's id is its position.
 */
package com.pelvono.list.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pelvono.list.R;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChecklistDetailRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    @NotNull
    public final Context context;

    @NotNull
    public final Intent intent;

    /**
     * Last checklist id read from the intent; a refresh that finds no id leaves it unchanged.
     */
    @Nullable
    public String checklistId;

    /**
     * Replaced as a whole on every refresh, never edited in place; an absent id or an unknown
     * checklist both leave it empty.
     */
    @NotNull
    public List<WidgetDataManager.ChecklistItem> items;

    public ChecklistDetailRemoteViewsFactory(@NotNull Context context, @NotNull Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        this.context = context;
        this.intent = intent;
        this.items = CollectionsKt.emptyList();
    }

    @java.lang.Override
    public void onCreate() {
        System.out.println("DEBUG: ChecklistDetailRemoteViewsFactory - onCreate被调用");
    }

    @java.lang.Override
    public void onDataSetChanged() {
        List<WidgetDataManager.ChecklistItem> loadedItems;
        System.out.println("DEBUG: ChecklistDetailWidgetService - onDataSetChanged被调用");
        // Read only for logging; -1 when the intent carries no widget id.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        String checklistId = intent.getStringExtra("checklist_id");
        System.out.println("DEBUG: ChecklistDetailWidgetService - WidgetId: " + widgetId + ", ChecklistId: " + checklistId);
        if (checklistId != null) {
            this.checklistId = checklistId;
            WidgetDataManager dataManager = WidgetDataManager.INSTANCE;
            WidgetDataManager.Checklist checklist = dataManager.findChecklist(context, checklistId);
            List<WidgetDataManager.ChecklistItem> checklistItems;
            // A checklist that can't be found, or that has no item list, yields an empty list so
            // the widget shows no rows rather than failing.
            if (checklist != null && (checklistItems = checklist.getItems()) != null) {
                loadedItems = checklistItems;
            } else {
                loadedItems = CollectionsKt.emptyList();
            }
            this.items = loadedItems;
            System.out.println("DEBUG: ChecklistDetailWidgetService - 清单项数: " + loadedItems.size());
            int counter = 0;
            Iterator itemIterator = this.items.iterator();
            while (itemIterator.hasNext()) {
                Object element = itemIterator.next();
                int index = counter++;
                // Guards the int counter against wrapping negative past Integer.MAX_VALUE items
                // before it is used as an index in the log line.
                if (index < 0) CollectionsKt.throwIndexOverflow();
                WidgetDataManager.ChecklistItem item = (WidgetDataManager.ChecklistItem) element;
                System.out.println("DEBUG: ChecklistDetailWidgetService - 清单项" + index + ": '" + item.getText() + "' (完成: " + item.isCompleted() + ")");
            }
        } else {
            this.items = CollectionsKt.emptyList();
            System.out.println("DEBUG: ChecklistDetailWidgetService - 没有清单ID，清单项列表为空");
        }
    }

    @java.lang.Override
    public void onDestroy() {
    }

    @java.lang.Override
    public int getCount() {
        return this.items.size();
    }

    @NotNull
    @java.lang.Override
    public RemoteViews getViewAt(int position) {
        String textColor;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.checklist_detail_widget_item);

        // A position at or past the cached size, possible if the list shrank since the host last
        // counted, returns the inflated row with no content set.
        if (position < this.items.size()) {
            WidgetDataManager.ChecklistItem item = this.items.get(position);

            String itemText = item.getText();
            // Empty text is replaced with a fixed placeholder so the row is not blank.
            if (itemText.length() == 0) {
                itemText = "空项目";
            }
            views.setTextViewText(R.id.checklist_item_text, itemText);

            if (item.isCompleted()) {
                views.setImageViewResource(R.id.checklist_item_checkbox, R.drawable.ic_checkbox_checked);
            } else {
                views.setImageViewResource(R.id.checklist_item_checkbox, R.drawable.ic_checkbox_unchecked);
            }

            int nightModeFlags;
            boolean isCompleted = item.isCompleted();
            // In both themes completed items get a more muted colour than pending ones; any
            // failure reading the configuration falls back to the day colour.
            if (isCompleted) {
                try {
                    // Masking keeps only the night bits of uiMode, so for example uiMode 0x21
                    // gives 0x20, which equals UI_MODE_NIGHT_YES and selects the dark-theme
                    // colour.
                    nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                    textColor = nightModeFlags == Configuration.UI_MODE_NIGHT_YES ? "#99FFFFFF" : "#999999";
                } catch (Exception e) {
                    textColor = "#999999";
                }

                try {
                    // The colour is applied by calling setTextColor on the TextView by name; a
                    // failure is swallowed, leaving the layout's own colour.
                    views.setInt(R.id.checklist_item_text, "setTextColor", Color.parseColor(textColor));
                } catch (Exception e) {
                }
            } else {
                try {
                    nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                    textColor = nightModeFlags == Configuration.UI_MODE_NIGHT_YES ? "#DDFFFFFF" : "#333333";
                } catch (Exception e) {
                    textColor = "#333333";
                }

                try {
                    views.setInt(R.id.checklist_item_text, "setTextColor", Color.parseColor(textColor));
                } catch (Exception e) {
                }
            }

            System.out.println("DEBUG: ChecklistDetailWidgetService - 显示清单项 '" + item.getText() + "'，完成: " + item.isCompleted());
        }

        return views;
    }

    @Nullable
    @java.lang.Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading row.
        return null;
    }

    @java.lang.Override
    public int getViewTypeCount() {
        return 1;
    }

    @java.lang.Override
    public long getItemId(int position) {
        // Each id is the row position, so row 3 always has id 3 whatever item it shows.
        return position;
    }

    @java.lang.Override
    public boolean hasStableIds() {
        return true;
    }
}
