/*
 * Checks that StreamResetException keeps the OkHttp ErrorCode it was given and names it in its
 * message.
 */
package app.http2

import okhttp3.internal.http2.ErrorCode
import org.junit.Assert.assertEquals
import org.junit.Test

class StreamResetExceptionTest {
    @Test
    fun carriesItsErrorCode() {
        val exception = StreamResetException(ErrorCode.REFUSED_STREAM)

        assertEquals(ErrorCode.REFUSED_STREAM, exception.errorCode)
        assertEquals("stream was reset: REFUSED_STREAM", exception.message)
    }
}
