/*
 * Stores up to ten HTTP/2 settings by ID in a fixed array, with a bitmask marking which IDs were
 * received. Each typed getter checks the bit and substitutes its own fallback when it is unset.
 * merge() copies only the marked entries of another instance through set().
 */
package app.http2

/** HTTP/2 connection settings. */
class Settings {

    /**
     * IDs follow the HTTP/2 SETTINGS identifiers; only IDs up to SETTINGS_MAX_ENTRY fit in the
     * values array.
     */
    companion object {
        /** Setting ID of the header table size. */
        const val HEADER_TABLE_SIZE = 1

        /**
         * Indicates the maximum number of concurrent streams that the sender
         * allows.
         */
        const val MAX_CONCURRENT_STREAMS = 4

        /**
         * Indicates the sender's maximum frame size in bytes.
         */
        const val MAX_FRAME_SIZE = 5

        /** Setting ID of the initial window size. */
        const val INITIAL_WINDOW_SIZE = 7

        /** Initial window size returned when none has been set. */
        const val DEFAULT_INITIAL_WINDOW_SIZE = 65535

        /** Highest setting ID that can be stored. */
        const val SETTINGS_MAX_ENTRY = 9
    }

    /**
     * Bitmask of stored settings: bit n is set once set(n, ...) stores a value. This tells an
     * unset entry apart from a stored 0.
     */
    private var presence = 0
    /**
     * The array is indexed by setting ID, so it holds IDs 0 through 9. ID 0 has a slot but no
     * named constant.
     */
    private val values = IntArray(SETTINGS_MAX_ENTRY + 1)

    /**
     * Returns the raw slot even when unset (then 0); throws for IDs outside 0..SETTINGS_MAX_ENTRY.
     */
    fun valueAt(i: Int): Int = values[i]
    /**
     * An unset header table size reads as -1, while the other getters fall back to a usable value.
     */
    fun headerTableSize(): Int =
        if (presence and (1 shl HEADER_TABLE_SIZE) != 0) values[HEADER_TABLE_SIZE] else -1
    fun initialWindowSize(): Int =
        if (presence and (1 shl INITIAL_WINDOW_SIZE) != 0) values[INITIAL_WINDOW_SIZE] else DEFAULT_INITIAL_WINDOW_SIZE
    /**
     * An unset value reads as Int.MAX_VALUE.
     */
    fun maxConcurrentStreams(): Int =
        if (presence and (1 shl MAX_CONCURRENT_STREAMS) != 0) values[MAX_CONCURRENT_STREAMS] else Int.MAX_VALUE
    /**
     * The caller supplies the fallback: getMaxFrameSize(16384) returns 16384 until ID 5 has been
     * set.
     */
    fun getMaxFrameSize(defaultMax: Int): Int =
        if (presence and (1 shl MAX_FRAME_SIZE) != 0) values[MAX_FRAME_SIZE] else defaultMax

    /**
     * This is the same bit test the getters use, and merge relies on it to skip unset entries.
     */
    fun isSet(id: Int): Boolean {
        val mask: Int = 1 shl id
        return presence and mask != 0
    }

    /**
     * Only entries present in other overwrite this one; the rest keep their current values.
     */
    fun merge(other: Settings) {
        for (i in 0..SETTINGS_MAX_ENTRY) {
            if (other.isSet(i)) set(i, other.valueAt(i))
        }
    }

    /**
     * IDs outside 0..SETTINGS_MAX_ENTRY are dropped silently. Returns this so calls can be
     * chained.
     */
    operator fun set(id: Int, value: Int) = apply {
        // An out-of-range ID is rejected before the bitmask is touched, so it changes neither
        // presence nor values.
        if (id < 0 || id >= values.size) return@apply
        // Setting ID 7 on an empty instance gives presence 1 shl 7 = 128, and size() then returns
        // 1.
        presence = presence or (1 shl id)
        values[id] = value
    }

    /**
     * Counts stored entries, not the highest ID: setting IDs 1 and 7 gives 2.
     */
    fun size(): Int = presence.countOneBits()
}
