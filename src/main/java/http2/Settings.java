/*
 * Stores up to ten numbered setting values together with a bit mask of which ids have been
 * assigned, so an unset id can be told apart from one set to zero. Values are written through set,
 * combined with merge, and read through getters that fall back to a default when the id's bit is
 * clear.
 */
package http2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Settings {
    public static final SettingsCompanion COMPANION = new SettingsCompanion(null);

    /**
     * Initial window size returned when none has been set.
     */
    public static final int DEFAULT_INITIAL_WINDOW_SIZE = 65535;

    /** Bit set of the ids that have a value assigned. */
    public int flags;
    /**
     * Indexed by setting id; an entry is meaningful only when its bit is set in flags.
     */
    public final int[] values = new int[10];

    public final int getValue(int id) {
        return values[id];
    }

    public final int size() {
        // Counts assigned ids, not non-zero values; set(3, 0) still adds one.
        return Integer.bitCount(flags);
    }

    public final boolean isSet(int id) {
        return ((1 << id) & flags) != 0;
    }

    public final void merge(Settings other) {
        Intrinsics.checkNotNullParameter(other, "other");

        // Only ids assigned in other overwrite this object; ids unset there keep their current
        // values here.
        for (int i = 0; i < 10; i++) {
            if (other.isSet(i)) {
                set(i, other.getValue(i));
            }
        }
    }

    public final Settings set(int id, int value) {
        // Ids outside 0..9 are ignored silently, leaving both flags and values unchanged.
        if (id >= 0 && id < values.length) {
            flags |= 1 << id;
            values[id] = value;
        }
        return this;
    }

    public final int getHeaderTableSize() {
        // Mask 2 is bit 1, matching values[1]; after set(1, 4096) this returns 4096, and with bit
        // 1 clear it returns -1.
        return ((flags & 2) != 0 ? values[1] : -1);
    }

    public final int getInitialWindowSize() {
        return ((flags & 128) != 0 ? values[7] : DEFAULT_INITIAL_WINDOW_SIZE);
    }

    public final int getMaxConcurrentStreams() {
        // Mask 16 is bit 4; with no value set, concurrency is treated as unlimited.
        return ((flags & 16) != 0 ? values[4] : Integer.MAX_VALUE);
    }

    public final int getMaxFrameSize(int defaultValue) {
        return ((flags & 32) != 0 ? values[5] : defaultValue);
    }

    public static final class SettingsCompanion {

        public SettingsCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public SettingsCompanion() {
        }
    }
}
