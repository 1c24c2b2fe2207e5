/*
 * Wraps the first connection failure as the cause. Each later failure is attached to it as
 * suppressed and becomes lastConnectException.
 */
package app.routing

import java.io.IOException

class RouteException(val firstConnectException: IOException) : RuntimeException(firstConnectException) {
    var lastConnectException: IOException
        private set

    fun addConnectException(e: IOException) {
        firstConnectException.addSuppressed(e)
        lastConnectException = e
    }

    init {
        lastConnectException = firstConnectException
    }
}
