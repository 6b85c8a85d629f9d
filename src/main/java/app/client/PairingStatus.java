/*
 * Maps the MDG library's pairing stages one-to-one to app-level statuses.
 */
package app.client;

import com.obnefen.mdglib.MdgLib;

public enum PairingStatus {
    starting, otp_ready, completed, failed_generic, failed_otp;

    public static PairingStatus fromMdgStatus(MdgLib.PairingStage pairingStage) {
        // A null stage throws NullPointerException from the switch. An unlisted stage reaches
        // default and throws IllegalArgumentException.
        switch (pairingStage) {
            case mdg_pairing_starting:  return starting;
            case mdg_pairing_otp_ready: return otp_ready;
            case mdg_pairing_completed: return completed;
            case mdg_pairing_failed_generic: return failed_generic;
            case mdg_pairing_failed_otp: return failed_otp;
            default:
                throw new IllegalArgumentException("No enum value for status=" + pairingStage);
      }
   }
}
