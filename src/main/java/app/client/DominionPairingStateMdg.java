/*
 * Adapts a pairing state from the MDG library to DominionPairingState by reading its fields on
 * each call. Status is converted on every getState call through PairingStatus.fromMdgStatus.
 */
package app.client;

import com.obnefen.mdglib.MdgLib;

/**
 * Corresponds to mdgPairingState.
 */
class DominionPairingStateMdg implements DominionPairingState {

    /**
     * The wrapped library object. Every getter reads it live, so a change to its fields is seen on
     * the next call.
     */
    MdgLib.PairingState pairingState;

    public DominionPairingStateMdg(MdgLib.PairingState pairingState) {
        this.pairingState = pairingState;
    }

    @Override
    public String getPeerId() {
        return pairingState.peerId;
    }

    @Override
    public PairingStatus getState() {
        // This throws IllegalArgumentException when the library reports a stage that fromMdgStatus
        // does not map.
        return PairingStatus.fromMdgStatus(pairingState.status);
    }

    @Override
    public String getPairingCode() {
        return pairingState.otp;
    }

    @Override
    public String toString() {
        return "DominionPairingStateMdg{" +
                "pairingState=" + pairingState +
                '}';
    }
}
