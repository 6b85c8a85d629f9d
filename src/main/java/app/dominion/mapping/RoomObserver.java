package app.dominion.mapping;

/**
 * Marks a screen that shows room state.
 */
public interface RoomObserver {
}
