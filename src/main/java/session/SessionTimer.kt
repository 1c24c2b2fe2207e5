/*
 * Holds one process-wide pause timeout in milliseconds, 300000 (five minutes) until setTimeout
 * replaces it.
 */
package session

/** How long, in milliseconds, the app may stay paused before MainActivity logs the user out. */
object SessionTimer {
    private var timeout = 300000

    fun setTimeout(milliseconds: Int) {
        timeout = milliseconds
    }

    fun getTimeout() = timeout
}
