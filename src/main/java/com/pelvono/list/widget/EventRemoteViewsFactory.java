/*
 * Supplies the rows of a widget list of events. onDataSetChanged reads the widget id from the
 * intent, caches whether night mode is on, and asks WidgetDataManager for that widget's selected
 * event ids and for all events. With a selection it shows the matching events in selection order;
 * otherwise it shows every event. getViewAt fills each row with emoji, name and an info line from
 * describeEvent, and paints a faint rounded square behind the emoji through setRoundedBackground
 * and createRoundedBitmap, picking text colours from the cached night-mode flag.
 */
package com.pelvono.list.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pelvono.list.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EventRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    @NotNull
    public final Context context;

    @NotNull
    public final Intent intent;

    @NotNull
    public List<WidgetDataManager.EventItem> items;

    /**
     * Holds -1 until the first refresh, and stays -1 if the intent carries no widget id.
     */
    public int appWidgetId;

    /**
     * Read by getViewAt, so row colours follow the configuration seen at the last refresh rather
     * than any later theme switch.
     */
    public boolean nightMode;

    public EventRemoteViewsFactory(@NotNull Context context, @NotNull Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        this.context = context;
        this.intent = intent;
        this.items = CollectionsKt.emptyList();
        this.appWidgetId = -1;
    }

    @java.lang.Override
    public void onCreate() {
        Log.d("EventWidgetService", "EventRemoteViewsFactory - onCreate被调用");
    }

    @java.lang.Override
    public void onDataSetChanged() {
        Log.d("EventWidgetService", "EventWidgetService - onDataSetChanged被调用");
        this.appWidgetId = this.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        Log.d("EventWidgetService", "EventWidgetService - WidgetId: " + this.appWidgetId);

        try {
            int nightModeFlags = this.context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            this.nightMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        } catch (Exception e) {
            // Any failure reading the configuration falls back to day mode.
            this.nightMode = false;
        }

        WidgetDataManager dataManager = WidgetDataManager.INSTANCE;
        List selectedIds = dataManager.getSelectedEventIds(this.context, this.appWidgetId);
        List allEvents = dataManager.getAllEvents(this.context);
        Log.d("EventWidgetService", "选中的记事IDs: " + selectedIds);
        Log.d("EventWidgetService", "所有记事数量: " + allEvents.size());
        List result;
        if (!selectedIds.isEmpty()) {
            // Keep the selected order, skipping ids that no longer match an event
            List<WidgetDataManager.EventItem> selectedEvents = new ArrayList<>();
            Iterator idIterator = selectedIds.iterator();

            while(idIterator.hasNext()) {
                String eventId = (String)idIterator.next();
                // Linear scan for the first event whose id matches, so the cost grows with
                // selections times events, and an id selected twice adds its event twice.
                Iterator eventIterator = allEvents.iterator();

                Object found;
                while(true) {
                    if (eventIterator.hasNext()) {
                        found = eventIterator.next();
                        WidgetDataManager.EventItem candidate = (WidgetDataManager.EventItem)found;
                        if (!Intrinsics.areEqual(candidate.getId(), eventId)) {
                            continue;
                        }
                    } else {
                        // No match ends the scan with null, and that id is then skipped.
                        found = null;
                    }
                    break;
                }

                WidgetDataManager.EventItem event = (WidgetDataManager.EventItem)found;
                if (event != null) {
                    selectedEvents.add(event);
                }
            }

            result = selectedEvents;
        } else {
            // An empty selection shows every event in the order WidgetDataManager returns them.
            result = allEvents;
        }

        this.items = result;
        Log.d("EventWidgetService", "最终显示的记事数量: " + result.size());
    }

    @java.lang.Override
    public void onDestroy() {
    }

    @java.lang.Override
    public int getCount() {
        return this.items.size();
    }

    @java.lang.Override
    @NotNull
    public RemoteViews getViewAt(int position) {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.event_item_layout);
        // A position at or past the cached size returns the inflated row with nothing filled in.
        if (position < this.items.size()) {
            WidgetDataManager.EventItem event = this.items.get(position);
            views.setTextViewText(R.id.event_item_emoji, event.getEmoji());
            views.setTextViewText(R.id.event_item_name, event.getName());
            views.setTextViewText(R.id.event_item_info, this.describeEvent(event));
            int emojiBgColor = 0;
            // Events set to use the theme colour take the widget theme colour in place of their own
            // colour string.
            if (event.getUseThemeColor()) {
                emojiBgColor = EventWidgetProvider.Companion.getThemeColor(this.context, this.nightMode);
            } else {
                emojiBgColor = Color.parseColor(event.getColorHex());
            }

            // Keeps the hue but sets alpha to 22 of 255, about 9% opacity; for example 0xFF3366CC
            // becomes 0x163366CC.
            int r = Color.red(emojiBgColor);
            int g = Color.green(emojiBgColor);
            int b = Color.blue(emojiBgColor);
            int alphaColor = Color.argb(22, r, g, b);
            this.setRoundedBackground(this.context, views, R.id.event_item_emoji_bg, alphaColor, 8.0F);
            // Name and info text colours switch on the cached night-mode flag, with the info line
            // lower in contrast than the name in both themes.
            String contentTextColor = this.nightMode ? "#DDFFFFFF" : "#333333";
            views.setInt(R.id.event_item_name, "setTextColor", Color.parseColor(contentTextColor));
            String infoTextColor = this.nightMode ? "#99FFFFFF" : "#666666";
            views.setInt(R.id.event_item_info, "setTextColor", Color.parseColor(infoTextColor));
            Log.d("EventWidgetService", "显示记事 '" + event.getName() + "', 记录数=" + event.getRecordCount());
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
        return position;
    }

    @java.lang.Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Draws a rounded rectangle covering the whole bitmap in the given colour; ARGB_8888 keeps the
     * colour's alpha, and width, height and radius are in pixels.
     */
    public final Bitmap createRoundedBitmap(int width, int height, int color, float cornerRadius) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color));
        float left = 0.0F;
        float top = 0.0F;
        float right = (float)width;
        float bottom = (float)height;
        canvas.drawRoundRect(new RectF(left, top, right, bottom), cornerRadius, cornerRadius, paint);
        return bitmap;
    }

    public final void setRoundedBackground(Context context, RemoteViews views, int viewId, int color, float cornerRadius) {
        try {
            float density = context.getResources().getDisplayMetrics().density;
            // The square is 40 dp converted to pixels and truncated, with the radius scaled the
            // same way: at density 2.625 that gives 105 px and a radius of 21 px.
            int size = (int)(40 * density);
            Bitmap bitmap = this.createRoundedBitmap(size, size, color, cornerRadius * density);

            // Falls back in order: the bitmap, then on Android 12 and later a drawable set
            // reflectively, then a flat background colour that loses the rounded corners.
            try {
                views.setImageViewBitmap(viewId, bitmap);
                return;
            } catch (Exception e) {
                Log.w("EventWidgetService", "setImageViewBitmap 失败: " + e.getMessage());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // setDrawable is looked up reflectively since it is not in every SDK stub
                    try {
                        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                        Method method = RemoteViews.class.getMethod("setDrawable", Integer.TYPE, Drawable.class);
                        method.invoke(views, viewId, drawable);
                        return;
                    } catch (Exception reflectionError) {
                        Log.w("EventWidgetService", "setDrawable 方法调用失败: " + reflectionError.getMessage());
                    }
                }

                views.setInt(viewId, "setBackgroundColor", color);
            }
        } catch (Exception e) {
            // Reached if building the bitmap fails, for example while reading display metrics; the
            // flat colour is tried next, and its failure is only logged.
            Log.e("EventWidgetService", "设置背景完全失败: " + e.getMessage(), e);

            try {
                views.setInt(viewId, "setBackgroundColor", color);
            } catch (Exception fallbackError) {
                Log.e("EventWidgetService", "设置纯色背景也失败");
            }
        }
    }

    /**
     * Builds the info line from the record count, appending the relative last-record time only
     * when that time is non-null, non-empty and not the literal text "null", and
     * formatRelativeTime returns a value; otherwise the count text alone is returned.
     */
    public final String describeEvent(WidgetDataManager.EventItem event) {
        String baseInfo = "记录 " + event.getRecordCount() + " 次";
        String lastTime = event.getLastRecordTime();
        if (lastTime == null || lastTime.length() <= 0 || Intrinsics.areEqual(lastTime, "null")) {
            return baseInfo;
        } else {
            String formattedTime = EventWidgetProvider.Companion.formatRelativeTime(lastTime);
            return formattedTime != null ? baseInfo + " • 上次：" + formattedTime : baseInfo;
        }
    }
}
