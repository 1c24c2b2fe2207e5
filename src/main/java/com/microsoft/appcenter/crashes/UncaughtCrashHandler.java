/*
 * Installs itself as the process-wide default uncaught exception handler and saves each crash
 * through Crashes first. It then chains to the handler that was installed before it, and with none
 * it shuts the process down through ShutdownHelper.
 */
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.utils.ShutdownHelper;

class UncaughtCrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler previousHandler;

    /**
     * With the default false, register() keeps the earlier handler and crashes are chained to it.
     */
    private boolean ignorePreviousHandler = false;

    /**
     * Enable the instance by pointing the default {@link java.lang.Thread.UncaughtExceptionHandler}
     * of the {@link Thread} class to this instance.
     * <p>
     * The already-registered default handler is stored in {@link #previousHandler}, unless {@link #ignorePreviousHandler} is set,
     * in which case no previous handler is stored.
     */
    void register() {
        // When ignorePreviousHandler is set, no previous handler is kept, so a crash reaches only Crashes and the
        // fallback in uncaughtException.
        if (!ignorePreviousHandler) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        } else {
            previousHandler = null;
        }
        // This replaces the default for all threads, but a thread with its own handler set
        // directly does not reach this one.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Disabling the instance means reverting back the default
     * {@link Thread.UncaughtExceptionHandler} of the {@link Thread} class.
     */
    void unregister() {
        // Restores the handler saved by register(), or null if none was saved.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        /* First let Crashes handle this. */
        Crashes.getInstance().saveUncaughtException(t, e);

        /* Then pass it on to the stored handler, if there is one. */
        if (previousHandler != null) {
            // The earlier handler runs only after the crash has been saved, so the save is done
            // even if that handler ends the process.
            previousHandler.uncaughtException(t, e);
        } else {
            ShutdownHelper.shutdown(10);
        }
    }
}
