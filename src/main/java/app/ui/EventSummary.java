/*
 * Holds one event's display data as an immutable value: id, title, emoji, colour hex string,
 * record count and an optional last record time. Equality and hashing cover all six fields, so two
 * summaries of the same event with different counts are unequal. Each field has two getters that
 * return the same value, getX and getEventX, and the adapter reads the getEventX ones. Because
 * every field is final, copy builds a new instance instead of changing one.
 */
package app.ui;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EventSummary {

    /**
     * Serves as the selection key in the adapter's id set.
     */
    @NotNull
    public final String id;

    @NotNull
    public final String title;

    @NotNull
    public final String emoji;

    /**
     * Passed to Color.parseColor by the adapter; a string it rejects leaves the badge background
     * unchanged.
     */
    @NotNull
    public final String colorHex;

    /**
     * Shown by the adapter as a plain number.
     */
    public final int recordCount;

    /**
     * May be null; the adapter also treats an empty string or the text "null" as absent.
     */
    @Nullable
    public final String lastRecordTime;

    /**
     * The four String parameters throw on null; recordCount and lastRecordTime are taken
     * unchecked.
     */
    public EventSummary(@NotNull String id, @NotNull String title, @NotNull String emoji, @NotNull String colorHex, int recordCount, @Nullable String lastRecordTime) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(emoji, "emoji");
        Intrinsics.checkNotNullParameter(colorHex, "colorHex");
        this.id = id;
        this.title = title;
        this.emoji = emoji;
        this.colorHex = colorHex;
        this.recordCount = recordCount;
        this.lastRecordTime = lastRecordTime;
    }

    // Copy that takes the current value for every field whose bit is set in mask
    public static EventSummary copy$default(EventSummary eventSummary, String id, String title, String emoji, String colorHex, int recordCount, String lastRecordTime, int mask, Object unused) {
        // With mask 0x21, id and lastRecordTime come from eventSummary and the other four fields
        // come from the arguments.
        return eventSummary.copy((mask & 1) != 0 ? eventSummary.id : id, (mask & 2) != 0 ? eventSummary.title : title, (mask & 4) != 0 ? eventSummary.emoji : emoji,
                (mask & 8) != 0 ? eventSummary.colorHex : colorHex, (mask & 0x10) != 0 ? eventSummary.recordCount : recordCount, (mask & 0x20) != 0 ? eventSummary.lastRecordTime : lastRecordTime);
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

    public final int getRecordCount() {
        return this.recordCount;
    }

    @Override // java.lang.Object
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EventSummary)) {
            return false;
        }
        EventSummary eventSummary = (EventSummary) obj;
        // Fields are compared in declaration order, and the first difference ends the check.
        if (!Intrinsics.areEqual(this.id, eventSummary.id) || !Intrinsics.areEqual(this.title, eventSummary.title) || !Intrinsics.areEqual(this.emoji, eventSummary.emoji) || !Intrinsics.areEqual(this.colorHex, eventSummary.colorHex) || this.recordCount != eventSummary.recordCount) {
            return false;
        }
        return Intrinsics.areEqual(this.lastRecordTime, eventSummary.lastRecordTime);
    }

    @Nullable
    public final String getLastRecordTime() {
        return this.lastRecordTime;
    }

    @NotNull
    public final EventSummary copy(@NotNull String id, @NotNull String title, @NotNull String emoji, @NotNull String colorHex, int recordCount, @Nullable String lastRecordTime) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(emoji, "emoji");
        Intrinsics.checkNotNullParameter(colorHex, "colorHex");
        // Runs the same null checks as the constructor before building the new instance.
        return new EventSummary(id, title, emoji, colorHex, recordCount, lastRecordTime);
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Mixes the fields with the usual 31 multiplier, wrapping on int overflow. A null
        // lastRecordTime adds 0, consistent with equals treating two nulls as equal.
        int hashCode = ((((((((this.id.hashCode() * 31) + this.title.hashCode()) * 31) + this.emoji.hashCode()) * 31) + this.colorHex.hashCode()) * 31) + this.recordCount) * 31;
        String lastRecordTime = this.lastRecordTime;
        return hashCode + (lastRecordTime == null ? 0 : lastRecordTime.hashCode());
    }

    @NotNull
    public final String getEventColorHex() {
        return this.colorHex;
    }

    @NotNull
    public final String getEventEmoji() {
        return this.emoji;
    }

    @NotNull
    public final String getEventId() {
        return this.id;
    }

    @Nullable
    public final String getEventLastRecordTime() {
        return this.lastRecordTime;
    }

    public final int getEventRecordCount() {
        return this.recordCount;
    }

    @NotNull
    public final String getEventTitle() {
        return this.title;
    }

    @Override // java.lang.Object
    @NotNull
    public String toString() {
        // Lists all six fields under their declared names.
        return "EventSummary(id=" + this.id + ", title=" + this.title + ", emoji=" + this.emoji + ", colorHex=" + this.colorHex + ", recordCount=" + this.recordCount + ", lastRecordTime=" + this.lastRecordTime + ")";
    }

    // Constructor used when lastRecordTime is left at its default (bit 0x20 of mask set)
    public EventSummary(String id, String title, String emoji, String colorHex, int recordCount, String lastRecordTime, int mask, DefaultConstructorMarker marker) {
        // Only bit 0x20 is read: when it is set, lastRecordTime becomes null whatever was passed,
        // and every other field is taken from the arguments.
        this(id, title, emoji, colorHex, recordCount, (mask & 0x20) != 0 ? null : lastRecordTime);
    }
}
