package remote;

import command.ServiceError;

/**
 * Events of a PIN pairing session, called on the session's socket thread.
 */
public interface PairingListener {

    void pairingDidStart();

    /** The TV shows the PIN now; the user must enter it. */
    void pairingNotifyUser();

    void pairingDidFinish(byte[] secret);

    void pairingDidFail(ServiceError error);
}
