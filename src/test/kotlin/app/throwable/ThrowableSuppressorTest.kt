/*
 * Checks that both suppressor implementations attach the second exception to the first one's
 * suppressed list.
 */
package app.throwable

import app.throwable.jdk7.Jdk7ThrowableSuppressor
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Kotlin's addSuppressed probes android.os.Build, which fails outside Robolectric's sandbox and
// then breaks the Robolectric tests that run later in the same JVM.
@RunWith(RobolectricTestRunner::class)
class ThrowableSuppressorTest {
    @Test
    fun addsTheExceptionAsSuppressed() {
        for (suppressor in listOf(ThrowableSuppressor(), Jdk7ThrowableSuppressor())) {
            val cause = IllegalStateException("first")
            val exception = IllegalArgumentException("second")

            suppressor.addSuppressed(cause, exception)

            // The array must hold exactly one element, so a missing or repeated add fails the
            // check.
            assertArrayEquals(arrayOf<Throwable>(exception), cause.suppressed)
        }
    }
}
