/*
 * Read-only view of one pairing attempt: peer, status and pairing code.
 */
package app.client;

/**
 * Corresponds to mdgPairingState.
 */
public interface DominionPairingState {

    String getPeerId();

    PairingStatus getState();

    String getPairingCode();

    String toString();
}
