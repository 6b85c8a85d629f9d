package app.client;

import com.obnefen.mdglib.MdgLib;

/**
 * Corresponds to mdgPairingState.
 */
class DominionPairingStateMdg implements DominionPairingState {

    MdgLib.d_2 pairingState;

    /**
     * Keeps the reference without copying, so every getter reads the wrapped object anew.
     */
    public DominionPairingStateMdg(MdgLib.d_2 pairingState) {
        this.pairingState = pairingState;
    }

    @Override
    public String getPeerId() {
        return pairingState.f;
    }

    @Override
    public PairingStatus getState() {
        // Throws IllegalArgumentException for a stage PairingStatus cannot map.
        return PairingStatus.fromMdgStatus(pairingState.a);
    }

    @Override
    public String getPairingCode() {
        return pairingState.e;
    }

    @Override
    public String toString() {
        return "DominionPairingStateMdg{" +
                "pairingState=" + pairingState +
                '}';
    }
}
