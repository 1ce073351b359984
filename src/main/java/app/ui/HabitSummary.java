/*
 * Immutable value holding a habit's id, title, emoji and colour hex, each checked non-null on
 * construction. equals and hashCode cover all four fields, so two summaries that differ only in
 * colour are unequal. copy and copyWithDefaults build altered instances instead of changing one,
 * and the getHabit* and getIconEmoji methods return the same fields as the plain getters.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HabitSummary {
    @NotNull
    public final String id;
    @NotNull
    public final String title;
    @NotNull
    public final String emoji;
    @NotNull
    public final String colorHex;

    public HabitSummary(@NotNull String id, @NotNull String title, @NotNull String emoji, @NotNull String colorHex) {
        super();
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(emoji, "emoji");
        Intrinsics.checkNotNullParameter(colorHex, "colorHex");
        this.id = id;
        this.title = title;
        this.emoji = emoji;
        this.colorHex = colorHex;
    }

    /**
     * Each set bit of mask keeps the habit's own field and each clear bit takes the argument: bit
     * 1 id, 2 title, 4 emoji, 8 colorHex. Mask 7 takes only colorHex from the argument; mask 15
     * copies habit unchanged. A clear bit with a null argument makes copy throw.
     */
    public static HabitSummary copyWithDefaults(HabitSummary habit, String id, String title, String emoji,
            String colorHex, int mask, Object marker) {
        return habit.copy((mask & 1) != 0 ? habit.id : id, (mask & 2) != 0 ? habit.title : title, (mask & 4) != 0 ? habit.emoji
                : emoji, (mask & 8) != 0 ? habit.colorHex : colorHex);
    }

    @NotNull
    public final String getId() {
        return this.id;
    }

    @NotNull
    public final String getTitle() {
        return this.title;
    }

    @NotNull
    public final String getEmoji() {
        return this.emoji;
    }

    @NotNull
    public final String getColorHex() {
        return this.colorHex;
    }

    @NotNull
    public final HabitSummary copy(@NotNull String id, @NotNull String title, @NotNull String emoji, @NotNull String colorHex) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(emoji, "emoji");
        Intrinsics.checkNotNullParameter(colorHex, "colorHex");
        return new HabitSummary(id, title, emoji, colorHex);
    }

    public String toString() {
        return "HabitSummary(id=" + this.id + ", title=" + this.title + ", emoji=" + this.emoji + ", colorHex="
                + this.colorHex + ")";
    }

    public int hashCode() {
        // The 31-multiplier chain runs over the same four fields that equals compares, so equal
        // summaries always hash equally.
        int result = this.id.hashCode();
        result = result * 31 + this.title.hashCode();
        result = result * 31 + this.emoji.hashCode();
        result = result * 31 + this.colorHex.hashCode();
        return result;
    }

    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof HabitSummary)) {
            return false;
        } else {
            HabitSummary that = (HabitSummary) other;
            if (!Intrinsics.areEqual(this.id, that.id)) {
                return false;
            } else if (!Intrinsics.areEqual(this.title, that.title)) {
                return false;
            } else if (!Intrinsics.areEqual(this.emoji, that.emoji)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.colorHex, that.colorHex);
            }
        }
    }

    /**
     * getHabitColor, getIconEmoji, getHabitId and getHabitTitle return colorHex, emoji, id and
     * title, the names HabitGridMultiChoiceAdapter reads.
     */
    @NotNull
    public final String getHabitColor() {
        return this.colorHex;
    }

    @NotNull
    public final String getIconEmoji() {
        return this.emoji;
    }

    @NotNull
    public final String getHabitId() {
        return this.id;
    }

    @NotNull
    public final String getHabitTitle() {
        return this.title;
    }
}
