package cz.mitabex.innosvet.api.Response

open class BaseResponse<T> {
    var d: Data<T>? = null
        private set

    /**
     * Returns null, not an empty list, when d or its results are missing.
     */
    fun getResults(): List<T>? {
        return d?.results
    }

    class Data<T> {
        var results: List<T>? = null
    }
}
