package com.obronex.cumulus.app.firstuse.setup;

/**
 * Callback listeners for content in the setup overview screen.
 */
public interface OverviewListener {
    /**
     * Rows of the setup overview the user can tap; SetupFlowFragment opens one edit screen for
     * each.
     */
    enum OverviewItem {
        ROOM_NAME,
        HOUSE_NAME,
        WIFI,
    }

    void onItemSelected(OverviewItem item);
}
