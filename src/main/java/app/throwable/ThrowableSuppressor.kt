/*
 * Attaches a suppressed exception to a cause. It finds Throwable.addSuppressed by reflection and
 * does nothing if that method is missing. Subclasses can override this and supply their own Sink.
 */
package app.throwable

import app.sink.FallbackSink
import app.sink.Sink
import java.lang.reflect.Method

open class ThrowableSuppressor {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If the lookup found nothing, the safe call skips the invoke and the exception is
        // dropped.
        AddSuppressedMethodHolder.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createSink(): Sink = FallbackSink()

    /**
     * The nested object is initialised on first access, so the reflective lookup runs once.
     */
    private object AddSuppressedMethodHolder {
        val addSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            addSuppressedMethod = methods.find { method ->
                method.name == "addSuppressed" && method.parameterTypes.singleOrNull() == Throwable::class.java
            }
            methods.find { method ->
                method.name == "getSuppressed"
            }
        }
    }

}
