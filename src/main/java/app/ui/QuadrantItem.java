package app.ui;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QuadrantItem {

    @NotNull
    public final String text;
    /**
     * Not range-checked here; QuadrantRemoteViewsFactory clamps both levels to 1 or 2 before
     * building items.
     */
    public final int importance;
    public final int urgency;

    public QuadrantItem(@NotNull String text, int importance, int urgency) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
        this.importance = importance;
        this.urgency = urgency;
    }

    // Copy that takes the current value for every field whose bit is set in mask
    public static QuadrantItem copy$default(QuadrantItem quadrantItem, String text, int importance, int urgency, int mask, Object unused) {
        // With mask 6, importance and urgency are kept and only text comes from the argument.
        return quadrantItem.copy((mask & 1) != 0 ? quadrantItem.text : text, (mask & 2) != 0 ? quadrantItem.importance : importance, (mask & 4) != 0 ? quadrantItem.urgency : urgency);
    }

    @NotNull
    public final String getText() {
        return this.text;
    }

    public final int getImportance() {
        return this.importance;
    }

    public final int getUrgency() {
        return this.urgency;
    }

    @NotNull
    public final QuadrantItem copy(@NotNull String text, int importance, int urgency) {
        Intrinsics.checkNotNullParameter(text, "text");
        return new QuadrantItem(text, importance, urgency);
    }

    @Override // java.lang.Object
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QuadrantItem)) {
            return false;
        }
        QuadrantItem quadrantItem = (QuadrantItem) obj;
        // Text is compared first, then importance, then urgency.
        if (!Intrinsics.areEqual(this.text, quadrantItem.text) || this.importance != quadrantItem.importance) {
            return false;
        }
        return this.urgency == quadrantItem.urgency;
    }

    public final int getImportanceLevel() {
        return this.importance;
    }

    @NotNull
    public final String getDisplayText() {
        return this.text;
    }

    public final int getUrgencyLevel() {
        return this.urgency;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Combines the three fields with the 31 multiplier, matching the fields that equals
        // compares.
        return (((this.text.hashCode() * 31) + this.importance) * 31) + this.urgency;
    }

    @Override // java.lang.Object
    @NotNull
    public String toString() {
        // Labels the output "Item" with short field names rather than the class and field names.
        return "Item(text=" + this.text + ", imp=" + this.importance + ", urg=" + this.urgency + ")";
    }
}
