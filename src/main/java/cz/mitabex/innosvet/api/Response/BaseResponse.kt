/*
 * A generic list response that reads the results list nested under d. getResults returns null when
 * d or results is absent, and d has a private setter, so no outside code can assign it.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

open class BaseResponse<T> : Serializable {
    var d: Data<T>? = null
        private set

    fun getResults(): List<T>? {
        return d?.results
    }

    class Data<T> : Serializable {
        var results: List<T>? = null
    }
}
