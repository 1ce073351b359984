/*
 * Immutable value holder pairing a goal id and display title with its WidgetGoal, used as one row
 * of the goal progress list. Equality and hashing cover all three fields. copy and copy$default
 * build changed instances without altering the original. getKey, getLabel and getWidgetGoal return
 * the same fields as getGoalId, getTitle and getGoal; the adapter reads only the first three, and
 * getKey is the key for its selection and color maps.
 */
package app.ui;

import com.pelvono.list.widget.WidgetGoal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class GoalProgressSummary {
    @NotNull
    public final String goalId;
    @NotNull
    public final String title;
    @NotNull
    public final WidgetGoal goal;

    public GoalProgressSummary(@NotNull String goalId, @NotNull String title, @NotNull WidgetGoal goal) {
        Intrinsics.checkNotNullParameter(goalId, "");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(goal, "goal");
        this.goalId = goalId;
        this.title = title;
        this.goal = goal;
    }

    @NotNull
    public final String getGoalId() {
        return goalId;
    }

    @NotNull
    public final String getTitle() {
        return title;
    }

    @NotNull
    public final WidgetGoal getGoal() {
        return goal;
    }

    @NotNull
    public final GoalProgressSummary copy(@NotNull String goalId, @NotNull String title, @NotNull WidgetGoal goal) {
        Intrinsics.checkNotNullParameter(goalId, "");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(goal, "goal");
        return new GoalProgressSummary(goalId, title, goal);
    }

    /**
     * Each bit of mask marks a parameter to be taken from the instance: 1 for goalId, 2 for title,
     * 4 for goal. For example, mask 5 keeps goalId and goal and takes the passed title.
     */
    public static GoalProgressSummary copy$default(GoalProgressSummary instance, String goalId, String title, WidgetGoal goal, int mask, Object unused) {
        return instance.copy((mask & 1) != 0 ? instance.goalId : goalId, (mask & 2) != 0 ? instance.title : title, (mask & 4) != 0 ? instance.goal : goal);
    }

    @NotNull
    public String toString() {
        return "GoalProgressSummary(id=" + goalId + ", title=" + title + ", goal=" + goal + ")";
    }

    public int hashCode() {
        // Combines the three field hashes as (h(goalId) * 31 + h(title)) * 31 + h(goal), using the
        // same fields as equals so that equal summaries hash alike.
        return (goalId.hashCode() * 31 + title.hashCode()) * 31 + goal.hashCode();
    }

    public boolean equals(@Nullable Object other) {
        if (this == other) return true;
        if (!(other instanceof GoalProgressSummary)) return false;
        GoalProgressSummary o = (GoalProgressSummary) other;
        // areEqual compares with equals, so goals count as equal only if WidgetGoal's own equals
        // says so.
        if (!Intrinsics.areEqual(goalId, o.goalId)) return false;
        if (!Intrinsics.areEqual(title, o.title)) return false;
        if (!Intrinsics.areEqual(goal, o.goal)) return false;
        return true;
    }

    @NotNull
    public final WidgetGoal getWidgetGoal() {
        return this.goal;
    }

    @NotNull
    public final String getKey() {
        // This id is the key the adapter uses for selection and color overrides, so two summaries
        // with the same goalId share both.
        return this.goalId;
    }

    @NotNull
    public final String getLabel() {
        return this.title;
    }
}
