package com.obronex.cumulus.app.firstuse.setup;

/**
 * Listener for actions taken from setup error screens
 */

public interface ErrorListener {
    enum ErrorAction {
        RETRY_CLOUD_CONNECT,
        PROCEED_TO_APP,
        C1,
        C2,
        C3,
        OTHER_ERROR,
    }

    /**
     * Reports which choice the user made on a setup error screen.
     */
    void onErrorAction(ErrorAction action);
}
