package app.http2

import java.io.IOException
import okhttp3.internal.http2.ErrorCode

/**
 * Thrown when a stream was reset.
 * @property errorCode the reason the stream was reset
 */
class StreamResetException constructor(errorCode: ErrorCode) : IOException("stream was reset: $errorCode") {

    /**
     * The same code is also in the exception message.
     */
    val errorCode: ErrorCode

    init {
        this.errorCode = errorCode
    }
}
