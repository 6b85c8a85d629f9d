/*
 * Callbacks a reset screen calls to advance or abandon the reset flow.
 */
package app.dominion;

/**
 * Host of the factory-reset screens: next() moves the reset on, onCancel() leaves it.
 */
public interface ResetNavigator {

    void next();

    void onCancel();
}
