/*
 * Chains a crash hook into the JVM's default uncaught exception handler. register saves the
 * current default handler and installs this object. Each uncaught exception is first saved by
 * Crashes, then passed to the saved handler. unregister puts the saved handler back. When no
 * handler was saved, ShutdownHelper.shutdown is called instead.
 */
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.utils.ShutdownHelper;

class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * When set, the previous handler is not kept on enabling.
     */
    private boolean ignoreDefaultExceptionHandler = false;

    /**
     * Previous exception handler: initialized when enabling this module to call it.
     */
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    /**
     * Installs this as the default handler, saving the one it replaces unless ignoreDefaultExceptionHandler is set.
     */
    void register() {
        if (!ignoreDefaultExceptionHandler) {

            /* Keep handler for later. */
            defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        } else {
            // Clearing the field here stops a handler saved by an earlier register from being
            // called or restored later.
            defaultUncaughtExceptionHandler = null;
        }

        /* Register to be notified on crashes. */
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Restores the saved handler, which is null when ignoreDefaultExceptionHandler was set.
     */
    void unregister() {
        Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // Crashes records the crash before control passes to the previous handler or to ShutdownHelper.shutdown.
        Crashes.getInstance().saveUncaughtException(thread, exception);
        // Read once into a local, so the null check and the call use the same handler.
        Thread.UncaughtExceptionHandler previousHandler = defaultUncaughtExceptionHandler;
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, exception);
        } else {
            ShutdownHelper.shutdown(10);
        }
    }
}
