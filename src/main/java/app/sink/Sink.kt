package app.sink

/**
 * What ThrowableSuppressor.createSink() hands out. Its callers use no member of it.
 */
interface Sink

/**
 * The sink ThrowableSuppressor falls back to when a subclass offers no other.
 */
class FallbackSink : Sink
