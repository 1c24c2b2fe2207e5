/*
 * Checks that UncaughtCrashHandler installs itself as the JVM's default handler, passes each crash
 * on to the handler it replaced, and puts that handler back when unregistered.
 */
package com.microsoft.appcenter.crashes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UncaughtCrashHandlerTest {
    @Test
    fun handsTheCrashOnAndRestoresThePreviousHandler() {
        // The default handler is process-wide, so the original is saved here and restored in
        // finally for the other tests.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val received = mutableListOf<Throwable>()
        val previous = Thread.UncaughtExceptionHandler { _, e -> received.add(e) }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        try {
            val handler = UncaughtCrashHandler()
            handler.register()
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())

            val crash = IllegalStateException("crash")
            // The call goes through the installed default, so forwarding to the previous handler
            // is what gets tested.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            // Exactly one delivery, of the same crash object.
            assertEquals(listOf(crash), received)

            handler.unregister()
            assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
