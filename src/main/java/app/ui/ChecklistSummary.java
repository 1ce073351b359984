/*
 * Holds one checklist's id, title, done count and total count as an immutable value with
 * field-by-field equality. Each field has two getters that return the same value. copy builds a
 * new instance, and copy$default first fills, from the source instance, the arguments picked by a
 * bit mask, then delegates to copy.
 */
package app.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class ChecklistSummary {
  @NotNull
  public final String id;
  @NotNull
  public final String title;
  /**
   * Nothing ties done to total or keeps either one non-negative; callers get the numbers exactly
   * as they were passed.
   */
  public final int done;
  public final int total;

  public ChecklistSummary(@NotNull String id, @NotNull String title, int done, int total) {
    Intrinsics.checkNotNullParameter(id, "id");
    Intrinsics.checkNotNullParameter(title, "title");
    this.id = id;
    this.title = title;
    this.done = done;
    this.total = total;
  }

  @NotNull
  public final String getSummaryId() {
    return this.id;
  }

  @NotNull
  public final String getLabel() {
    return this.title;
  }

  @NotNull
  public final String getId() {
    return this.id;
  }

  @NotNull
  public final String getTitle() {
    return this.title;
  }

  public final int getDoneCount() {
    return this.done;
  }

  public final int getDone() {
    return this.done;
  }

  public final int getTotalCount() {
    return this.total;
  }

  public final int getTotal() {
    return this.total;
  }

  @NotNull
  public final ChecklistSummary copy(@NotNull String id, @NotNull String title, int done, int total) {
    Intrinsics.checkNotNullParameter(id, "id");
    Intrinsics.checkNotNullParameter(title, "title");
    return new ChecklistSummary(id, title, done, total);
  }

  // Bits in mask select which fields are taken from the source instance.
  public static ChecklistSummary copy$default(ChecklistSummary summary, String id, String title, int done, int total, int mask, Object unused) {
    // Bit 1 is id, 2 is title, 4 is done and 8 is total; for mask 13 (1+4+8) only the passed title
    // is used and the other three come from summary.
    if ((mask & 1) != 0) {
      id = summary.id;
    }

    if ((mask & 2) != 0) {
      title = summary.title;
    }

    if ((mask & 4) != 0) {
      done = summary.done;
    }

    if ((mask & 8) != 0) {
      total = summary.total;
    }

    return summary.copy(id, title, done, total);
  }

  @Override
  @NotNull
  public String toString() {
    return "ChecklistSummary(id=" + this.id + ", title=" + this.title + ", done=" + this.done + ", total=" + this.total + ")";
  }

  @Override
  public int hashCode() {
    // Combines all four fields with multiplier 31 in declaration order, the same fields equals
    // compares, so equal summaries hash alike.
    int result = this.id.hashCode();
    result = (result * 31 + this.title.hashCode()) * 31 + this.done;
    return result * 31 + this.total;
  }

  @Override
  public boolean equals(@Nullable Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof ChecklistSummary)) {
      return false;
    } else {
      ChecklistSummary that = (ChecklistSummary) other;
      // Fields are compared in declaration order and the first difference returns false.
      if (!Intrinsics.areEqual(this.id, that.id)) {
        return false;
      } else if (!Intrinsics.areEqual(this.title, that.title)) {
        return false;
      } else if (this.done != that.done) {
        return false;
      } else {
        return this.total == that.total;
      }
    }
  }
}
