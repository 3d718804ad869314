package remote;

import capability.PowerControl;
import command.ServiceError;

/**
 * Events of a remote-control session, called on the session's socket thread.
 */
public interface RemoteListener {

    void remoteDidConnect();

    void remoteDidFailConnect(ServiceError error);

    /** The error is null when the connection ended without one. */
    void remoteDidDisconnect(ServiceError error);

    void remoteDidReceiveError(ServiceError error);

    void remoteDidReceiveCurrentAppID(String appId);

    void remoteDidReceivePowerStatus(PowerControl.PowerStatus powerStatus);
}
