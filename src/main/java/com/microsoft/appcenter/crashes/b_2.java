package com.microsoft.appcenter.crashes;

import y3.h_2;

class b_2 implements Thread.UncaughtExceptionHandler {

    /**
     * When set, the previous handler is not kept on enabling.
     */
    private boolean a = false;

    /**
     * Previous exception handler: initialized when enabling this module to call it.
     */
    private Thread.UncaughtExceptionHandler b;

    /**
     * Installs this as the default handler, saving the one it replaces unless a is set.
     */
    void a() {
        if (!a) {

            /* Keep handler for later. */
            b = Thread.getDefaultUncaughtExceptionHandler();
        } else {
            b = null;
        }

        /* Register to be notified on crashes. */
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Restores the saved handler, which is null when a was set.
     */
    void b() {
        Thread.setDefaultUncaughtExceptionHandler(b);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // Crashes records the crash before control passes to the previous handler or to h_2.a.
        Crashes.getInstance().U(thread, exception);
        Thread.UncaughtExceptionHandler previousHandler = b;
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, exception);
        } else {
            h_2.a(10);
        }
    }
}
