/*
 * Immutable value holding an id, a title and a countdown goal, shaped like a Kotlin data class.
 * The constructor and copy reject null arguments through Intrinsics checks. component1 to
 * component3 return the fields in constructor order for destructuring, and equals, hashCode and
 * toString each use all three fields.
 */
package com.pelvono.list.widget;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CountdownSummary {
   @NotNull
   public final String id;
   @NotNull
   public final String title;
   @NotNull
   public final WidgetDataManager.CountdownItem goal;

   public CountdownSummary(@NotNull String id, @NotNull String title, @NotNull WidgetDataManager.CountdownItem goal) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(title, "title");
      Intrinsics.checkNotNullParameter(goal, "goal");
      this.id = id;
      this.title = title;
      this.goal = goal;
   }

   @NotNull
   public final String component1() {
      return this.id;
   }

   @NotNull
   public final String component2() {
      return this.title;
   }

   @NotNull
   public final WidgetDataManager.CountdownItem component3() {
      return this.goal;
   }

   @NotNull
   public final CountdownSummary copy(@NotNull String id, @NotNull String title, @NotNull WidgetDataManager.CountdownItem goal) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(title, "title");
      Intrinsics.checkNotNullParameter(goal, "goal");
      return new CountdownSummary(id, title, goal);
   }

   /**
    * Each mask bit marks an argument to be replaced by this summary's field: 1 for id, 2 for
    * title, 4 for goal. For example mask 6 keeps the given id but takes title and goal from
    * summary; the last parameter is ignored.
    */
   public static CountdownSummary copy$default(CountdownSummary summary, String id, String title, WidgetDataManager.CountdownItem goal, int mask, Object unused) {
      if ((mask & 1) != 0) {
         id = summary.id;
      }

      if ((mask & 2) != 0) {
         title = summary.title;
      }

      if ((mask & 4) != 0) {
         goal = summary.goal;
      }

      return summary.copy(id, title, goal);
   }

   @java.lang.Override
   @NotNull
   public java.lang.String toString() {
      return "CountdownSummary(id=" + this.id + ", title=" + this.title + ", goal=" + this.goal + ")";
   }

   @NotNull
   public final WidgetDataManager.CountdownItem getGoal() {
      return this.goal;
   }

   @NotNull
   public final String getId() {
      return this.id;
   }

   @NotNull
   public final String getTitle() {
      return this.title;
   }

   @java.lang.Override
   public boolean equals(@Nullable java.lang.Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CountdownSummary)) {
         return false;
      } else {
         CountdownSummary summary = (CountdownSummary)other;
         // Fields are compared in order with null-tolerant equality, returning false at the first
         // mismatch.
         if (!Intrinsics.areEqual(this.id, summary.id)) {
            return false;
         } else if (!Intrinsics.areEqual(this.title, summary.title)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.goal, summary.goal);
         }
      }
   }

   @java.lang.Override
   public int hashCode() {
      // Folds the three field hashes with multiplier 31 over the same fields that equals checks,
      // so equal summaries always hash equal.
      int result = this.id.hashCode();
      result = result * 31 + this.title.hashCode();
      return result * 31 + this.goal.hashCode();
   }
}
