/*
 * Removes oversized string entries from the FlutterSharedPreferences file by checking a fixed list
 * of keys, each in three spellings, and dropping any value longer than maxLength. Removals are
 * collected in one editor and applied only if at least one key was removed. Any exception, such as
 * getString meeting a non-string value, is logged, and because apply comes after the loop, the
 * removals queued before that failure are discarded.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.jetbrains.annotations.NotNull;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.JvmStatic;
import kotlin.jvm.internal.Intrinsics;

public final class WidgetPrefsTrimmer {
  @NotNull
  public static final String tag = "WidgetLargePrefsTrim";
  @NotNull
  public static final String prefsName = "FlutterSharedPreferences";
  public static final int maxLength = 1_000_000;
  @NotNull
  public static final WidgetPrefsTrimmer instance = new WidgetPrefsTrimmer();
  @NotNull
  public static final List<String> keys = CollectionsKt.listOf(new String[]{"flutter.widget_events", "widget_events", "events", "flutter.widget_goals", "widget_goals", "goals", "flutter.widget_checklists", "widget_checklists", "checklists", "flutter.widget_countdown_goals", "widget_countdown_goals", "countdown_goals", "flutter.widget_checklist_details", "widget_checklist_details", "checklist_details"});

  @JvmStatic
  public static final void trimOversizedPrefs(@NotNull Context context) {
    Intrinsics.checkNotNullParameter(context, "context");

    try {
      SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      boolean changed = false;

      for(String key : keys) {
        if (prefs.contains(key)) {
          String value = prefs.getString(key, null);
          // Length is counted in chars, so a value of exactly 1,000,000 is kept; a null value is
          // skipped.
          if (value != null && value.length() > maxLength) {
            editor.remove(key);
            Log.w(tag, "Removed oversized widget pref: " + key + ", len=" + value.length());
            changed = true;
          }
        }
      }

      if (changed) {
        editor.apply();
        Log.w(tag, "Oversized widget prefs cleared to avoid OOM; open app to resync widgets");
      }
    } catch (Exception e) {
      Log.w(tag, "trim failed: " + e.getMessage());
    }
  }
}
