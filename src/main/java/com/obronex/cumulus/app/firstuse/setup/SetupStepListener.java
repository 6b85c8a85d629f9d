package com.obronex.cumulus.app.firstuse.setup;

import app.navigation.TechnicianListener;

/**
 * Internal listener for the setup steps.
 * Also connected setup listener via TechnicianListener
 */
public interface SetupStepListener extends TechnicianListener {

    enum StepAction {
        RESTART,
        CONTINUE
    }

    /**
     * Advance to the next phase.
     */
    void onStepAction(StepAction action);

    /**
     * Reports whether the user picked a new or an existing house.
     */
    void onModeSelected(HouseMode mode);

    enum HouseMode {
        NEW,
        EXISTING,
    }
}
