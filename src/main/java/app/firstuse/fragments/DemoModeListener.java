/*
 * Callback a host activity can implement to learn that demo mode was chosen.
 */
package app.firstuse.fragments;

public interface DemoModeListener {
    void onDemoSelected();
}
