/*
 * Callbacks a remote socket passes to its service: connection and close, popup dismissal,
 * permission denial, pairing changes, text-input and keyboard status, and the app list.
 */
package samsung;

import java.util.List;

import core.AppInfo;
import core.TextInputStatus;

/** What a RemoteSocket reports to its service. */
public interface SmartViewListener {
    void onConnected();

    void onSocketClosed();

    void onPopupDismissed();

    void onPermissionDenied();

    void onPairingStateChanged();

    void onTextInputStatus(TextInputStatus status);

    void onKeyboardStatus(TextInputStatus status);

    void onAppList(List<AppInfo> apps);
}
