package cz.mitabex.innosvet.api.Response

/**
 * A generic wrapper exposing one object d through getData, which may be null.
 */
open class BaseSingleResponse<T> {
    var d: T? = null
        private set

    fun getData(): T? {
        return d
    }
}
