/*
 * Calls Throwable.addSuppressed directly, skipping the reflective lookup of the parent.
 */
package app.throwable.jdk7

import app.throwable.ThrowableSuppressor

open class Jdk7ThrowableSuppressor : ThrowableSuppressor() {

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }

}
