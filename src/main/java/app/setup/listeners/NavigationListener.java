/*
 * Callback pair that a setup step's host implements to advance or return.
 */
package app.setup.listeners;

/**
 * Moves a step-by-step flow forward or back; the bottom bar (BackPressHandler) calls it.
 */
public interface NavigationListener {

    void next();

    void goBack();
}
