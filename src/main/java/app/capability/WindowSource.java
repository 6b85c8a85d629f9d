/*
 * Single-method capability; callers need only this interface to ask about windows.
 */
package app.capability;

/**
 * A room that reports an open window.
 */
public interface WindowSource {
    boolean isWindowOpen();
}
