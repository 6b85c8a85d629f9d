/*
 * Read-only queries; the interface declares no way to change either flag.
 */
package app.control;

/**
 * Heating and override flags of a room.
 */
public interface OverrideSource {
    boolean isLockedOverride();

    boolean isOverrideActive();
}
